/*
 * Shows the regular files of a chosen directory as a table, with a form above it to pick the
 * directory and switch automatic import on or off. Each load lists the directory, points the
 * background DirectoryWatcher at it and stores the path in the user preferences. getContent ties
 * the watcher thread to the Swing component, starting it when the component is shown and stopping
 * it when it is removed. The watcher waits for created or deleted entries and schedules a table
 * refresh on the event thread. With auto-import on, a single new file opens the FileImportCreator
 * editor once the file can be read.
 */
package lish.frontend;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import lish.backend.sync.ExpenseImport;
import lish.frontend.sync.FileTablePage;
import lish.frontend.sync.FileTablePage.FileImportModel;
import lish.frontend.sync.FileTablePage.FileInfo;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

public class InboxPage extends TablePage<FileTablePage.FileInfo> {
	private static final Logger logger = Logger.getLogger(InboxPage.class.getName());
	/**
	 * Keyed by the application's package, so the "inboxPath" entry outlives the page and the
	 * process.
	 */
	private static Preferences preferences = Preferences.userNodeForPackage(Application.getInstance().getClass());

	/**
	 * Holds the last component returned by getContent; its listener is removed on the next call,
	 * and auto-import uses it as the parent for the editor.
	 */
	private JComponent content = null;
	private DirectoryWatcher directoryWatcher = new DirectoryWatcher();
	
	private final InboxFilter filter = new InboxFilter();
	/**
	 * Ties the watcher thread's lifetime to whether the component is part of a shown hierarchy.
	 */
	private final AncestorListener ancestorListener = new AncestorListener() {
		
		@Override
		public void ancestorRemoved(AncestorEvent event) {
			directoryWatcher.stop();
		}
		
		@Override
		public void ancestorMoved(AncestorEvent event) {
			// empty
		}
		
		@Override
		public void ancestorAdded(AncestorEvent event) {
			directoryWatcher.start();
		}
	};

	public InboxPage() {
		// A saved path wins; without one the page starts in the user's Documents folder.
		filter.directory = preferences.get("inboxPath", null);
		if (filter.directory == null) {
			filter.directory = getDocumentsDirectory().toString();
		}
	}

