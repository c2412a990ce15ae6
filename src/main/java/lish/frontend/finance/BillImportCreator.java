/*
 * Creates a bill in imprt mode from an uploaded file and an optional OCR extract. After the base
 * defaults are applied, it clears positions, attaches the file and a preview, then fills the bill
 * from the extract or falls back to a single total position. BillForm reads the extract to fill
 * the supplier person.
 */
package lish.frontend.finance;

import java.util.Objects;

import lish.backend.sync.ExpenseImport;
import lish.model.purchase.Bill;

import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.Frontend;

public class BillImportCreator extends BillCreator {
	protected final Frontend.NamedFile file;
	protected ExpenseImport.ExpenseImportExtract expenseImportExtract;

	public BillImportCreator(Frontend.NamedFile file, @Nullable ExpenseImport.ExpenseImportExtract expenseImportExtract) {
		super(BillCreatorType.imprt);
		this.file = Objects.requireNonNull(file);
		this.expenseImportExtract = expenseImportExtract;
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);
		
		// Clears any positions left by the superclass initialisation before the import data is
		// applied.
		bill.positions.clear();
		bill.file = file;
		bill.preview = ExpenseImport.extractPreview(file, 300);
		
		// The base class adds no total position in imprt mode, so one is created here when there
		// is no extract.
		if (expenseImportExtract != null) {
			expenseImportExtract.mapTo(bill);
		} else {
			bill.initTotalPosition();
		}
	}

}
