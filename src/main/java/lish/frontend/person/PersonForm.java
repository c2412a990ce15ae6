/*
 * Builds the editing form for a person or company and picks which field groups it shows from a
 * PersonFormType. The constructor lays out the lines and registers dependencies, so that name
 * edits rewrite the main address's name lines and a chosen relation description picks a direction.
 * setObject stores the edited person in a field that the relation filter, the extra-address list
 * and the relation editors read later, so it must run before any of them is used. Relations are
 * listed as PersonRelationView entries; each editor opens a nested PersonForm in a relation mode,
 * passes the outer person as the related one and writes its result back into the list.
 */
package lish.frontend.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.order.PersonFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.frontend.util.PhoneFormElement;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.common.Code;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.person.Person;
import lish.model.person.PersonRelationType;
import lish.model.person.PersonRelationView;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.SearchDialog;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldCriteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Four columns; relation forms widen the third constructor argument from 80 to 83.
 */
public class PersonForm extends Form<Person> {

	/**
	 * Property of the raw name field, used by indicate to match validation messages against it.
	 */
	private static final Property PROPERTY_NAME = Keys.getProperty(Person.$.name);

	/**
	 * Each constant selects which lines the constructor adds, through the predicates below; a
	 * constant may satisfy several of them.
	 */
	public static enum PersonFormType {
		PERSON, NEW_PERSON, NEW_CUSTOMER, NEW_CUSTOMER_WITH_ADDRESS, NEW_SUPPLIER, NEW_SUPPLIER_WITH_ADDRESS, RELATION, NEW_RELATION_NEW_PERSON, NEW_RELATION_EXISTING_PERSON, NEW_RELATION_EXISTING_COMPANY;

		/**
		 * True for the four relation modes; these forms drop the contacts and additional-info
		 * groups and show the relation line instead.
		 */
		public boolean isRelation() {
			return this == RELATION || this == NEW_RELATION_NEW_PERSON || this == NEW_RELATION_EXISTING_PERSON || this == NEW_RELATION_EXISTING_COMPANY;
		}

		/**
		 * True for the creation modes, NEW_RELATION_NEW_PERSON among them; these forms show the
		 * company/person choice, an editable or blank number slot and the contact-name line.
		 */
		public boolean isNewPerson() {
			return this == NEW_PERSON || this == NEW_CUSTOMER || this == NEW_CUSTOMER_WITH_ADDRESS || this == NEW_SUPPLIER || this == NEW_SUPPLIER_WITH_ADDRESS || this == NEW_RELATION_NEW_PERSON;
		}

		/**
		 * Only these two modes make the main address a required field.
		 */
		public boolean withAddress() {
			return this == NEW_CUSTOMER_WITH_ADDRESS || this == NEW_SUPPLIER_WITH_ADDRESS;
		}

		/**
		 * Only plain NEW_PERSON lets the user tick customer and supplier; the other creation modes
		 * show no such checkboxes.
		 */
		public boolean showCustomerOrSupplierCheckboxes() {
			return this == NEW_PERSON;
		}
	}

	public PersonForm(boolean editable, boolean newObject, PersonFormType formType) {
		this(editable, newObject, formType, null);
	}

	/**
	 * The object last handed to setObject; it is null until then, so the code that reads it relies
	 * on setObject having run.
	 */
	private Person person;

