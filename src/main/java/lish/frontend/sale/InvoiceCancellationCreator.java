/*
 * Cancels an open or paid invoice. The editor shows the invoice in a read-only order form without
 * the related orders section. Saving runs InvoiceCancellationTransaction, which first runs
 * OrderStornoTransaction on the invoice and then updates the sale invoice values for it. It then
 * reads the invoice back by id, so the caller gets the stored state instead of the object it
 * passed in.
 */
package lish.frontend.sale;

import java.text.MessageFormat;

import lish.backend.finance.OrderStornoTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class InvoiceCancellationCreator extends OrderEditor<Invoice, InvoicePosition> {

	public InvoiceCancellationCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?,?>> clazz, OrderStatus status) {
		// Accepts only Invoice, and only when its status is open or paid.
		return clazz == Invoice.class && (status == OrderStatus.open || status == OrderStatus.paid);
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("InvoiceCancellationCreator.title"), getObject().number);
	}

	@Override
	protected Form<Invoice> createForm() {
		return new OrderForm<Invoice, InvoicePosition>(Invoice.$, false) {
			// Left empty so the cancellation form shows no related orders.
			@Override
			protected void buildRelatedOrders() {
			}
		};
	}

	@Override
	protected void initializeObject(Invoice invoice, boolean blank) {
		super.initializeObject(invoice, blank);
	}

	@Override
	protected Invoice save(Invoice invoice) {
		return Backend.execute(new InvoiceCancellationTransaction(invoice));
	}

	public static record InvoiceCancellationTransaction(Invoice invoice) implements Transaction<Invoice> {

		@Override
		public Invoice execute() {
			// The cancellation runs before the values update, so the update sees the cancelled
			// invoice.
			new OrderStornoTransaction(invoice).execute();
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(invoice);

			return read(Invoice.class, invoice.id);
		}

	}

}
