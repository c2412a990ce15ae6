package lish.backend.common;

import java.util.List;

import lish.frontend.util.MailUtil;
import lish.model.admin.Department;
import lish.model.admin.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.application.Configuration;
import org.minimalj.repository.query.By;
import org.minimalj.security.model.Password;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

public record CreateUserTransaction(
		// login as a string
		@NotNull String login,
		
		// if true the password is send with email
		// otherwise the password is 123456 in dev mode (set without salt),
		// in production a generated one that is not told (the user asks for a new one with 'forgot password')
		boolean sendPassword,

		// if null: user gets all active departments
		@Nullable List<Department> departments,

		// roles given to the user
		List<String> roles
) implements Transaction<CreateUserTransaction.CreateUserResult> {

	public static final boolean SEND_PASSWORD = true;
	@SuppressWarnings("unused")
	public static final boolean DONT_SEND_PASSWORD = false;
	@SuppressWarnings("unused")
	public static final List<Department> ALL_DEPARTMENTS = null;

	@Override
	public CreateUserResult execute() {
		List<User> existingUsers = find(User.class, By.field(User.$.login, login));
		
		User user = new User();
		user.login = login;
		if (existingUsers.isEmpty()) {
			if (sendPassword) {
				char[] generatedPassword = Password.generatePassword(12);
				var success = MailUtil.instance.sendIntialPassword(login, login, generatedPassword);
				if (!success) {
					return CreateUserResult.MAIL_FAILED;
				}
				user.password.setPassword(generatedPassword);
			} else {
				if (Configuration.isDevModeActive()) {
					user.password.setPasswordWithoutSalt("123456".toCharArray());
				} else {
					user.password.setPassword(Password.generatePassword(12));
				}
			}
		} else {
			// a user with this login already exists: reuse its password
			User existingUser = existingUsers.get(0);
			CloneHelper.deepCopy(existingUser.password, user.password);
		}
		
		for (String role : roles) {
			user.roles.add(new UserRole(role));
		}
		user.departments = departments != null ? departments : find(Department.class, Department.$.active());

		insert(user);
		
		return existingUsers.isEmpty() ? CreateUserResult.CREATED : CreateUserResult.CREATED_EXISTING_PASSWORD;
	}

	public enum CreateUserResult {
		CREATED,
		CREATED_EXISTING_PASSWORD,
		MAIL_FAILED
	}
}
