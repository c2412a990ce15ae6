/*
 * Reminder table based on the shared order table, listing all reminders or those of one person. It
 * does not offer an action to enter new reminders.
 */
package lish.frontend.finance;

import lish.frontend.order.OrderTablePage;
import lish.model.person.Person;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.frontend.action.ActionGroup;

public class ReminderTablePage extends OrderTablePage<Reminder, ReminderPosition> {

	public ReminderTablePage() {
		super(Reminder.$);
	}

	public ReminderTablePage(Person person) {
		super(Reminder.$, person);
	}
	
	@Override
	public void addNewOrderAction(ActionGroup actions) {
		// keine Aktion zum Erfassen neuer Mahnungen
	}

}
