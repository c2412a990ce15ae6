/*
 * Rebuilds account balances from transactions dated after the latest end of a closed business
 * year, or from all transactions if no year is closed. Opening transactions are summed first, then
 * all others, each group in date and id order. Each transaction's running soll and haben saldo is
 * written back when it differs. Finally every account whose total changed is updated, along with
 * its group saldo, and the number of changed accounts is returned.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

@Comment("Aktualisiert alle Saldo der Konten und Transaktionen seit dem letzten geschlossenen Geschäftsjahr")
public class RecalculateSaldosTransaction implements Transaction<Long> {

	private static final long serialVersionUID = 1L;

	@Override
	public Long execute() {
		String query = "SELECT MAX(" + $(BusinessYear.$.end) + ") FROM " + $(BusinessYear.class) + " WHERE " + $(BusinessYear.$.closeTrx) + " IS NOT NULL";
		LocalDate end = sqlRepository().execute(LocalDate.class, query);
		// Transactions on the closing date itself are excluded because the comparison is strictly
		// greater.
		Criteria startDateCriteria = end != null ? By.field(AccountTrx.$.date, FieldOperator.greater, end) : By.ALL;

		Map<Integer, BigDecimal> saldos = new HashMap<>();
		List<AccountTrx> openTrxList = repository().find(AccountTrx.class, startDateCriteria.and(By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.opening)).order(AccountTrx.$.date).order(AccountTrx.$.id));
		// With no end date passed, opening entries start from zero and do not pull in a saldo from
		// before the start date.
		sumSaldos(openTrxList, saldos, null);
		List<AccountTrx> trxList = repository().find(AccountTrx.class, startDateCriteria.and(By.field(AccountTrx.$.type, FieldOperator.notEqual, AccountTrx.AccountTrxType.opening)).order(AccountTrx.$.date).order(AccountTrx.$.id));
		// Here a balance account first seen in this pass starts from its saldo at the end date;
		// one already seen among opening entries keeps its summed value.
		sumSaldos(trxList, saldos, end);
		
		
		Set<Integer> groupsToUpdate = new HashSet<>();
		long updates = 0;
		for (Map.Entry<Integer, BigDecimal> entry : saldos.entrySet()) {
			Account account = repository().read(Account.class, entry.getKey());
			BigDecimal saldo = entry.getValue();
			// compareTo ignores scale, so 5.0 and 5.00 do not count as a change. Accounts without
			// transactions in the range are not in the map and keep their saldo.
			if (saldo.compareTo(account.saldo) != 0) {
				account.saldo = saldo;
				repository().update(account);
				updates++;
				// The group is the account number divided by ten, so accounts 1020 and 1025 both
				// belong to group 102.
				groupsToUpdate.add(account.number.intValue() / 10);
			}
		}
		// Each group saldo is recalculated once, after all account saldos are written.
		groupsToUpdate.forEach(group -> AccountTransaction.updateGroupSaldo(repository(), group));
		
		// Counts changed accounts, not changed transactions.
		return updates;
	}

	private void sumSaldos(List<AccountTrx> trxList, Map<Integer, BigDecimal> saldos, LocalDate end) {
		for (AccountTrx accountTrx : trxList) {
			// The soll account is debited with the amount and the haben account credited with its
			// negation, so an amount of 100 adds +100 to one and -100 to the other.
			BigDecimal saldoSollAccount = putOrAdd(saldos, accountTrx.sollAccount, accountTrx.amount, end);
			BigDecimal saldoHabenAccount = putOrAdd(saldos, accountTrx.habenAccount, accountTrx.amount.negate(), end);
			boolean saldoChanged = false;
			if (accountTrx.sollAccountSaldo == null || saldoSollAccount.compareTo(accountTrx.sollAccountSaldo) != 0) {
				accountTrx.sollAccountSaldo = saldoSollAccount;
				saldoChanged = true;
			}
			if (accountTrx.habenAccountSaldo == null || saldoHabenAccount.compareTo(accountTrx.habenAccountSaldo) != 0) {
				accountTrx.habenAccountSaldo = saldoHabenAccount;
				saldoChanged = true;
			}
			// A transaction is written only if one of its two stored saldos was missing or
			// different.
			if (saldoChanged) {
				repository().update(accountTrx);
			}
		}
	}

	@NotNull
	private BigDecimal putOrAdd(Map<Integer, BigDecimal> saldos, Account account, BigDecimal amount, LocalDate end) {
		Integer key = account.id;
		if (!saldos.containsKey(key)) {
			// On first sight of a balance account, and only when an end date is given, its saldo
			// at that date is added. A saldo of 500 plus a first amount of 100 thus starts the
			// account at 600.
			if (account.isBalance() && end != null) {
				BigDecimal saldo = new AccountSaldoTransaction(account, end, false).execute();
				amount = amount.add(saldo);
			}
			saldos.put(key, amount);
			return amount;
		} else {
			BigDecimal saldo = saldos.get(key).add(amount);
			saldos.put(key, saldo);
			return saldo;
		}
	}

}
