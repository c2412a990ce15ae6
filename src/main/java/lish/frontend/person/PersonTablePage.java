/*
 * Lists persons, customers or suppliers depending on the page type, and opens and saves a full
 * Person for each PersonView row. load builds the query from the page type and the filter and
 * keeps the result, so a click on a number opens PersonPage with the whole list for wheel
 * navigation. The page type also sets the route, title and table actions, the defaults of new
 * persons and the form used to create them.
 */
package lish.frontend.person;

import static lish.model.person.PersonView.$;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.common.NextNumberTransaction;
import lish.backend.person.SavePersonWithRelationTransaction;
import lish.frontend.common.CodeTablePage;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.common.Dbo;
import lish.model.common.Numbering;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class PersonTablePage extends TableEditorPage<PersonView, Person> implements Routing.Routable {

	/**
	 * Edited through the overview form, which exists only on the persons page; on other pages it
	 * keeps its defaults, so inactive persons stay hidden.
	 */
	private final PersonFilter filter = new PersonFilter();
	/**
	 * Set by each load and handed to PersonPage; null before the first load.
	 */
	private List<PersonView> personList;
	private final PagePersonType pagePersonType;

	public PersonTablePage(PagePersonType pagePersonType) {
		this.pagePersonType = Objects.requireNonNull(pagePersonType);
	}

	@Override
	public String getTitle() {
		return Resources.getString(pagePersonType.getNameArgument() + "TablePage");
	}

	@Override
	public String getRoute() {
		// Gives "/persons", "/customers" or "/suppliers", the same paths PersonPage returns as its
		// navigation route.
		return "/" + pagePersonType.name().toLowerCase();
	}

	@Override
	protected FormContent getOverview() {
		if (pagePersonType == PagePersonType.persons) {
			Form<PersonFilter> form = new Form<>(2);
			form.line(PersonFilter.$.isCompany, PersonFilter.$.showInactive);
			// Any change to the filter reloads the table through refresh.
			form.setChangeListener(source -> refresh());
			form.setObject(filter);
			return form.getContent();
		}
		return null;
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();

		Column<PersonView, String> numberColumn = new Column<>($.number) {
			@Override
			public boolean isLink(@SuppressWarnings("unused") PersonView person, @SuppressWarnings("unused") String value) {
				return true;
			}

			@Override
			public void run(PersonView person) {
				Frontend.show(new PersonPage((Person) ViewUtils.viewed(person), personList, pagePersonType));
			}
		};

		columns.addAll(List.of(numberColumn, $.getSalutationOrCompany(), $.getName(), $.address.street, $.address.getZipCity(), $.getFirstPhone(), $.getFirstEmail(), createNoteColumn()));

		// The active column is added only when inactive persons are shown; otherwise load returns
		// active persons only.
		if (filter.showInactive) {
			columns.add(new Dbo.ActiveColumn($.active));
		}

		return columns.toArray();
	}

	protected Column<PersonView, String> createNoteColumn() {
		return new Column<>($.note) {
			@Override
			public boolean isLink(@SuppressWarnings("unused") PersonView person, String value) {
				return !StringUtils.isEmpty(value);
			}

			@Override
			public CharSequence render(@SuppressWarnings("unused") PersonView person, String value) {
				// Notes longer than 30 characters are cut to 30, trimmed and given "...", e.g. a
				// 45-character note shows its first 30 characters plus "..."; null and shorter
				// notes pass unchanged.
				if (value != null && value.length() > 30) {
					return value.substring(0, 30).trim() + "...";
				} else {
					return value;
				}
			}

			@Override
			public void run(PersonView person) {
				// Editing the note from its cell reloads the table afterwards.
				new PersonNoteEditor(person).run(result -> refresh());
			}
		};
	}

	@Override
	protected List<PersonView> load() {
		Criteria criteria;
		if (pagePersonType == PagePersonType.customers) {
			criteria = By.field(Person.$.isCustomer, true);
		} else if (pagePersonType == PagePersonType.suppliers) {
			criteria = By.field(Person.$.isSupplier, true);
		} else {
			criteria = By.ALL;
		}

		// Example: on the customers page with the default filter the query is isCustomer = true
		// and active, ordered by number; ticking company adds isCompany = true, while null or
		// false shows companies and people together.
		if (!Boolean.TRUE.equals(filter.showInactive)) {
			criteria = criteria.and(Person.$.active());
		}
		if (Boolean.TRUE.equals(filter.isCompany)) {
			criteria = criteria.and(By.field(Person.$.isCompany, true));
		}
		personList = Backend.find(PersonView.class, criteria.order(Person.$.number));
		return personList;
	}

	@Override
	public List<Action> getTableActions() {
		ActionGroup actions = new ActionGroup(null);
		// The persons page offers separate creators for a person and a company, plus activate and
		// deactivate; the customer and supplier pages get the plain creator, a separator, their
		// order action and the contact creator.
		if (pagePersonType == PagePersonType.persons) {
			actions.add(new PersonTableNewObjectEditor(false));
			actions.add(new PersonTableNewObjectEditor(true));
		} else {
			actions.add(new TableNewObjectEditor());
		}
		actions.addSeparator();
		actions.add(new TableEditor());
		if (pagePersonType == PagePersonType.persons) {
			actions.add(new CodeTablePage.ActivateTableAction());
			actions.add(new CodeTablePage.DeactivateTableAction());
		}

		if (pagePersonType != PagePersonType.persons) {
			actions.addSeparator();
		}

		if (pagePersonType == PagePersonType.customers) {
			actions.add(new CustomerSaleAction());
		} else if (pagePersonType == PagePersonType.suppliers) {
			actions.add(new SupplierPurchaseAction());
		}

		if (pagePersonType != PagePersonType.persons) {
			actions.add(new PersonContactCreator());
		}

		return actions.getItems();
	}

	@Override
	protected Person createObject() {
		Person person = new Person();
		// The flags follow the page type, and new suppliers default to companies; the next person
		// number is fetched from the backend each time this runs.
		person.isCustomer = pagePersonType == PagePersonType.customers;
		person.isSupplier = pagePersonType == PagePersonType.suppliers;
		person.isCompany = pagePersonType == PagePersonType.suppliers;
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		person.address.country = Settings.get().country;
		// An empty list rather than null, so a new person starts with no relations.
		person.relations = new ArrayList<>();
		return person;
	}

	@Override
	protected Person viewed(PersonView person) {
		Person p = super.viewed(person);
		// Loads the related persons so that the editor starts with them present.
		p.loadRelatedPersons();
		return p;
	}

	@Override
	protected Person save(Person person) {
		return Backend.execute(new SavePersonWithRelationTransaction(person));
	}

	@Override
	protected Form<Person> createForm(boolean editable, boolean newObject) {
		// New objects get the form type of the page, e.g. NEW_SUPPLIER on the suppliers page;
		// existing ones always use PERSON.
		return new PersonForm(editable, newObject, newObject ? pagePersonType.getNewPersonFormType() : PersonForm.PersonFormType.PERSON);
	}

	@Override
	protected Object[] getNameArguments() {
		return new Object[] { Resources.getString(pagePersonType.getNameArgument()) };
	}

	public enum PagePersonType {
		persons(PersonForm.PersonFormType.NEW_PERSON, "Person"),
		customers(PersonForm.PersonFormType.NEW_CUSTOMER, "Customer"),
		suppliers(PersonForm.PersonFormType.NEW_SUPPLIER, "Supplier");

		private final PersonForm.PersonFormType newPersonFormType;
		/**
		 * Singular key used for resource lookups and PersonPage routes, e.g. "Customer" gives the
		 * title key "CustomerTablePage".
		 */
		private final String nameArgument;

		PagePersonType(PersonForm.PersonFormType newPersonFormType, String nameArgument) {
			this.newPersonFormType = newPersonFormType;
			this.nameArgument = nameArgument;
		}

		public PersonForm.PersonFormType getNewPersonFormType() {
			return newPersonFormType;
		}

		public String getNameArgument() {
			return nameArgument;
		}
	}

	private class PersonTableNewObjectEditor extends TableNewObjectEditor {
		private final boolean isCompany;

		public PersonTableNewObjectEditor(boolean isCompany) {
			this.isCompany = isCompany;
		}

		@Override
		protected Object[] getNameArguments() {
			return isCompany ? new Object[]{Resources.getString("company")} : new Object[]{Resources.getString("person")};
		}

		@Override
		public String getTitle() {
			return Resources.getString("PersonTableNewObjectEditor.title");
		}

		@Override
		protected Person createObject() {
			// Takes the person built by the base editor and replaces only isCompany, so number,
			// country and relations keep their defaults.
			Person person = (Person) super.createObject();
			person.isCompany = isCompany;
			return person;
		}
	}


	public static class CustomerSaleAction extends AbstractObjectsAction<PersonView> {

		@Override
		public void run() {
			NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
			// accept admits exactly one selected row; run takes that row as the customer and shows
			// the page of the created sale.
			newSaleEditModel.customer = getSelectedObjects().get(0);
			SaleCreator editor = new SaleCreator(newSaleEditModel);
			editor.run(createdSale -> Frontend.show(createdSale.createPage(null)));
		}
		
		@Override
		protected boolean accept(List<PersonView> selectedObjects) {
			return selectedObjects.size() == 1;
		}
	}

	public static class PersonContactCreator extends Editor.SimpleEditor<Contact> implements TablePage.ObjectAction<Object> {
		private PersonView person;

		public PersonContactCreator() {
			// Starts disabled and is enabled only while selectionChanged has received a person.
			setEnabled(false);
		}
		
		public void selectionChanged(Object object) {
			if (object instanceof PersonView personView) {
				person = personView;
			} else if (object instanceof Person p) {
				// A full Person is turned into a PersonView, so the contact always refers to the
				// view type.
				person = ViewUtils.view(p, new PersonView());
			} else {
				person = null;
			}
			setEnabled(person != null);
		}

		@Override
		protected Contact createObject() {
			Contact contact = new Contact();
			// New contacts are dated today and linked to the selected person.
			contact.date = LocalDate.now();
			contact.person = person;
			return contact;
		}
		
		@Override
		protected Form<Contact> createForm() {
			return new ContactTablePage.ContactForm(true);
		}

		@Override
		protected Contact save(Contact contact) {
			// Saves through the backend directly and returns null rather than the saved contact.
			Backend.save(contact);
			return null;
		}
	}

	public static class SupplierPurchaseAction extends AbstractObjectsAction<PersonView> {

		@Override
		public void run() {
			PurchaseEditor editor = new PurchaseEditor(getSelectedObjects().get(0));
			editor.run(createdPurchase -> Frontend.show(createdPurchase.createPage(null)));
		}
		
		@Override
		protected boolean accept(List<PersonView> selectedObjects) {
			return selectedObjects.size() == 1;
		}
	}

	public static class PersonFilter {
		@SuppressWarnings("hiding")
		public static final PersonFilter $ = Keys.of(PersonFilter.class);

		/**
		 * null or false means no restriction to companies; showInactive defaults to false, which
		 * hides inactive persons.
		 */
		public Boolean isCompany;
		public Boolean showInactive = false;
	}
}
