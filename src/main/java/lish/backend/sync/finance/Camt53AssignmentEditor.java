/*
 * Shows the transactions of a parsed bank statement as a table, with one row form per
 * BankAccountTrx. createObject returns the statement given to the constructor instead of creating
 * a new one, so the editor opens on the data the reader produced. save returns null and stores
 * nothing, so the editor only displays and edits the statement in memory.
 */
package lish.backend.sync.finance;

import lish.model.finance.BankAccountStatement;
import lish.model.finance.BankAccountTrx;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;

public class Camt53AssignmentEditor extends Editor.SimpleEditor<BankAccountStatement> {
	private final BankAccountStatement statement;

	public Camt53AssignmentEditor(BankAccountStatement statement) {
		this.statement = statement;
	}
	
	@Override
	protected BankAccountStatement createObject() {
		return statement;
	}

	protected Form<BankAccountStatement> createForm() {
		// The statement form has one line holding the table of its trxs, read-only as the false
		// argument requests.
		Form<BankAccountStatement> form = new Form<>(6);
		form.line(new TableFormElement<>(BankAccountStatement.$.trxs, new BankAccountTrxFactory(), false));
		return form;
	}

	@Override
	protected BankAccountStatement save(BankAccountStatement object) {
		return null;
	}
	
	private static class BankAccountTrxFactory implements TableFormElement.TableRowFormFactory<BankAccountTrx> {

		@Override
		public Form<BankAccountTrx> create(BankAccountTrx trx, int row, boolean editable) {
			Form<BankAccountTrx> form = new Form<>(false, 6);
			// Only the first row shows captions, so the table gets a single header line instead of
			// repeating it in every row.
			form.setIgnoreCaption(row > 0);
			form.line(BankAccountTrx.$.info, BankAccountTrx.$.info, BankAccountTrx.$.address.addressLine1, BankAccountTrx.$.amount, BankAccountTrx.$.valueDate, new StringFormElement(BankAccountTrx.$.remittanceInformationJson, 1));
			return form;
		}
	}

}
