/*
 * Lists departments through the shared code table page and edits each one in a single-column form.
 */
package lish.frontend.admin;

import lish.frontend.common.CodeTablePage;
import lish.model.admin.Department;

import org.minimalj.frontend.form.Form;

public class DepartmentTablePage extends CodeTablePage<Department> {

	public DepartmentTablePage() {
		super(Department.$);
	}

	@Override
	protected Form<Department> createForm(boolean editable, boolean newObject) {
		Form<Department> form = new Form<>(editable, 1, 200);
		form.line(Department.$.name);
		// main is shown read-only, so this form never changes which department is the main one.
		form.line(Form.readonly(Department.$.main));
		return form;
	}

}
