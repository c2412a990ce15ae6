/*
 * Saves a person together with its relations to other persons. The constructor fixes the relation
 * list. execute stores the person first, then numbers and saves each related person, and finally
 * syncs the stored PersonRelation rows in both directions. The ids of the person and of the
 * related persons must exist before relation rows reference them.
 */
package lish.backend.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationView;
import lish.model.person.PersonView;

import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class SavePersonWithRelationTransaction  implements Transaction<Person> {
	private static final long serialVersionUID = 1L;

	private final Person person;
	private final List<PersonRelationView> relations;

	public SavePersonWithRelationTransaction(Person person) {
		this.person = Objects.requireNonNull(person);
		// For a new person with a contact name, a copy of the relations gets one extra entry: an
		// unsaved non-company person built from the contact names, linked from this person with
		// the localized contact person description.
		if (person.id == null && !StringUtils.isBlank(person.contactName)) {
			relations = person.relations != null ? new ArrayList<>(person.relations) : new ArrayList<>();
			
			PersonView contactPerson = new PersonView();
			contactPerson.isCompany = false;
			contactPerson.name = person.contactName;
			contactPerson.firstName = person.contactFirstName;
			
			PersonRelationView contact = new PersonRelationView();
			contact.from = true;
			contact.personView = contactPerson;
			contact.description = Resources.getString("PersonRelationType.contactPerson");
			relations.add(contact);
		} else {
			// Otherwise the person's own list is used directly, or an empty one when it is null.
			relations = person.relations != null ? person.relations : List.of();
		}
	}

	@Override
	public Person execute() {
		if (person.id != null) {
			update(person);
		} else {
			person.id = (Integer) insert(person);
		}
		// Related persons without a number draw one from the person sequence before they are
		// saved.
		relations.stream().map(r -> r.personView).filter(p -> p.number == null).forEach(p -> p.number = new NextNumberTransaction(Numbering.NumberType.person).execute());

		relations.forEach(r -> save(r.personView));

		updateRelations(relations, true);
		updateRelations(relations, false);
		return person;
	}

	/**
	 * Stored rows where the person is side 1 (from) or side 2 are matched by id with views of the
	 * same direction. Matches are updated, unmatched rows deleted, and views without an id
	 * inserted.
	 */
	private void updateRelations(List<PersonRelationView> relationsToSave, boolean from) {
		List<PersonRelation> existingRelations = find(PersonRelation.class, By.field(from ? PersonRelation.$.personView1 : PersonRelation.$.personView2, person));
		relationsToSave = relationsToSave.stream().filter(r -> r.from == from).toList();
		
		for (PersonRelation existingRelation : existingRelations) {
			Optional<PersonRelationView> relationToSave = relationsToSave.stream().filter(r -> existingRelation.id.equals(r.id)).findFirst();
			relationToSave.ifPresentOrElse(relation -> {
				updatePersonRelation(existingRelation, relation, from);
				repository().update(existingRelation);
			}, () -> repository().delete(existingRelation));
		}

		relationsToSave.stream().filter(r -> r.id == null).forEach(r -> {
			PersonRelation relation = new PersonRelation();
			updatePersonRelation(relation, r, from);
			repository().insert(relation);
		});
	}

	protected void updatePersonRelation(PersonRelation relation, PersonRelationView r, boolean from) {
		if (from) {
			relation.personView1 = ViewUtils.view(person, new PersonView());
			relation.personView2 = r.personView;
		} else {
			relation.personView1 = r.personView;
			relation.personView2 = ViewUtils.view(person, new PersonView());			
		}
		relation.description = r.description;
	}

	/**
	 * A stored person is cloned, overwritten with the view's fields and updated only if it
	 * changed. A new one is inserted, and its id is copied into the view so the relation can
	 * reference it.
	 */
	private void save(PersonView personView) {
		Person originalPerson = personView.id != null ? repository().read(Person.class, personView.id) : null;
		Person person = originalPerson != null ? CloneHelper.clone(originalPerson) : new Person();
		person.isCompany = personView.isCompany;
		person.number = personView.number;
		person.salutation = personView.salutation;
		person.firstName = personView.firstName;
		person.name = personView.name;
		CloneHelper.deepCopy(personView.address, person.address);
		person.phone = personView.phone;
		person.email = personView.email;
		
		
		if (originalPerson != null) {
			if (!EqualsHelper.equals(originalPerson, person)) {
				repository().update(person);
			}
		} else {
			personView.id = (Integer) repository().insert(person);
		}
	}

}
