/*
 * Books a payment against an invoice or bill and updates the order's paid value and status. The
 * constructor and execute both require that the account and the order share a currency and that
 * any given amount is not negative. execute then reads the stored order, computes the open value
 * from existing payment bookings, books the payment via AccountTransaction and records the new
 * status. For invoices, the linked sales' invoiced and paid values are recalculated afterwards.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.order.OrderStatus;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.Nullable;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public record PaymentTransaction(Account paymentAccount, LocalDate date, String description, AbstractInvoiceOrBill<?,?> invoiceRef, @Nullable BigDecimal amount) implements Transaction<Void> {
	public PaymentTransaction {
		Objects.requireNonNull(paymentAccount);
		Objects.requireNonNull(date);
		Objects.requireNonNull(invoiceRef);
		precondition(paymentAccount, invoiceRef, amount);
	}

	private void precondition(Account paymentAccount, AbstractInvoiceOrBill<?, ?> invoiceRef, BigDecimal amount) {
		if (!StringUtils.equals(paymentAccount.currency, invoiceRef.currency)) {
			throw new IllegalArgumentException("Konto und Rechnung müssen gleiche Währung haben (" + paymentAccount.currency + "/" + invoiceRef.currency + ")");
		}
		if (amount != null && amount.signum() < 0) {
			throw new IllegalArgumentException("Betrag darf nicht negativ sein: " + amount);
		}
	}

	@Override
	public Void execute() {
		precondition(paymentAccount, invoiceRef, amount);
		
		AccountTrx accountTrx = new AccountTrx();
		AccountTrxType trxType = accountTrx.type = invoiceRef.getPaymentAccountTrxType();
		// An invoice payment debits the payment account and credits debtors; a bill payment debits
		// creditors and credits the payment account.
		if (invoiceRef instanceof Invoice) {
			accountTrx.sollAccount = paymentAccount;
			accountTrx.habenAccount = Account.get().debitoren;
		} else {
			accountTrx.sollAccount = Account.get().creditoren;
			accountTrx.habenAccount = paymentAccount;
		}
		accountTrx.date = date;
		accountTrx.order = invoiceRef.id;
		accountTrx.description = description;
		
		// The stored order is reread so the open value reflects all payment bookings saved so far,
		// not the state of the passed object.
		AbstractInvoiceOrBill<?, ?> invoice = (AbstractInvoiceOrBill<?, ?>) read(invoiceRef.getClass(), invoiceRef.id);
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		BigDecimal valueOpen = invoice.getValueOpen();
		valueAssertions(accountTrx, valueOpen);
		
		accountTrx.id = new AccountTransaction(accountTrx).execute();
		
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		// valueOpen is the value before this booking. Example: with 100 open, a payment of 40
		// gives partly, while a null amount books the full 100 and gives paid.
		invoice.setOrderStatus(valueOpen.compareTo(accountTrx.amount) == 0 ? OrderStatus.paid : OrderStatus.partly);
		if (invoice.status == Invoice.InvoiceStatus.paid) {
			invoice.datePaid = date;
		}
		repository().update(invoice);
		if (invoiceRef instanceof Invoice i) {
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(i);
		}
		return null;
	}

	private void valueAssertions(AccountTrx accountTrx, BigDecimal valueOpen) {
		// A zero or negative open value rejects the payment, as does an amount above the open
		// value.
		if (valueOpen.signum() < 1) {
			throw new IllegalStateException("Kein offener Betrag für " + invoiceRef.id);
		}
		if (amount == null) {
			accountTrx.amount = valueOpen;
		} else {
			if (amount.compareTo(valueOpen) > 0) {
				throw new IllegalStateException("Betrag der Zahlung grösser als der offene Betrag: " + amount + " / " + valueOpen);
			} else {
				accountTrx.amount = amount;
			}
		}
	}
}
