package lish;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication.RetrieveUserTransaction;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserPassword;

/**
 * Base of the tests that run jobs: starts Lisheane once per JVM (surefire gives
 * each test class its own) in dev mode, with an H2 database in memory, as the program starts itself) and logs
 * in the user Dev with all roles.
 */
public abstract class LisheaneTest {
	/**
	 * Shared by every test class in the JVM. It is set once and never reset, so data of earlier
	 * classes stays in the database.
	 */
	private static Lisheane lisheane;

	/** the SMTP server of the order mails: a GreenMail on loopback, started by the mail tests */
	protected static final int SMTP_PORT = 3926;

	@BeforeAll
	public static synchronized void startLisheane() throws Exception {
		// Only the first class to run configures and starts the program. Configuration must be set
		// before new Lisheane(), and later classes reuse everything.
		if (lisheane == null) {
			Configuration.set("MjDevMode", "true");
			// A new temporary directory for each JVM, so files of earlier runs are not seen.
			Configuration.set("files", Files.createTempDirectory("lisheane").toString());
			// MailUtil reads these once, whichever test sends the first mail
			Configuration.set("mail.smtp.host", "127.0.0.1");
			Configuration.set("mail.smtp.port", String.valueOf(SMTP_PORT));
			Configuration.set("mail.smtp.from", "shop@lisheane.test");
			Configuration.set("mail.smtp.password", "secret");
			lisheane = new Lisheane();
			Application.setInstance(lisheane);
			Backend.getInstance();
		}
		// Runs for each test class, so every class starts as Dev even if an earlier one logged in
		// someone else. The subject is null if Dev is not found.
		Subject.setCurrent(login("Dev", "1234"));
	}

	/** the dialogs the program opened, the newest first (see {@link #webFrontend()}) */
	protected static final Deque<Page.Dialog> dialogs = new ArrayDeque<>();

	/**
	 * Sets Minimal-J's web frontend for the tests that build forms. The dialogs
	 * are collected in {@link #dialogs} instead of being sent to a browser.
	 */
	protected static void webFrontend() {
		// Set once per JVM. Later calls keep the first frontend, and its dialogs stay in the
		// shared deque.
		if (!Frontend.isAvailable()) {
			Frontend.setInstance(new JsonFrontend() {
				@Override
				protected void open(Page.Dialog dialog) {
					dialogs.push(dialog);
				}

				@Override
				protected void close(Page.Dialog dialog) {
					dialogs.remove(dialog);
				}

				@Override
				protected void doShowError(String text) {
					// An error the program would show to a user fails the test instead.
					throw new IllegalStateException(text);
				}
			});
			JsonFrontend.setSession(new JsonPageManager());
			JsonFrontend.setUseInputTypes(false);
		}
	}

	protected static Lisheane getLisheane() {
		return lisheane;
	}

	/**
	 * Returns null when no user matches the login and password.
	 */
	protected static Subject login(String login, String password) {
		UserPassword userPassword = new UserPassword();
		userPassword.user = login;
		userPassword.password = password.toCharArray();
		UserData user = Backend.execute(new RetrieveUserTransaction(userPassword));
		return user != null ? Backend.getInstance().getAuthentication().createSubject(user) : null;
	}
	/**
	 * Calls a (protected) method of an editor as the Minimal-J frontend does.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T call(Object editor, String name, Object... args) {
		// Walks up the superclasses because getDeclaredMethods leaves out inherited methods. The
		// first match by name and argument count wins, and argument types are not compared, so
		// overloads with the same count are ambiguous.
		for (Class<?> c = editor.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Bridge methods are skipped, so the override with its real parameter types is the
				// one invoked.
				if (method.getName().equals(name) && method.getParameterCount() == args.length && !method.isBridge()) {
					try {
						method.setAccessible(true);
						return (T) method.invoke(editor, args);
					} catch (InvocationTargetException x) {
						// Unwraps the exception the method threw so the test sees it as thrown;
						// checked causes are wrapped in a RuntimeException.
						throw x.getCause() instanceof RuntimeException r ? r : new RuntimeException(x.getCause());
					} catch (IllegalAccessException x) {
						throw new RuntimeException(x);
					}
				}
			}
		}
		// No method of this name and argument count anywhere in the hierarchy.
		throw new IllegalArgumentException(name);
	}

	/**
	 * @return the validation messages of the editor for its object: the
	 *         annotations and the editor's own validate method, as in Editor
	 */
	public static List<ValidationMessage> validate(Object editor, Object object) {
		// A mutable copy, because the editor's validate adds its own messages to this list.
		List<ValidationMessage> messages = new ArrayList<>(Validator.validate(object));
		call(editor, "validate", object, messages);
		return messages;
	}
}
