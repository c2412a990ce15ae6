/*
 * Closes the given delivery and stores it as closed. It books a stock transaction for each
 * non-bundle position from the stock chosen in that position's quantity selection. It then updates
 * the sale's delivery status, optionally creates an invoice, and returns the delivery reread from
 * the repository. The delivery passed in is written as given, without a reread or a status check.
 */
package lish.backend.stock;

import lish.backend.order.UpdateSaleDeliveryStatusTransaction;
import lish.frontend.sale.InvoiceCreator;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.transaction.Transaction;

public record CloseDeliveryTransaction(Delivery delivery, boolean createInvoice) implements Transaction<Delivery> {
	private static final long serialVersionUID = 1L;
	
	@Override
	public Delivery execute() {
		delivery.status = Delivery.DeliveryStatus.closed;
		repository().update(delivery);
		createDeliveryStockTrxs(delivery);
		// The nested transactions run directly inside this one, after the stock bookings.
		new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();

		if (createInvoice) {
            new InvoiceCreator.InvoiceCreatorTransaction(delivery).execute();
        }

		return repository().read(Delivery.class, delivery.id);
	}

	protected void createDeliveryStockTrxs(Delivery delivery) {
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			// Bundle positions get no stock transaction of their own.
			if (!deliveryPosition.isBundle) {
				StockTrxTransaction stockTrxTransaction = deliveryPosition.createStockTrxTransaction(deliveryPosition.stockQtySelection.getStock());
				stockTrxTransaction.execute();
			}
		}
	}
}
