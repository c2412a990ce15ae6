/*
 * Returns the single active user with login "User", creating it when none exists. The new user
 * gets the anonymous password, every role in ALL_USER_ROLES, all active departments and
 * passwordChanged set, and is then inserted.
 */
package lish.backend.common;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.model.admin.Department;
import lish.model.admin.User;

import org.minimalj.application.Configuration;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

public class CreateAnonymousUserTransaction implements Transaction<User> {
	private static final long serialVersionUID = 1L;

	@Override
	public User execute() {
		List<User> existingUsers = find(User.class, User.$.active().and(By.field(User.$.login, "User")));
		if (existingUsers.size() == 1) {
			// normal situation: one active anonymous user exists
			return existingUsers.get(0);
		} else if (existingUsers.size() > 1) {
			// Two or more active "User" accounts stop the transaction instead of picking one of
			// them.
			throw new IllegalArgumentException("Mehr als ein aktiver Benutzer mit dem Namen 'User'");
		} else {
			User user = new User();
			user.login = "User";
			// In dev mode the password is stored without salt.
			if (Configuration.isDevModeActive()) {
				user.password.setPasswordWithoutSalt(LisheaneAuthentication.ANONYMOUS_PASSWORD);
			} else {
				user.password.setPassword(LisheaneAuthentication.ANONYMOUS_PASSWORD);
			}
			user.roles.addAll(LisheaneAuthentication.ALL_USER_ROLES);
			user.departments = find(Department.class, Department.$.active());
			user.passwordChanged = true;
			user.id = (Integer) insert(user);
			
			return user;
		}
	}
}
