/*
 * Models an outgoing customer invoice that can cover several sales, each listed in sales with its
 * amount, while its lines are InvoicePosition rows. The generic base class gets the key objects,
 * the status key, the person accessors and the accounting transaction types from the overrides
 * here. from(Sale) fills the address, due date and discount from a sale. getActions builds the
 * menu from the accounting setting and the number of linked sales, and loadRelatedOrders collects
 * sales, deliveries and emails for display.
 */
package lish.model.sale;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.EmailLoader;
import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.finance.CreateReminderEditor;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.sale.InvoiceCancellationCreator;
import lish.frontend.sale.InvoiceMailCreator;
import lish.frontend.sale.SaleEditor;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.Discount;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

@Comment("Ausgehende Rechnungen an Debitoren. "
		+ "Die Rechnung kann sich auch auf mehrere Verkäufe beziehen (Rechnungslauf). "
		+ "Daher besitzt die Rechnung keine Referenz auf den Auftrag. "
		+ "Die Rechnungspositionen haben aber eine Referenz auf die Verkaufspositionen")
public class Invoice extends AbstractInvoiceOrBill<Invoice, InvoicePosition> {

	/**
	 * Key object used to name this class's properties in a type-safe way, as $.status does in
	 * getStatusKey.
	 */
	public static final Invoice $ = Keys.of(Invoice.class);

	@Override
	public Invoice getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPositionKeys() {
		return InvoicePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	/**
	 * Possible values of the status property that getStatusKey names.
	 */
	public enum InvoiceStatus {
		open,
		partly,
		paid, 
		cancelled,
		;
	}

	@Comment("Skonto")
	public Discount discount;

	@Comment("Rechnungen eines Direktverkaufs kennen eventuell den Kunden nicht, daher nullable")
	public PersonView customer;

	public List<InvoiceSale> sales;

	/**
	 * Reference to an accounting transaction together with a soll flag; both fields are required.
	 */
	public static class OrderAccountTrx {
		public static final OrderAccountTrx $ = Keys.of(OrderAccountTrx.class);

		@NotEmpty
		public AccountTrx.AccountTrxRef accountTrx;

		@NotEmpty
		public Boolean soll;
	}

	public Invoice() {
	}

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

	/**
	 * Copies the common order data through the base class, then uses the sale's invoice address
	 * only when it isn't empty. The customer's payment days count from the invoice date, but a
	 * payment period set on the sale overrides them and counts from today: with 30 customer days
	 * and 10 sale days, the due date is today plus 10.
	 */
	public void from(Sale sale) {
		super.from(sale);
		if (!StringUtils.isEmpty(sale.invAddress)) {
			this.address = sale.invAddress;
		}
		if (sale.getPerson() != null) {
			Person person = (Person) ViewUtils.viewed(sale.getPerson());
			person.getPaymentInDaysOptional().ifPresent(days -> this.dueDate = date.plusDays(days));
		}
		if (sale.paymentInDays != null) {
			this.dueDate = LocalDate.now().plusDays(sale.paymentInDays);
		}
		this.discount = sale.discount;
	}

	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		return AccountTrx.AccountTrxType.invoice;
	}

	@Override
	@NotNull
	public AccountTrx.AccountTrxType getVatAccountTrxType() {
		return AccountTrx.AccountTrxType.invoiceVat;
	}

	@NotNull
	@Override
	public Account getAccountVat() {
		return Account.get().vatGeschuldet;
	}

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.invoicePayment;
	}
	
	/**
	 * Mail creation is always offered, while payment, cancellation and reminder appear only when
	 * accounting isn't external. A sale editor is added only when exactly one sale is linked,
	 * preselected on that sale, because with none or several there is no single sale to open.
	 */
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new InvoiceMailCreator());
		if (!Settings.get().externalAccounting()) {
			actions.add(new PaymentEditor());
			actions.add(new InvoiceCancellationCreator());
			actions.add(new CreateReminderEditor());
		}
		if (sales != null && sales.size() == 1) {
			SaleEditor editor = new SaleEditor();
			editor.selectionChanged(sales.get(0));
			actions.add(editor);
		}
	}
	
	@Override
	public AbstractOrderEditor<Invoice, InvoicePosition> createEditor() {
		return null;
	}

	/**
	 * Adds the sales and deliveries found by the base helper, then the emails loaded for this
	 * invoice.
	 */
	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		loadRelatedOrders(relatedOrders, Sale.class, Delivery.class);
		relatedOrders.addAll(Backend.execute(new EmailLoader(this)));
	}

}
