/*
 * Lists the emails stored for one order, matched by the order's type and id, as related emails for
 * the order view.
 */
package lish.backend.order;

import java.util.List;

import lish.model.order.Email;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

public record EmailLoader(ClassHolder<? extends OrderBase<?, ?>> classHolder, Integer id, String number) implements Transaction<List<OrderView.RelatedEmail>> {
	
	/**
	 * Takes the class, id and number from the order so the loader holds only these values.
	 */
	public EmailLoader(OrderBase<?, ?> order) {
		this(new ClassHolder(order.getClass()), order.id, order.number);
	}
	
	@Override
	public List<OrderView.RelatedEmail> execute() {
		OrderView.OrderType orderType = OrderView.OrderType.valueOf(classHolder.getClazz());
		List<Email> emails = repository().find(Email.class, By.field(Email.$.orderType, orderType).and(By.field(Email.$.orderId, id)));
		return emails.stream().map(email -> {
			OrderView.RelatedEmail relatedEmail = new OrderView.RelatedEmail();
			// Each entry carries the order's number, the email subject as note, status sent and
			// the calendar date the email was created.
			relatedEmail.number = number;
			relatedEmail.value = email.value;
			relatedEmail.note = email.subject;
			relatedEmail.status = OrderStatus.sent;
			relatedEmail.date = email.createDate.toLocalDate();
			return relatedEmail;
		}).toList();
	}

}
