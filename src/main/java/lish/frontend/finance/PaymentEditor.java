/*
 * Records a payment against one open invoice or bill that the user picks in a table.
 * selectionChanged stores the selected row and enables the action only when that row still has an
 * open amount. run blocks a sale that has more than one open invoice. createObject resolves the
 * selection to one invoice or bill, keeps it in invoiceOrBill and prefills the form from it.
 * validate and save read that field, so they rely on createObject having run first; save passes
 * account, date, description, order and amount to a PaymentTransaction.
 */
package lish.frontend.finance;

import static lish.frontend.finance.PaymentEditor.PaymentEditModel.$;
import static org.minimalj.frontend.form.Form.readonly;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.PaymentTransaction;
import lish.backend.order.OrderLoader;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

/**
 * Also serves as a table object action, so a table can call selectionChanged on it for each new
 * selection.
 */
public class PaymentEditor extends Editor<PaymentEditor.PaymentEditModel, Void> implements TablePage.ObjectAction<Object> {

	/**
	 * Form model shown in the editor; only date, amount, account and description are meant for
	 * input, the rest is copied from the order.
	 */
	public static class PaymentEditModel {

		public static final PaymentEditModel $ = Keys.of(PaymentEditModel.class);

		@Size(32)
		public String number;
		public LocalDate date;
		public PersonView person;
		@Decimal(2)
		public BigDecimal value;
		@Decimal(2)
		public BigDecimal valueOpen;
		@Decimal(2)
		public BigDecimal amount;
		/**
		 * Required, so a payment cannot be saved without one of the offered accounts.
		 */
		@NotEmpty
		public Account account;
		@Size(255)
		public String description;
	}

	/**
	 * Last row passed to selectionChanged; it may be an invoice or bill, a Sale or an OrderView.
	 */
	private Object selectedObject;
	/**
	 * Order resolved in createObject and used later by validate and save.
	 */
	private AbstractInvoiceOrBill<?, ?> invoiceOrBill;

	public PaymentEditor() {
		setEnabled(false); // wird in selectionChanged gesetzt. Deaktiviert zu Beginn des Application-Starts
	}
	
