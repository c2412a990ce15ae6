/*
 * Drives the person pages and editors the way a user would, then rereads the stored persons.
 * `newPerson` fills the name and a complete Swiss address on an object from a `PersonTablePage`,
 * and most tests save it through such a page. The tests cover the customer and supplier flags, a
 * contact person created for a company, refusal of a used number and of a bad email, extra
 * addresses and relations seen from both sides, the postcode to city lookup, the note editor, and
 * contacts with unique tags.
 */
package lish.frontend.person;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTest;
import lish.frontend.address.AddressObjectFormElement;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.person.Contact;
import lish.model.person.ContactTag;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class PersonJobTest extends LisheaneTest {

	/**
	 * The page type decides the flags of the new object, for example customer or supplier, because
	 * `createObject` comes from that page.
	 */
	static Person newPerson(PersonTablePage page, boolean isCompany, String name) {
		Person person = page.createObject();
		person.isCompany = isCompany;
		person.name = name;
		// The address is filled completely so that saving does not fail on missing address fields.
		person.address.names = name;
		person.address.street = "Bahnhofstrasse 1";
		person.address.zip = "8001";
		person.address.city = "Zürich";
		return person;
	}

	@Test
	public void createPersonAndCompanyWithContactPerson() {
		PersonTablePage page = new PersonTablePage(PersonTablePage.PagePersonType.customers);
		Person person = newPerson(page, false, "Muster");
		person.firstName = "Anna";
		person.email = "anna@muster.example";
		assertEquals(List.of(), Validator.validate(person));
		Person savedPerson = page.save(person);

		Person company = newPerson(new PersonTablePage(PersonTablePage.PagePersonType.suppliers), true, "Muster AG");
		company.contactName = "Keller";
		company.contactFirstName = "Beat";
		// Saving on the customers page keeps the supplier flag that the suppliers page set in
		// `createObject`.
		Person savedCompany = page.save(company);

		Person readPerson = Backend.read(Person.class, savedPerson.id);
		assertEquals("Anna", readPerson.firstName);
		assertTrue(readPerson.isCustomer);
		// No country was given, yet `CH` is stored, so saving fills the country.
		assertEquals("CH", readPerson.address.country);
		assertNotEquals(readPerson.number, Backend.read(Person.class, savedCompany.id).number);

		Person readCompany = Backend.read(Person.class, savedCompany.id);
		assertTrue(readCompany.isSupplier && readCompany.isCompany);
		// The contact name and first name on the company are saved as a separate related person,
		// which `loadRelatedPersons` brings back as its one relation.
		readCompany.loadRelatedPersons();
		assertEquals(1, readCompany.relations.size());
		assertEquals("Keller", readCompany.relations.get(0).personView.name);
		assertEquals("Beat", readCompany.relations.get(0).personView.firstName);
	}

	@Test
	public void personEditorRefusesExistingNumberAndInvalidEmail() {
		PersonTablePage page = new PersonTablePage(PersonTablePage.PagePersonType.persons);
		Person existing = page.save(newPerson(page, false, "Existing"));

		Person person = newPerson(page, false, "Second");
		person.number = existing.number;
		person.email = "second@";
		PersonEditor editor = new PersonEditor(person, PersonForm.PersonFormType.NEW_PERSON);
		Person edited = editor.createObject();
		// Field rules such as the email format come from `Validator`, while the editor adds the
		// check that the number is already in use, so both lists are merged.
		List<ValidationMessage> messages = new ArrayList<>(Validator.validate(edited));
		editor.validate(edited, messages);
		assertTrue(messages.stream().anyMatch(m -> m.getFormattedText().equals(Resources.getString("Person.invalid.existingNumber"))));
		// `second@` has no domain, so the email field is rejected.
		assertTrue(messages.stream().anyMatch(m -> m.getProperty().getName().equals("email")), messages.toString());

		// a number of an inactive person may be used again
		Person inactive = Backend.read(Person.class, existing.id);
		// Marking the holder of the number inactive frees that number, and the same edit then
		// validates without messages.
		inactive.active = false;
		Backend.save(inactive);
		messages.clear();
		editor.validate(edited, messages);
		assertEquals(List.of(), messages);
	}

	@Test
	public void editPersonWithAddressesAndRelations() {
		PersonTablePage page = new PersonTablePage(PersonTablePage.PagePersonType.customers);
		Person company = page.save(newPerson(page, true, "Relations AG"));
		Person person = page.save(newPerson(page, false, "Relata"));

		// The editor starts from a freshly read person, so the added address and relation are the
		// only changes.
		PersonEditor editor = new PersonEditor(Backend.read(Person.class, person.id), PersonForm.PersonFormType.PERSON);
		Person edited = editor.createObject();
		NamedAddress delivery = new NamedAddress();
		delivery.addressName = "Lieferadresse";
		delivery.address.names = "Relata";
		delivery.address.street = "Lagerweg 5";
		delivery.address.zip = "3011";
		delivery.address.city = "Bern";
		delivery.address.country = "CH";
		edited.addresses.add(delivery);
		lish.model.person.PersonRelationView relation = new lish.model.person.PersonRelationView();
		// With `from` set, the relation reads from this person to the company.
		relation.from = true;
		relation.description = "Angestellte";
		relation.personView = ViewUtils.view(company, new PersonView());
		edited.relations.add(relation);
		editor.save(edited);

		PersonPage personPage = new PersonPage(Backend.read(Person.class, person.id));
		Person shown = Backend.read(Person.class, person.id);
		personPage.initialize(shown);
		// The main address comes first, followed by the added delivery address.
		assertEquals(List.of("Bahnhofstrasse 1", "Lagerweg 5"), shown.getAllAddresses().stream().map(a -> a.address.street).toList());
		assertEquals(1, shown.relations.size());
		assertEquals("Relations AG", shown.relations.get(0).personView.name);
		assertEquals("Angestellte", shown.relations.get(0).description);

		// the company sees the relation from the other side
		Person shownCompany = Backend.read(Person.class, company.id);
		personPage.initialize(shownCompany);
		// Read from the company, the same stored relation shows `from` as false.
		assertEquals(List.of(false), shownCompany.relations.stream().map(r -> r.from).toList());

		// removing the relation deletes it
		edited = new PersonEditor(Backend.read(Person.class, person.id), PersonForm.PersonFormType.PERSON).createObject();
		edited.relations.clear();
		// Saving with an empty relation list deletes the stored relation, so a reload finds none.
		editor.save(edited);
		Person reloaded = Backend.read(Person.class, person.id);
		reloaded.loadRelatedPersons();
		assertEquals(List.of(), reloaded.relations);
	}

	@Test
	public void postcodeLookup() {
		Address address = new Address();
		address.country = "CH";
		address.city = "Irgendwo";
		assertEquals("Zürich", AddressObjectFormElement.cityUpdater("8001", address));
		assertEquals("Bern", AddressObjectFormElement.cityUpdater("3011", address));
		// The lookup maps postcodes to cities while the country is CH, and 9490 gives Vaduz as
		// well.
		assertEquals("Vaduz", AddressObjectFormElement.cityUpdater("9490", address));
		// unknown postcode or foreign address keep the city
		assertEquals("Irgendwo", AddressObjectFormElement.cityUpdater("0999", address));
		address.country = "DE";
		// For a country other than CH no lookup takes place, even for a postcode that is known.
		assertEquals("Irgendwo", AddressObjectFormElement.cityUpdater("8001", address));
	}

	@Test
	public void personNote() {
		PersonTablePage page = new PersonTablePage(PersonTablePage.PagePersonType.customers);
		Person person = page.save(newPerson(page, false, "Notiz"));
		// The note editor is built from a `PersonView` found by number, not from the full person.
		PersonView view = Backend.find(PersonView.class, By.field(Person.$.number, person.number)).get(0);

		PersonNoteEditor editor = new PersonNoteEditor(view);
		assertTrue(editor.isEnabled());
		Person edited = editor.createObject();
		edited.note = "Ruft nur am Morgen an";
		editor.save(edited);

		assertEquals("Ruft nur am Morgen an", Backend.read(Person.class, person.id).note);
		// Saving the note leaves the other fields as they were, the address included.
		assertEquals("Bahnhofstrasse 1", Backend.read(Person.class, person.id).address.street);
	}

	@Test
	public void contactsWithTags() {
		ContactTagTablePage tagPage = new ContactTagTablePage();
		ContactTag tag = call(tagPage, "createObject");
		// `nanoTime` keeps the tag name unique, since a repeated name fails validation and would
		// break reruns.
		tag.name = "Messe " + System.nanoTime();
		List<ValidationMessage> messages = new ArrayList<>();
		call(tagPage, "validate", tag, true, messages);
		assertEquals(List.of(), messages);
		tag = call(tagPage, "save", tag);

		ContactTag sameName = call(tagPage, "createObject");
		sameName.name = tag.name;
		call(tagPage, "validate", sameName, true, messages);
		// The list from the first check is reused and was empty, so exactly one message is raised
		// for the repeated name.
		assertEquals(1, messages.size());

		PersonTablePage page = new PersonTablePage(PersonTablePage.PagePersonType.customers);
		Person person = page.save(newPerson(page, false, "Kontakt"));
		PersonTablePage.PersonContactCreator creator = new PersonTablePage.PersonContactCreator();
		// The contact creator stays disabled until a person is selected.
		assertFalse(creator.isEnabled());
		creator.selectionChanged(person);
		assertTrue(creator.isEnabled());
		Contact contact = creator.createObject();
		contact.type = Contact.ContactType.phone;
		contact.text = "Möchte Katalog";
		contact.tag = tag;
		contact.todo = true;
		assertEquals(List.of(), Validator.validate(contact));
		creator.save(contact);

		List<Contact> contacts = Backend.find(Contact.class, By.field(Contact.$.person, person));
		assertEquals(1, contacts.size());
		// The contact date is set to today when the contact is created.
		assertEquals(LocalDate.now(), contacts.get(0).date);
		assertEquals(tag.name, contacts.get(0).tag.name);

		ContactTablePage.ContactEditor editor = new ContactTablePage.ContactEditor(contacts.get(0));
		Contact edited = editor.createObject();
		edited.todo = false;
		edited.text = "Katalog gesendet";
		editor.save(edited);
		Contact read = Backend.read(Contact.class, contacts.get(0).id);
		assertEquals("Katalog gesendet", read.text);
		assertFalse(read.todo);
	}
}
