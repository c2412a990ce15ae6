/*
 * Lists deliveries in a table, adds the user column, and offers no action for creating a new
 * delivery, because the override is left empty.
 */
package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.action.ActionGroup;

public class DeliveryTablePage extends OrderTablePage<Delivery, DeliveryPosition> {

	public DeliveryTablePage() {
		super(Delivery.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		return List.of(OrderView.$.user);
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		// no action to create a new delivery
	}
}
