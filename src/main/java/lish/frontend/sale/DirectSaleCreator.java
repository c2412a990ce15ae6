/*
 * Creates a direct sale from the choices in a NewSaleEditModel. initializeObject copies the
 * payment type from the model and derives the account selection from it. save passes the sale and
 * the selected account to DirectSaleTransaction. finished then opens a PDF: the sale's invoice if
 * exactly one is found, otherwise the sale itself. InvoiceCreator and ReceiptCreator preset the
 * model for a closed direct sale paid by invoice or at checkout.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.order.DirectSaleTransaction;
import lish.backend.order.OrderLoader;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class DirectSaleCreator extends SaleCreator {

	public DirectSaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(newSaleEditModel);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String getTitle() {
		return Resources.getString(DirectSaleCreator.this.getClass());
	}

	@Override
	protected void validateOrder(Sale order, List<ValidationMessage> validationMessages) {
		// Person and invoice address are required when paying by invoice, when no payment type is
		// set, or when the setting is on. Boolean.TRUE.equals treats a null setting as off.
		if (order.paymentType == Person.PaymentType.invoice || order.paymentType == null || Boolean.TRUE.equals(Settings.get().saleCustomerAddressNotEmpty)) {
			validatePersonNotEmpty(order, validationMessages);
			validateAddressNotEmpty(order, Sale.$.invAddress, validationMessages);
		}
	}

	@Override
	protected void initializeObject(Sale order, boolean blank) {
		// The payment type is set after the base initialization, and the account selection only
		// after that, because it depends on the payment type.
		super.initializeObject(order, blank);
		
		order.paymentType = newSaleEditModel.paymentType.getPaymentType();
		order.account = Sale.getAccountSelection(order.paymentType);
	}

	@Override
	protected Sale save(Sale order) {
		// The selected value of the account selection is cast to Account for the transaction.
		return Backend.execute(new DirectSaleTransaction(order, (Account) order.account.selectedValue));
	}

	@Override
	protected void finished(Sale sale) {
		@SuppressWarnings("unchecked")
		List<OrderView> invoices = (List<OrderView>) Backend.execute(new OrderLoader(Invoice.class, sale));
		// Exactly one invoice shows the invoice PDF. Zero or several invoices fall back to the
		// sale PDF.
		if (invoices.size() == 1) {
			Invoice invoice = Backend.read(Invoice.class, invoices.get(0).id);
			OrderBase.OrderPdfAction.show(invoice);
		} else {
			OrderBase.OrderPdfAction.show(sale);
		}
	}

	public static class InvoiceCreator extends DirectSaleCreator {

		public InvoiceCreator() {
			super(invoice());
		}

		/**
		 * Returns a new model on each call, so callers can change it without affecting others.
		 */
		public static NewSaleMenu.NewSaleEditModel invoice() {
			NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
			newSaleEditModel.newSaleType = Sale.SaleType.direct;
			newSaleEditModel.deliveryClosed = true;
			newSaleEditModel.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice;
			return newSaleEditModel;
		}

		@Override
		protected void initializeObject(Sale order, boolean blank) {
			super.initializeObject(order, blank);
			// Cleared after super, so the parent's initialization cannot set it again.
			order.paymentTypes = null;
		}

	}

	public static class ReceiptCreator extends DirectSaleCreator {

		public ReceiptCreator() {
			super(receipt());
		}

		public static NewSaleMenu.NewSaleEditModel receipt() {
			// Starts from the invoice preset, so the only difference is the checkout payment type.
			NewSaleMenu.NewSaleEditModel newSaleEditModel = InvoiceCreator.invoice();
			newSaleEditModel.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout;
			return newSaleEditModel;
		}

		@Override
		protected void initializeObject(Sale order, boolean blank) {
			super.initializeObject(order, blank);
			order.paymentTypes = null;
		}

	}

}
