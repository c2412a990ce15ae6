/*
 * Editor that cancels a bill that is not already cancelled. It shows a reduced order form with no
 * related orders, group position options, positions or totals, and it checks nothing in order
 * validation. On save it runs a backend transaction that applies the storno transaction to the
 * bill and then reads the bill again, so the editor gets the stored state back.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.finance.OrderStornoTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class BillCancellationCreator extends OrderEditor<Bill, BillPosition> {

	public BillCancellationCreator() {
		super(Bill.$, BillPosition.$);
	}
	
	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Offered only for bills; any status other than cancelled is accepted.
		return clazz == Bill.class && status != OrderStatus.cancelled;
	}
	
	@Override
	public String getTitle() {
		Bill order = getObject();
		return MessageFormat.format(Resources.getString("BillCancellationCreator.title"), order.number);
	}

	@Override
	protected Form<Bill> createForm() {
		return new OrderForm<Bill, BillPosition>(Bill.$, false) {
			@Override protected void buildRelatedOrders() { /* leave out */ }
			@Override protected void buildGroupPositionOptions() { /* leave out */ }
			@Override protected void buildGroupPositions() { /* leave out */ }
			@Override protected void buildTotals() { /* leave out */ }
		};
	}
	
	@Override
	protected void initializeObject(Bill order, boolean newOrder) {
		super.initializeObject(order, newOrder);
	}

	/**
	 * Left empty, so a cancellation never fails on order validation.
	 */
	@Override
	protected void validateOrder(Bill object, List<ValidationMessage> validationMessages) {
	}

	@Override
	protected Bill save(Bill bill) {
		return Backend.execute(new BillCancellationTransaction(bill));
	}
	
	public record BillCancellationTransaction(Bill bill) implements Transaction<Bill> {
		@Override
		public Bill execute() {
			new OrderStornoTransaction(bill).execute();
			// Reads the bill again after the storno so the returned object holds what the storno
			// wrote rather than the editor's copy.
			return read(Bill.class, bill.id);
		}		
	}
}
