/*
 * Models a dunning letter to a customer, whose positions each point to one invoice with a dunning
 * level. Its status maps to the general order status through the reminder table, and calcValue
 * totals the values of the referenced invoices. The criteria from visible limit listings to the
 * departments of the logged-in user. A reminder opens in its own ReminderPage and offers deletion
 * among its detail actions.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.finance.ReminderPage;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.admin.Department;
import lish.model.finance.DunningLevel;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

public class Reminder extends OrderBase<Reminder, ReminderPosition> {

	public static final Reminder $ = Keys.of(Reminder.class);

	@Override
	public Reminder getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPositionKeys() {
		return ReminderPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	public enum ReminderStatus {
		draft,
		open,
		replaced,
		paid,
		cancelled,
		;
	}

	@NotEmpty
	public ReminderStatus status;

	/**
	 * On the key object this returns a method key; on instances it maps the reminder status
	 * through OrderStatus.
	 */
	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "orderStatus");
		else
			return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		this.status = OrderStatus.set(status, OrderStatus.MAP_REMINDER_STATUS);
	}

	@NotEmpty
	public PersonView customer;

	@NotEmpty
	public DunningLevel dunningLevel;

	@Size(32)
	public String subject;

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;

	@Size(1023)
	public String header;

	@Size(1023)
	public String footer;

	@Decimal(2)
	@Enabled("false")
	@Comment("Addition aller beteiligten Rechnungen")
	public BigDecimal value;

	public transient Selection<String> sendAddress; // transient, nur Anzeige

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public AbstractOrderEditor<Reminder, ReminderPosition> createEditor() {
		return null;
	}

	@Override
	public ReminderPage createPage(List<OrderView> allOrders) {
		return new ReminderPage(this, allOrders);
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		actions.add(new OrderBase.OrderDeleteAction());
	}

	/**
	 * Puts postal dispatch first and preselects it, followed by each comma-separated email of the
	 * customer with surrounding whitespace stripped. For example, an email field with two entries
	 * gives three choices. Without a customer, an empty selection is returned.
	 */
	public Selection<String> sendAddress(Person customer) {
		String selectedAddress = "Postversand (PDF drucken)";
		if (customer != null) {
			List<String> addresses = new ArrayList<>();
			addresses.add(selectedAddress);
			if (!StringUtils.isEmpty(customer.email)) {
				String[] emails = customer.email.split(",");
				for (String email : emails) {
					addresses.add(email.strip());
				}
			}
			return new Selection<>(selectedAddress, addresses);
		} else {
			return new Selection<>();
		}
	}

	/**
	 * Adds each position's invoice value starting from zero, so a reminder without positions
	 * yields zero.
	 */
	public BigDecimal calcValue() {
		BigDecimal value = positions.stream().map(p -> p.invoice.value).reduce(BigDecimal.ZERO, BigDecimal::add);
		return value;
	}

	/**
	 * Builds an or-chain with one department match per department of the current user. The list
	 * must hold at least one entry, because the first one is read unconditionally.
	 */
	@Override
	public Criteria visible() {
		List<Department> departments = LisheaneAuthentication.getDepartments();
		Criteria criteria = By.field($.department, departments.get(0));
		for (int i = 1; i < departments.size(); i++) {
			criteria = criteria.or(By.field($.department, departments.get(i)));
		}
		return criteria;
	}

}
