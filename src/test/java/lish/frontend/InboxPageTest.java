/*
 * Tests the inbox page on temporary folders: listing a folder and importing a vCard found there as
 * a person, running exactly one folder-watcher thread while the page is shown, and giving up on a
 * file that no longer exists. The folder comes from a user preference, which the first test sets
 * and then restores in a finally block so that an earlier value is kept. The private filter and
 * directoryWatcher fields and the waitForFileUnlock method are reached by reflection, so renaming
 * them breaks these tests.
 */
package lish.frontend;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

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
		// A minimal vCard with name and mail; the subfolder next to it must not be listed, since
		// only the file name is expected.
		Files.writeString(inbox.resolve("kontakt.vcf"), "BEGIN:VCARD\nVERSION:3.0\nN:Inboxtest;Vera;;;\nEMAIL:vera@inboxtest.ch\nEND:VCARD\n");
		Files.createDirectory(inbox.resolve("archiv"));

		// the inbox folder is the user preference 'inboxPath' of the application's package
		Preferences preferences = Preferences.userNodeForPackage(Lisheane.class);
		// The old value, or null when none is set, is kept so it can be put back afterwards.
		String inboxPath = preferences.get("inboxPath", null);
		preferences.put("inboxPath", inbox.toString());
		try {
			List<FileInfo> files = new InboxPage().load();
			assertEquals(List.of("kontakt.vcf"), files.stream().map(file -> file.name).toList());

			// The creator is built from the listed file's path; its model must select the vCard
			// import, and save runs that import.
			FileImportCreator creator = new FileImportCreator(files.get(0).path);
			FileImportModel model = creator.createObject();
			assertInstanceOf(VcardImport.class, model.fileImport.selectedValue);
			creator.save(model);
		} finally {
			// Without an earlier value the key is removed, so the preference is not left pointing
			// at a temporary folder.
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

	/**
	 * Waits 300 ms so that threads being started or ended can settle, then counts the live threads
	 * whose stack has a run frame of the nested DirectoryWatcher class. The count depends on that
	 * timing.
	 */
	private static long watcherThreads() throws InterruptedException {
		Thread.sleep(300);
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Stream.of(stack).anyMatch(frame -> frame.getClassName().endsWith("InboxPage$DirectoryWatcher") && frame.getMethodName().equals("run"))).count();
	}

	@Test
	public void inboxWatchesItsFolderWithOneThreadWhileShown() throws Exception {
		InboxPage page = new InboxPage();
		Field filterField = InboxPage.class.getDeclaredField("filter");
		filterField.setAccessible(true);
		InboxPage.InboxFilter filter = (InboxPage.InboxFilter) filterField.get(page);
		Field watcherField = InboxPage.class.getDeclaredField("directoryWatcher");
		watcherField.setAccessible(true);
		Object watcher = watcherField.get(page);

		// Watchers left by other pages or tests are counted first, so every check below is
		// relative to this number.
		long others = watcherThreads();
		filter.directory = Files.createTempDirectory("inbox").toString();
		page.load();
		// getContent and ancestorAdded start it too
		call(watcher, "start");
		// A second start while running must not add a thread: the count rises by exactly one.
		call(watcher, "start");
		assertEquals(others + 1, watcherThreads());

		// another folder: the watcher of the old one ends
		filter.directory = Files.createTempDirectory("inbox").toString();
		// Loading another folder replaces the watcher's thread instead of adding one.
		page.load();
		assertEquals(others + 1, watcherThreads());

		// page removed and shown again
		call(watcher, "stop");
		assertEquals(others, watcherThreads());
		call(watcher, "start");
		assertEquals(others + 1, watcherThreads());
		// Stopped at the end so that the test leaves no watcher thread behind.
		call(watcher, "stop");
	}

	@Test
	public void autoImportGivesUpOnAFileThatIsGone() throws Exception {
		// The nested class is found by its binary name with '$'; the method is invoked with a null
		// target, so it is static.
		Method waitForFileUnlock = Class.forName(InboxPage.class.getName() + "$DirectoryWatcher").getDeclaredMethod("waitForFileUnlock", Path.class);
		waitForFileUnlock.setAccessible(true);
		Path gone = Files.createTempDirectory("inbox").resolve("weg.vcf");
		// The preemptive timeout of 5 seconds stops the test if the wait never ends; reflection
		// wraps the thrown exception in an InvocationTargetException, whose cause must be
		// NoSuchFileException because the file was never created.
		InvocationTargetException x = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(InvocationTargetException.class, () -> waitForFileUnlock.invoke(null, gone)));
		assertInstanceOf(NoSuchFileException.class, x.getCause());
	}
}
