/*
 * Shows one person, with details, relations and related orders, and lets the user step through a
 * list of persons with the wheel. Every change of person goes through setObject. setObject uses
 * initialize to load relations, order sums and related orders from the backend when they are
 * missing, then passes the person to the form and the action group if these already exist. refresh
 * clears the loaded fields so that the next setObject fetches them again. The page's actions and
 * editors call refresh when they finish, so the figures shown stay current after a new offer, sale
 * or purchase.
 */
package lish.frontend.person;

import static lish.model.person.Person.$;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lish.backend.person.PersonAdditionalDataLoader;
import lish.backend.person.PersonAdditionalDataLoader.PersonAdditionalData;
import lish.backend.person.PersonOrderLoader;
import lish.frontend.order.RelatedOrderTableFormFactory;
import lish.frontend.person.PersonTablePage.PagePersonType;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.OfferEditor;
import lish.frontend.sale.SaleEditor;
import lish.model.address.NamedAddress;
import lish.model.person.Person;
import lish.model.person.PersonRelationView;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.StringUtils;

public class PersonPage implements Page.WheelPage, Routing.Routable {

	/**
	 * Created on the first getContent call, so setObject calls made before that, such as from the
	 * constructors, only load data.
	 */
	private Form<Person> form;

	private Person person;
	/**
	 * Neighbouring persons used for wheel navigation; never null, and empty when the page was
	 * opened for a single person.
	 */
	private List<PersonView> personList;

	private PersonTablePage.PagePersonType pagePersonType;
	/**
	 * Built anew in each getActions call and null until then; setObject retargets it so the menu
	 * acts on the person currently shown.
	 */
	private ObjectActionGroup<Person> actions;

	public PersonPage(Person person) {
		this(person, List.of(), PagePersonType.persons);
	}

	public PersonPage(PersonView person) {
		this(person, PagePersonType.persons);
	}

	public PersonPage(PersonView person, PagePersonType pagePersonType) {
		// The view is resolved to its full Person and initialize runs inside setObject, so the
		// backend is already queried here, before the list and type are set.
		setObject(person);
		this.personList = Collections.emptyList();
		this.pagePersonType = pagePersonType;
	}

	public PersonPage(Person person, List<PersonView> personList, PagePersonType personType) {
		setObject(person);
		this.personList = personList != null ? personList : Collections.emptyList();
		this.pagePersonType = personType;
	}

	@Override
	public String getRoute() {
		// Uses the type's name argument in lower case plus the id, e.g. customers and id 42 give
		// "/customer/42", while getNavigationRoute uses the enum constant and gives "/customers".
		return "/" + pagePersonType.getNameArgument().toLowerCase() + "/" + person.id;
	}

	@Override
	public String getNavigationRoute() {
		return "/" + pagePersonType;
	}

	private void setObject(PersonView person) {
		setObject((Person) ViewUtils.viewed(person));
	}
	
	public void setObject(Person person) {
		this.person = Objects.requireNonNull(person);
		initialize(person);
		if (form != null) {
			form.setObject(person);
		}
		if (actions != null) {
			actions.setObject(person);
		}
	}

	public String getPersonId(PagePersonType pagePersonType) {
		// Returns the id only when this page was opened for the requested type, otherwise null.
		return this.pagePersonType == pagePersonType ? person.id.toString() : null;
	}

	public void refresh() {
		// Clearing both fields makes initialize fetch relations, sums and orders again inside
		// setObject.
		person.relations = null;
		person.relatedOrders = null;
		setObject(person);
	}
	
	@Override
	public String getTitle() {
		return person.getName();
	}

	@Override
	public IContent getContent() {
		if (form == null) {
			form = createForm();
			form.setObject(person);
		}
		return form.getContent();
	}

	protected Form<Person> createForm() {
		Form<Person> form = new Form<Person>(false, 6, 100);
		
		form.group("person");
		// Each line is padded with empty strings to six entries, so every line fills the same
		// number of columns.
		form.line($.number, $.getName(), "", "", "", "");
		form.line($.phone, $.phone, $.email, $.email, $.dateBirth, "");
		form.line($.tariff, $.paymentType, $.getCreditLimit(), $.getPaymentInDays(), $.sumOrders, $.sumOpenInvoices);
		form.line(new AddressesFormElement($.getAllAddresses()), new TextFormElement($.note, 3), new PersonRelationReadOnlyFormElement($.relations));

		form.group("relatedOrders");
		// The supplier reads person.relatedOrders each time it is called, so after a refresh or a
		// switch of person the table factory sees the newly loaded list, not the one present when
		// the form was built.
		form.line(new TableFormElement<>($.relatedOrders, new RelatedOrderTableFormFactory(this, () -> person.relatedOrders), false));
		return form;
	}

	@Override
	public void wheel(int amount) {
		// Example: with three persons and the current one at index 1, wheel(1) shows index 2,
		// while wheel(2) gives 3, which is out of range and changes nothing.
		int index = getCurrentWheelIndex() + amount;
		if (index >= 0 && index < personList.size()) {
			setObject(personList.get(index));
		}
	}

