/*
 * Runs each file import the way the upload dialog does: a classpath resource becomes a named file,
 * the import model ranks the available imports for it, and the chosen one writes to the backend.
 * The tests then read persons, articles or sync records back by field and check the mapped values,
 * and some run the same file again to show that nothing is stored twice. Further tests check the
 * ranking for every sample file, that a typed import transaction refuses a file of another format,
 * that a bill is built from a parsed expense extract, and that a catalog file written into the
 * files directory is imported.
 */
package lish.backend.sync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.PurchaseTestData;
import lish.backend.common.NextNumberTransaction;
import lish.backend.sync.opentrans.BmeImportTransaction;
import lish.frontend.finance.BillImportCreator;
import lish.frontend.sync.FileTablePage.FileImportModel;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.SupplierAssortment;
import lish.model.common.Numbering;
import lish.model.common.Sync;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;

/**
 * The imports as Admin / files / 'FileImportAction' runs them: the dialog picks
 * the most relevant import for the uploaded file and runs it.
 */
public class ImportJobTest extends LisheaneTest {

	/**
	 * Loads a resource next to this class; the name may contain a subfolder. A missing resource
	 * makes getResourceAsStream return null, so readAllBytes fails with a NullPointerException
	 * rather than the IOException handled below.
	 */
	static Frontend.NamedFile file(String name) {
		try (InputStream inputStream = ImportJobTest.class.getResourceAsStream(name)) {
			Frontend.NamedFile file = new Frontend.NamedFile();
			// lastIndexOf gives -1 when there is no slash, so the +1 keeps the whole name:
			// "persons.csv" stays as it is and "finance/camt053.xml" becomes "camt053.xml".
			file.name = name.substring(name.lastIndexOf('/') + 1);
			file.content = inputStream.readAllBytes();
			return file;
		} catch (IOException x) {
			// Wrapped unchecked so that callers, including the lambdas in the ranking test, need
			// no throws clause.
			throw new RuntimeException(x);
		}
	}

	/** as the dialog: the upload selects the import, Ok runs it */
	private static String imprt(String name) {
		FileImportModel model = new FileImportModel();
		model.file = file(name);
		// The rendered name of the selected import is taken before the import runs and is
		// returned, so each test can assert which import the ranking picked.
		String selected = model.findMostRelevantImport().selectedValue.render().toString();
		model.imprt();
		return selected;
	}

	private static List<Person> persons(String name) {
		// Returns every match, not just one, so a test can both read the first and count
		// duplicates after a second import.
		return Backend.find(Person.class, By.field(Person.$.name, name));
	}

	private static List<Article> articles(String number) {
		return Backend.find(Article.class, By.field(Article.$.number, number));
	}

	@Test
	public void personsCsv() {
		assertEquals("Personen", imprt("persons.csv"));
		Person lea = persons("Imhof").get(0);
		assertEquals("Lea", lea.firstName);
		assertFalse(lea.isCompany);
		assertTrue(lea.isCustomer);
		assertEquals("Frau", lea.salutation);
		assertEquals("Bahnhofstrasse 3", lea.address.street);
		assertEquals("8001", lea.address.zip);
		// The two numbers of the source row end up joined with a comma in the single phone field;
		// the two mail addresses further down are joined the same way.
		assertEquals("044 211 11 11,079 311 11 11", lea.phone);
		assertNotNull(lea.number);
		Person tanzwerk = persons("Tanzwerk AG").get(0);
		assertTrue(tanzwerk.isCompany);
		assertEquals("Abteilung Einkauf", tanzwerk.companyAddOn);
		// For a company row the name field holds the company name and no first name is set.
		assertNull(tanzwerk.firstName);
		assertEquals("info@tanzwerk.example.ch,einkauf@tanzwerk.example.ch", tanzwerk.email);

		// the 'Datensatz ID' keeps a second import from doubling the persons
		imprt("persons.csv");
		assertEquals(1, persons("Imhof").size());
		assertEquals(1, persons("Tanzwerk AG").size());
	}