	@Override
	public final void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		// Invoices and bills qualify only while their status is open or partly.
		if (selectedObject instanceof AbstractInvoiceOrBill<?, ?>) {
			AbstractInvoiceOrBill<?, ?> order = (AbstractInvoiceOrBill<?, ?>) selectedObject;
			setEnabled(accept(order.getOrderStatus()));
		} else if (selectedObject instanceof Sale) {
			Sale sale = ((Sale) selectedObject);
			// A sale qualifies only if it has both an open value and an invoiced value.
			setEnabled(!EmptyObjects.isEmpty(sale.getValueOpen()) && !EmptyObjects.isEmpty(sale.valueInvoiced));
		} else if (selectedObject instanceof OrderView) {
			OrderView orderView = ((OrderView) selectedObject);
			if (orderView.orderType == OrderView.OrderType.Invoice || orderView.orderType == OrderView.OrderType.Bill) {
				setEnabled(accept(orderView.status));
			} else if (orderView.orderType == OrderView.OrderType.Sale) {
				// For a sale row, only the open value of the view is checked.
				setEnabled(!EmptyObjects.isEmpty(orderView.getValueOpen()));
			} else {
				// Views of any other order type cannot receive a payment. Any selection not
				// covered by these branches, null included, leaves the enabled state as it was.
				setEnabled(false);
			}
		}
	}

	public AbstractInvoiceOrBill<?, ?> getSelectedOrder() {
		// A view row holds only summary data, so the full order is read through the class for its
		// order type and its id.
		if (selectedObject instanceof OrderView) {
			OrderView orderView = (OrderView) selectedObject;
			@SuppressWarnings("unchecked")
			OrderBase<?, ?> orderBase = (OrderBase<?, ?>) Backend.read(orderView.orderType.getClazz(), orderView.id);
			if (orderBase instanceof AbstractInvoiceOrBill) {
				return (AbstractInvoiceOrBill<?, ?>) orderBase;
			} else if (orderBase instanceof Sale) {
				// A sale is turned into one of its invoices, chosen as getInvoice describes.
				return getInvoice((Sale) orderBase);
			} else {
				throw new IllegalArgumentException(selectedObject.toString());
			}
		} else if (selectedObject instanceof AbstractInvoiceOrBill) {
			return (AbstractInvoiceOrBill<?, ?>) selectedObject;
		} else if (selectedObject instanceof Sale) {
			return getInvoice((Sale) selectedObject);
		} else {
			// Any other selection type is rejected with the selected object in the message.
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	// the first invoice of the sale that is still open, else its first
	private Invoice getInvoice(Sale sale) {
		List<OrderView> invoices = Backend.execute(new OrderLoader(Invoice.class, sale));
		// With no invoices, get(0) throws IndexOutOfBoundsException, because orElse receives an
		// argument that is always evaluated first.
		return Backend.read(Invoice.class, invoices.stream().filter(i -> accept(i.status)).findFirst().orElse(invoices.get(0)).id);
	}

	/**
	 * Payable states are open and partly; any other status disables the action.
	 */
	protected boolean accept(OrderStatus orderStatus) {
		return orderStatus == OrderStatus.open || orderStatus == OrderStatus.partly;
	}

	@Override
	public void run() {
		Sale sale = null;
		// A sale may come as a view row, which is then read in full, or as the Sale object itself.
		if (selectedObject instanceof OrderView && ((OrderView) selectedObject).orderType == OrderView.OrderType.Sale) {
			sale = Backend.read(Sale.class, ((OrderView) selectedObject).id);
		} else if (selectedObject instanceof Sale) {
			sale = (Sale) selectedObject;
		}
		if (sale != null) {
			List<OrderView> invoices = Backend.execute(new OrderLoader(Invoice.class, sale));
			long count = invoices.stream().filter(i -> i.status == OrderStatus.open || i.status == OrderStatus.partly).count();
			// With two or more open or partly paid invoices, the message asks for one payment per
			// invoice and no editor opens.
			if (count > 1) {
				Frontend.showMessage("Es existieren mehr als eine Rechnung zu diesem Auftrag.\nBitte erfassen Sie die Zahlung pro Rechnung");
				return;
			}
		}
		super.run();
	}

	@Override
	protected PaymentEditModel createObject() {
		invoiceOrBill = getSelectedOrder();
		PaymentEditModel editModel = new PaymentEditModel();
		editModel.number = invoiceOrBill.number;
		editModel.date = LocalDate.now();
		editModel.person = invoiceOrBill.getPerson();
		editModel.value = invoiceOrBill.value;
		// The amount starts at the full open value, so with value 100 and 40 open the form shows
		// 40 to pay.
		editModel.valueOpen = editModel.amount = invoiceOrBill.getValueOpen();
		// The order's account is preselected only if its id is among the liquid accounts.
		// Otherwise the field stays empty and must be picked from the same list that the combo box
		// offers.
		if (invoiceOrBill.account != null && Account.get().liquide().stream().anyMatch(a -> a.id.equals(invoiceOrBill.account.id))) {
			editModel.account = invoiceOrBill.account;
		}
		return editModel;
	}

	@Override
	protected Form<PaymentEditModel> createForm() {
		// Two columns: each line below holds at most two elements.
		Form<PaymentEditModel> form = new Form<>(2);
		
		// Rechnungs-Details
		form.line(readonly($.number), $.date);
		form.line(readonly($.person));
		form.line(new MoneyFormElement($.value, false), new MoneyFormElement($.valueOpen, false));
		
		// Zahlen
		form.line(new MoneyFormElement($.amount, true), new ComboBoxFormElement<>($.account, Account.get().liquide()));
		form.line($.description);
		
		return form;
	}

	@Override
	protected void validate(PaymentEditModel payment, List<ValidationMessage> validationMessages) {
		if (payment.account != null) {
			// The payment account must be in the same currency as the order.
			if (!StringUtils.equals(payment.account.currency, invoiceOrBill.currency)) {
				validationMessages.add(Validation.createInvalidValidationMessage($.account));
			}
		}
		if (payment.amount != null) {
			// The amount must lie from zero up to the open value. With 40 open, 0 and 40 pass,
			// while -1 and 40.01 are marked invalid.
			if (payment.amount.signum() < 0 || payment.amount.compareTo(invoiceOrBill.getValueOpen()) > 0) {
				validationMessages.add(Validation.createInvalidValidationMessage($.amount));
			}
		}
	}

	@Override
	protected Void save(PaymentEditModel editModel) {
		// The transaction runs in the backend with the order resolved in createObject.
		return Backend.execute(new PaymentTransaction(editModel.account, editModel.date, editModel.description, invoiceOrBill, editModel.amount));
	}

}
