/*
 * Page for a single reminder, shown as an order with its positions; the view list is passed on to
 * OrderBasePage unchanged.
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.order.OrderBasePage;
import lish.model.order.OrderView;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

public class ReminderPage extends OrderBasePage<Reminder, ReminderPosition> {

	public ReminderPage(Reminder reminder, List<OrderView> allDeliveries) {
		super(reminder, allDeliveries);
	}

}
