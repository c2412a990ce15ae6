/*
 * Finishes picking a delivery. It rereads the delivery and requires status processing, then
 * recomputes picked and remaining quantities from the picking stock transactions. An incomplete
 * pick is refused only when closeDelivery is FALSE. It then closes the delivery and books one
 * delivery stock transaction per position, taking the picked quantity out of the picking stock.
 * The sale is closed once every one of its deliveries is closed.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

public class EndPickingTransaction implements Transaction<Delivery> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Delivery muss in Status 'processing' sein")
	public Delivery delivery;
	
	@NotEmpty
	@Comment("true -> Falls nicht alle geforderten Mengen gerüstet wurden die Lieferung trotzdem abschliessen.")
	public Boolean closeDelivery;
	
	@Override
	public Delivery execute() {
		Delivery delivery = read(Delivery.class, this.delivery.id);
		if (delivery.status != Delivery.DeliveryStatus.processing) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " hat falschen status: " + delivery.status);
		}
		
		final boolean complete = isComplete(delivery);
		if (!complete) {
			// Only an explicit FALSE blocks closing, so a null closeDelivery lets an incomplete
			// delivery close.
			if (Boolean.FALSE.equals(closeDelivery)) {
				throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " nicht vollständig gerüstet");				
			}
		}
		
		delivery.status = Delivery.DeliveryStatus.closed;
		repository().update(delivery);

		// pickedQty was filled by isComplete, so the quantity booked is what was picked, not what
		// was ordered: qty 5 with picks of 2 and 1 books 3.
		for (DeliveryPosition position : delivery.positions) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.delivery;
			stockTrxTransaction.fromArticle = position.salePosition.article;
			stockTrxTransaction.fromQty = position.pickedQty;
			stockTrxTransaction.fromStock = delivery.pickingStock;
			stockTrxTransaction.articleCharge = position.articleCharge;
			stockTrxTransaction.deliveryPosition = position;
			stockTrxTransaction.execute();
		}

		Sale sale = delivery.sale;
		// The delivery update above must come before this query so the current delivery is found
		// as closed.
		List<Delivery> deliveries = find(Delivery.class, By.field(Delivery.$.sale, sale));
		boolean saleComplete = deliveries.stream().allMatch(d -> d.status == Delivery.DeliveryStatus.closed);
		if (saleComplete) {
			sale.status = Sale.SaleStatus.closed;
			repository().update(sale);
		}

		return read(Delivery.class, delivery.id);
	}
	
	protected boolean isComplete(Delivery delivery) {
		// Resetting first keeps repeated calls from adding picks twice.
		delivery.positions.forEach(p -> p.pickedQty = BigDecimal.ZERO);
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			// Picking transactions are matched by their orderPosition holding this delivery
			// position's id.
			List<StockTrx> pickStockTrx = find(StockTrx.class, By.field(StockTrx.$.orderPosition, deliveryPosition.id).and(By.field(StockTrx.$.type, StockTrxType.picking)));
			for (StockTrx stockTrx : pickStockTrx) {
				deliveryPosition.pickedQty = deliveryPosition.pickedQty.add(stockTrx.toQty);
			}
		}
		delivery.positions.forEach(p -> p.remainingQty =  p.qty.subtract(p.pickedQty));
		// Over-picking leaves a negative remainder and still counts as complete, e.g. qty 5 picked
		// 6 gives -1.
		boolean complete = delivery.positions.stream().noneMatch(p -> p.remainingQty.signum() > 0);
		return complete;
	}
}
