/*
 * Lists and edits dunning levels by name and number of overdue days, with a status field on the
 * form.
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.finance.DunningLevel;

import org.minimalj.frontend.form.Form;

public class DunningLevelTablePage extends CodeTablePage<DunningLevel> {

	public DunningLevelTablePage() {
		super(DunningLevel.$);
	}

	@Override
	protected void addColumns(List<Object> columnList) {
		// Adds the overdue days column next to the columns supplied by the base page.
		columnList.add(DunningLevel.$.overdueDays);
	}

	@Override
	protected Form<DunningLevel> createForm(boolean editable, boolean newObject) {
		Form<DunningLevel> form = new Form<>(2);
		form.line(DunningLevel.$.name);
		form.line(DunningLevel.$.overdueDays);
		addStatus(form, newObject);
		return form;
	}
}
