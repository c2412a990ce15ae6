/*
 * Collects an email address, runs a backend transaction that resets the password of the active
 * users with that login, mails the new password and reports the outcome. Settings serves only as a
 * carrier for the email field. The transaction result decides whether a success message and the
 * login screen appear or an error is shown.
 */
package lish.frontend.common;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import lish.backend.common.CreateUserTransaction;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MailUtil;
import lish.model.admin.Settings;
import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.security.model.Password;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class ForgotPasswordAction extends Editor.SimpleEditor<Settings> {

	@Override
	protected Form<Settings> createForm() {
		Form<Settings> form = new Form<>(true, 2, 75);
		form.line(Resources.getString("ForgotPasswordAction.text"));
		StringFormElement email = new StringFormElement(Settings.$.email, 1);
		LisheaneFrontend.setPlaceHolder(email.getComponent(), Resources.getString("TenantCreatorEditModel.email.placeholder"));
		form.line(Form.notEmpty(email));
		return form;
	}

	@Override
	public String getTitle() {
		return Resources.getString("ForgotPasswordAction.title");
	}

	@Override
	protected Settings createObject() {
		// The name gets fixed text, and only the email is read afterwards.
		Settings settings = new Settings();
		settings.name = "Change Password";
		return settings;
	}

	@Override
	protected void validate(Settings object, List<ValidationMessage> messages) {
		// A blank email yields an empty-field message; otherwise the email format is checked.
		if (StringUtils.isBlank(object.email)) {
			messages.add(Validation.createEmptyValidationMessage(Settings.$.email));
		} else if (!EmailFormat.isValid(object.email, false)) {
			messages.add(Validation.createInvalidValidationMessage(Settings.$.email));
		}
	}

	@Override
	protected Settings save(Settings object) {
		CreateUserTransaction.CreateUserResult result = Backend.execute(new ForgotPasswordTransaction(object.email));
		// The transaction also returns CREATED when no user matches, so the same message appears
		// in both cases. Only a failed mail leads to the error.
		if (result == CreateUserTransaction.CreateUserResult.CREATED) {
			Frontend.showMessage(Resources.getString("ForgotPasswordAction.success"));
			Backend.getInstance().getAuthentication().showLogin();
		} else {
			Frontend.showError(Resources.getString("ForgotPasswordAction.fail"));
		}
		return object;
	}

	public static record ForgotPasswordTransaction(String login) implements Transaction<CreateUserTransaction.CreateUserResult> {

		@Override
		public CreateUserTransaction.CreateUserResult execute() {
			// Selects only the ids of up to 1000 active users with this login.
			List<User> userIds = (List<User>) sqlRepository().find(User.class, "SELECT id FROM " + $(User.class) + " where "
					+ $(User.$.login) + " = ? AND " + $(User.$.active) + " = true", 1000, login);
			try {
				// An interrupt is ignored and the reset carries on.
				Thread.sleep(new Random().nextInt(1200)); // 0..1.2 sec
			} catch (InterruptedException e) {
			}

			// we do not give a warning if the user not exists
			// to prevent user enumeration

			if (!userIds.isEmpty()) {
				Password password = new Password();
				// One 12-character password is hashed once, and its hash and salt are shared by
				// every matching user.
				char[] generatedPassword = Password.generatePassword(12);
				password.setPassword(generatedPassword);
				
				String query = "UPDATE " + $(User.class) + " SET " + $(User.$.password.hash) + " = ?, " + $(User.$.password.salt) + " = ? WHERE id = ?";

				// The mail is sent before any update, so a failed send leaves the stored passwords
				// unchanged. The login is passed as the mail address.
				if (!MailUtil.instance.sendIntialPassword(login, login, generatedPassword)) {
					return CreateUserTransaction.CreateUserResult.MAIL_FAILED;
				}

				for (User userId : userIds) {
					sqlRepository().execute(query, new Serializable[] { password.hash, password.salt, userId.id });
				}
			}
			return CreateUserTransaction.CreateUserResult.CREATED;
		}
	}

}
