/*
 * Creates two delivery sales for one test customer plus a dunning level, then turns the customer's
 * open invoices into a reminder through `CreateReminderEditor`. The test checks that validation
 * demands a dunning level, and that the saved reminder is open, numbered, has two positions and
 * has the expected total value.
 */
package lish.frontend.finance;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.backend.dev.TanzshopDataCreator;
import lish.model.finance.DunningLevel;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

public class ReminderJobTest extends LisheaneTest {

	@Test
	public void createReminder() {
		SaleTestData data = new SaleTestData();
		// The dunning level is created inside `Backend.execute` so that it is stored before the
		// editor can refer to it.
		DunningLevel dunningLevel = Backend.execute(() -> new TanzshopDataCreator().createDunningLevel("Zahlungserinnerung", 20));
		data.createSale(Sale.SaleType.delivery, 2, 3);
		data.createSale(Sale.SaleType.delivery, 1, 0);
		List<Invoice> invoices = Backend.find(Invoice.class, By.field(Invoice.$.customer, data.customer));
		assertEquals(2, invoices.size());

		CreateReminderEditor editor = new CreateReminderEditor();
		// Selecting one invoice is enough: the reminder gathers both invoices of that customer as
		// its positions.
		editor.selectionChanged(invoices.get(0));
		assertTrue(editor.isEnabled());
		Reminder reminder = call(editor, "createObject");
		assertEquals(2, reminder.positions.size());
		List<ValidationMessage> messages = validate(editor, reminder);
		// The missing level is found by the message key, because the level is needed on the
		// reminder and on every position.
		assertTrue(messages.stream().anyMatch(m -> String.valueOf(m.getKey()).contains("dunningLevel")), messages::toString);
		reminder.dunningLevel = dunningLevel;
		// Each position receives the same level as the reminder; only after that does validation
		// pass.
		reminder.positions.forEach(p -> p.dunningLevel = dunningLevel);
		assertEquals(List.of(), validate(editor, reminder));
		call(editor, "save", reminder);

		List<Reminder> reminders = Backend.find(Reminder.class, By.field(Reminder.$.customer, data.customer));
		assertEquals(1, reminders.size());
		assertEquals(Reminder.ReminderStatus.open, reminders.get(0).status);
		assertNotNull(reminders.get(0).number);
		assertEquals(2, reminders.get(0).positions.size());
		// `assertEquals` on BigDecimal also compares scale, so the value must come back with two
		// decimals.
		assertEquals(new BigDecimal("420.00"), reminders.get(0).value);
	}
}
