/*
 * Cancels a closed delivery. The edited clone is stored with status cancelled, a storno stock
 * transaction is run for each position from the chosen stock, and the sale is then handled by the
 * chosen action. The editor collects the serial numbers booked for each position, so rows that
 * have them list them instead of offering a per-row stock choice. It offers actions that depend on
 * the sale's other deliveries. DeliveryStornoTransaction saves the delivery first and uses the
 * saved positions for the stock bookings. It then either saves a new open copy of the delivery or
 * updates and saves the sale.
 */
package lish.frontend.stock;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.Calculation;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class DeliveryStornoCreator extends AbstractOrderEditor<Delivery, DeliveryPosition>  {

	protected TableFormElement<DeliveryPosition> positionsFormElement;

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Only closed orders can be cancelled this way.
		return status == OrderStatus.closed;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("DeliveryStornoCreator.title"), getObject().number);
	}
	
	/**
	 * Marks the clone as cancelled right away; DeliveryStornoTransaction later asserts this
	 * status.
	 */
	@Override
	protected Delivery createObject() {
		if (getSelectedOrder() instanceof Delivery d) {
			Delivery delivery = CloneHelper.clone(d);
			delivery.status = Delivery.DeliveryStatus.cancelled;
			for (DeliveryPosition position : delivery.positions) {
				// Finds the delivery stock transactions booked for this position. Only those whose
				// charge carries a serial number contribute, so a position without them gets an
				// empty list, which the row form checks.
				List<StockTrx> stockTrxs = Backend.find(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.delivery).and(By.field(StockTrx.$.orderPosition, position.id)));
				position.serialNumbers = new ArrayList<>();
				for (StockTrx stockTrx : stockTrxs) {
					if (stockTrx.articleCharge != null && stockTrx.articleCharge.serialNumber != null) {
						position.serialNumbers.add(stockTrx.articleCharge.serialNumber);
					}
				}
			}

			// Reloads all deliveries of the sale. The list includes this delivery itself, which
			// matters for the size check in createForm.
			delivery.sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale));
			// Compares by id because the clone is a different object from its loaded counterpart.
			delivery.otherOpenDeliveries = delivery.sale.deliveries.stream().filter(od -> { return !(EqualsHelper.equalsById(delivery, od)) && (od.status == Delivery.DeliveryStatus.draft || od.status == Delivery.DeliveryStatus.open); }).toList();
			delivery.hasOtherOpenDeliveries = !delivery.otherOpenDeliveries.isEmpty();
			// Redo is the default, and it is offered in every case.
			delivery.stornoAction = Delivery.DeliveryStornoAction.redoDelivery;
			return delivery;
		} else {
			throw new IllegalArgumentException("" + getSelectedOrder());
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Delivery delivery = getObject();
		Form<Delivery> form = new Form<>(true, 6, 40);
		form.line(Delivery.$.getPerson(), Delivery.$.getPerson(), Form.readonly(Delivery.$.email), Form.readonly(Delivery.$.getPerson().phone), Delivery.$.note, Delivery.$.note);
		
		{
			// Only active stocks of type stock or intake are offered; both the form and validate
			// require a choice.
			List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
			ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock, stocks);
			form.line(Form.notEmpty(stockFormElement), "", "");
		}
		
		form.group("assignments");
		{
			DeliveryStornoPositionFormFactory formFactory = new DeliveryStornoPositionFormFactory();
			positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		}
		form.line(positionsFormElement);
		form.group("action");
		
		// Chooses the second action. With other draft or open deliveries, the sale can be reduced.
		// Without them, a sale with several deliveries can be closed, and a sale whose only
		// delivery is this one can be cancelled. For example, deliveries A (this one) and B
		// (closed) offer redo or closeSale.
		ArrayList<Delivery.DeliveryStornoAction> stornoActions = new ArrayList<>();
		stornoActions.add(Delivery.DeliveryStornoAction.redoDelivery);
		if (!delivery.hasOtherOpenDeliveries) {
			if (delivery.sale.deliveries.size() > 1) {
				stornoActions.add(Delivery.DeliveryStornoAction.closeSale);
			} else {
				stornoActions.add(Delivery.DeliveryStornoAction.cancelSale);
			}
		} else {
			stornoActions.add(Delivery.DeliveryStornoAction.reduceSale);
		}
		
		RadioButtonsFormElement<Object> stornoAction = new RadioButtonsFormElement<>(Delivery.$.stornoAction, stornoActions.toArray(new Delivery.DeliveryStornoAction[0]));
		LisheaneFrontend.setCssClass(stornoAction.getComponent(), "radioVertical");
		form.line(stornoAction);
		return form;
	}
	
	protected static class DeliveryStornoPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = new Form<>(editable, 9, 33);
			form.setIgnoreCaption(row > 0);
			FormElementList list = new FormElementList();
			list.add(Form.readonly(DeliveryPosition.$.salePosition.getPositionText()), 1).add(Form.readonly(DeliveryPosition.$.salePosition.text), 6);
			list.add(DeliveryPosition.$.getQtyUnit(), 1);
			// Rows without serial numbers get their own stock choice. Rows with serial numbers get
			// a blank cell instead, plus one extra line per serial number below.
			if (rowPosition.serialNumbers.isEmpty()) {
				ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(DeliveryPosition.$.stock, Stock.StockRef.getActives());
				list.add(stockFormElement, 1);
				form.line(list.toArray());
			} else {
				list.add("");
				form.line(list.toArray());
				for (String serialNumber : rowPosition.serialNumbers) {
					list = new FormElementList();
					list.add("", 1).add(serialNumber, 4).add("", 3);
					form.line(list.toArray());
				}
			}
			return form;
		}
	}
	
	@Override
	public int getWidth() {
		return 800;
	}

    /**
     * Adds a fromStock check on top of the inherited validation.
     */
    @Override
    protected void validate(Delivery object, List<ValidationMessage> validationMessages) {
        super.validate(object, validationMessages);
        
        Validation.validateNotEmpty(object, validationMessages, Delivery.$.fromStock);
    }

	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.execute(new DeliveryStornoTransaction(delivery));
	}

	public static record DeliveryStornoTransaction(Delivery delivery) implements Transaction<Delivery> {

		@Override
		public Delivery execute() {
			// Rejects any delivery whose status is not cancelled.
			OrderStatus.assertStatus("Storno-Deliveries", Delivery.DeliveryStatus.cancelled, delivery.status);
			
			// Saves first, so the loop works on the positions returned by the save.
			Delivery savedDelivery = new SaveOrderTransaction<>(delivery).execute();
			
			for (DeliveryPosition position : savedDelivery.positions) {
				// A negative quantity aborts the transaction with an exception naming the quantity
				// and the position.
				if (position.qty.signum() < 0) {
					throw new IllegalArgumentException("Bei Storno-Delivery-Positionen müssen die Mengen im positiven Bereich liegen (" + position.qty + " für " + position.name +")");
				}
				
				// Each position creates its storno stock transaction from the stock chosen in the
				// form, and it is executed immediately within this transaction.
				StockTrxTransaction stockTrxTransaction = position.createStornoStockTrxTransaction(delivery.fromStock);
				stockTrxTransaction.execute();
				
				if (delivery.stornoAction == Delivery.DeliveryStornoAction.reduceSale) {
					// es wird davon ausgegangen, dass die Mengen gültig sind und nach Abzug der Liefermenge im Verkauf nicht negativ werden
					position.salePosition.qty = Calculation.subtract(position.salePosition.qty, position.qty);
				}
			}
			
			// Redo clones the cancelled delivery and clears id and number, sets today's date and
			// sets status open, so it is saved as a new open delivery with the same positions and
			// other fields.
			if (delivery.stornoAction == Delivery.DeliveryStornoAction.redoDelivery) {
				Delivery newDelivery = CloneHelper.clone(delivery);
				newDelivery.id = null;
				newDelivery.number = null;
				newDelivery.date = LocalDate.now();
				newDelivery.status = Delivery.DeliveryStatus.open;
				new SaveOrderTransaction<>(newDelivery).execute();
			} else {
				// The other actions end by saving the sale: cancelSale and closeSale change its
				// status first, while reduceSale only carries the quantities already subtracted in
				// the loop.
				Sale sale = delivery.sale;
				if (delivery.stornoAction == Delivery.DeliveryStornoAction.cancelSale) {
					sale.status = Sale.SaleStatus.cancelled;
				} else if (delivery.stornoAction == Delivery.DeliveryStornoAction.closeSale) {
					sale.status = Sale.SaleStatus.closed;
				} // else reducesale bereits erledigt
				new SaveOrderTransaction<>(sale).execute();
			}
			// Returns the saved cancelled delivery, not the new copy made for redo.
			return savedDelivery;
		}
		
	}
}