	@Test
	public void vcard() {
		assertEquals("Personen (vCard)", imprt("persons.vcf"));
		// Filtering by first name picks this import's person among any others with the same last
		// name; get() throws NoSuchElementException if none matches.
		Person marco = persons("Keller").stream().filter(p -> "Marco".equals(p.firstName)).findFirst().get();
		assertEquals("marco.keller@example.ch", marco.email);
		assertEquals("079 411 22 33", marco.phone);
		assertEquals("Marco Keller", marco.address.names);
		assertEquals("3007", marco.address.zip);
		assertEquals("Bern", marco.address.city);
		Person sina = persons("Brunner").stream().filter(p -> "Sina".equals(p.firstName)).findFirst().get();
		assertEquals("Marktgasse 20", sina.address.street);
		// Only the sum of both ids is checked, so the assertion holds whether the two person sync
		// entries are split one per id or share one.
		assertEquals(2, Backend.find(Sync.class, By.field(Sync.$.table, "person").and(By.field(Sync.$.extId, "vcard-imports-2"))).size()
				+ Backend.find(Sync.class, By.field(Sync.$.table, "person").and(By.field(Sync.$.extId, "vcard-imports-1"))).size());

		// the UID finds the person of the first import
		imprt("persons.vcf");
		assertEquals(1, persons("Brunner").stream().filter(p -> "Sina".equals(p.firstName)).count());
	}

	@Test
	public void articlesXlsx() {
		assertEquals("Artikel (Excel)", imprt("articles.xlsx"));
		Article shoe = articles("XLS-71001").get(0);
		assertEquals("Ballettschuh Satin", shoe.name);
		assertEquals("Spitzenschuh aus Satin", shoe.articleBase.description);
		// compareTo is used because BigDecimal.equals also compares the scale, so 79.9 and 79.90
		// would count as different.
		assertEquals(0, new BigDecimal("79.9").compareTo(shoe.price));
		assertEquals(0, new BigDecimal("32.5").compareTo(shoe.purchasePrice));
		assertEquals("C62", shoe.articleBase.articleUnit.id);
		// The test expects the imported article to carry the default article revenue account of
		// Account.get().
		assertEquals(Account.get().revenueArticle.id, shoe.articleBase.accountRevenue.id);
		Article rosin = articles("XLS-71002").get(0);
		assertEquals("KGM", rosin.articleBase.articleUnit.id);
		assertEquals(0, new BigDecimal("9.5").compareTo(rosin.price));
		// without a 'Produktcode' the article gets the next article number
		Article gel = Backend.find(Article.class, By.field(Article.$.name, "Spitzenschutz Gel")).get(0);
		// The number is passed as the failure message, so a wrong prefix shows the value that was
		// actually generated.
		assertTrue(gel.number.startsWith("ART-"), gel.number);
		// a row whose last cells are empty is imported too
		assertEquals("Schuhbeutel", articles("XLS-71004").get(0).name);
	}

	@Test
	public void articlesJsonExportChangedAndImported() {
		assertEquals("Artikel", imprt("articles_export.json"));
		Article shoe = articles("JSN-81001").get(0);
		assertEquals("Ballettschuh Satin rosa", shoe.name);
		assertEquals(0, new BigDecimal("84.5").compareTo(shoe.price));
		assertEquals("Spitzenschuh aus Satin, rosa", shoe.articleBase.description);
		assertEquals(Account.get().revenueArticle.id, shoe.articleBase.accountRevenue.id);
		assertEquals(0, new BigDecimal("11").compareTo(articles("JSN-81002").get(0).price));

		// what is already there (articles, their bases, codes) is not stored again
		int articleBases = Backend.find(ArticleBase.class, By.ALL).size();
		imprt("articles_export.json");
		assertEquals(1, articles("JSN-81001").size());
		assertEquals(1, articles("JSN-81002").size());
		assertEquals(articleBases, Backend.find(ArticleBase.class, By.ALL).size());
	}

	@Test
	public void filesOfAnotherKindAreRankedBelowOrRefused() {
		// Map.of has no fixed iteration order, so each assertion passes the file name as its
		// message to say which file was ranked wrongly.
		Map<String, String> expected = Map.of("persons.csv", "Personen", "persons.vcf", "Personen (vCard)", "articles.xlsx", "Artikel (Excel)",
				"articles_export.json", "Artikel", "finance/camt053.xml", "Kontoauszug", "quittung_alpin.jpg", "Ausgabe");
		expected.forEach((name, importName) -> {
			FileImportModel model = new FileImportModel();
			model.file = file(name);
			assertEquals(importName, model.findMostRelevantImport().selectedValue.render().toString(), name);
		});
		// Run directly, an import transaction given a file of another format must fail: the vCard
		// file for the person import, the CSV file for the article import.
		assertThrows(RuntimeException.class, () -> Backend.execute(new PersonImport.PersonImportTransaction(file("persons.vcf"))));
		assertThrows(RuntimeException.class, () -> Backend.execute(new ArticleImport.ArticleImportTransaction(file("persons.csv"))));
	}

