/*
 * Reports, for each position of one sale, its invoiced quantity and the quantity delivered by
 * closed deliveries only. With an SqlRepository, an inner grouped query sums delivery quantities
 * per sale position over closed deliveries. The outer query LEFT JOINs that sum to the sale's
 * positions, so a position with no closed delivery still appears, with qtyDelivered null.
 * Otherwise each position's delivery positions are fetched one query at a time and summed from
 * zero. For example, deliveries of 3 and 2 in closed deliveries and 4 in an open one give 5.
 */
package lish.backend.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.PositionQtyView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class SalePositionProgressLoader implements Transaction<List<PositionQtyView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the id is kept, so the sale must already have an id when the loader is created.
	 */
	private final Integer saleId;

	public SalePositionProgressLoader(Sale sale) {
		this.saleId = sale.id;
	}

	@Override
	public List<PositionQtyView> execute() {
		if (repository() instanceof SqlRepository sqlRepository) {
			List<Object> parameters = new ArrayList<>();
			String query = "SELECT dp." + $(DeliveryPosition.$.salePosition) + ", SUM(dp.QTY) AS " + $(PositionQtyView.$.qtyDelivered) + " FROM " + $(DeliveryPosition.class) + " dp, " + $(Delivery.class) + " d WHERE dp." + $(DeliveryPosition.$.delivery) + " = d.ID AND d." + $(Delivery.$.status) + " = ? GROUP BY dp." + $(DeliveryPosition.$.salePosition);
			// The closed-status argument comes first because the inner query's placeholder
			// precedes the sale id's placeholder in the final SQL text.
			parameters.add(Delivery.DeliveryStatus.closed);
			query = "SELECT sp.ID as " + $(PositionQtyView.$.positionId) + ", sp." + $(SalePosition.$.qtyInvoiced) + ", " + $(PositionQtyView.$.qtyDelivered) + " FROM " + $(SalePosition.class) + " sp LEFT JOIN (" + query + ") d ON d." + $(DeliveryPosition.$.salePosition) + " = sp.id WHERE sp." + $(SalePosition.$.sale) + " = ?";
			parameters.add(saleId);
			// At most 20000 positions are returned.
			return sqlRepository.find(PositionQtyView.class, query, 20000, parameters.toArray());
		} else {
			Sale sale = repository().read(Sale.class, saleId);
			ArrayList<PositionQtyView> result = new ArrayList<>(sale.positions.size());
			for (SalePosition salePosition : sale.positions) {
				PositionQtyView view = new PositionQtyView();
				view.positionId = salePosition.id;
				view.qtyInvoiced = salePosition.qtyInvoiced;
				
				List<DeliveryPosition> deliveryPositions = repository().find(DeliveryPosition.class, By.field(DeliveryPosition.$.salePosition, salePosition));
				// A position with no closed delivery gets zero here rather than null.
				view.qtyDelivered = deliveryPositions.stream().filter(dp -> dp.delivery.status == Delivery.DeliveryStatus.closed).map(dp -> dp.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
				result.add(view);
			}
			return result;
		}
	}
}
