/*
 * Table editor for VAT methods, listed newest start date first, with a form that clears the rate
 * for types that do not use it. Saving a method re-runs accounting for every invoice and bill
 * dated from the earliest start date the change touches.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

public class VatMethodTablePage extends SimpleTableEditorPage<VatMethod> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { VatMethod.$.from, VatMethod.$.vatMethodType, VatMethod.$.rate };
	}

	@Override
	protected List<VatMethod> load() {
		return Backend.find(VatMethod.class, By.all().order(VatMethod.$.from, false));
	}

	@Override
	public List<Action> getTableActions() {
		return Arrays.asList(new TableNewObjectEditor(), new TableEditor());
	}

	@Override
	protected VatMethod createObject() {
		VatMethod vatMethod = new VatMethod();
		return vatMethod;
	}

	@Override
	protected Form<VatMethod> createForm(boolean editable, boolean newObject) {
		Form<VatMethod> form = new Form<>(editable, 1, 100);
		form.line(VatMethod.$.from);
		form.line(VatMethod.$.vatMethodType);
		form.line(VatMethod.$.rate);

		// the rate is only kept for method types that use one
		form.addDependency(VatMethod.$.vatMethodType, (type, method) -> {
			// Only types other than none and effectiveReporting keep the rate; choosing either of
			// those two sets it to null.
			return type != VatMethod.VatMethodType.none && type != VatMethod.VatMethodType.effectiveReporting ? method.rate : null;
		}, VatMethod.$.rate);
		return form;
	}

	@Override
	protected VatMethod save(VatMethod editedObject, VatMethod originalObject) {
		// Uses the earlier of the old and new start date so documents in between are re-accounted
		// too. Example: a start moved from month 3 to month 6 re-accounts from month 3.
		LocalDate from = editedObject.from;
		if (originalObject != null && originalObject.from != null && originalObject.from.isBefore(from)) {
			from = originalObject.from;
		}
		VatMethod result = super.save(editedObject, originalObject);
		// Runs after super.save, so the method is already stored when documents are re-accounted.
		Backend.execute(new UpdateInvoiceAndBillTransaction(from));
		return result;
	}
	
	public record UpdateInvoiceAndBillTransaction(LocalDate from) implements Transaction<Void> {
		@Override
		public Void execute() {
			List<Invoice> invoiceList = find(Invoice.class, By.field(Invoice.$.date, FieldOperator.greaterOrEqual, from));
			for (Invoice invoice : invoiceList) {
				// Invoices dated on or after from are accounted again one by one, then the same is
				// done for bills.
				new AccountInvoiceTransaction<Invoice>(invoice, true).execute();
			}
			
			List<Bill> billList = find(Bill.class, By.field(Bill.$.date, FieldOperator.greaterOrEqual, from));
			for (Bill bill : billList) {
				new AccountInvoiceTransaction<Bill>(bill, true).execute();
			}
			return null;
		}
	}

}
