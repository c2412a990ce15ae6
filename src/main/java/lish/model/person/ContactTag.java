/*
 * Code entity with an Integer id, used as the tag of a contact.
 */
package lish.model.person;

import lish.model.common.Code;

import org.minimalj.model.Keys;

public class ContactTag extends Code {

	public static final ContactTag $ = Keys.of(ContactTag.class);

	public Integer id;

}
