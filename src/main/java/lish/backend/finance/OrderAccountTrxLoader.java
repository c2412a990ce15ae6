/*
 * Loads the booking transactions that belong to one invoice or bill, selecting by order id and by
 * the three transaction types (main, payment, VAT) of that order kind.
 */
package lish.backend.finance;

import java.util.List;

import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.order.OrderBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

public record OrderAccountTrxLoader(ClassHolder<? extends OrderBase<?, ?>> classHolder, Integer id) implements Transaction<List<AccountTrx>> {
	@Override
	public List<AccountTrx> execute() {
		Class<?> clazz = classHolder.getClazz();
		// The class is compared exactly, so a subclass of Invoice or Bill, or any other order
		// type, gets the empty list at the end.
		if (clazz == Invoice.class) {
			return find(AccountTrx.class,
					By.field(AccountTrx.$.order, id).and(
							By.field(AccountTrx.$.type, AccountTrxType.invoice)
							.or(By.field(AccountTrx.$.type, AccountTrxType.invoicePayment))
							.or(By.field(AccountTrx.$.type, AccountTrxType.invoiceVat))));
		} else if (clazz == Bill.class) {
			return find(AccountTrx.class,
					By.field(AccountTrx.$.order, id).and(
							By.field(AccountTrx.$.type, AccountTrxType.bill)
							.or(By.field(AccountTrx.$.type, AccountTrxType.billPayment))
							.or(By.field(AccountTrx.$.type, AccountTrxType.billVat))));
		} else {
			return List.of();
		}
	}
}
