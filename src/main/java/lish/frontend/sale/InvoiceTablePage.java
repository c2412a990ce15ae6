/*
 * Lists invoices with the due date placed before the person columns and the open value after the
 * base extra columns. As new-order actions it offers the direct invoice and receipt creators,
 * followed by a separator.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.action.ActionGroup;

public class InvoiceTablePage extends OrderTablePage<Invoice, InvoicePosition> {

	public InvoiceTablePage() {
		super(Invoice.$);
	}
	
	@Override
	protected Collection<Object> createPersonColumns() {
		List<Object> columns = new ArrayList<>();
		// Added first, so the due date comes before the person columns from the base class.
		columns.add(OrderView.$.dueDate);
		columns.addAll(super.createPersonColumns());
		return columns;
	}
	
	@Override
	protected Collection<Object> getAdditionalColumns() {
		List<Object> columns = new ArrayList<>();
		columns.addAll(super.getAdditionalColumns());
		columns.add(OrderView.$.getValueOpen());
		return columns;
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		actions.add(new DirectSaleCreator.InvoiceCreator());
		actions.add(new DirectSaleCreator.ReceiptCreator());
		actions.addSeparator();
	}
}