	/**
	 * relatedPerson is the person on the other side of a relation; the relation filter
	 * dereferences it, so relation modes need it non-null.
	 */
	public PersonForm(boolean editable, boolean newObject, PersonFormType formType, Person relatedPerson) {
		super(editable, 4, 80 + (formType.isRelation() ? 3 : 0));

		group("base");
		// New persons get the editable number only if person numbering is custom, otherwise an
		// empty cell; existing persons get the number as read-only text.
		Object number = formType.isNewPerson() ? (Numbering.custom(Numbering.NumberType.person) ? Person.$.number : "") : new TextFormElement(Person.$.number);
		if (formType.isNewPerson()) {
			RadioButtonsFormElement<Boolean> isCompanyFormElement = new RadioButtonsFormElement<Boolean>(Person.$.isCompany, "IsCompany");
			// Passing the radio element twice makes it span two columns, followed by an empty cell
			// and the number slot.
			line(isCompanyFormElement, isCompanyFormElement, "", number);
		}
		if (formType.showCustomerOrSupplierCheckboxes()) {
			line(Person.$.isCustomer, Person.$.isSupplier, "", "");
		}
		// The number slot sits here only for existing persons, because new ones already placed it
		// on the company line above.
		line(new StringSearchFormElement<Salutation>(Person.$.salutation, Salutation.class), new StringSearchFormElement<Title>(Person.$.title, Title.class), "", !formType.isNewPerson() ? number : "");
		// Both last name and company name are marked required; the element for Person.$.name
		// itself is never placed on the form.
		line(Form.notEmpty(Person.$.getLastName()), Person.$.firstName);
		line(Form.notEmpty(Person.$.getCompanyName()), Person.$.companyAddOn);
		if (formType.isNewPerson()) {
			line(Person.$.contactName, Person.$.contactFirstName);
		}
		
		group("phoneAndEmail");
		StringFormElement email = new StringFormElement(Person.$.email, 1);
		LisheaneFrontend.setPlaceHolder(email.getComponent(), "mail1@mail.example");
		line(new PhoneFormElement(Person.$.phone, editable), email);

		// Makes the address required only in the two *_WITH_ADDRESS modes; every other mode leaves
		// it optional.
		boolean addressNotEmpty = formType.withAddress();
		line(Form.notEmpty(new AddressObjectFormElement(Person.$.address), addressNotEmpty), new AdditionalAddressListFormElement(Person.$.addresses, editable));

		if (!formType.isRelation()) {
			group("contacts");
			line(new PersonRelationFormElement(Person.$.relations), "");

			group("additionalInfos");
			line(Person.$.mwst, Person.$.handelsregister);
			line(Person.$.dateBirth, "");

			// The tariff combo shows the Tariff.nullValue resource text for an empty choice, and
			// the payment type is limited to prepayment and batch.
			LisheaneForm.LisheaneCodeFormElement<Tariff> tariff = new LisheaneForm.LisheaneCodeFormElement<Tariff>(Person.$.tariff, Resources.getString("Tariff.nullValue"));
			ComboBoxFormElement<Person.PaymentType> paymentType = new ComboBoxFormElement<Person.PaymentType>(Person.$.paymentType, List.of(Person.PaymentType.prepayment, Person.PaymentType.batch));
			MoneyFormElement creditLimit = new MoneyFormElement(Person.$.getCreditLimit(), editable);
			line(tariff, paymentType, creditLimit, Person.$.getPaymentInDays());

			line(new StringFormElement(Person.$.note, 4), "");
		} else {
			group("relation");
			// Reads the person field when the search runs, not at construction, so the offered
			// types follow the current company flag of both sides and skip forbidden ones.
			Predicate<PersonRelationType> filter = t -> !t.forbidden && t.validWith(person.isCompany, relatedPerson.isCompany);
			StringSearchFormElement<PersonRelationType> relationDescription = new StringSearchFormElement<>(Person.$.relationDescription, PersonRelationType.class, filter);
			String relationText = Person.$.getRelationText();
			// Passing the relation text twice makes it span the last two columns.
			line(Form.notEmpty(relationDescription), Form.notEmpty(new ComboBoxFormElement.BooleanComboBoxFormElement(Person.$.relationIsFrom)), relationText, relationText);
			
			// Runs when the relation description changes and returns the new relationIsFrom value;
			// an unknown description leaves it unchanged.
			PropertyUpdater<String, Boolean, Person> relationIsFromUpdater = (relationDescription1, person) -> {
				Optional<PersonRelationType> personRelationType = PersonRelationType.getPersonRelationType(relationDescription1);
				if (personRelationType.isPresent()) {
					PersonRelationType t = personRelationType.get();
					// A direction that is still valid is kept. If it is null or invalid, true is
					// tried first, then false. For example, when a type is valid only with false
					// and the field held true, the result is false. If neither direction is valid,
					// the current value is returned.
					if (person.relationIsFrom == null || !t.validWith(person.relationIsFrom, person.isCompany, person.relationPersonFromIsCompany)) {
						if (t.validWith(true, person.isCompany, person.relationPersonFromIsCompany)) {
							return true;
						} else if (t.validWith(false, person.isCompany, person.relationPersonFromIsCompany)) {
							return false;
						}
					}
				}
				return person.relationIsFrom;
			};

			addDependency(Person.$.relationDescription, relationIsFromUpdater, Person.$.relationIsFrom);
		}

		// These name-to-address couplings exist only while creating, so editing an existing person
		// never rewrites its address from name changes.
		if (newObject) {
			addDependency(Person.$.getLastName(), new Object[] { Person.$.getCompanyName() });
			addDependency(Person.$.getCompanyName(), new Object[] { Person.$.getLastName() });
			addDependency(Person.$.firstName, new FirstNameAddressUpdater(), Person.$.address);
			addDependency(Person.$.getLastName(), new LastNameAddressUpdater(), Person.$.address);
			addDependency(Person.$.getCompanyName(), new CompanyNameAddressUpdater(), Person.$.address);
		}
		// Registered in every mode: switching company/person rebuilds the address names, leaving
		// out the first name for companies.
		addDependency(Person.$.isCompany, (isCompany, person) -> {
			person.address.setNames(person.salutation, person.title, isCompany ? null : person.firstName, person.name);
			return person.address;
		}, Person.$.address);
	}

