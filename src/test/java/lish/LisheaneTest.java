package lish;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication.RetrieveUserTransaction;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserPassword;

/**
 * Base of the tests that run jobs: starts Lisheane once per test run (in dev
 * mode, with an H2 database in memory, as the program starts itself) and logs
 * in the user Dev with all roles.
 */
public abstract class LisheaneTest {
	private static Lisheane lisheane;

	@BeforeAll
	public static synchronized void startLisheane() throws Exception {
		if (lisheane == null) {
			Configuration.set("MjDevMode", "true");
			Configuration.set("files", Files.createTempDirectory("lisheane").toString());
			lisheane = new Lisheane();
			Application.setInstance(lisheane);
			Backend.getInstance();
		}
		Subject.setCurrent(login("Dev", "1234"));
	}

	protected static Lisheane getLisheane() {
		return lisheane;
	}

	protected static Subject login(String login, String password) {
		UserPassword userPassword = new UserPassword();
		userPassword.user = login;
		userPassword.password = password.toCharArray();
		UserData user = Backend.execute(new RetrieveUserTransaction(userPassword));
		return user != null ? Backend.getInstance().getAuthentication().createSubject(user) : null;
	}
}
