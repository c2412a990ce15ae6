/*
 * Loads a camt.053 statement resource and checks that the import chooser selects Camt53Import for
 * it. It then parses the same bytes with Camt53Reader and builds the statement through the
 * assignment editor's createObject without opening its dialog. The bank account and both
 * transactions are checked field by field: amounts, currency, dates, texts and the other party.
 */
package lish.backend.sync.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.LisheaneTest;
import lish.frontend.sync.FileTablePage.FileImportModel;
import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.junit.jupiter.api.Test;
import org.minimalj.frontend.Frontend;

/**
 * The statement as Camt53ImportTransaction reads it and hands it to the
 * Camt53AssignmentEditor (the dialog itself needs a browser).
 */
public class Camt53ImportTest extends LisheaneTest {

	@Test
	public void statementTransactions() throws Exception {
		FileImportModel model = new FileImportModel();
		model.file = new Frontend.NamedFile();
		model.file.name = "camt053.xml";
		try (InputStream inputStream = getClass().getResourceAsStream("camt053.xml")) {
			model.file.content = inputStream.readAllBytes();
		}
		assertTrue(model.findMostRelevantImport().selectedValue instanceof Camt53Import);

		// The reader works on the file's content separately from the chosen import. read() has to
		// run before getStatement returns the parsed data.
		Camt53Reader reader = new Camt53Reader(model.file.getInputStream());
		reader.read();
		BankAccountStatement statement = new Camt53AssignmentEditor(reader.getStatement()).createObject();
		assertEquals("CH9300762011623852957", statement.bankAccount.iban);
		assertEquals("Beispielbank AG", statement.bankAccount.bank);

		List<BankAccountTrx> trxs = statement.trxs;
		assertEquals(2, trxs.size());
		// compareTo makes the check independent of the scale the parsed amount has.
		assertEquals(0, new BigDecimal("1250.40").compareTo(trxs.get(0).amount));
		assertEquals("CHF", trxs.get(0).amountCcy);
		assertEquals(LocalDate.of(2026, 11, 12), trxs.get(0).valueDate);
		assertEquals("Rechnung RG-1001", trxs.get(0).remittanceInformationJson);
		assertEquals("Gutschrift Tanzwerk AG", trxs.get(0).info);
		// the other party: the debtor of a credit, the creditor of a debit
		assertEquals("Tanzwerk AG", trxs.get(0).address.addressLine1);
		assertEquals("Schuhfabrik Keller", trxs.get(1).address.addressLine1);
		assertEquals(0, new BigDecimal("310.00").compareTo(trxs.get(1).amount));
		// The booking and value dates differ in this entry, which shows each is taken from its own
		// field.
		assertEquals(LocalDate.of(2026, 11, 20), trxs.get(1).bookingDate);
		assertEquals(LocalDate.of(2026, 11, 21), trxs.get(1).valueDate);
	}
}