	/**
	 * Keep the reference after the base class has taken the object, because the filter,
	 * createEntry and the relation editors read this.person.
	 */
	@Override
	public void setObject(Person person) {
		super.setObject(person);
		this.person = person;
	}

	/**
	 * Messages on the raw name property are dropped before they are shown; the form places no
	 * element for that property.
	 */
	@Override
	public boolean indicate(List<ValidationMessage> validationMessages) {
		validationMessages.removeIf(m -> m.getProperty().equals(PROPERTY_NAME));
		return super.indicate(validationMessages);
	}

	/**
	 * Free-text field backed by the codes of clazz: the user may type any string, and search
	 * offers the names of active codes that pass the filter.
	 */
	private static class StringSearchFormElement<T extends Code> extends AbstractFormElement<String> implements Frontend.Search<String>, Enable {
		private final Class<T> clazz;
		private final Frontend.Input<String> component;
		private final Predicate<T> filter;

		public StringSearchFormElement(String key, Class<T> clazz) {
			this(key, clazz, T -> true);
		}

		public StringSearchFormElement(String key, Class<T> clazz, Predicate<T> filter) {
			super(key);
			this.clazz = clazz;
			this.filter = filter;
			this.component = Frontend.getInstance().createTextField(AnnotationUtil.getSize(getProperty()), null, this, listener());
		}

		/**
		 * An empty query returns all matching code names; otherwise the match is case-insensitive
		 * on contains, so "DR" matches a name containing "dr". Codes whose name is null are
		 * dropped unless the query is empty.
		 */
		@Override
		public List<String> search(String query) {
			boolean noFilter = StringUtils.isEmpty(query);
			String q = query.toLowerCase();
			return Codes.get(clazz).stream().filter(c -> c.isActive()).filter(filter).map(s -> s.name).filter(s -> noFilter || s != null && s.toLowerCase().contains(q)).toList();
		}

		@Override
		public void setValue(String object) {
			component.setValue(object);
		}

		@Override
		public String getValue() {
			return component.getValue();
		}

		/**
		 * Disabling also clears the value, so a disabled field never keeps stale text.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			component.setEditable(enabled);
			if (!enabled) {
				setValue(null);
			}
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
	}

	/**
	 * Each updater writes the new name into the address held by the person and returns that same
	 * Address, which the form then shows as the dependent value.
	 */
	private static class FirstNameAddressUpdater implements PropertyUpdater<String, Address, Person> {
		@Override
		public Address update(String firstName, Person person) {
			person.address.setNames(person.salutation, person.title, firstName, person.name);
			return person.address;
		}
	}

	private static class LastNameAddressUpdater implements PropertyUpdater<String, Address, Person> {
		@Override
		public Address update(String lastName, Person person) {
			person.address.setNames(person.salutation, person.title, person.firstName, lastName);
			return person.address;
		}
	}

	/**
	 * The company name goes into the first-name slot of setNames and the last name is null, so the
	 * address shows only the company.
	 */
	private static class CompanyNameAddressUpdater implements PropertyUpdater<String, Address, Person> {
		@Override
		public Address update(String companyName, Person person) {
			person.address.setNames(person.salutation, person.title, companyName, null);
			return person.address;
		}
	}

	/**
	 * List of extra named addresses; it is an inner class because new entries copy names from the
	 * outer form's person.
	 */
	protected class AdditionalAddressListFormElement extends ListFormElement<NamedAddress> {

		public AdditionalAddressListFormElement(List<NamedAddress> key, boolean editable) {
			super(key, editable);
		}

