/*
 * Flat row for lists and link tables that can describe any kind of order, or a linked entry that
 * is not an order at all. OrderType ties each order kind to its entity class, and stored fields
 * hold the common order header. The getters derive more columns: the type text, the parts of the
 * multi-line address parsed with Address.of, and the open amount. Each getter first checks whether
 * it runs on the key object $, and if so returns a method key naming the fields it reads instead
 * of a value.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.order.Calculation;
import lish.model.address.Address;
import lish.model.admin.User;
import lish.model.finance.DunningLevel;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;
import lish.model.stock.StockTrxType;

import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

@Comment("Zeile für Tabellen und Verknüpfungen aller Arten von Order. Die Felder heissen wie die Felder der Orders, damit OrderLoader die Spalten direkt einlesen kann")
public class OrderView {
	/**
	 * Key object whose fields and getters act as typed property keys, for example $.value.
	 */
	public static final OrderView $ = Keys.of(OrderView.class);

	public enum OrderType {
		Offer(Offer.class), //
		Sale(Sale.class), //
		Delivery(Delivery.class), //
		Invoice(Invoice.class), //
		Reminder(Reminder.class), //
		Purchase(Purchase.class), //
		Intake(Intake.class), //
		Bill(Bill.class), //
		Relocation(Relocation.class), //
		// keine Orders, nur Einträge in den Verknüpfungen
		AccountTrx(null), //
		StockTrx(null), //
		Contact(null), //
		;

		/**
		 * Null for AccountTrx, StockTrx and Contact, so getClazz returns null for them and valueOf
		 * skips them.
		 */
		private final Class<? extends OrderBase<?, ?>> clazz;

		private OrderType(Class<? extends OrderBase<?, ?>> clazz) {
			this.clazz = clazz;
		}

		/**
		 * @return die Klasse der Order oder <code>null</code> falls dieser Typ keine Order ist
		 */
		@SuppressWarnings("unchecked")
		public <T extends OrderBase<?, ?>> Class<T> getClazz() {
			return (Class<T>) clazz;
		}

		/**
		 * Matches by exact class identity, so a subclass of an order class finds nothing. For
		 * example, valueOf(Invoice.class) gives Invoice, while valueOf(null) or a class without a
		 * constant throws IllegalArgumentException.
		 */
		public static OrderType valueOf(Class<?> clazz) {
			for (OrderType orderType : values()) {
				if (orderType.clazz != null && orderType.clazz == clazz) {
					return orderType;
				}
			}
			throw new IllegalArgumentException(clazz != null ? clazz.getName() : null);
		}
	}

	public Integer id;

	public OrderType orderType;

	@Size(32)
	@Width(value = 70, maxWidth = 70)
	public String number;

	public OrderStatus status;

	@Size(8)
	@Width(100)
	public LocalDateTime lastUpdate;

	public LocalDate date;

	@Size(1023)
	public String address;

	@Size(1023)
	public String note;

	public PersonView customer;

	public PersonView supplier;

	@Size(3)
	@Width(50)
	public String currency;

	@Decimal(2)
	public BigDecimal value;

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;

	@Size(32)
	public String subject;

	@Decimal(2)
	public BigDecimal valuePaid;

	public LocalDate dueDate;

	public DunningLevel dunningLevel;

	public User user;

	public Sale.SaleType saleType;

	@Decimal(2)
	public BigDecimal valueInvoiced;

	public StockTrxType stockTrxType;

	public String getOrderTypeName() {
		if (Keys.isKeyObject(this)) {
			// On the key object this returns a method key that depends on orderType, so the
			// derived column can be addressed like a field.
			return Keys.methodOf(this, "orderTypeName", orderType);
		}
		return orderType != null ? EnumUtils.getText(orderType) : null;
	}

	public String getNames() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "names", address);
		}
		// A null or empty address gives null without parsing; otherwise the stored text is split
		// by Address.of. Street and zipCity below follow the same pattern.
		return !StringUtils.isEmpty(address) ? Address.of(address).names : null;
	}

	public String getStreet() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "street", address);
		}
		return !StringUtils.isEmpty(address) ? Address.of(address).street : null;
	}

	public String getZipCity() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity", address);
		}
		return !StringUtils.isEmpty(address) ? Address.of(address).getZipCity() : null;
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueOpen", value, valuePaid, status);
		}
		// A cancelled order has nothing open, whatever its value and payments; otherwise the
		// result is left to Calculation.subtract on value and valuePaid. Status is a listed
		// dependency above for this reason.
		return status == OrderStatus.cancelled ? BigDecimal.ZERO : Calculation.subtract(value, valuePaid);
	}

	@Comment("Eine zu einer Order versandte Email (siehe Email), als Eintrag in den Verknüpfungen")
	public static class RelatedEmail extends OrderView {

		@Override
		public String getOrderTypeName() {
			// Returns the localized name of the Email class, so the row reads as an email without
			// consulting orderType.
			return Resources.getString(Email.class);
		}
	}

}
