/*
 * Parses a camt.053 bank-to-customer statement into a single BankAccountStatement. read descends
 * from Document to BkToCstmrStmt to Stmt. Inside Stmt, Acct fills the statement's bank account
 * with its IBAN and bank name, and each Ntry becomes a BankAccountTrx appended to trxs. Element
 * names are compared case-insensitively through eq, and unknown elements are skipped at every
 * level. The entry-level methods use handleElement so they can read attributes, while the rest use
 * handle with the name only. read must run before getStatement returns anything filled.
 */
package lish.backend.sync.finance;

import java.io.InputStream;
import java.io.Reader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.model.finance.BankAccount;
import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.minimalj.util.StringUtils;

public class Camt53Reader extends AbstractXmlReader {
	private BankAccountStatement statement = new BankAccountStatement();
	
	public Camt53Reader(InputStream inputStream) {
		super(inputStream);
		// The account and the transaction list are created up front so the read methods can write
		// into them directly.
		statement.bankAccount = new BankAccount();
		statement.trxs = new ArrayList<>();
	}
	
	public Camt53Reader(Reader reader) {
		super(reader);
		statement.bankAccount = new BankAccount();
		statement.trxs = new ArrayList<>();
	}
	
	public BankAccountStatement getStatement() {
		return statement;
	}
	
	/**
	 * Both names are uppercased before comparing, so "iban" matches "IBAN"; a null argument stays
	 * null.
	 */
	private static boolean eq(String s1, String s2) {
		if (s1 != null) s1 = s1.toUpperCase();
		if (s2 != null) s2 = s2.toUpperCase();
		return StringUtils.equals(s1, s2);
	}

	@Override
	public void read() {
		handle(element -> {
			if (eq("Document", element)) {
				read_Document();
			} else skip();
		});
	}

	public void read_Document() {
		handle(element -> {
			if (eq("BkToCstmrStmt", element)) {
				read_BkToCstmrStmt();
			} else skip();
		});
	}

	private void read_BkToCstmrStmt() {
		handle(element -> {
			if (eq("GrpHdr", element)) {
				read_GrpHdr();
			} else if (eq("Stmt", element)){
				read_Stmt();
			} else {
				skip();
			}
		});
	}

	private void read_GrpHdr() {
		handle(element -> {
			if (eq("MsgId", element)) {
				// The message id is read only to consume the element; its value is discarded.
				readString();
			} else {
				skip();
			}
		});
	}

	private void read_Stmt() {
		handle(element -> {
			if (eq("Ntry", element)) {
				read_Entry();
			} else if (eq("Acct", element)){
				read_Account();
			} else {
				skip();
			}
		});
	}

	private void read_Entry() {
		BankAccountTrx bankAccountTrx = new BankAccountTrx();
		// handleElement liefert das ganze Start-Element, damit z.B. das Attribut Ccy gelesen werden kann
		handleElement(element -> {
			String name = name(element);
			if (eq("Amt", name)) {
				bankAccountTrx.amountCcy = attribute(element, "Ccy");
				bankAccountTrx.amount = readBigDecimal();
			} else if (eq("CdtDbtInd", name)) {
				// "CRDT" in any case marks a credit; any other value, such as "DBIT", marks a
				// debit.
				bankAccountTrx.gutschrift = readString().equalsIgnoreCase("CRDT");
			} else if (eq("BookgDt", name)) {
				bankAccountTrx.bookingDate = read_Date();				
			} else if (eq("ValDt", name)) {
				bankAccountTrx.valueDate = read_Date();
			} else if (eq("NtryDtls", name)) {
				read_EntryDetails(bankAccountTrx);
			} else if (eq("AddtlNtryInf", name)) {
				bankAccountTrx.info = readString();
			} else {
				skip();
			}
		});
		// The transaction is added only after all its child elements have been read.
		statement.trxs.add(bankAccountTrx);
	}

	private void read_EntryDetails(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("TxDtls", name)) {
				read_TrxDetails(bankAccountTrx);
			} else {
				skip();
			}
		});
	}

	private void read_TrxDetails(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("RltdPties", name)) {
				read_RelatedParties(bankAccountTrx);
			} else if (eq("RmtInf", name)) {
				read_RmtInf(bankAccountTrx);
			} else {
				skip();
			}
		});
	}

	private void read_RelatedParties(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			// For a debit the creditor's name is kept, for a credit the debtor's, so the stored
			// party is the other side of the booking. This relies on CdtDbtInd appearing before
			// NtryDtls within the entry; otherwise gutschrift still holds its default here.
			if ((!bankAccountTrx.gutschrift && eq("Cdtr", name)) || (bankAccountTrx.gutschrift && eq("Dbtr", name))) {
				read_Creditor(bankAccountTrx);
			} else {
				skip();
			}
		});
	}

	private void read_RmtInf(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("Ustrd", name)) {
				// With several Ustrd elements, or several TxDtls, the last value read replaces the
				// earlier ones.
				bankAccountTrx.remittanceInformationJson = readString();
			} else {
				skip();
			}
		});
	}

	private void read_Creditor(BankAccountTrx bankAccountTrx) {
		handleElement(element -> {
			String name = name(element);
			if (eq("Nm", name)) {
				// Each Nm creates a fresh address, replacing any earlier one on this transaction.
				bankAccountTrx.address = new BankAccountTrx.PaymentAddress();
				bankAccountTrx.address.addressLine1 = readString();
			} else {
				skip();
			}
		});
	}

	private LocalDate read_Date() {
		// A list serves as the result holder because the lambda cannot assign a local variable;
		// clearing it keeps only the last Dt, and a date given without Dt yields null.
		List<LocalDate> result = new ArrayList<>();
		handleElement(element -> {
			String name = name(element);
			if (eq("Dt", name)){
				result.clear();
				result.add(readDate());
			} else {
				skip();
			}
		});
		return result.isEmpty() ? null : result.get(0);
	}

	private void read_Account() {
		handle(element -> {
			if (eq("Id", element)) {
				read_Id();
			} else if (eq("Svcr", element)) {
				read_Svcr();
			} else {
				skip();
			}
		});
	}

	private void read_Id() {
		handle(element -> {
			// Only an IBAN is taken; other account id forms are skipped and leave iban unset.
			if (eq("IBAN", element)) {
				statement.bankAccount.iban = readString();
			} else {
				skip();
			}
		});
	}

	private void read_Svcr() {
		handle(element -> {
			if (eq("FinInstnId", element)) {
				read_FinanceInstitute();
			} else {
				skip();
			}
		});
	}

	private void read_FinanceInstitute() {
		handle(element -> {
			if (eq("Nm", element)) {
				statement.bankAccount.bank = readString();
			} else {
				skip();
			}
		});
	}

}
