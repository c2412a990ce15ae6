/*
 * Lists and edits salutations as a code table with an extra salutation types column. Its
 * two-column form holds the name and the salutation types, followed by the status fields that
 * CodeTablePage adds.
 */
package lish.frontend.person;

import static lish.model.common.Salutation.$;

import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.common.Salutation;

import org.minimalj.frontend.form.Form;

public class SalutationTablePage extends CodeTablePage<Salutation> {

	public SalutationTablePage() {
		super($);
	}

	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add($.salutationTypes);
	}

	@Override
	protected Form<Salutation> createForm(boolean editable, boolean newObject) {
		Form<Salutation> form = new Form<>(2);

		form.line($.name);
		form.line($.salutationTypes);
		
		addStatus(form, newObject);
		return form;
	}

}
