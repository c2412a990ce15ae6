/*
 * Edits the company settings through SettingsEditor and checks the stored name, address, UID and
 * active currencies. It also checks that an empty name gives one validation message. A copy taken
 * before the edit is saved back in finally, and the restored name is checked at the end.
 */
package lish.frontend.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import lish.LisheaneTest;
import lish.model.admin.Settings;

import org.junit.jupiter.api.Test;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.util.CloneHelper;

public class SettingsJobTest extends LisheaneTest {

	@Test
	public void companyAddress() {
		// The clone keeps the settings as they were, so edits made through the editor do not
		// change the copy used for restoring.
		Settings original = CloneHelper.clone(Settings.get());
		SettingsEditor editor = new SettingsEditor();
		try {
			Settings settings = editor.createObject();
			settings.name = "Tanzshop Muster GmbH";
			settings.postal.names = "Tanzshop Muster GmbH";
			settings.postal.street = "Marktgasse 5";
			settings.postal.zip = "3011";
			settings.postal.city = "Bern";
			settings.uid = "CHE123456788";
			settings.activeCurrencies = "EUR,USD";
			assertEquals(List.of(), Validator.validate(settings));
			editor.save(settings);

			Settings saved = Settings.get();
			assertEquals("Tanzshop Muster GmbH", saved.name);
			assertEquals("Marktgasse 5", saved.postal.street);
			assertEquals("CHE123456788", saved.uid);
			assertTrue(saved.isOwnAddressComplete());
			// Only EUR and USD are entered, yet the list starts with CHF.
			assertEquals(List.of("CHF", "EUR", "USD"), saved.getActiveCurrencies());

			// the name is required
			Settings withoutName = editor.createObject();
			withoutName.name = null;
			// Clearing the name gives exactly one message.
			assertEquals(1, Validator.validate(withoutName).size());
		} finally {
			// Saving the copy restores the shared settings even when an assertion fails.
			editor.save(original);
		}
		assertEquals(original.name, Settings.get().name);
	}
}