	@Test
	public void expenseFromExtract() throws IOException {
		// The supplier is stored first, with the same VAT number and town as in the extract, so
		// that the bill created below can refer to it by id.
		Person supplier = new Person();
		supplier.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		supplier.isCompany = true;
		supplier.isSupplier = true;
		supplier.name = "Sportgeschäft Alpin AG";
		supplier.mwst = "CHE-109.322.551 MWST";
		supplier.address.fromLine("Sportgeschäft Alpin AG,Höheweg 7,CH,3800,Interlaken");
		// Backend.insert returns the id as Object, so it is cast before it is stored on the
		// person.
		supplier.id = (Integer) Backend.insert(supplier);

		ExpenseImport.ExpenseImportExtract extract;
		try (InputStream inputStream = ImportJobTest.class.getResourceAsStream("expense_extract.json")) {
			// The extract comes from a fixed JSON resource, so the bill is built from known values
			// with two VAT lines.
			extract = lish.tango.EntityJsonReader.read(ExpenseImport.ExpenseImportExtract.class, inputStream);
		}
		assertEquals(2, extract.vats.size());
		assertEquals("Interlaken", extract.supplier.city);

		BillImportCreator creator = new BillImportCreator(file("quittung_alpin.jpg"), extract);
		Bill bill = call(creator, "createObject");
		assertEquals(LocalDate.of(2026, 11, 18), bill.date);
		assertNull(bill.dueDate, "same as the date");
		assertEquals(Invoice.InvoiceStatus.paid, bill.status);
		assertEquals(supplier.id, bill.supplier.id);
		assertNull(bill.email, "the model's placeholder 'string' is dropped");
		assertEquals("CHF", bill.currency);
		assertNotNull(bill.preview);
		assertEquals(2, bill.totalPositions.size());
		// Two positions excluding VAT, 100.0 and 23.2, the second at 2.6 %.
		assertEquals(0, new BigDecimal("100.0").compareTo(bill.totalPositions.get(0).valueExclVat));
		assertEquals(0, new BigDecimal("23.2").compareTo(bill.totalPositions.get(1).valueExclVat));
		assertEquals(0, new BigDecimal("2.6").compareTo(bill.totalPositions.get(1).vatPercent));

		// Validation is expected to come back empty only after every position has an expense
		// account and the bill a liquid payment account.
		bill.totalPositions.forEach(p -> p.account = Account.get().expenseArticle);
		bill.account = Account.get().liquide().get(0);
		assertEquals(List.of(), validate(creator, bill));
		bill = call(creator, "save", bill);
		Bill saved = Backend.read(Bill.class, bill.id);
		assertEquals(Invoice.InvoiceStatus.paid, saved.status);
		// 131.90 is the total including VAT: 23.2 at 2.6 % gives 23.80, and the rest, 108.10, is
		// 100.0 plus 8.1 %.
		assertEquals(0, new BigDecimal("131.90").compareTo(saved.value));
		assertEquals(2, saved.totalPositions.size());
		// getFiles returns an array; the uploaded receipt must be among the files stored with the
		// saved bill.
		assertTrue(List.of(saved.getFiles()).stream().anyMatch(f -> f.getName().equals("quittung_alpin.jpg")));
	}

	@Test
	public void bmeCatalogOfTheGivenFile() throws IOException {
		Person supplier = Backend.read(Person.class, PurchaseTestData.supplier("Katalog AG").id);
		// The transaction receives only the file name, so the catalog is written into the
		// directory returned by FileUtil.getDirectory(); it holds a header with the catalog name
		// and a single product.
		Files.writeString(FileUtil.getDirectory().get().toPath().resolve("katalog_ag.xml"), "<BMECAT><HEADER><CATALOG><CATALOG_NAME>Katalog AG 2026</CATALOG_NAME></CATALOG></HEADER>"
				+ "<T_NEW_CATALOG><PRODUCT><SUPPLIER_PID>K-1</SUPPLIER_PID><PRODUCT_DETAILS><DESCRIPTION_SHORT>Kletterseil</DESCRIPTION_SHORT></PRODUCT_DETAILS></PRODUCT></T_NEW_CATALOG></BMECAT>");

		// The result 1 matches the single PRODUCT element of the catalog.
		assertEquals(1, Backend.execute(new BmeImportTransaction(supplier, "katalog_ag.xml")));
		SupplierAssortment assortment = Backend.find(SupplierAssortment.class, By.field(SupplierAssortment.$.supplier, supplier)).get(0);
		// The assortment of the supplier takes its name from CATALOG_NAME in the header.
		assertEquals("Katalog AG 2026", assortment.name);
	}
}
