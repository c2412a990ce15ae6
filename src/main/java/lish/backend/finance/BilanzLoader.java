/*
 * Builds the balance-sheet report. Each balance account's saldo at the report date, and at the
 * reference date when one is given, is added to its own number and to every shorter prefix of that
 * number. Group rows therefore get totals without needing stored group saldos. AccountReportTree
 * holds these sums: put and putPastValue fill it, and getItems then turns a sorted account list
 * into report rows. ProfitLossLoader uses the same tree with period sums.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.finance.BalanceReportPage.AccountReportItem;
import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public record BilanzLoader(LocalDate date, LocalDate previousDate) implements Transaction<List<AccountReportItem>> {

	@Override
	public List<AccountReportItem> execute() {
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.isGroup, false));
		accounts.removeIf(a -> !a.isBalance());

		AccountReportTree report = new AccountReportTree();
		for (Account account : accounts) {
			report.put(account.number, account.getSaldo(repository(), date), account.getSaldoCcy(repository(), date));
			if (previousDate != null) {
				report.putPastValue(account.number, account.getSaldo(repository(), previousDate), account.getSaldoCcy(repository(), previousDate));
			}
		}

		List<Account> accountsAndGroups = repository().find(Account.class, By.ALL);
		accountsAndGroups.removeIf(a -> !a.isBalance());
		// The profit/loss account gets no row of its own, though its saldo can still have reached
		// its prefix groups above.
		accountsAndGroups.removeIf(a -> EqualsHelper.equalsById(a, Account.get().profitLoss));
		
		return report.getItems(accountsAndGroups);
	}

	public static class AccountReportTree {
		/**
		 * Keyed by account number and by each group prefix; the Ccy maps hold values in the
		 * account's own currency, and the past maps hold those at the reference date.
		 */
		Map<Integer, BigDecimal> valueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> valueCcyByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueCcyByNumber = new HashMap<>(100);

		public void put(int number, BigDecimal value, BigDecimal valueCcy) {
			put(valueByNumber, number, value);
			put(valueCcyByNumber, number, valueCcy);
		}
		
		public void putPastValue(int number, BigDecimal value, BigDecimal valueCcy) {
			put(pastValueByNumber, number, value);
			put(pastValueCcyByNumber, number, valueCcy);
		}

		public List<AccountReportItem> getItems(List<Account> accountsAndGroups) {
			// Sorts the caller's list in place. A row is kept if the account is active or has a
			// non-empty current or reference value.
			accountsAndGroups.sort(Comparator.comparing(Account::getSortString));

			List<AccountReportItem> items = new ArrayList<>(accountsAndGroups.size());
			for (Account account : accountsAndGroups) {
				AccountReportItem item = new AccountReportItem();
				CloneHelper.deepCopy(account, item.account);
				
				Integer number = item.account.number;
				item.account.saldo = valueByNumber.get(number);
				item.reference.saldo = pastValueByNumber.get(number);
				if (account.isActive() || !EmptyObjects.isEmpty(item.account.saldo) || !EmptyObjects.isEmpty(item.reference.saldo)) {
					items.add(item);
					
					// A foreign-currency account shows its main values under the settings currency
					// and gets a second, nameless row with the values kept in its own currency.
					if (!StringUtils.equals(Settings.get().currency, account.currency)) {
						item.account.currency = Settings.get().currency;
						AccountReportItem itemCcy = new AccountReportItem();
						itemCcy.ccy = true;
						CloneHelper.deepCopy(account, itemCcy.account);
						itemCcy.account.name = null;
						itemCcy.account.saldo = valueCcyByNumber.get(number);
						itemCcy.reference.saldo = pastValueCcyByNumber.get(number);
						items.add(itemCcy);
					}
				}
			}
			return items;
		}

		// adds the value to the account number and to all its group prefixes
		private static void put(Map<Integer, BigDecimal> map, int number, BigDecimal value) {
			// Example: 1020 adds the value at 1020, 102, 10 and 1; zero or a negative number adds
			// nothing.
			while (number > 0) {
				map.put(number, Calculation.add(value, map.get(number)));
				number /= 10;
			}
		}
	}
}
