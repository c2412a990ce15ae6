/*
 * Editor that confirms a draft purchase. It is offered only for orders in draft status. It shows
 * the order form without a status element or related orders. On save it sets the purchase to open
 * and stores it through the purchase editor's transaction, which then prepares an intake for the
 * article positions.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;

import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;

public class PurchaseConfirmationCreator extends OrderEditor<Purchase, PurchasePosition> {

	public PurchaseConfirmationCreator() {
		super(Purchase.$, PurchasePosition.$);
	}
	
	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Only the status is checked; the class argument is ignored.
		return status == OrderStatus.draft;
	}
	
	@Override
	public String getTitle() {
		return MessageFormat.format("PurchaseConfirmationCreator.title", getObject().number);
	}

	@Override
	protected Form<Purchase> createForm() {
		return new OrderForm<Purchase, PurchasePosition>(Purchase.$, false) {
			@Override
			protected Object createStatusElement() {
				return "";
			};
			@Override
			protected void buildRelatedOrders() {
			}
		};
	}
	
	@Override
	protected Purchase save(Purchase object) {
		// Setting open before the transaction is built matters, because its constructor creates an
		// intake only for open purchases without intakes.
		object.status = Purchase.PurchaseStatus.open;
		return Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(object));
	}
}
