/*
 * Loads OrderView rows for one order type chosen by an OrderFilter, optionally narrowed to one
 * person or to orders linked to a given reference order. execute takes the class from the filter's
 * orderType and hands it to loadOrders. loadOrders first collects the key fields that exist for
 * that class. With an SqlRepository it then builds a hand-written SELECT whose person, filter and
 * reference clauses each add their "?" placeholders to one shared arguments list, in the same
 * order the clauses are appended; reordering either side breaks the binding. Any other repository
 * runs a Criteria query that applies only the person and year restrictions, then copies each field
 * into an OrderView by property name.
 */
package lish.backend.order;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.admin.Department;
import lish.model.common.Dbo;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

@Comment("Laden aller Arten von Order entsprechend dem OrderFilter")
public class OrderLoader implements Transaction<List<OrderView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Its runtime subclass decides the extra restrictions: a PersonOrderFilter adds a person, a
	 * ReferenceOrderFilter adds a reference order.
	 */
	private final OrderFilter orderFilter;

	public OrderLoader(OrderFilter orderFilter) {
		this.orderFilter = orderFilter;
	}

	/**
	 * The ReferenceOrderFilter clears status, so no status restriction applies, but the
	 * current-year window and the active-department list from the OrderFilter defaults still do.
	 */
	public OrderLoader(Class<? extends OrderBase<?, ?>> clazz, OrderBase<?, ?> reference) {
		orderFilter = new ReferenceOrderFilter(clazz, reference);
	}

	/**
	 * Returns null for every filter that is not a PersonOrderFilter, which leaves out the person
	 * restriction in both query paths.
	 */
	public Person getPerson() {
		return orderFilter instanceof PersonOrderFilter personOrderFilter ? personOrderFilter.person : null;
	}

	@Override
	public List<OrderView> execute() {
		// orderType must be non-null here; the OrderFilter(Class, Person) constructor sets it,
		// while the no-argument and PersonOrderFilter constructors leave it unset.
		@SuppressWarnings("unchecked")
		var clazz = (Class<? extends OrderBase<?, ?>>) orderFilter.orderType.getClazz();
		return loadOrders(clazz);
	}

	protected List<OrderView> loadOrders(Class<? extends OrderBase<?, ?>> clazz) {
		// $ is the key instance of clazz; the instanceof checks below test which model type clazz
		// is, so each type contributes only the fields it really has.
		OrderBase<?, ?> $ = Keys.of(clazz);

		// The list order is both the SELECT column order and the copy order in the non-SQL path,
		// and each field's property name must also exist on OrderView, because that path looks the
		// name up there.
		List<Object> fields = new ArrayList<>();
		fields.add($.number);
		fields.add($.getStatusKey());
		fields.add($.lastUpdate);
		fields.add($.date);
		fields.add($.address);
		fields.add($.note);
		if ($ instanceof Order<?, ?> o) {
			fields.add(o.getPerson());
			fields.add(o.currency);
			fields.add(o.value);
			fields.add(o.yourReference);
			fields.add(o.ourReference);
		}
		if ($ instanceof OrderBase.OrderWithTexts) {
			fields.add(OrderView.$.subject);
		}
		if ($ instanceof AbstractInvoiceOrBill) {
			AbstractInvoiceOrBill<?, ?> invoiceOrBill = (AbstractInvoiceOrBill<?, ?>) $;
			fields.add(invoiceOrBill.valuePaid);
			fields.add(invoiceOrBill.dueDate);
		}
		if ($ instanceof Reminder) {
			Reminder reminder = (Reminder) $;
			fields.add(reminder.customer);
			fields.add(reminder.value);
			fields.add(reminder.dunningLevel);
		}
		if ($ instanceof Delivery) {
			Delivery delivery = (Delivery) $;
			fields.add(delivery.user);
		}
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			fields.add(sale.saleType);
			fields.add(sale.valueInvoiced);
			fields.add(sale.valuePaid);
		}

		if (repository() instanceof SqlRepository sqlRepository) {
			List<Object> arguments = new ArrayList<>();
			String personWhereClause = "";
			Person person = getPerson();
			if (person != null) {
				personWhereClause = " AND o." + $($.getPerson()) + " = ? ";
				arguments.add(person.id);
			}

			String filterWhereClause = "";
			if (orderFilter != null) {
				if (orderFilter.year != null) {
					// The column name is taken from Offer's date property and is applied to the
					// table of whatever clazz is. For year Y this keeps dates from 1 December of
					// Y-1 up to, but excluding, 1 February of Y+1.
					filterWhereClause += " AND o." + $(Offer.$.date) + " >= ? AND o." + $(Offer.$.date) + " < ?";
					arguments.add(LocalDate.of(orderFilter.year - 1, 12, 1));
					arguments.add(LocalDate.of(orderFilter.year + 1, 2, 1));
				}
				// notDone is not compared directly; it expands into one "status <> ?" condition
				// per status that getNotDoneStatusArray returns for this class.
				if (orderFilter.status == OrderStatus.notDone) {
					filterWhereClause += excludeStatus(arguments, OrderStatus.getNotDoneStatusArray(clazz));
				} else if (orderFilter.status != null) {
					arguments.add(orderFilter.status);
					filterWhereClause += " AND o." + $(Offer.$.status) + " = ?";
				}
				// A set sale type is ignored when clazz is not a Sale.
				if (orderFilter.saleType != null && ($ instanceof Sale)) {
					filterWhereClause += " AND o." + $(Sale.$.saleType) + " = ?";
					arguments.add(orderFilter.saleType);
				}

				// Without a chosen department, the IN list holds every active department code, so
				// orders of inactive departments are not returned.
				if (orderFilter.department != null) {
					filterWhereClause += " AND o." + $($.department) + " = ? ";
					arguments.add(orderFilter.department.id);
				} else {
					filterWhereClause += " AND o." + $($.department) + " IN (";
					// f marks the first element, so commas go only between placeholders, for
					// example "IN (?, ?, ?)" for three active departments.
					boolean f = true;
					for (Department department : Codes.get(Department.class).stream().filter(Dbo::isActive).toList()) {
						if (!f) {
							filterWhereClause += ", ";
						} else {
							f = false;
						}
						filterWhereClause += "?";
						arguments.add(department.id);
					}
					filterWhereClause += ") ";
				}
			}

			String referenceWhereClause = "";
			OrderBase<? extends OrderBase<?, ? extends PositionBase<?, ?>>, ? extends PositionBase<?, ? extends OrderBase<?, ?>>> reference = orderFilter instanceof ReferenceOrderFilter referenceOrderFilter ? referenceOrderFilter.reference : null;

			// Each branch pairs the reference's type with the requested clazz. Any pairing that is
			// not listed leaves referenceWhereClause empty, so the query is then not restricted by
			// the reference.
			if (reference instanceof Sale) {
				Sale sale = (Sale) reference;
				if ($ instanceof Delivery) {
					referenceWhereClause = " AND o." + $(Delivery.$.sale) + " = ? ";
					arguments.add(sale.id);
				} else if ($ instanceof Invoice) {
					// The Invoice.sales list table is selected by its id column and matched
					// against o.id, so that column carries the owning invoice's id; this keeps the
					// invoices that list the sale.
					referenceWhereClause = " AND o.id IN (SELECT id FROM " + $(Invoice.$.sales) + " sa WHERE sa." + $(InvoiceSale.$.sale) + " = ?) ";
					arguments.add(sale.id);
				}
			} else if (reference instanceof Offer) {
				Offer offer = (Offer) reference;
				if ($ instanceof Sale) {
					// For a Sale, this is the single sale in offer.sale; for an Offer, the single
					// offer in offer.replacedBy. Either field must be set, or reading its id
					// fails.
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(offer.sale.id);
				} else if ($ instanceof Offer) {
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(offer.replacedBy.id);
				}
			} else if (reference instanceof Delivery) {
				Delivery delivery = (Delivery) reference;
				if ($ instanceof Sale) {
					// Keeps the sale that the reference delivery row points to.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Delivery.class) + " d WHERE d.id = ? AND d." + $(Delivery.$.sale) + " = o.id) ";
					arguments.add(delivery.id);
				} else if ($ instanceof Invoice) {
					// A delivery has no direct invoice link, so this looks up the invoices of the
					// delivery's sale.
					var sale = delivery.sale;
					referenceWhereClause = " AND o.id IN (SELECT id FROM " + $(Invoice.$.sales) + " sa WHERE sa." + $(InvoiceSale.$.sale) + " = ?) ";
					arguments.add(sale.id);
				}
			} else if (reference instanceof Invoice) {
				Invoice invoice = (Invoice) reference;
				if ($ instanceof Sale) {
					// Keeps the sales that appear in the reference invoice's sales list.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Invoice.$.sales) + " sa WHERE sa.id = ? AND sa." + $(InvoiceSale.$.sale) + " = o.id)";
					arguments.add(invoice.id);
				} else if ($ instanceof Delivery) {
					// Keeps deliveries with at least one position whose sale position belongs to a
					// sale listed on the reference invoice.
					referenceWhereClause = " AND EXISTS (" + //
							"SELECT * FROM " + $(DeliveryPosition.class) + " dp, " + $(SalePosition.class) + " sp " + //
							"WHERE dp." + $(DeliveryPosition.$.salePosition) + " = sp.id AND sp.sale IN " + //
							"(SELECT " + $(InvoiceSale.$.sale) + " FROM " + $(Invoice.$.sales) + " WHERE id = ?)" + //
							" AND dp." + $(DeliveryPosition.$.delivery) + " = o.id)" + //
							" ";
					arguments.add(invoice.id);
				}
			} else if (reference instanceof Purchase) {
				Purchase purchase = (Purchase) reference;
				if ($ instanceof Intake) {
					referenceWhereClause = " AND o." + $(Intake.$.purchase) + " = ? ";
					arguments.add(purchase.id);
				} else if ($ instanceof Bill) {
					// Keeps bills whose purchases list contains the reference purchase.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE o.id = bps.id AND " + $(Bill.BillPurchase.$.purchase) + " = ?) ";
					arguments.add(purchase.id);
				}
			} else if (reference instanceof Intake) {
				Intake intake = (Intake) reference;
				if ($ instanceof Purchase) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Intake.class) + " d WHERE d.id = ? AND d." + $(Intake.$.purchase) + " = o.id) ";
					arguments.add(intake.id);
				} else if ($ instanceof Bill) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE o.id = bps.id AND " + $(Bill.BillPurchase.$.purchase) + " = ?) ";
					// An intake reaches bills only through its purchase, so intake.purchase must
					// be set.
					arguments.add(intake.purchase.id);
				}
			} else if (reference instanceof Bill) {
				Bill bill = (Bill) reference;
				if ($ instanceof Purchase) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE bps.id = ? AND " + $(Bill.BillPurchase.$.purchase) + " = o.id) ";
					arguments.add(bill.id);
				} else if ($ instanceof Intake) {
					// Keeps intakes whose purchase appears in the reference bill's purchases list.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE bps.id = ? AND " + $(Bill.BillPurchase.$.purchase) + " = o. " + $(Intake.$.purchase) + ") ";
					arguments.add(bill.id);
				}
			}


			// id comes first and is followed by the fields in list order. The "WHERE 1=1" lets
			// every clause start with AND, and the clauses are appended as person, filter,
			// reference, matching the argument order.
			StringBuilder q = new StringBuilder("SELECT o.id");
			for (Object field : fields) {
				q.append(", o.").append($(field));
			}
			q.append(" FROM ").append($(clazz)).append(" o WHERE 1=1 ");
			q.append(personWhereClause).append(filterWhereClause).append(referenceWhereClause);
			q.append("ORDER BY ").append($($.number)).append(" DESC");

			// At most 10000 rows are returned, highest numbers first. orderType is not a selected
			// column, so it is filled in afterwards.
			List<OrderView> orderViewList = sqlRepository.find(OrderView.class, q.toString(), 10000, arguments.toArray());
			orderViewList.forEach(o -> o.orderType = OrderView.OrderType.valueOf(clazz));
			return orderViewList;
		} else {
			Criteria query = By.ALL;
			Person person = getPerson();
			if (person != null) {
				query = query.and(By.field($.getPerson().id, person.id));
			}
			if (orderFilter != null) {
				if (orderFilter.year != null) {
					// The window uses the same bounds as the SQL path, but status, department,
					// sale type and reference are not applied in this path.
					query = query.and(By.range($.date, LocalDate.of(orderFilter.year - 1, 12, 1), LocalDate.of(orderFilter.year + 1, 2, 1)));
				}
			}
			List<? extends OrderBase<?, ?>> orderList = repository().find(clazz, query);

			return orderList.stream().map(order -> {
				OrderView orderView = new OrderView();
				orderView.id = order.id;
				orderView.orderType = OrderView.OrderType.valueOf(clazz);
				for (Object field : fields) {
					Property property = Keys.getProperty(field);
					Object value = property.getValue(order);
					org.minimalj.model.properties.Property property2 = Properties.getProperty(OrderView.class, property.getName());
					// The order's status is a type-specific value; MAPS, keyed by that value's
					// class, translates it into the OrderStatus that OrderView expects.
					if (property2.getClazz() == OrderStatus.class && value != null) {
						value = OrderStatus.MAPS.get(value.getClass()).get(value);
					}
					property2.setValue(orderView, value);
				}
				return orderView;
			}).toList();

		}
	}

	/**
	 * Appends one "<> ?" condition and one argument per status, in matching order; with no
	 * statuses it returns an empty string and adds nothing.
	 */
	public String excludeStatus(List<Object> arguments, Object... status) {
		String s = "";
		for (Object st : status) {
			arguments.add(st);
			s += " AND o." + $(Offer.$.status) + " <> ?";
		}
		return s;
	}

	public static class OrderFilter {
		public static final OrderFilter $ = Keys.of(OrderFilter.class);

		public OrderFilter() {
		}

		public OrderFilter(Class<? extends OrderBase<?, ?>> clazz, Person person2) {
			orderType = OrderView.OrderType.valueOf(clazz);
		}

		public OrderView.OrderType orderType;
		public Department department = null;
		/**
		 * The year is read from the clock when the filter is created, so a default filter covers
		 * the current year's window.
		 */
		public Integer year = LocalDate.now().getYear();
		public OrderStatus status = OrderStatus.notDone;
		public Sale.SaleType saleType = null;
	}

	public static class PersonOrderFilter extends OrderFilter {
		public final Person person;

		public PersonOrderFilter(Person person) {
			this.person = person;
			// Clearing status makes the person's orders load in every status.
			status = null;
		}
	}

	public static class ReferenceOrderFilter extends OrderFilter {
		public final OrderBase<?, ?> reference;

		public ReferenceOrderFilter(Class<? extends OrderBase<?, ?>> clazz, OrderBase<?, ?> reference) {
			super(clazz, null);
			this.reference = reference;
			status = null;
		}
	}
}
