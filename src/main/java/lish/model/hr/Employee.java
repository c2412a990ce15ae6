/*
 * An employee record with personal data, an address, contact data and the employment period and
 * workload. getName builds the display name, and on the key object it returns a method key that
 * depends on the last and first name.
 */
package lish.model.hr;

import java.time.LocalDate;

import lish.model.address.Address;
import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.StringUtils;

public class Employee extends DboBase {
	public static final Employee $ = Keys.of(Employee.class);

	/**
	 * Left null until the record has an id assigned.
	 */
	public Integer id;

	@Size(32)
	@Searched
	@Width(value = 50, maxWidth = 50)
	@NotEmpty
	public String number;

	@Size(100)
	@Searched
	public String lastName;

	@Size(60)
	@Searched
	public String firstName;

	public static enum Gender {
		male, female
	}

	public Gender gender;

	public LocalDate dateBirth;

	@Size(2)
	@Comment("Ländercode: CH, DE, AT, etc.")
	public String nationality;

	/**
	 * Final and created with the object, so address keys resolve and the address is never null.
	 */
	public final Address address = new Address();

	@Size(255)
	@Width(70)
	public String phone;

	@Size(255)
	@Width(70)
	public String email;

	// employment

	@Comment("Beginn der Anstellung")
	public LocalDate from;

	@Comment("Ende der Anstellung, inklusive")
	public LocalDate to;

	@Size(3)
	@Comment("Pensum in Prozent")
	public Integer employmentPercent;

	// bean
	public Employee() {
	}

	@Width(value = 100, maxWidth = 250)
	public String getName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "name", lastName, firstName);
		}
		// Example: "Muster" and "Anna" give "Muster, Anna". Without a first name only the last
		// name is shown, and a null last name becomes "".
		return StringUtils.emptyIfNull(lastName) + (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
	}
}
