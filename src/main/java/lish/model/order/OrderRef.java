/*
 * Lightweight reference to an order that stores only its id and the lastUpdate it was read with.
 * viewed() loads the full order on first use and refuses it when it has been changed since. The
 * subclasses fix the order type, and the invoice and bill references add the fields shown in
 * lists, copied from the order by their of methods.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.finance.Discount;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.GenericUtils;
import org.minimalj.util.resources.Resources;

public class OrderRef<ORDER extends OrderBase<?, ?>> implements View<ORDER> {

	/**
	 * Cache for the loaded order, transient so it is not stored with the reference.
	 */
	private transient ORDER order;

	public Integer id;

	@Size(8)
	public LocalDateTime lastUpdate;

	/**
	 * The order class comes from the subclass's type argument, so SaleRef reads a Sale. If the
	 * reference's lastUpdate is older than the stored one (for example 10:00 against 10:05), a
	 * RuntimeException is thrown naming the id and, when known, the login of the last changer.
	 * lastUpdate must be set before calling this.
	 */
	public ORDER viewed() {
		if (order == null) {
			@SuppressWarnings("unchecked")
			Class<ORDER> clazz = (Class<ORDER>) GenericUtils.getGenericClass(this.getClass());
			order = Backend.execute(new ReadEntityTransaction<>(clazz, id), true);
			if (lastUpdate.compareTo(order.lastUpdate) < 0) {
				String login = order.lastChangeUser != null ? " von " + order.lastChangeUser.login : "";
				throw new RuntimeException(Resources.getString(clazz.getSimpleName()) + " mit id " + id + " in Zwischenzeit verändert" + login);
			}
		}
		return order;
	}

	public static class SaleRef extends OrderRef<Sale> implements View<Sale> {
		
	}

	public static class PurchaseRef extends OrderRef<Purchase> implements View<Purchase> {
		
	}


	public static class InvoiceRef extends OrderRef<Invoice> implements View<Invoice> {

		public String number = Invoice.NUMBER_UNSET;

		public Invoice.InvoiceStatus status;

		public LocalDate date;

		public Discount discount;

		@Decimal(2)
		public BigDecimal value;

		/**
		 * ViewUtils.view copies the invoice's fields with matching names into a new InvoiceRef.
		 */
		public static InvoiceRef of(Invoice invoice) {
			return (InvoiceRef) ViewUtils.view(invoice, new InvoiceRef());
		}

	}

	public static class BillRef extends OrderRef<Bill> implements View<Bill> {

		public String number = Bill.NUMBER_UNSET;

		public Invoice.InvoiceStatus status;

		public LocalDate date;

		public PersonView supplier;

		@Decimal(2)
		public BigDecimal value;

		/**
		 * Same as InvoiceRef.of, for bills and their supplier.
		 */
		public static BillRef of(Bill invoice) {
			return (BillRef) ViewUtils.view(invoice, new BillRef());
		}
		
	}



}
