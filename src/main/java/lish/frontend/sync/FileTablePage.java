/*
 * Lists the regular files of the out directory as a table with name, size and timestamps. Clicking
 * a name opens the file: through a browser route under the JSON frontend, or locally under Swing.
 * Activating a row shows the file's text in an HTML page. One table action uploads a file for
 * import: picking a file ranks the configured imports by what its first CSV line, first XLSX row
 * or XML root reveals, and that choice sets whether OCR can be switched on. Another action copies
 * the repository into a new embedded database under out and refreshes the table.
 */
package lish.frontend.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.Lisheane;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.FileUtil.FileCategory;
import lish.backend.sync.opentrans.AbstractXmlReader.FirstTagReader;
import lish.frontend.finance.VatDeclarationExport;
import lish.model.admin.User;
import lish.model.order.OrderView.OrderType;
import lish.report.LisheaneDocumentHttpHandler;
import lish.repository.LisheaneRepository;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.SqlRepositoryExport;
import org.minimalj.repository.sql.SqlRepositoryImportCsv;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class FileTablePage extends TablePage<FileTablePage.FileInfo> {

	@Override
	protected Object[] getColumns() {
		// Only the name column is a FileExportColumn, so only the name acts as a link; the other
		// entries are plain property keys.
		return new Object[] { //
				new FileExportColumn(FileInfo.$.name), FileInfo.$.size, FileInfo.$.createDate, FileInfo.$.lastUpdate, //				
		};
	}
	
	static class FileExportColumn extends Column<FileInfo, String> {

		public FileExportColumn(String name) {
			super(name);
		}

		@Override
		public boolean isLink(FileInfo fileInfo, String string) {
			// Links are offered only for the two frontends that run handles; under any other
			// frontend run would do nothing.
			return Frontend.getInstance() instanceof JsonFrontend || Frontend.getInstance() instanceof SwingFrontend;
		}
		
		@Override
		public void run(FileInfo fileInfo) {
			if (Frontend.getInstance() instanceof JsonFrontend jsonFrontend) {
				// The JSON frontend loads the file through the document handler route built from
				// the current user and the file name, not from the local path.
				jsonFrontend.showBrowser(getRoute(fileInfo, fileInfo.name));
			} else if (Frontend.getInstance() instanceof SwingFrontend swingFrontend) {
				String path = fileInfo.path;
				File file = new File(path);
				// The extension check is case sensitive, so a file named "SCAN.PDF" opens its
				// parent directory instead of the file itself.
				if (!(path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg"))) {
					// other file types: show the containing directory
					file = file.getParentFile();
				}
				swingFrontend.show(file);
			}
		}

		@Override
		public String getRoute(FileInfo fileInfo, String string) {
			return LisheaneDocumentHttpHandler.filePath((User) Subject.getCurrent().getUser(), fileInfo.name);
		}
	}
	

	@Override
	protected List<FileInfo> load() {
		ArrayList<FileInfo> fileInfos = new ArrayList<>();
		
		// Only the out category is read, so the table shows that one directory.
		getFiles(FileCategory.out, fileInfos);
		
		return fileInfos;
	}
	
	private void getFiles(FileCategory fileCategory, List<FileInfo> fileInfos) {
		// If the category yields no directory, or the path is missing or not a directory, nothing
		// is added and the table stays empty.
		Optional<File> directory = fileCategory.getDirectory(false);
		directory.ifPresent(d -> {
			if (d.exists() && d.isDirectory()) {
				// Subdirectories are skipped; the row order is whatever listFiles returns.
				for (File file : d.listFiles()) {
					if (file.isFile()) {
						FileInfo fileInfo = new FileInfo(file.toPath());
						// The category is set after construction because the Path constructor does
						// not take it.
						fileInfo.fileCategory = fileCategory;
						fileInfos.add(fileInfo);
					}
				}
			}
		});
	}

	@Override
	public void action(FileInfo object) {
		Frontend.show(new FilePage(object));
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new FileUploadImportCreator(), new SchemaExportAction(), new VatDeclarationExport());
	}

	public static class FileInfo {
		/**
		 * Key instance used to refer to the properties in columns and forms.
		 */
		public final static FileInfo $ = Keys.of(FileInfo.class);
		
		@Width(400)
		public String name;
		public String path;
		@Width(150)
		@Size(8)
		public LocalDateTime createDate;
		@Width(150)
		@Size(8)
		public LocalDateTime lastUpdate;
		public Long size;
		public OrderType orderType;
		@Size(32)
		@Width(value = 70, maxWidth = 70)
		public String orderNumber;
		public FileCategory fileCategory;
		
		public FileInfo() {
			
		}
		
		/**
		 * If the file vanishes between listing and reading its attributes, the object keeps name
		 * and path but dates and size stay null.
		 */
		public FileInfo(Path path) {
			name = path.getFileName().toString();
			this.path = path.toFile().getAbsolutePath();
			try {
				BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
				// Creation and modification instants are converted with the system default time
				// zone.
				createDate = LocalDateTime.ofInstant(attr.creationTime().toInstant(), ZoneId.systemDefault());
				lastUpdate = LocalDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneId.systemDefault());
				size = attr.size();
			} catch (NoSuchFileException x) {
				/* ignore */
			} catch (IOException e) {
				// Any other I/O error is rethrown unchecked and aborts the load.
				throw new RuntimeException(e);
			}
		}
	}
	
	public static class FilePage extends HtmlPage {
		private FileInfo fileInfo;
		
		public FilePage(FileInfo fileInfo) {
			super(null);
			this.fileInfo = fileInfo;
		}
		
		@Override
		public String getTitle() {
			return fileInfo.name;
		}

		@Override
		protected String getHtml() {
			// The limit is 1024 * 1024 = 1,048,576 bytes; a file of exactly that size is still
			// shown.
			if (fileInfo.size > 1024 * 1024) {
				return "File ist zu gross (>1MB)";
			}
			try {
				// The content is decoded as UTF-8 and HTML-escaped, so markup inside the file
				// shows as text within the pre block.
				return "<pre>" + StringUtils.escapeHTML(new String(Files.readAllBytes(new File(fileInfo.path).toPath()), StandardCharsets.UTF_8)) + "</pre>";
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class FileUploadImportCreator extends Editor.SimpleEditor<FileImportModel> {
		@Override
		protected FileImportModel createObject() {
			return new FileImportModel();
		}

		@Override
		protected String getResourceName() {
			return "FileImportAction";
		}
		
		@Override
		protected Form<FileImportModel> createForm() {
			Form<FileImportModel> form = new Form<>(2);
			form.line(new UploadFormElement(FileImportModel.$.file, true));
			form.line(FileImportModel.$.fileImport);
			form.line(FileImportModel.$.ocr);
			
			// The upload is stored in the model first because findMostRelevantImport reads
			// file.name and the file stream; the Selection it returns becomes the new fileImport
			// value.
			form.addDependency(FileImportModel.$.file, (namedFile, model) -> {
				FileImportModel fim = (FileImportModel) model;
				fim.file = (NamedFile) namedFile;
				return fim.findMostRelevantImport();
			}, FileImportModel.$.fileImport);
			
			// With no import selected, ocrPossible becomes false, which disables the ocr field
			// through isOcrEnabled.
			form.addDependency(FileImportModel.$.fileImport, (selection, model) -> {
				Selection<FileImport> s = (Selection<FileImport>) selection;
				return s.selectedValue != null ? s.selectedValue.ocrPossible() : false;
			}, FileImportModel.$.ocrPossible);
			
			return form;
		}

	    @Override
	    protected FileImportModel save(FileImportModel fileImportModel) {
	        // imprt catches its own failures, so save always returns the model.
	        fileImportModel.imprt();
	        return fileImportModel;
	    }
	}
	
	public static class FileImportModel {
		public static final FileImportModel $ = Keys.of(FileImportModel.class); 
		
		public NamedFile file;
		
		public byte[] preview;
		
		@NotEmpty
		public Selection<FileImport> fileImport;
		
		@NotEmpty
		@Enabled("isOcrEnabled")
		public Boolean ocr = ExpenseImport.hasGeminiApiKey();

		@NotEmpty
		public Boolean ocrPossible = false;

		public boolean isOcrEnabled() {
			return ocrPossible;
		}
		
		public void imprt() {
			try {
				// Any exception from the chosen import is printed and turned into a user message,
				// so it never reaches the editor.
				FileImport fileImport = this.fileImport.selectedValue;
				fileImport.setOcr(ocr);
				fileImport.imprt(file);
			} catch (Exception x) {
				x.printStackTrace();
				Frontend.showError("Import fehlgeschlagen, ev. falscher Filetyp");
	        }
		}
		
		public Selection<FileImport> findMostRelevantImport() {
			List<FileImport> imports = ((Lisheane) Application.getInstance()).getFileImports();

			String firstLine = extractFirstLine();
			FileImport mostRelevant = null;
			// The score starts at 0 and the test is strict, so an import must score above zero to
			// be chosen, and on a tie the earlier one wins. For example, scores 0, 3, 3 select the
			// second import; all zeros leave nothing preselected, while every import is still
			// offered.
			int mostRelevance = 0;
			for (FileImport fileImport : imports) {
				int relevance = fileImport.relevance(file.name, firstLine);
				if (relevance > mostRelevance) {
					mostRelevant = fileImport;
					mostRelevance = relevance;
				}
			}
			
			this.fileImport = new Selection<>(mostRelevant, imports);
			// Keeps the OCR flag in step with the preselected import.
			this.ocrPossible = mostRelevant != null ? mostRelevant.ocrPossible() : false;
			return this.fileImport;
		}

		private String extractFirstLine() {
			// The extension checks are case sensitive; for any other type null is returned, and
			// relevance has only the file name to go on.
			if (file.name.endsWith(".csv")) {
				try (Stream<String> lines = getLines()) {
					// Only the first CSV line is read and passed unchanged to relevance.
					return lines.iterator().next();
				} catch (IOException e) {
					return null;
				}
			} else if (file.name.endsWith(".xlsx")) {
				try (InputStream inputStream = getInputStream()) {
					try (ReadableWorkbook wb = new ReadableWorkbook(file.getInputStream())) {
						Sheet sheet = wb.getFirstSheet();

						try (Stream<Row> rows = sheet.openStream()) {
							Row row = rows.iterator().next();
							// The cells of the first row of the first sheet are joined with
							// commas, so cells "Datum" and "Betrag" become "Datum,Betrag", just
							// like a CSV line.
							List<String> cells = row.getCells(0, row.getCellCount()).stream().map(c -> c.asString()).toList();
							return String.join(",", cells);
						}
					}
				} catch (IOException e) {
					return null;
				}
			} else if (file.name.endsWith(".xml")) {
				try (InputStream inputStream = getInputStream()) {
					try (FirstTagReader firstTagReader = new FirstTagReader(inputStream)) {
						firstTagReader.read();
						// A namespace URI is preferred; only a root element without one yields its
						// tag name.
						if (!StringUtils.isEmpty(firstTagReader.getNamespaceURI())) {
							return firstTagReader.getNamespaceURI();
						} else {
							return firstTagReader.getFirstTag();
						}
					}
				} catch (IOException e) {
					return null;
				}
			}
			return null;
		}
		
		private InputStream getInputStream() throws IOException {
			return file.getInputStream();
		}

		private Stream<String> getLines() throws IOException {
			InputStream inputStream = file.getInputStream();
			// Lines are decoded as UTF-8 whatever the file's own encoding.
			InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			BufferedReader bufferedReader = new BufferedReader(streamReader);
			return bufferedReader.lines();
		}

	}

	
	public class SchemaExportAction extends Action {

		@Override
		public void run() {
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;

				@Override
				public Void execute() {
					// Colons are replaced so the timestamp can be part of a file name; the first
					// 23 characters of the ISO text cover the date, time and milliseconds.
					String time = LocalDateTime.now().toString().replaceAll(":", "_").substring(0, 23);
					// The out directory is requested with true here and unwrapped directly.
					File file = new File(FileCategory.out.getDirectory(true).get(), "export_" + time);
					DataSource exportDataSource = DataSourceFactory.embeddedDataSource(file.getPath());					
					// updateCodes is overridden with an empty body, so the new export database
					// skips that step and gets its content only from the export below.
					SqlRepository exportRepository = new LisheaneRepository(exportDataSource, Application.getInstance().getEntityClasses()) {
						@Override
						public void updateCodes() {
							// don't update
						}
					};
					// Copies the application's current repository into the embedded export
					// database inside one backend transaction.
					new SqlRepositoryExport(sqlRepository()).export(exportRepository);
					// Reloads the table so the new export file appears.
					FileTablePage.this.refresh();
					return null;
				}
			});
		}
		
	}
	
	/**
	 * Row action that imports CSV data from the selected file's path into the application
	 * repository; accept returns true, so every row qualifies.
	 */
	public class SchemaImportAction extends TablePage.AbstractObjectAction<FileInfo> {

		@Override
		protected boolean accept(FileInfo object) {
			return true;
		}

		@Override
		public void run() {
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;

				@Override
				public Void execute() {
					// The selected row's absolute path is passed to the CSV importer inside a
					// backend transaction.
					new SqlRepositoryImportCsv(sqlRepository()).imprt(new File(getSelectedObject().path));
					return null;
				}
			});
		}
	}
}
