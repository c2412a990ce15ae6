/*
 * Reverses the booking transactions of one invoice or bill, then resets the order's paid value and
 * refreshes the order through AccountInvoiceTransaction.update.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;

import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Transaction;

@Comment("Storniert alle Buchungen die eine Order betreffen (Invoice oder Bill) und noch nicht storniert sind")
public record OrderStornoTransaction(AbstractInvoiceOrBill<?,?> order) implements Transaction<Void> {
	public OrderStornoTransaction {
		Objects.requireNonNull(order);
	}

	@Override
	public Void execute() {
		// The NOT EXISTS clause skips transactions that already have an AccountStornoTrx with the
		// same id, so a second run reverses nothing twice.
		String query = "SELECT * FROM " + $(AccountTrx.class) + " at WHERE at." + $(AccountTrx.$.order) + " = ? AND at." + $(AccountTrx.$.type)
				+ " IN (" + $(order.getAccountTrxType()) + ", " + $(order.getVatAccountTrxType()) + ", " + $(order.getPaymentAccountTrxType()) + ")"
				+ " AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE s.id = at.id)";
		List<AccountTrx> accountTrxs = sqlRepository().find(AccountTrx.class, query, Integer.MAX_VALUE, order.id);
		for (AccountTrx accountTrx : accountTrxs) {
			// Each reversal is dated today, is described with the order number, and runs directly
			// inside this transaction.
			new AccountStornoTransaction(accountTrx.id, LocalDate.now(), "Stornierung " + order.number).execute();
		}
		
		order.valuePaid = BigDecimal.ZERO;
		AccountInvoiceTransaction.update(repository(), order, true);
		
		return null;
	}
}
