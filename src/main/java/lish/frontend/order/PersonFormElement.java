/*
 * Form field for picking a person view restricted by the given criteria, either by typed text, a
 * search dialog or suggestions. Every lookup considers only active persons and orders them by
 * number. Typed text resolves to a person only when exactly one matches, and after input the field
 * text is replaced by the rendered person. An optional change listener is told the new value after
 * each change.
 */
package lish.frontend.order;

import java.text.MessageFormat;
import java.util.List;

import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.resources.Resources;

public class PersonFormElement extends LookupFormElement.LookupSearchFormElement<PersonView> implements AbstractLookupFormElement.LookupParser {

	/**
	 * Columns of the search result table in the lookup dialog.
	 */
	public static final Object[] PERSON_COLUMNS = new Object[] {
			PersonView.$.number, PersonView.$.getSalutationOrCompany(), PersonView.$.getName(), 
			PersonView.$.address.street, PersonView.$.address.getZipCity()
	};

	private final Criteria criteria;
	private final ChangeListener<PersonView> changeListener;

	public PersonFormElement(PersonView key, Criteria criteria) {
		this(key, criteria, null);
	}

	public PersonFormElement(PersonView key, Criteria criteria, ChangeListener<PersonView> changeListener) {
		super(key, PERSON_COLUMNS);
		this.criteria = criteria;
		this.changeListener = changeListener;
	}

	@Override
	public String getCaption() {
		// The customer or supplier caption is used only when the property is not declared on
		// `Bill` and the criteria is one of those two constants by identity. In every other case
		// the default caption applies.
		if (getProperty().getDeclaringClass() != Bill.class) {
			// if we display bills we don't know for sure if we talk about
			// customer or supplier
			if (criteria == Person.CUSTOMER) {
				return Resources.getString("Customer");
			} else if (criteria == Person.SUPPLIER) {
				return Resources.getString("Supplier");
			}
		}
		return super.getCaption();
	}

	@Override
	public Object parse(String input) {
		// Input shorter than two characters is never searched. Zero or several matches both give
		// null; for example, text matching three persons leaves the field empty.
		if (input != null && input.length() >= 2) {
			List<PersonView> personList = Backend.find(PersonView.class, By.search(input).and(criteria).and(Person.$.active()).order(Person.$.number));
			if (personList.size() == 1) {
				return personList.get(0);
			}
		}
		return null;
	}
	
	@Override
	protected String render(PersonView person) {
		return person != null ? person.render().toString() : null;
	}

	@Override
	public void inputChanged(Frontend.IComponent source) {
		super.inputChanged(source);
		PersonView person = this.getValue();
		// After a successful input the typed text is replaced by the full rendering of the chosen
		// person.
		if (person != null) {
			((Frontend.Input) source).setValue(render(person));
		}
	}

	@Override
	protected String getDialogTitle() {
		String person;
		if (criteria == Person.CUSTOMER) {
			person = Resources.getString("Customer");
		} else if (criteria == Person.SUPPLIER) {
			person = Resources.getString("Supplier");
		} else {
			person = Resources.getString("person");
		}
		return MessageFormat.format(Resources.getString("PersonFormElement.dialog"), person);
	}

	public void setPerson(PersonView person) {
		// The same instance is skipped by identity, so no internal value update happens.
		if (person == this.getValue()) {
			return;
		}
		super.setValueInternal(person);
	}

	public void setPerson(Person person) {
		// A full `Person` is converted to a `PersonView` before it is set.
		setPerson((PersonView) ViewUtils.view(person, new PersonView()));
	}
	
	@Override
	public boolean changeOnFocus() {
		return false;
	}

	@Override
	public List<PersonView> search(String searchText) {
		List<PersonView> persons = Backend.find(PersonView.class, Person.$.active().and(By.search(searchText).and(criteria)).order(Person.$.number));
		return persons;
	}

	@Override
	protected Frontend.Search<String> getSuggestionSearch() {
		return searchText -> {
			List<PersonView> persons = Backend.find(PersonView.class, Person.$.active()
					.and(By.search(searchText).and(criteria))
					.order(Person.$.number).limit(10));
			// At most ten persons are read and their names are made distinct, so fewer than ten
			// suggestions appear when names repeat.
			return persons.stream().map(p -> p.name).distinct().toList();
		};
	}

	@Override
	protected void fireChange() {
		super.fireChange();
		// The optional listener is called after the base change handling, with the current value.
		if (changeListener != null) {
			changeListener.changed((PersonView) getValue());
		}
	}
}
