/*
 * Code entity for a reseller agreement, with an Integer id and otherwise only what Code provides.
 */
package lish.model.person;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

@Comment("Vereinbarung mit einem Wiederverkäufer, auf die sich die Preise der ResellerArticle beziehen")
public class Agreement extends Code {

	public static final Agreement $ = Keys.of(Agreement.class);

	public Integer id;

}
