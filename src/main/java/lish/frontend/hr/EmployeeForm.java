/*
 * Four-column employee form with groups for base data, address and contact, and employment.
 * Dependencies copy the first and last name into the address whenever either name changes.
 */
package lish.frontend.hr;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.hr.Employee;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class EmployeeForm extends Form<Employee> {

	private Employee employee;
	
	public EmployeeForm(boolean editable, boolean newObject) {
		super(editable, 4, 100);

		group("base");
		// The number can be edited only on a new employee; existing employees show it as plain
		// text.
		Object number = newObject ? Employee.$.number : new TextFormElement(Employee.$.number);
		line(notEmpty(Employee.$.lastName), Employee.$.firstName, Employee.$.gender, number);
		line(Employee.$.dateBirth, Employee.$.nationality, "", "");
		
		group("address");
		line(new AddressObjectFormElement(Employee.$.address), "");
		StringFormElement phone = new StringFormElement(Employee.$.phone, 1);
		// The placeholders only show example formats and set no value.
		LisheaneFrontend.setPlaceHolder(phone.getComponent(), "076 123 45 67");
		StringFormElement email = new StringFormElement(Employee.$.email, 1);
		LisheaneFrontend.setPlaceHolder(email.getComponent(), "mail@example.com");
		line(phone, email);

		group("children");
		
		group("employment");
		line(Employee.$.from, Employee.$.to, "");
		line(Employee.$.employmentPercent, "", "", "");

		// Each updater passes both current names to address.setNames and returns the same Address
		// object. This assumes employee.address is non-null. For example, changing lastName to
		// "Meier" calls setNames(firstName, "Meier").
		addDependency(Employee.$.firstName, new FirstNameAddressUpdater(), Employee.$.address);
		addDependency(Employee.$.lastName, new LastNameAddressUpdater(), Employee.$.address);
	}

	@Override
	public void setObject(Employee object) {
		super.setObject(object);
		this.employee = object;
	}

	private static class FirstNameAddressUpdater implements PropertyUpdater<String, Address, Employee> {
		@Override
		public Address update(String firstName, Employee employee) {
			employee.address.setNames(firstName, employee.lastName);
			return employee.address;
		}
	}

	private static class LastNameAddressUpdater implements PropertyUpdater<String, Address, Employee> {
		@Override
		public Address update(String lastName, Employee employee) {
			employee.address.setNames(employee.firstName, lastName);
			return employee.address;
		}
	}
}
