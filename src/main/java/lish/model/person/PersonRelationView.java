/*
 * Projection of a PersonRelation as seen from one party. It keeps only the other party, the
 * direction and the description, and renders the short German text used by relation lists and by
 * Person.getRelationText.
 */
package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.util.StringUtils;

public class PersonRelationView implements View<PersonRelation>, Rendering {
	public static final PersonRelationView $ = Keys.of(PersonRelationView.class);
	
	public Integer id;

	@Comment("true -> eine 'hat' Beziehung, false -> eine 'ist X von' Beziehung")
	public Boolean from;
	
	public PersonView personView;
	
	public String description;
	
	public static PersonRelationView from(PersonRelation personRelation, boolean from) {
		PersonRelationView personRelationView = new PersonRelationView();
		personRelationView.id = personRelation.id;
		personRelationView.from = from;
		// from true means the viewing person is personView1, so the other party is personView2,
		// and the reverse when from is false.
		personRelationView.personView = from ? personRelation.personView2 : personRelation.personView1;
		personRelationView.description = personRelation.description;
		return personRelationView;
	}
	
	@Override
	public CharSequence render() {
		return doRender(null, from, description, personView.name);
	}
	
	public static String render(String name1, Boolean from, String description, String name2) {
		// An empty first name becomes "...", while render() passes null so that no first name and
		// no space are printed.
		return doRender(StringUtils.isEmpty(name1) ? "..." : name1, from, description, name2);
	}

	private static String doRender(String name1, Boolean from, String description, String name2) {
		// Example: ("Anna", true, "Vater", "Max") gives "Anna hat Vater: Max", and with false
		// gives "Anna ist Vater von: Max". Without name1 the prefix keeps its capital, as in "Hat
		// Vater: Max". An empty description drops the prefix and the suffix, and a blank name2
		// prints "...".
		String part1 = from != null ? (from ? "Hat " : "Ist ") : "";
		if (!StringUtils.isEmpty(name1) && !StringUtils.isEmpty(part1)) {
			// ein Praefix kommt als Kleinbuchstabe 
			part1 = StringUtils.lowerFirstChar(part1);
		}
		String part2 = from != null ? (from ? ": " : " von: ") : "";
		return (!StringUtils.isEmpty(name1) ? name1 + " " : "") + (!StringUtils.isEmpty(description) ? part1 + description + part2 : "") + (!StringUtils.isBlank(name2) ? name2 : "...");
	}

}
