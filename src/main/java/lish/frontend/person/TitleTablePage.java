/*
 * Code table page for titles, whose edit form has one name line followed by the status element
 * that the base class adds.
 */
package lish.frontend.person;

import lish.frontend.common.CodeTablePage;
import lish.model.common.Title;

import org.minimalj.frontend.form.Form;

public class TitleTablePage extends CodeTablePage<Title> {
	
	public TitleTablePage() {
		super(Title.$);
	}

	@Override
	protected Form<Title> createForm(boolean editable, boolean newObject) {
		Form<Title> form = new Form<>(2);
		form.line(Title.$.name);
		
		addStatus(form, newObject);
		
		return form;
	}
	
}
