/*
 * Lists balance-sheet accounts with their saldos and ends with a computed profit/loss row. load
 * reads the accounts in a number range and attaches a bank account to each. It then sums the
 * saldos of the active accounts above that range into one row built in memory and appends it to
 * the list.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;

public class BalanceDash extends TablePage<Account> {
	
	@Override
	protected Object[] getColumns() {
		return new Object[] { Account.$.name, Account.$.currency, Account.$.saldo };
	}

	@Override
	protected List<Account> load() {
		int startBalanceAccount = Account.get().getNonGroupAccountNumberStart();
		// Balance accounts span from the start number up to three times it; with a start of 1000
		// they are 1000 to 2999, and profit/loss accounts begin at 3000.
		int startProfitLossAccount = 3 * startBalanceAccount;
		// Excludes the configured profit/loss account; inactive accounts appear only while their
		// saldo is not zero.
		List<Account> accountList = Backend.find(Account.class, 
				By.field(Account.$.number, FieldOperator.greaterOrEqual, startBalanceAccount)
					.and(By.field(Account.$.number, FieldOperator.less, startProfitLossAccount))
					.and(By.field(Account.$.number, FieldOperator.notEqual, Account.get().profitLoss.number))
					.and(Account.$.active().or(By.field(Account.$.saldo, FieldOperator.notEqual, BigDecimal.ZERO)))
					.order(Account.$.number));
		
		// One extra read per account, fetching the BankAccount stored under the same id.
		accountList.forEach(account -> account.bankAccount = Backend.read(BankAccount.class, account.id));

		List<Account> profitLossAccountList = Backend.find(Account.class, 
				Account.$.active()
				.and(By.field(Account.$.number, FieldOperator.greaterOrEqual, startProfitLossAccount))
				.order(Account.$.number));

		// This row is never saved; its number and German label are fixed here.
		Account profitLossAccount = new Account();
		profitLossAccount.number = 9200;
		profitLossAccount.name = "Gewinn / Verlust";
		profitLossAccount.currency = Settings.get().currency;
		// The sum is negated, so profit/loss saldos totalling -500 show as 500.
		profitLossAccount.saldo = LisheaneRepository.sum(profitLossAccountList.stream(), account -> account.saldo).negate();
		profitLossAccount.bold = true;
		
		// Copied into an ArrayList so the append does not depend on the list type Backend.find
		// returns.
		accountList = new ArrayList<>(accountList);
		accountList.add(profitLossAccount);
		
		return accountList;
	}
}
