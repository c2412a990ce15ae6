/*
 * Picking editor built on ProcessDeliveryEditor. It accepts open or processing orders and shows a
 * picked-quantity column. While the delivery is still open, it offers picking stocks to choose
 * from, and afterwards shows the choices read-only. It requires a picking stock before saving.
 * Saving goes through MultiPickingTransaction, which begins picking if needed. It then splits off
 * a part delivery when asked, runs one PickingTransaction per non-bundle position, and ends
 * picking unless the closing action is stayOpen.
 */
package lish.frontend.stock;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.stock.BeginPickingTransaction;
import lish.backend.stock.EndPickingTransaction;
import lish.backend.stock.PickingTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.ReplacingTextFormElement;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class PickingEditor extends ProcessDeliveryEditor {

	@Override
	protected List<Action> createAdditionalActions() {
		return List.of();
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?,?>> clazz, OrderStatus status) {
		return status == OrderStatus.open || status == OrderStatus.processing;
	}

	@Override
	public String getTitle() {
		// The title shows the delivery number through the localized pattern.
		return MessageFormat.format(Resources.getString("PickingEditor.title"), getObject().number);
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		delivery.findStockTrxs();
		return delivery;
	}
	
	@Override
	protected Object createStockFormElement() {
		// Once picking has started, the source stock can no longer change and is shown read-only.
		if (getObject().status == Delivery.DeliveryStatus.open) {
			return super.createStockFormElement();
		} else {
			return Form.readonly(Delivery.$.fromStock);
		}
	}

	@Override
	protected Object createPickingStockFormElement() {
		if (getObject().status == Delivery.DeliveryStatus.open) {
			// Only active stocks of picking type are offered, and a choice is required.
			return Form.notEmpty(new ComboBoxFormElement<>(Delivery.$.pickingStock, Stock.StockRef.getActives(Stock.StockType.picking)));
		} else {
			return new TextFormElement(Delivery.$.pickingStock);
		}
	}

	@Override
	protected void createFormClosing(Form<Delivery> form) {
		form.group("closing");
		form.line("", "", createClosingActionFormElement());
	}

	@Override
	protected String getSelectedQtyFormElementCaption() {
		return "Rüsten";
	}

	@Override
	protected int columnCountDelta() {
		// One extra column, used by the picked quantity that populatePositionLineWithQty adds.
		return 1;
	}

	@Override
	protected void populatePositionLineWithQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		ReplacingTextFormElement pickedQtyFormElement = new ReplacingTextFormElement(DeliveryPosition.$.pickedQty, hasParts ? "" : null, "Gerüstet");
		// Quantity and picked quantity take one column each.
		list.add(createQtyFormElement(hasParts), 1).add(pickedQtyFormElement, 1);
	}

	@Override
	protected Object createClosingActionFormElement() {
		return Delivery.$.closingAction;
	}

	@Override
	public int getWidth() {
		return 1200;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		
		// The picking stock is required on top of the superclass's validation.
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.pickingStock);
	}
	
	@Override
	protected Delivery save(Delivery delivery) {
		delivery = delivery.postProcess();
		return Backend.execute(new MultiPickingTransaction(delivery));
	}

	@Comment(
			"Mehrere Positionen können gleichzeitig gerüstet werden."
			+ " Auch kann das Delivery noch in 'open' Status sein,"
			+ " dann wird automatisch eine BeginPickingTransaction aufgerufen")
	public static class MultiPickingTransaction implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;
		
		private Delivery delivery;
		/**
		 * Taken from the delivery in the constructor, because closeAsPart later replaces the
		 * delivery field with the new part delivery.
		 */
		private final Delivery.ClosingAction closingAction;
		
		public MultiPickingTransaction(Delivery delivery) {
			this.delivery = delivery;
			this.closingAction = delivery.closingAction; 
		}

		@Override
		public Delivery execute() {
			// An open delivery is first moved into picking. Status and user are then mirrored
			// locally, so the later steps work on the processing state.
			if (delivery.status == Delivery.DeliveryStatus.open) {
				BeginPickingTransaction beginPickingTransaction = new BeginPickingTransaction();
				beginPickingTransaction.delivery = delivery;
				beginPickingTransaction.pickingStock = delivery.pickingStock;
				beginPickingTransaction.execute();
				delivery.status = Delivery.DeliveryStatus.processing;
				delivery.user = read(Delivery.class, delivery.id).user;
			}
			
			if (closingAction == Delivery.ClosingAction.closeAsPart) {
				// The remaining steps pick and end picking on the newly created part delivery.
				delivery = new PartDeliveryEditor.CreatePartDeliveryTransaction(delivery, false, false).execute();
			}
			
			for (DeliveryPosition p : delivery.positions) {
				if (p.isBundle) {
					continue;
				}
				PickingTransaction pickingTransaction = new PickingTransaction();
				pickingTransaction.deliveryPosition = p;
				pickingTransaction.pickArticle = p.salePosition.article;
				// Each position's full quantity is picked from the stock and charge set on that
				// position.
				pickingTransaction.pickQty = p.qty;
				pickingTransaction.fromStock = p.stock;
				pickingTransaction.articleCharge = p.articleCharge;
				pickingTransaction.execute();
			}

			// close ends picking and closes the delivery, closeAsPart ends picking without closing
			// it, and stayOpen skips this step.
			if (closingAction != Delivery.ClosingAction.stayOpen) {
				EndPickingTransaction endPickingTransaction = new EndPickingTransaction();
				endPickingTransaction.delivery = delivery;
				endPickingTransaction.closeDelivery = closingAction == Delivery.ClosingAction.close;
				endPickingTransaction.execute();
			}

			// The delivery is read back, so the caller gets the stored state after all
			// sub-transactions.
			return repository().read(Delivery.class, delivery.id);
		}
		
	}

}
