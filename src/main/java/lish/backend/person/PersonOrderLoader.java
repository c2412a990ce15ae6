/*
 * Builds a person's activity history. It loads order views of six document types through the
 * inherited loadOrders with the person filter, adds recent contacts, and merges everything into
 * one list with the newest entries first.
 */
package lish.backend.person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.model.order.OrderView;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.minimalj.repository.query.By;

public class PersonOrderLoader extends OrderLoader {
	private static final long serialVersionUID = 1L;

	public PersonOrderLoader(Person person) {
		super(new OrderLoader.PersonOrderFilter(person));
	}

	@Override
	public List<OrderView> execute() {
		List<OrderView> result = new ArrayList<>();
		result.addAll(loadOrders(Offer.class));
		result.addAll(loadOrders(Sale.class));
		result.addAll(loadOrders(Invoice.class));
		result.addAll(loadOrders(Bill.class));
		result.addAll(loadOrders(Purchase.class));
		result.addAll(loadOrders(Reminder.class));
		
		result.addAll(loadContacts());
		
		// Sorts ascending by date with ties broken by lastUpdate, then reverses. Two entries on
		// the same day therefore show the later-updated one first.
		Comparator<OrderView> comparator = Comparator.comparing(o -> o.date);
		result.sort(comparator.thenComparing(o -> o.lastUpdate));
		Collections.reverse(result);
		return result;
	}

	public List<OrderView> loadContacts() {
		// Only the 50 newest contacts, by date and then lastUpdate, are loaded. Each becomes an
		// OrderView of type Contact whose number shows the contact type name and whose note holds
		// the text.
		List<Contact> contacts = repository().find(Contact.class, By.field(Contact.$.person, getPerson()).order(Contact.$.date, false).order(Contact.$.lastUpdate, false).limit(50));
		return contacts.stream().map(c -> {
			OrderView orderView = new OrderView();
			orderView.orderType = OrderView.OrderType.Contact;
			orderView.number = c.type.name();
			orderView.date = c.date;
			orderView.note = c.text;
			orderView.lastUpdate = c.lastUpdate;
			return orderView;		
		}).toList();
	}

}
