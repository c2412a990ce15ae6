package lish.plugin;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.backend.common.UpdateLastLoginTransaction;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.UserPasswordAuthentication;
import org.minimalj.security.model.UserData;

/**
 * Login mit Benutzername und Passwort gegen die aktiven Benutzer in der
 * Datenbank.
 */
public class LisheaneUserPasswordAuthentication extends UserPasswordAuthentication implements LisheaneAuthentication {
	private static final long serialVersionUID = 1L;

	@Override
	protected UserData retrieveUser(String userName) {
		List<User> users = Backend.find(User.class, By.field(User.$.login, userName).and(User.$.active()));
		if (users.isEmpty()) {
			return null;
		}
		User user = users.get(0);
		if (user.tenant == null && !LisheaneRepository.isMultiTenant()) {
			// in a single tenant installation the user belongs to the one and only tenant
			user.tenant = Backend.find(Settings.class, By.ALL).get(0).id;
		}
		return user;
	}

	@Override
	protected UserData retrieveUser(String userName, char[] password) {
		UserData user = super.retrieveUser(userName, password);
		if (user != null) {
			Backend.execute(new UpdateLastLoginTransaction((User) user));
		}
		return user;
	}

}
