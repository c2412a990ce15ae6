/*
 * Holds one tenant's accounting setup: the account number length and the special accounts that
 * postings go to. From this setup it derives lists of accounts. Each list method reads all Account
 * codes through Codes.get and keeps only the active ones. It then filters them either by a number
 * range or by matching ids against BankAccount entries, so a BankAccount must share the id of its
 * Account. The expense range and isInConfiguration read the current configuration through
 * Account.get().
 */
package lish.model.finance;

import java.util.List;
import java.util.Map;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class AccountConfiguration implements Code {

	public static final AccountConfiguration $ = Keys.of(AccountConfiguration.class);
	
	/**
	 * Set explicitly rather than generated, because it is the tenant id.
	 */
	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;
	
	/**
	 * getNonGroupAccountNumberStart accepts only 4 or 5 and throws on any other value.
	 */
	@NotEmpty
	public Integer accountNumberLength = 4;
	
	@NotEmpty
	@Comment("Flüssige Mittel: Bankkonto falls BankAccount Eintrag vorhanden, sonst Bargeld.")
	public Account liquidGroup;
	
	@NotEmpty
	@Comment("Gewinn/Verlust")
	public Account profitLoss;
	
	@NotEmpty
	@Comment("Forderungen. Auf dieses Konto werden offene Rechnungen an Kunden verbucht.")
	public Account debitoren;

	@NotEmpty
	public Account revenueUnspecified;
	
	@NotEmpty
	public Account revenueArticle;
	
	@NotEmpty
	public Account revenueService;
	
	@NotEmpty
	public Account vatGeschuldet;
	
	@NotEmpty
	public Account vatVorsteuer;
	
	@NotEmpty
	@Comment("Verbindlichkeiten. Auf dieses Konto werden offene Lieferantenrechnungen verbucht.")
	public Account creditoren;

	@NotEmpty
	public Account expenseArticle;

	@NotEmpty
	public Account expenseService;

	@NotEmpty
	public Account opening;
	
	@NotEmpty
	public Account closing;

	@NotEmpty
	public Account proprietorGroup;
	
	@NotEmpty
	@Comment("Das Eigenkapital des Eigentümers (bei Einzelfirmen)")
	public Account proprietor;
	
	@NotEmpty
	@Comment("Das Privat Konto des Eigentümers (bei Einzelfirmen)")
	public Account privateAccount;

	/**
	 * Lowest number of a non-group account: 4 digits give 1000 and 5 give 10000. The expense range
	 * therefore runs from 4000 to 9000, or from 40000 to 90000.
	 */
	public int getNonGroupAccountNumberStart() {
		return switch (accountNumberLength) {
			case 4 -> 1_000;
			case 5 -> 10_000;
			default -> throw new IllegalArgumentException("Anzahl Stellen für Konten ungültig: " + accountNumberLength);
		};
	}
	
	public List<Account> liquide() {
		Account.AccountRange range = Account.getRange(liquidGroup.number);
		return Codes.get(Account.class).stream()
				.filter(a -> a.isActive() && range.contains(a))
				.toList();
	}

	/**
	 * Liquid-group accounts that have no BankAccount of the same id, which the liquidGroup comment
	 * treats as cash.
	 */
	public List<Account> cashAccounts() {
		Account.AccountRange range = Account.getRange(liquidGroup.number);
		List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
		return Codes.get(Account.class).stream()
				.filter(a -> a.isActive() && range.contains(a) && bankAccounts.stream().noneMatch(ba -> ba.id.equals(a.id)))
				.toList();
	}
	
	/**
	 * Not limited to the liquid group: any active account with a BankAccount entry of the same id
	 * counts.
	 */
	public List<Account> bankAccounts() {
		List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
		return Codes.get(Account.class).stream()
				.filter(a -> a.isActive() && bankAccounts.stream().anyMatch(ba -> ba.id.equals(a.id)))
				.toList();
	}
	
	/**
	 * Like bankAccounts, but only entries whose invoiceAccount flag is set.
	 */
	public List<Account> invoiceBankAccounts() {
		List<BankAccount> bankAccounts = Codes.get(BankAccount.class);
		return Codes.get(Account.class).stream()
				.filter(a -> a.isActive() && bankAccounts.stream().anyMatch(ba -> ba.id.equals(a.id) && ba.invoiceAccount))
				.toList();
	}
	
	public List<Account> revenue() {
		Account.AccountRange range = Account.getRange(3);
		return Codes.get(Account.class).stream()
				.filter(a -> a.isActive() && range.contains(a))
				.toList();
	}
	
	public List<Account> expense() {
		// Both bounds scale with the number length, e.g. 4 × 1000 to 9 × 1000 for four digits.
		// Whether 9000 itself is included depends on AccountRange.contains.
		Account.AccountRange range = new Account.AccountRange(4 * Account.get().getNonGroupAccountNumberStart(), 9 * Account.get().getNonGroupAccountNumberStart());
		return Codes.get(Account.class).stream()
				.filter(a -> a.isActive() && range.contains(a))
				.toList();
	}

	/**
	 * Falls true, ist es Bestandteil der ersten Buchung bei Einrichtung des 
	 * Geschäftsjahres.
	 */
	public boolean isFirstBusinessYearRelevant(Account account) {
		// True for accounts inside the liquid group and for the proprietor's equity account, which
		// is matched by id.
		return liquidGroup.contains(account) || EqualsHelper.equalsById(account, proprietor);
	}

	/**
	 * Walks every Account-typed property of this class and reads its value from the configuration
	 * that Account.get() returns. It then checks whether any of these values equals the given
	 * account by id.
	 */
	public static boolean isInConfiguration(Account account) {
		Map<String, Property> properties = FlatProperties.getProperties(AccountConfiguration.class);
		return properties.values().stream()
				.filter(p -> p.getClazz() == Account.class)
				.map(p -> p.getValue(Account.get())).anyMatch(a -> EqualsHelper.equalsById(a, account));
	}
}