	protected FormContent getOverview() {
		Form<InboxFilter> form = new Form<InboxFilter>(true, 3, 75);
		
		form.line(new InboxFilepickerFormElement(InboxFilter.$.directory));
		form.line(InboxFilter.$.autoImport);
		
		// Any change to either field reloads the table, and load then moves the watcher to the new
		// directory.
		form.setChangeListener(s -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	protected Object[] getColumns() {
		return new Object[] { FileInfo.$.name, FileInfo.$.size, FileInfo.$.createDate };
	}

	@Override
	protected List<FileInfo> load() {
		// A blank path, a missing path or a plain file yields an empty list, and neither the
		// watcher nor the preference is touched.
		if (!StringUtils.isBlank(filter.directory)) {
			File dir = new File(filter.directory);
			if (dir.exists() && dir.isDirectory()) {
				try (Stream<Path> stream = Files.list(dir.toPath())) {
					// Files.list is not recursive, and subdirectories are filtered out, so only
					// the files directly in the folder appear.
					List<FileInfo> files = new ArrayList<FileInfo>(stream
							.filter(file -> !Files.isDirectory(file))
							.map(p -> new FileInfo(p))
							.toList());
					// setPath restarts the thread only for a different directory, so refreshes of
					// the same folder keep the running watcher.
					directoryWatcher.setPath(dir.toPath());
					// Runs only after a successful listing, so an invalid path is never persisted.
					preferences.put("inboxPath", dir.getPath());
					return files;
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return List.of();
	}
	
	@Override
	public IContent getContent() {
		// Without removing it, removing the old component would still fire ancestorRemoved and
		// stop the watcher the new component relies on.
		if (content != null) {
			content.removeAncestorListener(ancestorListener);
		}
		IContent iContent = super.getContent();
		content = (JComponent) iContent;
		// Does nothing if a watcher thread is already active.
		directoryWatcher.start();
		content.addAncestorListener(ancestorListener);
		return iContent;
	}
	
	@Override
	public void action(FileTablePage.FileInfo fileInfo) {
		new FileImportCreator(fileInfo.path).run();
	}
	
	@Override
	public List<Action> getTableActions() {
		return List.of(new FileImportAction());
	}
	
	public static Path getDocumentsDirectory() {
		try {
			// For example, "Windows 11" contains "win" and resolves under USERPROFILE. Any
			// exception, such as one from a missing variable, falls back to the working directory.
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("win")) {
				return FileSystems.getDefault().getPath(System.getenv("USERPROFILE"), "Documents");
			} else {
				return FileSystems.getDefault().getPath(System.getProperty("user.home"), "Documents");
			}
		} catch (Exception x) {
			logger.warning("Konnte documentsDirectory nicht verwenden: " + x.getMessage());
			return new File(".").toPath();
		}
	}

	public static final class InboxFilter {
		/**
		 * Its fields act as property keys for the form, as in InboxFilter.$.directory.
		 */
		public static final InboxFilter $ = Keys.of(InboxFilter.class);
		@NotEmpty
		@Size(2048)
		public String directory;
		@NotEmpty
		public Boolean autoImport = false;
	}

	/**
	 * Picking a file starts its import directly instead of changing the directory; only a
	 * directory is stored as the value.
	 */
	private class InboxFilepickerFormElement extends FilepickerFormElement {
		
		public InboxFilepickerFormElement(String key) {
			super(key, JFileChooser.FILES_AND_DIRECTORIES);
		}

		@Override
		protected void setValue(ActionEvent actionEvent, File file) {
            if (file.isFile()) {
            	SwingFrontend.run(actionEvent, new FileImportCreator(file));
            } else {
    			super.setValue(actionEvent, file);
            }
		}
	}

	/**
	 * Accepting every row keeps the action enabled for any selected file.
	 */
	public class FileImportAction extends AbstractObjectAction<FileInfo> {
		@Override
		protected boolean accept(FileTablePage.FileInfo t) {
			return true;
		}
		
		@Override
		public void run() {
			new FileImportCreator(getSelectedObject().path).run();
		}
	}
	
	/**
	 * Each constructor reduces its argument to a NamedFile, which createObject reads when the
	 * editor opens.
	 */
	public static class FileImportCreator extends SimpleEditor<FileTablePage.FileImportModel> {
		
		private final NamedFile namedFile;
		
		public FileImportCreator(String path) {
			this(NamedFile.of(new File(path)));
		}

		public FileImportCreator(File file) {
			this(NamedFile.of(file));
		}
		
		public FileImportCreator(NamedFile namedFile) {
			this.namedFile = namedFile;
		}
		
		@Override
		protected FileImportModel createObject() {
			FileImportModel model = new FileImportModel();
			model.file = namedFile;
			// The preview is extracted before the form is built, and findMostRelevantImport is
			// called once the file and preview are set.
			model.preview = ExpenseImport.extractPreview(model.file, 150);
			model.findMostRelevantImport();
			return model;
		}
		
		@Override
		protected String getResourceName() {
			// Shares its resource name with FileImportAction, so both use the same texts.
			return FileImportAction.class.getSimpleName();
		}
		
		@Override
		protected Form<FileImportModel> createForm() {
			Form<FileImportModel> form = new Form<FileImportModel>(2);
			form.line(new ImageFormElement(FileImportModel.$.preview, false, 8));
			form.line(Form.readonly(FileImportModel.$.file.name));
			form.line(FileImportModel.$.fileImport, FileImportModel.$.ocr);
			
			// Both dependencies follow the selected import: with no selection both fields become
			// false, and selecting an import that allows OCR sets ocr to true again.
			form.addDependency(FileImportModel.$.fileImport, (selection, importModel) -> {
				return selection.selectedValue != null ? selection.selectedValue.ocrPossible() : false;
			}, FileImportModel.$.ocrPossible);

			form.addDependency(FileImportModel.$.fileImport, (selection, importModel) -> {
				return selection.selectedValue != null ? selection.selectedValue.ocrPossible() : false;
			}, FileImportModel.$.ocr);
			
			return form;
		}
		
		@Override
		protected FileImportModel save(FileImportModel fileImportModel) {
			// The import itself runs here, and the model is returned as the saved result.
			fileImportModel.imprt();
			return fileImportModel;
		}
	}

	/**
	 * Runs one background thread per activation; start and cancel lock this object so the flag,
	 * the thread and the watch service change together.
	 */
	private class DirectoryWatcher implements Runnable {
		private WatchKey watchKey;
		private Path path;
		private volatile boolean watcherActive = false;
		private volatile WatchService watcher;
		private Thread thread;
		
		public void setPath(Path path) {
			// A null path stops watching, and the same path changes nothing. A new path cancels
			// the current thread before starting one for the new directory.
			if (path == null) {
				cancel();
				this.path = null;
			} else if (this.path == null || !this.path.equals(path)) {
				cancel();
				this.path = path;
				start();
			}
		}
		
		public synchronized void start() {
			// Only one thread is created while the flag is set; a second start before cancel is
			// ignored.
			if (!watcherActive) {
				watcherActive = true;
				thread = new Thread(directoryWatcher);
				thread.start();
			}
		}
		
		public void stop() {
			cancel();
		}

		private synchronized void cancel() {
			// When inactive this is a no-op, so the first setPath call simply starts a thread.
			if (watcherActive) {
				watcherActive = false;
				if (watchKey != null && watchKey.isValid()) {
					watchKey.cancel();
				}
				if (watcher != null) {
					try {
						// ends a take() that waits for events
						watcher.close();
					} catch (IOException x) {
						throw new RuntimeException(x);
					}
				}
			}
		}
		
		public void run() {
			// A missing directory clears the flag, so a later start can try again.
			if (path == null || !path.toFile().exists() || !path.toFile().isDirectory()) {
				watcherActive = false;
				return;
			}

			try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
				synchronized (this) {
					// Checked under the same lock as cancel: if cancel ran or a newer start
					// replaced the thread, this run exits. Otherwise the service is published so
					// cancel can close it.
					if (!watcherActive || thread != Thread.currentThread()) {
						return; // cancelled before it watched
					}
					this.watcher = watcher;
				}

				// Only creations and deletions are reported; changes to existing files do not
				// refresh the table.
				watchKey = path.register(watcher, ENTRY_CREATE, ENTRY_DELETE);

				while (watcherActive) {
					// Blocks until events arrive; closing the service from cancel ends the wait
					// with ClosedWatchServiceException.
					final WatchKey key = watcher.take();
					final List<WatchEvent<?>> pollEvents = key.pollEvents();
					// Every non-empty batch refreshes the table, including batches that only
					// contain deletions.
					if (key.isValid() && !pollEvents.isEmpty()) {
						final List<WatchEvent<?>> pollCreateEvents = pollEvents.stream().filter(e -> e.kind() == ENTRY_CREATE).toList();
						SwingUtilities.invokeLater(() -> InboxPage.this.refresh());
						// Auto-import needs exactly one creation in the batch; three files copied
						// at once only refresh the table.
						if (pollCreateEvents.size() == 1 && filter.autoImport) {
							try {
								Path newFile = path.resolve((Path) pollCreateEvents.get(0).context());
								// The watcher thread waits here, so later events are handled only
								// after the new file becomes readable.
								waitForFileUnlock(newFile);
								NamedFile namedFile = NamedFile.of(newFile);
								// The editor is opened on the event thread with the page component
								// as its parent.
								SwingUtilities.invokeLater(() -> SwingFrontend.run(content, new FileImportCreator(namedFile)));
							} catch (Exception x) {
								x.printStackTrace();
								Frontend.showError("Import fehlgeschlagen, ev. falscher Filetyp");
							}
						}
					}
					// Without a reset the key reports no further events.
					key.reset();
				}
			} catch (ClosedWatchServiceException e) {
				// closed by cancel(), watcherActive belongs to the next start()
			} catch (IOException | InterruptedException e) {
				// Clears the flag so a later start can create a new thread.
				watcherActive = false;
				throw new RuntimeException(e);
			}
		}		
      
		// Blocks until the file can be opened for reading, e.g. after the writer has finished,
		// throws NoSuchFileException if the file is gone (moved or deleted)
		public static void waitForFileUnlock(Path filePath) throws InterruptedException, IOException {
			// Retries every 200 ms, with no limit, while opening fails for any reason other than a
			// missing file.
			while (true) {
				try (FileChannel channel = FileChannel.open(filePath, StandardOpenOption.READ)) {
					if (channel != null) {
						return;
					}
				} catch (NoSuchFileException e) {
					throw e;
				} catch (IOException e) {
					Thread.sleep(200);
				}
			}
		}
		
	}

}
