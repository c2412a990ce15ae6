/*
 * Recomputes a sale's delivery status from closed deliveries, ignoring article part positions, and
 * saves it through the inherited transaction. This preProcess replaces the parent's, so no number
 * or value is set here.
 */
package lish.backend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.model.order.Position;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

public class UpdateSaleDeliveryStatusTransaction extends SaveOrderTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;

	public UpdateSaleDeliveryStatusTransaction(Sale sale) {
		super(sale);
	}

	@Override
	protected void preProcess(Sale sale) {
		String query = "SELECT sp." + $(SalePosition.$.qty) + " - SUM(dp." + $(DeliveryPosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(DeliveryPosition.class) + " dp,  "
				+ $(Delivery.class) + " d " + " WHERE d." + $(Delivery.$.status) + " = " + $(Delivery.DeliveryStatus.closed) + " AND " + "dp." + $(DeliveryPosition.$.delivery) + " = d.id "
				+ " AND dp." + $(DeliveryPosition.$.salePosition) + " = sp.id AND sp." + $(SalePosition.$.sale) + " = ? AND sp." + $(SalePosition.$.type) + " != "
				+ $(Position.PositionType.articlePart) + " GROUP BY sp.id";
		// Each row is one non-part sale position with closed deliveries, holding ordered minus
		// delivered quantity; a negative remainder counts as fully delivered.
		List<BigDecimal> remainingQtys = sqlRepository().find(BigDecimal.class, query, 10000, sale.id);
		if (remainingQtys.isEmpty()) {
			sale.status = Sale.SaleStatus.open;
		} else if (remainingQtys.size() < countDeliverablePositions(sale)) {
			sale.status = Sale.SaleStatus.partly;
		} else {
			sale.status = Sale.SaleStatus.closed;
			for (BigDecimal remainingQty : remainingQtys) {
				if (remainingQty.signum() > 0) {
					sale.status = Sale.SaleStatus.partly;
				}
			}
		}
	}

	/**
	 * Counts positions that are not article parts and for which DeliveryPosition.from returns a
	 * non-empty result.
	 */
	private static int countDeliverablePositions(Sale sale) {
		int count = 0;
		for (SalePosition position : sale.positions) {
			if (position.type != Position.PositionType.articlePart && !DeliveryPosition.from(sale, position).isEmpty()) {
				count++;
			}
		}
		return count;
	}


}
