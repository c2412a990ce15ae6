/*
 * Opens delivery processing for one sale and lets the user switch between that sale's deliveries
 * that are open or processing. The private constructor loads those deliveries, makes the first the
 * current one and attaches the whole list as the delivery selection; createObject builds the same
 * selection when none is set. Choosing another delivery copies its positions, status, address,
 * email, date, time and both stocks into the form. Available quantities are recomputed and the
 * positions prepared before that.
 */
package lish.frontend.stock;

import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;

public class ProcessSaleDeliveryEditor extends ProcessDeliveryEditor {

	/**
	 * Delegates with the sale id so the lookup can filter on the id field.
	 */
	public ProcessSaleDeliveryEditor(Sale sale) {
		this(sale.id);
	}
	
	private ProcessSaleDeliveryEditor(Integer saleId) {
		// The query matches the sale with status open or processing. The first match becomes the
		// current delivery, and with no match selectionChanged receives null.
		List<Delivery> deliveriesOfSale = Backend.find(Delivery.class, By.field(Delivery.$.sale.id, saleId).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open).or(By.field(Delivery.$.status, Delivery.DeliveryStatus.processing))));
		if (!deliveriesOfSale.isEmpty()) {
			Delivery delivery = deliveriesOfSale.get(0);
			delivery.deliverySelection = new Selection<>(delivery, deliveriesOfSale);
			selectionChanged(delivery);
		} else {
			selectionChanged(null);
		}
	}
	
	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		// A delivery without a selection gets one built from open or processing deliveries matched
		// by the sale reference.
		if (delivery.deliverySelection == null) {
			List<Delivery> deliveriesOfSale = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open).or(By.field(Delivery.$.status, Delivery.DeliveryStatus.processing))));
			delivery.deliverySelection = new Selection<>(delivery, deliveriesOfSale);
		}
		return delivery;
	}
	
	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = super.createForm();
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> {
			// updateQtyAvailable must run first because preparePositions loads serial numbers from
			// the stock selection it sets.
			updateQtyAvailable(selection.selectedValue);
			preparePositions(selection.selectedValue.positions);
			return selection.selectedValue.positions;
		}, Delivery.$.positions);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.status, Delivery.$.status);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.address, Delivery.$.address);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.email, Delivery.$.email);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.date, Delivery.$.date);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.time, Delivery.$.time);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.fromStock, Delivery.$.fromStock);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.pickingStock, Delivery.$.pickingStock);
		return form;
	}
	
	@Override
	protected boolean showOrderTexts() {
		return true;
	}
	
	@Override
	protected Object createDeliverySelection() {
		// With a single delivery the selection is shown read-only, since there is nothing to
		// choose.
		if (getObject().deliverySelection.values.size() > 1) {
			return Delivery.$.deliverySelection;
		} else {
			return Form.readonly(Delivery.$.deliverySelection);
		}
	}
}
