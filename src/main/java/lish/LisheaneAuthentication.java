/*
 * Shared login names, role names and lookups of the current user and department for the
 * application's authentication solutions. Everything here is a constant or a static helper reading
 * Subject.getCurrent(), except two default methods that return null until an implementation
 * overrides them.
 */
package lish;

import java.util.List;
import java.util.logging.Logger;

import lish.model.admin.Department;
import lish.model.admin.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;

/**
 * 
 * Eine AutentisierungsLösung.<br>
 * Wird von LisheaneAuthenticationPlugin verwendet.
 * 
 */
public interface LisheaneAuthentication {

	static final Logger LOG = Logger.getLogger(LisheaneAuthentication.class.getName());

	static final String ADMIN_LOGIN = "Admin";
	static final String ANONYMOUS_LOGIN = "User";
	static final char[] ANONYMOUS_PASSWORD = "123456".toCharArray();
	
	static final String ROLE_ADMIN = "admin";
	static final String ROLE_SALE = "sale";
	static final String ROLE_STOCK = "stock";
	static final String ROLE_PURCHASE = "purchase";
	static final String ROLE_HR = "hr";
	static final String ROLE_ACCOUNTING = "accounting";

	/**
	 * Order is sale, stock, purchase, hr, accounting, admin; ALL_USER_ROLES maps each name to a
	 * UserRole in that same order.
	 */
	static final List<String> ALL_ROLES = List.of(ROLE_SALE, ROLE_STOCK, ROLE_PURCHASE, ROLE_HR, ROLE_ACCOUNTING, ROLE_ADMIN);
	
	static public final List<UserRole> ALL_USER_ROLES = ALL_ROLES.stream().map(r -> new UserRole(r)).toList();
	
	/**
	 * 
	 * @return Eine Action um den Benutzer in einen Demo-Modus zu versetzen.
	 */
	public default @Nullable Action getDemoLoginAction() {
		return null;
	}

	public default @Nullable Page getUserTablePage() {
		return null;
	}
	
	/**
	 * Returns null when nobody is logged in; the subject's user is expected to be a User.
	 */
	public static @Nullable User getUser() {
		Subject subject = Subject.getCurrent();
		return subject != null ? (User) subject.getUser() : null;
	}
	
	public static @NotNull List<Department> getDepartments() {
		User user = getUser();
		// Never null: with no user, or a user whose departments are null, an empty list is
		// returned.
		return user != null && user.departments != null ? user.departments : List.of();
	}
	
	/**
	 * Uses the user's first department; with no logged-in User or an empty department list it
	 * falls back to the main department, and only the empty-list case logs a warning.
	 */
	public static Department getDepartment() {
		if (Subject.getCurrent() != null && Subject.getCurrent().getUser() instanceof User user) {
			if (!user.departments.isEmpty()) {
				return user.departments.get(0);
			} else {
				LOG.warning("Benutzer "+ Subject.getCurrent().getName() + " ist keiner Abteilung zugeornet");
			}
		}
		return Department.getMainDepartment();
	}

}
