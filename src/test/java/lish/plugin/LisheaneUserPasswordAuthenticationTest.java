/*
 * Tests login through LisheaneTest's login helper: accepted and refused credentials, a user
 * created with DONT_SEND_PASSWORD while dev mode is off, and which navigation groups the admin and
 * the Dev user see.
 */
package lish.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import lish.Lisheane.NavigationGroup;
import lish.LisheaneAuthentication;
import lish.LisheaneTest;
import lish.backend.common.CreateUserTransaction;
import lish.backend.common.CreateUserTransaction.CreateUserResult;

import org.junit.jupiter.api.Test;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.model.EnumUtils;
import org.minimalj.security.Subject;

public class LisheaneUserPasswordAuthenticationTest extends LisheaneTest {

	@Test
	public void loginChecksThePassword() {
		Subject admin = login(LisheaneAuthentication.ADMIN_LOGIN, "123456");
		assertEquals(LisheaneAuthentication.ADMIN_LOGIN, admin.getName());
		assertTrue(admin.hasRole(LisheaneAuthentication.ROLE_ADMIN));

		// Login returns null both for a wrong password and for an unknown name.
		assertNull(login(LisheaneAuthentication.ADMIN_LOGIN, "12345"));
		assertNull(login("Nobody", "123456"));
	}

	@Test
	public void userCreatedInProductionWithoutMailHasNoKnownPassword() {
		// Dev mode is turned off only for this test, and the finally block turns it back on so
		// that later tests keep dev-mode behaviour even if an assertion fails.
		Configuration.set("MjDevMode", "false");
		try {
			assertEquals(CreateUserResult.CREATED, Backend.execute(new CreateUserTransaction("neu@lisheane.test", CreateUserTransaction.DONT_SEND_PASSWORD, null, List.of())));
			// The admin's password 123456 must not work for the newly created user.
			assertNull(login("neu@lisheane.test", "123456"));
		} finally {
			Configuration.set("MjDevMode", "true");
		}
	}

	@Test
	public void navigationFollowsTheRoles() {
		// The current subject is set before each getNavigation call, so each list reflects that
		// user's roles.
		Subject.setCurrent(login(LisheaneAuthentication.ADMIN_LOGIN, "123456"));
		List<String> adminGroups = getLisheane().getNavigation().stream().map(Action::getName).toList();
		Subject.setCurrent(login("Dev", "1234"));
		List<String> devGroups = getLisheane().getNavigation().stream().map(Action::getName).toList();

		// These four groups must be visible to Dev and hidden from the admin. They are compared by
		// display text from EnumUtils.getText, and the enum name serves as the failure message.
		for (NavigationGroup group : List.of(NavigationGroup.sale, NavigationGroup.stock, NavigationGroup.purchase, NavigationGroup.accounting)) {
			assertFalse(adminGroups.contains(EnumUtils.getText(group)), group.name());
			assertTrue(devGroups.contains(EnumUtils.getText(group)), group.name());
		}
	}
}