		/**
		 * Persons get salutation, title and full name as address names; companies get only the
		 * name. The country always comes from the global Settings.
		 */
		@Override
		protected NamedAddress createEntry() {
			NamedAddress namedAddress = new NamedAddress();
			if (person.isPerson()) {
				namedAddress.address.setNames(person.salutation, person.title, person.firstName, person.name);
			} else {
				namedAddress.address.names = person.name;
			}
			namedAddress.address.country = Settings.get().country;
			return namedAddress;
		}

		@Override
		protected Form<NamedAddress> createForm(boolean newObject) {
			// Nine columns: country takes 1, zip 2 and city 6, as the repeated arguments below
			// show.
			Form<NamedAddress> form = new Form<NamedAddress>(true, 9, 20) {
				@Override
				public Frontend.FormContent getContent() {
					Frontend.FormContent content = super.getContent();
					LisheaneFrontend.setCssClass(content, "addressForm");
					return content;
				}
			};

			form.line(NamedAddress.$.addressName);
			form.line(new StringFormElement(NamedAddress.$.address.names, 3));
			form.line(NamedAddress.$.address.street);
			@SuppressWarnings("unchecked")
			FormElement<String> country = (FormElement<String>) new StringFormElement(NamedAddress.$.address.country, 1);
			LisheaneFrontend.setCssClass(country.getComponent(), "country");
			@SuppressWarnings("unchecked")
			FormElement<String> zip = (FormElement<String>) new StringFormElement(NamedAddress.$.address.zip, 1);
			LisheaneFrontend.setCssClass(zip.getComponent(), "zip");
			Object city = NamedAddress.$.address.city;
			form.line(country, zip, zip, city, city, city, city, city, city);
			// Changing the zip asks the shared city lookup for the city of that zip on the entry's
			// own address.
			form.addDependency(NamedAddress.$.address.zip, (z, namedAddress1) -> AddressObjectFormElement.cityUpdater(z, namedAddress1.address), NamedAddress.$.address.city);

			return form;
		}
	}

	/**
	 * Relations are edited only through the actions below and never through an inline form.
	 */
	public class PersonRelationFormElement extends ListFormElement<PersonRelationView> {

		public PersonRelationFormElement(List<PersonRelationView> key) {
			super(key);
		}

		@Override
		protected Action[] getActions() {
			return new Action[] { new SearchPersonRelationAction(), new SearchCompanyRelationAction(), new AddPersonRelationEditor() };
		}

		/**
		 * Returns null because adding and editing go through the editors from getActions, never
		 * through a form of this list.
		 */
		@Override
		protected Form<PersonRelationView> createForm(boolean newObject) {
			return null;
		}

		/**
		 * Each row gets an edit action and a remove action bound to that row's view.
		 */
		@Override
		protected List<Action> getActions(PersonRelationView personRelationView) {
			List<Action> list = new ArrayList<Action>();
			list.add(new PersonRelationViewEditor(personRelationView));
			list.add(new RemoveEntryAction(personRelationView));
			return list;
		}

		/**
		 * Edits the relation person of one existing row inside a RELATION-mode form and copies the
		 * result back into that same view object.
		 */
		public class PersonRelationViewEditor extends Editor.SimpleEditor<Person> {
			private final PersonRelationView personRelationView;

			public PersonRelationViewEditor(PersonRelationView personRelationView) {
				this.personRelationView = Objects.requireNonNull(personRelationView);
			}

			@Override
			protected Person createObject() {
				Person person;
				// A view with an id is loaded as a full Person; otherwise a Person is built from
				// the view's fields, including a deep copy of the address.
				if (personRelationView.personView.id != null) {
					person = ViewUtils.viewed(personRelationView.personView);
				} else {
					person = new Person();
					person.isCompany = personRelationView.personView.isCompany;
					person.number = personRelationView.personView.number;
					person.salutation = personRelationView.personView.salutation;
					person.firstName = personRelationView.personView.firstName;
					person.name = personRelationView.personView.name;
					CloneHelper.deepCopy(personRelationView.personView.address, person.address);
					person.phone = personRelationView.personView.phone;
					person.email = personRelationView.personView.email;
				}
				person.relationDescription = personRelationView.description;
				person.relationIsFrom = personRelationView.from;
				// The outer person's company flag and name supply the other side of the relation,
				// which the relation filter and updater use.
				person.relationPersonFromIsCompany = PersonForm.this.person.isCompany;
				person.relationFromPersonName = PersonForm.this.person.name;
				return person;
			}

			@Override
			protected Form<Person> createForm() {
				return new PersonForm(true, false, PersonFormType.RELATION, PersonForm.this.person);
			}

