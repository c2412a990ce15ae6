/*
 * Stores a relation between two persons with a free-text description, keeping each side as a
 * PersonView. The setters reduce a full Person to its view with ViewUtils.view, and the getters
 * load the full Person back with ViewUtils.viewed.
 */
package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class PersonRelation implements Rendering {
	public static final PersonRelation $ = Keys.of(PersonRelation.class);
	
	public Integer id;
	
	@NotEmpty
	public PersonView personView1;

	@NotEmpty
	public PersonView personView2;
	
	@Size(255)
	public String description;
	
	/**
	 * Renders only the second party's name.
	 */
	@Override
	public CharSequence render() {
		return personView2.getName();
	}
	
	public void setPerson1(Person person) {
		personView1 = ViewUtils.view(person, new PersonView());
	}
	
	public void setPerson2(Person person) {
		personView2 = ViewUtils.view(person, new PersonView());
	}
	
	public Person getPerson1() {
		return ViewUtils.viewed(personView1);
	}

	public Person getPerson2() {
		return ViewUtils.viewed(personView2);
	}
	
}
