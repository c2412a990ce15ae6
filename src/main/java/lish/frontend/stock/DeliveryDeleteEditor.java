/*
 * Lets the user delete a draft or open delivery of a sale and choose what happens to its
 * quantities: they are either merged into another draft or open delivery of the same sale, or
 * subtracted from the sale positions. The editor clones the selected delivery and loads all
 * deliveries of its sale to find the other open ones. It preselects the action from whether any
 * exist. On save, DeliveryDeleteTransaction deletes the delivery, applies the chosen action and
 * saves the delivery or sale it touched. Afterwards the sale's page is shown.
 */
package lish.frontend.stock;

import java.util.Optional;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.Calculation;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

public class DeliveryDeleteEditor extends AbstractOrderEditor<Delivery, DeliveryPosition>  {

	protected TableFormElement<DeliveryPosition> positionsFormElement;
	
	/**
	 * Enabled only for a selected Delivery whose status passes accept and whose sale has more than
	 * one draft or open delivery. The count includes the selected delivery, so a sale whose only
	 * draft or open delivery is the selected one gives a count of 1 and the action stays disabled.
	 */
	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		if (selectedObject instanceof Delivery d) {
			if (status != null && accept(clazz, status)) {
				// The or-condition on status is nested inside the and, so both statuses are
				// limited to deliveries of this sale.
				long count = Backend.count(Delivery.class, By.field(Delivery.$.sale, d.sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.draft).or(By.field(Delivery.$.status, Delivery.DeliveryStatus.open))));
				setEnabled(count > 1);
			} else {
				setEnabled(false);
			}
		} else {
			setEnabled(false);
		}
	}
	
	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return status == OrderStatus.draft || status == OrderStatus.open;
	}

	@Override
	public String getTitle() {
		return "Löschen " + getObject().number;
	}
	
	/**
	 * Works on a clone of the selected delivery. Any other selected order type is rejected with an
	 * IllegalArgumentException.
	 */
	@Override
	protected Delivery createObject() {
		if (getSelectedOrder() instanceof Delivery d) {
			Delivery delivery = CloneHelper.clone(d);
			// Reloads all deliveries of the sale from the backend, so the filter below sees their
			// stored statuses.
			delivery.sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale));
			
			// Compares by id because the clone is a different object from its loaded counterpart;
			// with deliveries A (this one, open), B (draft) and C (closed), only B remains.
			delivery.otherOpenDeliveries = delivery.sale.deliveries.stream().filter(od -> { return !(EqualsHelper.equalsById(delivery, od)) && (od.status == Delivery.DeliveryStatus.draft || od.status == Delivery.DeliveryStatus.open); }).toList();
			delivery.hasOtherOpenDeliveries = !delivery.otherOpenDeliveries.isEmpty();

			// Defaults to merging into another delivery when one exists, otherwise to reducing the
			// sale.
			delivery.deleteAction = delivery.hasOtherOpenDeliveries ? Delivery.DeliveryDeleteAction.addToOtherDelivery : Delivery.DeliveryDeleteAction.reduceSale;
			return delivery;
		} else {
			throw new IllegalArgumentException("" + getSelectedOrder());
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Delivery delivery = getObject();
		Form<Delivery> form = new Form<>(true, 6, 40);
		form.line(Delivery.$.getPerson(), Form.readonly(Delivery.$.email), Form.readonly(Delivery.$.getPerson().phone));

		form.group("assignments");
		{
			DeliveryDeletePositionFormFactory formFactory = new DeliveryDeletePositionFormFactory();
			positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		}
		form.line(positionsFormElement);
		form.group("action");
		// The empty string leaves the third cell of the action line blank when there is no other
		// open delivery to choose.
		Object otherDeliverySelection = "";
		if (delivery.hasOtherOpenDeliveries) {
			// Preselects the first other open delivery so the selection never starts empty;
			// hasOtherOpenDeliveries guarantees the list has at least one entry.
			delivery.otherDeliverySelection = new Selection<>(delivery.otherOpenDeliveries.get(0), delivery.otherOpenDeliveries);
			otherDeliverySelection = new SelectionFormElement<>(Delivery.$.otherDeliverySelection, ComboBoxFormElement.NO_NULL_STRING);
		}

		RadioButtonsFormElement<Object> deleteAction = new RadioButtonsFormElement<>(Delivery.$.deleteAction);
		LisheaneFrontend.setCssClass(deleteAction.getComponent(), "radioVertical");
		form.line(deleteAction, deleteAction, otherDeliverySelection);
		return form;
	}
	
	/**
	 * Builds one row per delivery position with read-only position text and sale position text,
	 * followed by the quantity with its unit.
	 */
	protected static class DeliveryDeletePositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = new Form<>(editable, 7, 33);
			// Captions are shown only on the first row, so the table gets a single header.
			form.setIgnoreCaption(row > 0);
			FormElementList list = new FormElementList();
			list.add(Form.readonly(DeliveryPosition.$.salePosition.getPositionText()), 1).add(Form.readonly(DeliveryPosition.$.salePosition.text), 5);
			list.add(DeliveryPosition.$.getQtyUnit(), 1);
			form.line(list.toArray());
			return form;
		}
	}
	
	@Override
	public int getWidth() {
		return 700;
	}

	@Override
	protected Delivery save(Delivery delivery) {
		Backend.execute(new DeliveryDeleteTransaction(delivery));
		return delivery;
	}

	/**
	 * Shows the page of the delivery's sale, since the delivery itself no longer exists.
	 */
	@Override
	protected void finished(Delivery delivery) {
		Sale sale = delivery.sale;
		Frontend.show(sale.createPage(null));
	}

	/**
	 * Both targets are read from the delivery before it is deleted, and the deleted delivery's
	 * positions still drive the loop afterwards.
	 */
	public static record DeliveryDeleteTransaction(Delivery delivery) implements Transaction<Void> {

		@Override
		public Void execute() {
			// For the two known actions, exactly one of otherDelivery and sale is set; the other
			// stays null and steers the loop below.
			Delivery otherDelivery = delivery.deleteAction == Delivery.DeliveryDeleteAction.addToOtherDelivery ? delivery.otherDeliverySelection.selectedValue : null;
			Sale sale = delivery.deleteAction == Delivery.DeliveryDeleteAction.reduceSale ? delivery.sale : null;

			new OrderBase.DeleteOrderTransaction(delivery).execute();

			for (DeliveryPosition position : delivery.positions) {
				if (otherDelivery != null) {
					// Matches by sale position id: a deleted quantity of 3 for sale position X,
					// added to an existing X position with quantity 2 in the target, gives 5.
					Optional<DeliveryPosition> otherExistingPosition = otherDelivery.positions.stream().filter(p -> EqualsHelper.equalsById(p.salePosition, position.salePosition)).findFirst();
					// A position without a match is cloned with its id cleared, so it is stored as
					// a new position of the target delivery.
					otherExistingPosition.ifPresentOrElse(p -> p.qty = Calculation.add(p.qty, position.qty), () -> {
						DeliveryPosition addedPosition = CloneHelper.clone(position);
						addedPosition.id = null;
						otherDelivery.positions.add(addedPosition);
					});
				} else {
					// es wird davon ausgegangen, dass die Mengen gültig sind und nach Abzug der Liefermenge im Verkauf nicht negativ werden
					if (delivery.deleteAction == Delivery.DeliveryDeleteAction.reduceSale) {
						position.salePosition.qty = Calculation.subtract(position.salePosition.qty, position.qty);
					}
				}
			}
			// Each target is saved once, after all positions have been merged or subtracted.
			if (otherDelivery != null) {
				new SaveOrderTransaction<>(otherDelivery).execute();
			}
			if (sale != null) {
				new SaveOrderTransaction<>(sale).execute();
			}
			return null;
		}
	}
}
