/*
 * For a Delivery, loads the stock transactions of type delivery whose orderPosition is one of that
 * delivery's positions, and turns each one into an OrderView row. Any other kind of reference
 * gives an empty list. With an SqlRepository this takes one query that uses EXISTS, capped at
 * 10000 rows. Other repositories get one field query per position.
 */
package lish.backend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class RelatedStockTrxLoader implements Transaction<List<OrderView>> {
	private static final long serialVersionUID = 1L;

	private final OrderBase<?, ?> reference;
	
	public RelatedStockTrxLoader(OrderBase<?, ?> reference) {
		this.reference = reference;
	}
	
	@Override
	public List<OrderView> execute() {
		List<StockTrx> stockTrxs = new ArrayList<>();
		if (reference instanceof Delivery) {
			Delivery delivery = (Delivery) reference;
			if (repository() instanceof SqlRepository) {
				SqlRepository sqlRepository = (SqlRepository) repository();
				// The only placeholder is the delivery id. The EXISTS clause links each stock
				// transaction to a position of that delivery.
				String query = "SELECT * FROM " + $(StockTrx.class) + " st WHERE st." + $(StockTrx.$.type) + " = " + $(StockTrxType.delivery) + " AND " +
						"EXISTS (SELECT * FROM " + $(DeliveryPosition.class) + " dp WHERE dp." + $(DeliveryPosition.$.delivery) + " = ? AND dp.id = st." + $(StockTrx.$.orderPosition) + ")";
				stockTrxs = sqlRepository.find(StockTrx.class, query, 10000, delivery.id);
			} else {
				// Goes through the positions held in memory on the given delivery, so positions
				// not loaded on it are not searched.
				for (DeliveryPosition position : delivery.positions) {
					stockTrxs.addAll(repository().find(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.delivery).and(By.field(StockTrx.$.orderPosition, position.id))));
				}
			}
		}
		// Stream.toList returns an unmodifiable list.
		return stockTrxs.stream().map(this::map).toList();
	}
	
	/**
	 * The row number is the stock transaction id as text, the value is fromQty, and the note is
	 * the rendered source stock.
	 */
	OrderView map(StockTrx stockTrx) {
		OrderView orderView = new OrderView();
		orderView.orderType = OrderView.OrderType.StockTrx;
		orderView.number = stockTrx.id.toString();
		orderView.value = stockTrx.fromQty;
		orderView.date = stockTrx.createDate.toLocalDate();
		orderView.stockTrxType = stockTrx.type;
		orderView.note = Rendering.toString(stockTrx.fromStock);
		return orderView;
	}
	
}
