/*
 * Records one contact with a person. The person, kind and date are required; priority, tag, a long
 * searchable text, and a follow-up flag with its reminder date are optional.
 */
package lish.model.person;

import java.time.LocalDate;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

@Comment("Ein Kontakt mit einer Person (CRM): Anruf, Mail, Brief, Treffen oder anderes, mit Notiz und allenfalls Pendenz")
public class Contact extends DboBase {
	public static final Contact $ = Keys.of(Contact.class);

	public Integer id;

	@NotEmpty
	public PersonView person;

	@NotEmpty
	public ContactType type;

	/**
	 * Kinds of contact; every contact needs one, since type is marked NotEmpty.
	 */
	public static enum ContactType {
		phone, email, letter, meeting, other;
	}

	@NotEmpty
	public LocalDate date;

	public Integer priority;

	@Comment("Der Kontakt verlangt noch eine Handlung")
	public Boolean todo;

	@Comment("Datum, an dem an die Pendenz erinnert werden soll")
	public LocalDate reminder;

	public ContactTag tag;

	@Size(4000)
	@Searched
	public String text;

}
