/*
 * Offers bank statement import for camt.053 XML files. relevance scores a file by its extension
 * and first line. imprt runs a transaction that parses the file with Camt53Reader and opens
 * Camt53AssignmentEditor on the resulting statement.
 */
package lish.backend.sync.finance;

import lish.backend.sync.FileImport;
import lish.model.finance.BankAccount;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class Camt53Import implements FileImport {
	
	@Override
	public int relevance(String filename, String firstLine) {
		// For example "stmt.xml" whose first line contains "camt.053" scores 95, any other XML
		// file 20, and a non-XML file still 10, so this importer never scores 0.
		if (filename.endsWith(".xml")) {
			if (firstLine.contains("camt.053")) {
				return 95;
			} else {
				return 20;
			}
		}
		return 10;
	}

	@Override
	public CharSequence render() {
		return "Kontoauszug";
	}
	
	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new Camt53ImportTransaction(file));
	}

	
	public record Camt53ImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		@Override
		public Integer execute() {
			Camt53Reader reader = new Camt53Reader(file.getInputStream());
			reader.read();
			BankAccount bankAccount = reader.getStatement().bankAccount;
			Codes.get(BankAccount.class).stream().filter(ba -> StringUtils.equals(ba.iban, bankAccount.iban)).findFirst();
			new Camt53AssignmentEditor(reader.getStatement()).run();
			// No count is reported; the Integer result is null.
			return null;
		}
		
	}
}
