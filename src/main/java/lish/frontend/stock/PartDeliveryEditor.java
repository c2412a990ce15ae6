/*
 * Splits part of an open delivery off into a new delivery. The editor clones the selected delivery
 * and shows each position with its available stock for the chosen source stock. The user picks
 * quantities per position. CreatePartDeliveryTransaction then creates a new delivery with a fresh
 * number from the positions whose quantity is non-zero. It subtracts each delivered quantity from
 * the original position. Optionally it closes the new delivery, booking stock transactions and
 * updating the sale's delivery status, and creates an invoice.
 */
package lish.frontend.stock;

import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.backend.order.UpdateSaleDeliveryStatusTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderEditor;
import lish.frontend.sale.DeliveryAddressFormElement;
import lish.frontend.sale.InvoiceCreator;
import lish.model.common.Numbering;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class PartDeliveryEditor extends AbstractOrderEditor<Delivery, DeliveryPosition> {
	/**
	 * Kept so updatePositions can clear cached row forms and push a new positions list.
	 */
	private TableFormElement<DeliveryPosition> positionsFormElement;
	/**
	 * The clone made in createObject; the fromStock dependency updates this object's positions,
	 * not the one passed to the lambda.
	 */
	private Delivery delivery;
	
	public PartDeliveryEditor(Delivery delivery) {
		// Stores the given delivery as the selection, which createObject later clones.
		selectionChanged(delivery);
	}
	
	@Override
	public boolean accept(Class<? extends OrderBase<?,?>> clazz, OrderStatus status) {
		return status == OrderStatus.open;
	}
	
	@Override
	protected Delivery createObject() {
		delivery = (Delivery) CloneHelper.clone(getSelectedOrder());
		// Fills qtyStock for the delivery's initial source stock before the form is first shown.
		qtyUpdater(delivery.fromStock, delivery.positions);
		return delivery;
	}

	@Override
	protected Form<Delivery> createForm() {
		// Six columns: the address and the note each span two, and an empty string keeps one
		// column blank.
		Form<Delivery> form = new Form<Delivery>(true, 6, 60);

		DeliveryAddressFormElement deliveryAddressFormElement = new DeliveryAddressFormElement(Delivery.$.address);
		ComboBoxFormElement<Stock.StockRef> fromStockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock, Stock.StockRef.getActives(Stock.StockType.stock));
		form.line(deliveryAddressFormElement, deliveryAddressFormElement, fromStockFormElement, "", Delivery.$.note, Delivery.$.note);

		// stock change -> StockAvailableTransaction -> stockQty NEEDS sale.article
		form.addDependency(Delivery.$.fromStock, (stock, clonedDelivery) -> qtyUpdater((Stock.StockRef) stock, delivery.positions), Delivery.$.positions);

		form.group("assignments");
		PositionFormFactory formFactory = new PositionFormFactory();
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		form.line(positionsFormElement);

		return form;
	}

	/**
	 * Runs one StockAvailableTransaction per position, using the article of its sale position. It
	 * writes the result into qtyStock and returns the same list, so it can serve as the new value
	 * of the positions field.
	 */
	private List<DeliveryPosition> qtyUpdater(Stock.StockRef stock, List<DeliveryPosition> positions) {
		for (DeliveryPosition position : positions) {
			position.qtyStock = Backend.execute(new OrderEditor.StockAvailableTransaction(position.salePosition.article, stock, false));
		}
		return positions;
	}
	
	@Override
	public int getWidth() {
		return 1000;
	}
	
	@Override
	protected Delivery save(Delivery delivery) {
		// postProcess runs before the transaction, which works on the returned delivery.
		delivery = delivery.postProcess();
		delivery = Backend.execute(new CreatePartDeliveryTransaction(delivery, false, false));
		return delivery;
	}
	
	protected void updatePositions(List<DeliveryPosition> positions) {
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}

	public static record CreatePartDeliveryTransaction (Delivery delivery, boolean newDeliveryClosed, boolean createInvoice) implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		@Override
		public Delivery execute() {
			// Works on a copy, so the delivery held by the record itself is not changed.
			Delivery delivery = (Delivery) CloneHelper.clone(this.delivery);
			// A null id and a new number make SaveOrderTransaction store a separate delivery.
			delivery.id = null;;
			delivery.number = new NextNumberTransaction(Numbering.NumberType.delivery).execute();
			if (newDeliveryClosed) {
				delivery.status = Delivery.DeliveryStatus.closed;
			}
			// Positions with a quantity of zero are not part of the split; for example quantities
			// 5, 0 and 2 leave two positions.
			delivery.positions.removeIf(p -> p.qty.signum() == 0);

			// reduce the quantities of the original positions by the delivered part
			Stock.StockRef[] stocks = new Stock.StockRef[delivery.positions.size()];
			int i = 0;
			DeliveryPosition position = null;
			for (DeliveryPosition p : delivery.positions) {
				if (p.id != null) {
					position = read(DeliveryPosition.class, p.id);
				}
				// The stored original position keeps the rest; for example an original 10 with 4
				// delivered leaves 6 on the original delivery.
				position.qty = position.qty.subtract(p.qty);
				repository().update(position);
				// A null id makes the position be saved as a new row of the new delivery.
				p.id = null;
				if (newDeliveryClosed) {
					// The stock of each position is taken before saving, in position order, so the
					// second loop can match it by index.
					stocks[i++]= p.stockQtySelection.getStock();
				}
			}

			delivery = new SaveOrderTransaction<>(delivery).execute();
			delivery.updateBundleAndParts();
			
			if (newDeliveryClosed) {
				i = 0;
				for (DeliveryPosition p : delivery.positions) {
					// Bundle positions get no stock transaction, but i advances for every position
					// to stay aligned with the stocks array.
					if (!p.isBundle) {
						StockTrxTransaction stockTrxTransaction = p.createStockTrxTransaction(stocks[i]);
						stockTrxTransaction.execute();
					}
					i++;
				}
				delivery.sale = new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();
			}
			
			if (createInvoice) {
				new InvoiceCreator.InvoiceCreatorTransaction(delivery).execute();
				// The invoice creation changes the sale, so the sale is read again for the
				// returned delivery.
				delivery.sale = repository().read(Sale.class, delivery.sale.id);	
			}
			
			return delivery;
		}		
	}
	
	protected static class PositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = null;
			TextFormElement posFormElement = new TextFormElement(DeliveryPosition.$.salePosition.getPositionText(), 1);
			form = new Form<DeliveryPosition>(editable, 10, 10);
			// Only the first row shows captions, so the table shows a single header.
			form.setIgnoreCaption(row > 0);
			Object number = new TextFormElement(DeliveryPosition.$.salePosition.number, 1);
			Object name = new TextFormElement(DeliveryPosition.$.name, 1);
			
			Object qtyFormElement = "";
			Object qtyAvailableFormElement = "";
			Object partQtyFormElement = "";
			
			// Bundle rows keep empty strings in the three quantity columns, so the column layout
			// still matches the other rows.
			if (!rowPosition.isBundle) {
				qtyFormElement = new TextFormElement(DeliveryPosition.$.getSaleQtyUnit());
				qtyAvailableFormElement = new TextFormElement(DeliveryPosition.$.qtyStock);
				partQtyFormElement = new BigDecimalFormElement(DeliveryPosition.$.selectedQty, true) {
					public String getCaption() {
						return Resources.getString("PartDeliveryEditor.selectedQty");
					}
				};
			}

			// Ten cells fill the ten columns of the form, with the name spanning five of them.
			form.line(posFormElement, number, name, name, name, name, name, qtyFormElement, qtyAvailableFormElement, partQtyFormElement);
			
			return form;
		}
	}
}
