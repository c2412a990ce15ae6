/*
 * Department code of a tenant, with a flag that marks the main department.
 */
package lish.model.admin;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.Codes;

public class Department extends Code {
	public static final Department $ = Keys.of(Department.class);

	public Integer id;

	@NotEmpty
	@Comment("Der Hauptsitz, wird bei der Erstellung des Tenants angelegt. Benutzer ohne Abteilung arbeiten für ihn.")
	public Boolean main = false;

	// bean
	public Department() {
	}

	/**
	 * Returns the first department from Codes.get whose main is TRUE, or null if there is none. A
	 * null main counts as false.
	 */
	public static Department getMainDepartment() {
		return Codes.get(Department.class).stream()
				.filter(department -> Boolean.TRUE.equals(department.main))
				.findFirst().orElse(null);
	}
}
