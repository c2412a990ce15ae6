/*
 * Points the inbox preference at a temporary folder holding a vCard and a subfolder, then checks
 * that the inbox page lists only the file. The file is imported through FileImportCreator and the
 * person is found afterwards. The previous preference value is restored in finally.
 */
package lish.frontend;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import lish.Lisheane;
import lish.LisheaneTest;
import lish.backend.sync.VcardImport;
import lish.frontend.InboxPage.FileImportCreator;
import lish.frontend.sync.FileTablePage.FileImportModel;
import lish.frontend.sync.FileTablePage.FileInfo;
import lish.model.person.Person;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class InboxPageTest extends LisheaneTest {

	@Test
	public void inboxListsItsFolderAndImportsVcardAsPerson() throws Exception {
		Path inbox = Files.createTempDirectory("inbox");
		Files.writeString(inbox.resolve("kontakt.vcf"), "BEGIN:VCARD\nVERSION:3.0\nN:Inboxtest;Vera;;;\nEMAIL:vera@inboxtest.ch\nEND:VCARD\n");
		// The subfolder shows that directories are left out of the list, which must hold only the
		// vCard.
		Files.createDirectory(inbox.resolve("archiv"));

		// the inbox folder is the user preference 'inboxPath' of the application's package
		Preferences preferences = Preferences.userNodeForPackage(Lisheane.class);
		// The earlier value is kept, or null when none was set, so it can be restored afterwards.
		String inboxPath = preferences.get("inboxPath", null);
		preferences.put("inboxPath", inbox.toString());
		try {
			List<FileInfo> files = new InboxPage().load();
			assertEquals(List.of("kontakt.vcf"), files.stream().map(file -> file.name).toList());

			FileImportCreator creator = new FileImportCreator(files.get(0).path);
			// createObject chooses the import for the file, and save runs it.
			FileImportModel model = creator.createObject();
			assertInstanceOf(VcardImport.class, model.fileImport.selectedValue);
			creator.save(model);
		} finally {
			// Restores the earlier folder, or removes the key when there was none, so later runs
			// see the setting as before.
			if (inboxPath != null) {
				preferences.put("inboxPath", inboxPath);
			} else {
				preferences.remove("inboxPath");
			}
		}

		List<Person> persons = Backend.find(Person.class, By.field(Person.$.name, "Inboxtest"));
		assertEquals(1, persons.size());
		assertEquals("Vera", persons.get(0).firstName);
		assertEquals("vera@inboxtest.ch", persons.get(0).email);
	}
}