			@Override
			protected void validate(Person object, List<ValidationMessage> validationMessages) {
				Validation.validateNotEmpty(object, validationMessages, Person.$.relationDescription);
			}

			/**
			 * Only updates the row in place and returns null, so nothing is saved to the backend
			 * here; finished then tells the outer list that it changed.
			 */
			@Override
			public Person save(Person person) {
				personRelationView.personView = ViewUtils.view(person, new PersonView());
				personRelationView.description = person.relationDescription;
				personRelationView.from = person.relationIsFrom;
				return null;
			}

			@Override
			protected void finished(Person result) {
				handleChange();
			}
		}

		/**
		 * Creates a new relation person and adds it as a new row once the dialog is saved.
		 */
		public class AddPersonRelationEditor extends Editor.SimpleEditor<Person> {
			@Override
			protected Person createObject() {
				Person person = new Person();
				// Fetches the next person number from the backend as soon as the editor opens,
				// before anything is saved.
				person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
				person.relationPersonFromIsCompany = PersonForm.this.person.isCompany;
				person.relationFromPersonName = PersonForm.this.person.name;
				return person;
			}

			@Override
			protected Form<Person> createForm() {
				return new PersonForm(true, true, PersonFormType.NEW_RELATION_NEW_PERSON, PersonForm.this.person);
			}

			@Override
			protected void validate(Person object, List<ValidationMessage> validationMessages) {
				Validation.validateNotEmpty(object, validationMessages, Person.$.relationDescription);
			}

			/**
			 * The new row takes its direction from relationIsFrom, which overwrites the true set
			 * just before.
			 */
			@Override
			public Person save(Person person) {
				PersonRelationView personRelationView = new PersonRelationView();
				personRelationView.from = true;
				personRelationView.personView = ViewUtils.view(person, new PersonView());
				personRelationView.description = person.relationDescription;
				personRelationView.from = person.relationIsFrom;
				addEntry(personRelationView);
				return person;
			}

			@Override
			protected void finished(Person result) {
				handleChange();
			}
		}

		/**
		 * Searches stored persons, picks one and opens a relation editor for it; the company
		 * subclass only changes the form type.
		 */
		public class SearchPersonRelationAction extends Action implements Frontend.Search<PersonView>, Frontend.TableActionListener<PersonView> {

			private SearchDialog<PersonView> dialog;

			@Override
			public void run() {
				dialog = new SearchDialog<>(this, "Kontakt suchen", PersonFormElement.PERSON_COLUMNS, false, this, List.of());
				Frontend.showDialog(dialog);
			}

			@Override
			public List<PersonView> search(String searchText) {
				// This action searches only non-companies; any other type returned by
				// getPersonFormType searches only companies. Only active entries are returned,
				// ordered by number.
				FieldCriteria isCompany = By.field(PersonView.$.isCompany, getPersonFormType() != PersonFormType.NEW_RELATION_EXISTING_PERSON);
				return Backend.find(PersonView.class, By.search(searchText).and(Person.$.active()).and(isCompany).order(PersonView.$.number));
			}

			protected PersonFormType getPersonFormType() {
				return PersonFormType.NEW_RELATION_EXISTING_PERSON;
			}

			/**
			 * The dialog is closed first, then an add-editor variant loads the chosen person
			 * instead of creating a new one.
			 */
			@Override
			public void action(PersonView personView) {
				Frontend.closeDialog(dialog);

				new AddPersonRelationEditor() {

					@Override
					protected Person createObject() {
						Person person = ViewUtils.viewed(personView);
						person.relationPersonFromIsCompany = PersonForm.this.person.isCompany;
						person.relationFromPersonName = PersonForm.this.person.name;
						return person;
					}

					@Override
					protected Form<Person> createForm() {
						// newObject is true, so the name-to-address dependencies apply. The form
						// type is not a creation mode, so the number shows as read-only text.
						return new PersonForm(true, true, getPersonFormType(), PersonForm.this.person);
					}

				}.run();
			}
		}

		/**
		 * Same search and add flow, but filtered to companies and opening the form in
		 * NEW_RELATION_EXISTING_COMPANY mode.
		 */
		public class SearchCompanyRelationAction extends SearchPersonRelationAction {

			@Override
			protected PersonFormType getPersonFormType() {
				return PersonFormType.NEW_RELATION_EXISTING_COMPANY;
			}
		}

	}

}
