/*
 * Sets up a tenant's chart of accounts from the bundled CSV resource and points the tenant's
 * account configuration at fixed account numbers. readAccounts parses the rows into Account
 * objects keyed by number, in file order. execute inserts each account whose number is not yet
 * stored. It then fills every configuration field with an Account.get lookup and inserts or
 * updates the configuration under the tenant id. Existing accounts are not changed, so running it
 * again only adds accounts that are new in the file.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CsvReader;

public record InitializeAccountsTransaction(int tenant) implements Transaction<AccountConfiguration> {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(InitializeAccountsTransaction.class.getName());

	@Override
	public AccountConfiguration execute() {
		AccountConfiguration accountConfiguration = repository().read(AccountConfiguration.class, tenant);
		Settings settings = repository().read(Settings.class, tenant);
		String file = "kontenrahmen_base.csv";
		LinkedHashMap<Integer, Account> accountMap = readAccounts(file, settings.currency);
		for (Account account : accountMap.values()) {
			// Matching is by account number only, so an account already present keeps its stored
			// name, currency and flags. The log line is written only when a configuration already
			// existed, that is when accounts are added to a tenant that was set up before.
			if (repository().count(Account.class, By.field(Account.$.number, account.number)) == 0) {
				if (accountConfiguration != null) {
					LOG.info("Füge Konto hinzu: " + account.number + " - " + account.name);
				}
				account.id = (Integer) repository().insert(account);
			}
		}
		if (accountConfiguration == null) {
			accountConfiguration = new AccountConfiguration();
		}
		accountConfiguration.liquidGroup = Account.get(10);
		accountConfiguration.profitLoss = Account.get(2979);
		accountConfiguration.debitoren = Account.get(1100);
		accountConfiguration.revenueUnspecified = Account.get(3000);
		accountConfiguration.revenueArticle = Account.get(3200);
		accountConfiguration.revenueService = Account.get(3400);
		accountConfiguration.vatGeschuldet = Account.get(2200);
		accountConfiguration.vatVorsteuer = Account.get(1170);
		accountConfiguration.creditoren = Account.get(2000);
		accountConfiguration.expenseArticle = Account.get(4200);
		accountConfiguration.expenseService = Account.get(4400);
		accountConfiguration.opening = Account.get(9001);
		accountConfiguration.closing = Account.get(9002);
		accountConfiguration.proprietorGroup = Account.get(28);
		accountConfiguration.proprietor = Account.get(2800);
		accountConfiguration.privateAccount = Account.get(2850);
		// A configuration created above has no id and is inserted with the tenant as id; one read
		// from the repository is updated.
		if (accountConfiguration.id == null) {
			accountConfiguration.id = tenant;
			repository().insert(accountConfiguration);
		} else {
			repository().update(accountConfiguration);
		}
		return accountConfiguration;
	}

	public static LinkedHashMap<Integer, Account> readAccounts(String file, String currency) {
		List<KontenrahmenItem> items = new CsvReader(InitializeAccountsTransaction.class.getClassLoader().getResourceAsStream(file)).readValues(KontenrahmenItem.class);
		LinkedHashMap<Integer, Account> accounts = new LinkedHashMap<>();
		for (KontenrahmenItem item : items) {
			// Rows without a number are skipped. A non-numeric number makes parseInt throw, which
			// aborts the whole read. When a number repeats, the first row wins.
			if (item.number.isEmpty()) {
				continue;
			}
			Integer number = Integer.parseInt(item.number);
			if (accounts.containsKey(number)) {
				continue; // duplicated entry
			}
			Account account = new Account();
			account.number = number;
			account.name = item.name;
			if (account.name.endsWith("EUR") || account.name.endsWith("USD") || account.name.endsWith("GBP")) {
				// the account name ends with its own currency code
				account.currency = account.name.substring(account.name.length() - 3);
			} else {
				account.currency = currency;
			}
			account.saldo = BigDecimal.ZERO;
			account.isGroup = "Gruppe".equals(item.type);
			// Any value other than the string 0, including null or empty, makes the account
			// active; the same holds for essential.
			account.active = !"0".equals(item.active);
			account.essential = !"0".equals(item.essential);
			accounts.put(number, account);
		}
		return accounts;
	}
	
}
