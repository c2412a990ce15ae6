/*
 * Starts picking a delivery. It rereads the delivery and requires it to be open and not yet
 * assigned to a user. It checks that the picking stock has type picking and that an explicitly
 * given source stock has type stock. It then marks the delivery processing and assigns it to the
 * current user and both stocks, and moves the sale to processing if it is not already there. Each
 * failed check throws IllegalArgumentException before anything is written.
 */
package lish.backend.stock;

import lish.LisheaneAuthentication;
import lish.model.sale.Delivery;
import lish.model.sale.Sale.SaleStatus;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;

@Comment("Setzt das Delivery auf 'processing'. Ausserdem wird beim Delivery der user auf den aktuellen User gesetzt.")
public class BeginPickingTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Delivery muss in Status 'open' sein")
	public Delivery delivery;

	@Comment("type von diesem Stock, falls gesetzt, muss 'stock' sein")
	public StockRef fromStock;

	@NotEmpty
	@Comment("type von diesem Stock muss 'picking' sein")
	public StockRef pickingStock;

	@Override
	public Void execute() {
		// The checks run against stored state; only the id of the caller's delivery is used.
		final Delivery delivery = read(Delivery.class, this.delivery.id);

		if (delivery.status != Delivery.DeliveryStatus.open) {
			throw new IllegalArgumentException("Lieferung mit id " + delivery.id + " hat falschen status: " + delivery.status);
		}

		if (delivery.user != null) {
			throw new IllegalArgumentException("Lieferung mit id " + delivery.id + " ist bereits einem Benutzer zugeschrieben: " + Rendering.render(delivery.user));
		}

		if (pickingStock == null) {
			throw new IllegalArgumentException("Rüstplatz muss gesetzt sein");
		}
		// The reference is reloaded to get the current type, and the field is overwritten with the
		// loaded reference.
		pickingStock = read(StockRef.class, pickingStock.id);
		if (pickingStock.type != StockType.picking) {
			throw new IllegalArgumentException("Gewählter Lagerplatz zum Rüsten ist nicht vom Typ Rüstplatz: " + pickingStock.render());
		}
		if (fromStock != null) {
			fromStock = read(StockRef.class, fromStock.id);
			if (fromStock.type != StockType.stock) {
				throw new IllegalArgumentException("Gewähltes Lager für Rüsten ist nicht vom Typ Lager: " + fromStock.render());
			}
		} else {
			// Without an explicit source stock, the delivery keeps its existing fromStock.
			fromStock = delivery.fromStock;
		}

		delivery.status = Delivery.DeliveryStatus.processing;
		delivery.user = LisheaneAuthentication.getUser();
		delivery.fromStock = fromStock;
		delivery.pickingStock = pickingStock;
		repository().update(delivery);

		// The sale is written only when its status actually changes.
		if (delivery.sale.status != SaleStatus.processing) {
			delivery.sale.status = SaleStatus.processing;
			repository().update(delivery.sale);
		}
		
		return null;
	}
}
