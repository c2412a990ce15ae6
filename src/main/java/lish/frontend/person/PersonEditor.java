/*
 * Edits a person and saves them together with their relations. The form type chooses the title and
 * whether address fields are required. Stored persons are edited as a clone with their relations
 * reloaded. New persons are edited in place, starting with an empty relation list. On insert, a
 * number may not match an active person's number.
 */
package lish.frontend.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.person.SavePersonWithRelationTransaction;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class PersonEditor extends Editor.SimpleEditor<Person> {

	private final PersonForm.PersonFormType personFormType;
	private final Person person;

	public PersonEditor(Person person, PersonForm.PersonFormType personFormType) {
		super();
		this.person = Objects.requireNonNull(person);
		this.personFormType = Objects.requireNonNull(personFormType);
	}
	
	@Override
	public String getTitle() {
		// Customer and supplier types are checked before the general isNewPerson test, so they get
		// their own titles; other new types get the generic one.
		if (personFormType == PersonForm.PersonFormType.NEW_CUSTOMER || personFormType == PersonForm.PersonFormType.NEW_CUSTOMER_WITH_ADDRESS) {
			return Resources.getString("PersonEditor_NEW_CUSTOMER.title");
		} else if (personFormType == PersonForm.PersonFormType.NEW_SUPPLIER || personFormType == PersonForm.PersonFormType.NEW_SUPPLIER_WITH_ADDRESS) {
			return Resources.getString("PersonEditor_NEW_SUPPLIER.title");
		} else if (personFormType.isNewPerson()) {
			return Resources.getString("PersonEditor_NEW_PERSON.title");			
		} else {
			return super.getTitle();
		}
	}
	
	@Override
	protected Person createObject() {
		if (person.id != null) {
			Person clone = CloneHelper.clone(person);
			// The clone's relations are cleared and then filled again by loadRelatedPersons.
			clone.relations = new ArrayList<>();
			clone.loadRelatedPersons();
			return clone;
		} else {
			// A new person is returned as it is, so its relations list is replaced on the caller's
			// own object.
			person.relations = new ArrayList<>();
			return person;
		}
	}
	
	@Override
	protected Form<Person> createForm() {
		return new PersonForm(true, true, personFormType);
	}

	
	@Override
	protected void validate(Person object, List<ValidationMessage> resultList) {
		// An id of null or below 1, such as 0, counts as an insert.
		boolean isInsert = object.id == null || object.id < 1;
		// An empty number skips the check. Otherwise any active person with the same number makes
		// it invalid.
		if (isInsert && !StringUtils.isEmpty(object.number)) {
			long existingNumbers = Backend.count(Person.class, Person.$.active().and(By.field(Person.$.number, object.number)));
			if (existingNumbers > 0) {
				resultList.add(new ValidationMessage(Person.$.number, Resources.getString("Person.invalid.existingNumber")));
			}
		}
		
		if (personFormType.withAddress()) {
			Validation.validateNotEmpty(object, resultList, Person.$.address.country);
			Validation.validateNotEmpty(object, resultList, Person.$.address.zip);
			Validation.validateNotEmpty(object, resultList, Person.$.address.city);
			Validation.validateNotEmpty(object, resultList, Person.$.address.street);
		}
	}
	
	@Override
	protected Person save(Person object) {
		SavePersonWithRelationTransaction action = new SavePersonWithRelationTransaction(object);
		// The whole save, person and relations, runs as one backend transaction, and its result is
		// returned as the saved person.
		return Backend.execute(action);
	}
	
}
