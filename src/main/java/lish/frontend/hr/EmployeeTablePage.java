/*
 * Lists visible employees with number, name, address and contact columns, and offers new, edit and
 * delete actions. A new employee gets the next employee number from NextNumberTransaction and the
 * country from Settings before the EmployeeForm opens. Saving goes straight to Backend.save.
 */
package lish.frontend.hr;

import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.hr.Employee;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;

public class EmployeeTablePage extends SimpleTableEditorPage<Employee> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { Employee.$.number, Employee.$.getName(), Employee.$.address.street, Employee.$.address.getZipCity(), Employee.$.phone, Employee.$.email };
	}

	@Override
	protected List<Employee> load() {
		// Only rows matching Employee.$.visible() are shown.
		return Backend.find(Employee.class, Employee.$.visible());
	}

	@Override
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		actions.add(new TableNewObjectEditor());
		actions.add(new TableEditor());
		actions.add(new DeleteDetailAction());
		return actions;
	}

	/**
	 * The empty override keeps a double click from opening anything.
	 */
	@Override
	public void action(Employee employee) {
		// 'double click' does not perform an action
	}

	@Override
	protected Employee createObject() {
		Employee employee = new Employee();
		// The number is drawn when the new object is created, before the user saves, and the
		// transaction's result is cast to String.
		employee.number = (String) Backend.execute(new NextNumberTransaction(Numbering.NumberType.employee));
		employee.address.country = Settings.get().country;
		return employee;
	}

	@Override
	protected Employee save(Employee employee) {
		return Backend.save(employee);
	}

	@Override
	protected Form<Employee> createForm(boolean editable, boolean newObject) {
		return new EmployeeForm(editable, newObject);
	}
}
