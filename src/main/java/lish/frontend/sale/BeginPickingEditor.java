/*
 * Editor for open deliveries in which the user picks a source stock and a picking stock and then
 * starts picking through a backend transaction. The delivery is edited as a clone of the selected
 * order, validation requires both stocks, and after the transaction has run the delivery is read
 * back from the backend and returned as the result.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.stock.BeginPickingTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;

@Deprecated(forRemoval = true)
public class BeginPickingEditor extends AbstractOrderEditor<Delivery, DeliveryPosition> {

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Accepts any order class as long as its status is open.
		return status == OrderStatus.open;
	}
	
	@Override
	protected Delivery createObject() {
		// Edits go to a clone, so the selected order is not changed before save.
		Delivery delivery = CloneHelper.clone((Delivery) getSelectedOrder());
		return delivery;
	}
	
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(true, 2, 160);

		AddressReadOnlyFormElement addressFormElement = new AddressReadOnlyFormElement(Delivery.$.address);
		form.line(Form.readonly(Delivery.$.number), Form.readonly(Delivery.$.sale));
		form.line(addressFormElement);
		
		// Each combo box lists only active stocks of one type: ordinary stock as the source,
		// picking stock as the target.
		ComboBoxFormElement<Stock.StockRef> fromStockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock, Stock.StockRef.getActives(Stock.StockType.stock));
		ComboBoxFormElement<Stock.StockRef> pickingStockFormElement = new ComboBoxFormElement<>(Delivery.$.pickingStock, Stock.StockRef.getActives(Stock.StockType.picking));

		form.line(fromStockFormElement, pickingStockFormElement);

		return form;
	}

	
	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		// Superclass checks run first; each missing stock then adds its own empty-field message,
		// so both can be reported at once.
		super.validate(delivery, validationMessages);
		if (delivery.fromStock == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.fromStock));
		}
		if (delivery.pickingStock == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.pickingStock));
		}
	}

	@Override
	protected Delivery save(Delivery delivery) {
		BeginPickingTransaction beginPickingTransaction = new BeginPickingTransaction();
		beginPickingTransaction.delivery = delivery;
		// The picking stock is handed to the transaction both inside the delivery and as its own
		// field.
		beginPickingTransaction.pickingStock = delivery.pickingStock;
		Backend.execute(beginPickingTransaction);
		// Re-reading by id returns the state after the transaction rather than the object that was
		// submitted.
		return (Delivery) Backend.read(Delivery.class, delivery.id);
	}
}
