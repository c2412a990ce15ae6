/*
 * Generates random test bookings between accounts numbered 1000 or higher and posts each one
 * through AccountTransaction. Each booking mostly credits the article revenue account, picks a
 * debit account from a different thousands group, and grows a random amount. A currency record is
 * added only when one of the two accounts is not in tenant currency. All generation runs inside
 * one try block, so the first exception ends it; the stack trace is printed and execute still
 * returns null.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Random;

import lish.backend.finance.AccountTransaction;
import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.common.DboBase;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Erzeugt zufällige Buchungen als Testdaten.
 */

@Isolation(Isolation.Level.NONE)
public class AccountTrxGeneratorTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Buchungen";

	private static Random r = new Random();

	/**
	 * Read from Account.get() at the start of execute, so it holds a value only during a run.
	 */
	private Account ACCOUNT_ERLOESE_ARTIKEL;
	@SuppressWarnings("unused")
	private Account ACCOUNT_ERLOESE_DIENSTLEISTUNGEN;

	@Override
	public Void execute() {
		ACCOUNT_ERLOESE_ARTIKEL = Account.get().revenueArticle;
		ACCOUNT_ERLOESE_DIENSTLEISTUNGEN = Account.get().revenueService;
		// Candidate accounts for both sides; every random account pick draws from this list.
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, Integer.valueOf(1000)));
		// The first user found becomes the creator of every generated booking.
		DboBase.UserRef user = repository().find(DboBase.UserRef.class, By.ALL).get(0);
		
		try {
			// 240 iterations; each one uses the current date, and when that date is a Sunday the
			// iteration books nothing.
			for (int hours = -10 * 24; hours < 0; hours++) {
				LocalDate date = LocalDate.now();
				if (date.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
				// Keeps adding bookings while the draw stays below 0.9, about nine per iteration
				// on average.
				while (r.nextDouble() < .9) {
					AccountTrx trx = new AccountTrx();
					trx.date = date;

					// About 80 % of bookings credit the article revenue account; the rest credit a
					// random account.
					if (r.nextDouble() < .8) {
						trx.habenAccount = ACCOUNT_ERLOESE_ARTIKEL; 
					} else {
						trx.habenAccount = accounts.get(r.nextInt(accounts.size()));
					}
					trx.sollAccount = accounts.get(r.nextInt(accounts.size()));
					// Drops this booking; continue jumps back to the while check, which draws
					// again for another one.
					if (trx.habenAccount == trx.sollAccount) continue;
					
					// Redraws the debit account until its thousands group differs: 1020 against
					// 1100 gives 1 and 1, so it is redrawn; 2000 against 1100 is accepted.
					while (trx.sollAccount.number / 1000 == trx.habenAccount.number / 1000) {
						trx.sollAccount = accounts.get(r.nextInt(accounts.size()));
					}
					
					BigDecimal bd = Calculation.multiply(BigDecimal.ONE, BigDecimal.valueOf(r.nextDouble() * 100));
					// With 70 % chance per step, while below 2000, multiplies by a factor in [0,
					// 10), which can also shrink it: 40 ×5 = 200, ×8 = 1600, ×3 = 4800 stops.
					while (r.nextDouble() < .7 && bd.compareTo(BigDecimal.valueOf(2000)) < 0) {
						bd = Calculation.multiply(bd, BigDecimal.valueOf(r.nextDouble() * 10));
					}
					
					trx.amount = bd;
					
					AccountTrxCcy accountTrxCcy;
					if (trx.sollAccount.isTenantCurrency() && trx.habenAccount.isTenantCurrency()) {
						accountTrxCcy = null;
					} else {
						accountTrxCcy = new AccountTrxCcy();
						// Half of the time the debit account's currency is used, otherwise the
						// credit account's.
						String currency = r.nextDouble() < .5 ? trx.sollAccount.currency : trx.habenAccount.currency;
						BigDecimal rate;
						if (!StringUtils.equals(currency, Settings.get().currency)) {
							rate = ExchangeRate.get(currency);
						} else {
							rate = BigDecimal.ONE;
						}
						BigDecimal ccyAmount = Calculation.multiply(trx.amount, rate);
						// Each side gets the converted amount only if its currency matches the
						// chosen one; otherwise it keeps the plain booking amount.
						accountTrxCcy.amountSollAccountCcy = StringUtils.equals(currency, trx.sollAccount.currency) ? ccyAmount : trx.amount;
						accountTrxCcy.amountHabenAccountCcy = StringUtils.equals(currency, trx.habenAccount.currency) ? ccyAmount : trx.amount;
					}
					
					trx.createUser = user;
					
					new AccountTransaction(trx, accountTrxCcy).execute();
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unused")
	private Account getAccount(int number) {
		List<Account> accounts = find(Account.class, By.field(Account.$.number, Integer.valueOf(number)));
		return accounts.isEmpty() ? null : accounts.get(0);
	}
}