	@Override
	public Integer getCurrentWheelIndex() {
		int index = 0;
		// Matches by id; if the person is not in the list the loop stops at personList.size(), so
		// wheel(-1) then moves to the last entry.
		while (index < personList.size() && !personList.get(index).id.equals(person.id)) {
			index++;
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return personList.size();
	}

	protected void initialize(Person person) {
		// Relations, sumOrders and sumOpenInvoices come from one loader call and are reloaded
		// together, triggered only by relations being null.
		if (person.relations == null) {
			PersonAdditionalData personAdditionalData = Backend.execute(new PersonAdditionalDataLoader(person));
			person.relations = personAdditionalData.relations;
			person.sumOrders = personAdditionalData.sumOrders;
			person.sumOpenInvoices = personAdditionalData.sumOpenInvoices;
		}
		if (person.relatedOrders == null) {
			person.relatedOrders = Backend.execute(new PersonOrderLoader(person));
		}
	}

	@Override
	public List<Action> getActions() {
		actions = new ObjectActionGroup<>(person);
		actions.add(new PersonEditorAction());
		// Actions are chosen by the person's flags, so a person who is both customer and supplier
		// gets both sets; the finished listener refreshes the page after any of them completes.
		if (person.isCustomer()) {
			actions.add(new CustomerOfferAction());
			actions.add(new CustomerSaleAction());
		}
		if (person.isSupplier()) {
			actions.add(new SupplierPurchaseAction());
			actions.add(new SupplierAssortmentTablePage(person));
		}
		actions.addSeparator();
		actions.add(new PersonTablePage.PersonContactCreator());
		actions.setFinishedListener(this::finished);
		return actions.getItems();
	}

	public void finished(@SuppressWarnings("unused") Object result) {
		refresh();
	}

	/**
	 * Serves as its own callback: the editor hands the saved person to accept, which loads it into
	 * this page and shows the page again.
	 */
	private class PersonEditorAction extends Action implements Consumer<Person> {

		@Override
		public void run() {
			new PersonEditor(person, PersonForm.PersonFormType.PERSON).run(this);
		}

		@Override
		public void accept(Person person) {
			PersonPage.this.setObject(person);
			Frontend.show(PersonPage.this);
		}
	}

	// inner class to have PersonPage as reference in CustomerOfferAction
	public class CustomerOfferAction extends Action {
		@Override
		public void run() {
			Offer offer = new Offer();
			offer.init(person);
			// Refreshing once the editor finishes reloads related orders and sums, so the new
			// document appears on the page.
			new OfferEditor().from(offer).run(result -> refresh());
		}
	}

	public class CustomerSaleAction extends Action {
		@Override
		public void run() {
			Sale sale = new Sale();
			sale.init(person);
			new SaleEditor().from(sale).run(result -> refresh());
		}
	}

	public class SupplierPurchaseAction extends Action {
		@Override
		public void run() {
			Purchase purchase = new Purchase();
			purchase.init(person);
			new PurchaseEditor().from(purchase).run(result -> refresh());
		}
	}

	/**
	 * Display only: setValue renders each address as a text line in a vertical group inside a
	 * switch component, and getValue returns null.
	 */
	public static class AddressesFormElement extends AbstractFormElement<List<NamedAddress>> {

		private final SwitchComponent component;
		
		public AddressesFormElement(List<NamedAddress> key) {
			super(key);
			component = Frontend.getInstance().createSwitchComponent();
		}

		@Override
		public void setValue(List<NamedAddress> namedAddresses) {
			List<IComponent> items = new ArrayList<>();
			for (NamedAddress namedAddress : namedAddresses) {
				items.add(Frontend.getInstance().createText(namedAddress));
			}
			IComponent verticalGroup = Frontend.getInstance().createVerticalGroup(items.toArray(IComponent[]::new));
			component.show(verticalGroup);
		}

		@Override
		public List<NamedAddress> getValue() {
			return null;
		}

		@Override
		public IComponent getComponent() {
			return component;
		}
	}

	/**
	 * Not static because its actions must switch the enclosing page to another person.
	 */
	public class PersonRelationReadOnlyFormElement extends AbstractFormElement<List<PersonRelationView>> {

		private final SwitchComponent switchComponent;

		public PersonRelationReadOnlyFormElement(List<PersonRelationView> key) {
			super(key);
			switchComponent = Frontend.getInstance().createSwitchComponent();
		}

		@Override
		public void setValue(List<PersonRelationView> relations) {
			IComponent[] components = new IComponent[relations.size()];
			for (int i = 0; i < components.length; i++) {
				// One clickable text per relation; running it calls PersonPage.this.setObject with
				// the related person's view, which loads that person's data on this same page.
				components[i] = Frontend.getInstance().createText(new PersonAction(relations.get(i)));
			}
			switchComponent.show(Frontend.getInstance().createVerticalGroup(components));
		}

		@Override
		public List<PersonRelationView> getValue() {
			return null;
		}

		@Override
		public IComponent getComponent() {
			return switchComponent;
		}

		private class PersonAction extends Action {
			private final PersonRelationView relation;

			public PersonAction(PersonRelationView relation) {
				super(getActionName(relation));
				this.relation = relation;
			}

			@Override
			public void run() {
				PersonPage.this.setObject(relation.personView);
			}
		}

		public static String getActionName(PersonRelationView relation) {
			// Appends the phone in brackets, otherwise the email when the phone is empty,
			// otherwise nothing; e.g. a phone "044 123" gives the rendered relation followed by "
			// (044 123)".
			StringBuilder s = new StringBuilder();
			s.append(relation.render());
			if (!StringUtils.isEmpty(relation.personView.phone)) {
				s.append(" (").append(relation.personView.phone).append(")");
			} else if (!StringUtils.isEmpty(relation.personView.email)) {
				s.append(" (").append(relation.personView.email).append(")");
			}
			return s.toString();
		}
	}
}
