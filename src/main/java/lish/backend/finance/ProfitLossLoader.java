/*
 * Builds the profit-and-loss report with BilanzLoader's tree. Each account's value is the sum of
 * its bookings over the period ending at the report date, and at the reference date if one is
 * given, rather than a saldo at that date.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.finance.BalanceReportPage.AccountReportItem;
import lish.frontend.finance.BalanceReportPage.AccountReportPeriod;
import lish.model.admin.Settings;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public record ProfitLossLoader(LocalDate date, LocalDate previousDate, AccountReportPeriod period) implements Transaction<List<AccountReportItem>> {

	@Override
	public List<AccountReportItem> execute() {
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.isGroup, false));
		accounts.removeIf(a -> !a.isProfitLoss());

		BilanzLoader.AccountReportTree report = new BilanzLoader.AccountReportTree();
		for (Account account : accounts) {
			boolean isMainCcy = StringUtils.equals(account.currency, Settings.get().currency);

			BigDecimal amount = new AccountSaldoSumTransaction(account, period.startDate(date), date, false).execute();
			// For accounts in the settings currency, the same sum fills both maps and no second
			// query is run.
			BigDecimal amountCcy = isMainCcy ? amount : new AccountSaldoSumTransaction(account, period.startDate(date), date, true).execute();
			report.put(account.number, amount, amountCcy);

			if (previousDate != null) {
				BigDecimal amountPast = new AccountSaldoSumTransaction(account, period.startDate(previousDate), previousDate, false).execute();
				BigDecimal amountPastCcy = isMainCcy ? amountPast : new AccountSaldoSumTransaction(account, period.startDate(previousDate), previousDate, true).execute();
				report.putPastValue(account.number, amountPast, amountPastCcy);
			}
		}

		// Only active accounts and groups become rows here, so inactive accounts are left out even
		// when they carry values.
		List<Account> accountsAndGroups = repository().find(Account.class, Account.$.active());
		accountsAndGroups.removeIf(a -> !a.isProfitLoss());

		return report.getItems(accountsAndGroups);
	}

}
