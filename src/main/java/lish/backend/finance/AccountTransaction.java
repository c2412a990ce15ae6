/*
 * Posts a double-entry booking between a debit (soll) and a credit (haben) account in a
 * serializable transaction, and returns only the new id. execute first validates the date against
 * the latest closing, the foreign-currency amounts and the VAT. It then shifts the stored running
 * balances of later bookings on both accounts and adds the amount to each account and its chain of
 * group accounts. Next it computes the booking's own running balances and inserts the booking,
 * plus optional currency and text rows that share its id. Finally it recomputes both account
 * balances from the bookings and throws if they disagree.
 */
package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.Account.AccountRange;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.repository.LisheaneRepository;

import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Buchung auf zwei Konten erstellen. Gibt als Resultat nur die Id der erstellten Transaktion zurück, da das Lesen teuer ist und das Resultat in der Regel nicht verwendet wird")
public record AccountTransaction(AccountTrx trx, AccountTrxCcy trxCcy) implements Transaction<Long> {
	/**
	 * Derives the currency amounts through createAccountTrxCcy, which also attaches them to
	 * trx.accountTrxCcy.
	 */
	public AccountTransaction(AccountTrx trx) {
		this(trx, createAccountTrxCcy(trx));
	}

	/**
	 * Latest date of a closing booking with a positive amount that has no storno row with the same
	 * id; MAX over no rows yields null.
	 */
	public static class GetLatestClosingDateTransaction implements Transaction<LocalDate> {
		private static final long serialVersionUID = 1L;

		@Override
		public LocalDate execute() {
			return sqlRepository().execute(LocalDate.class, "SELECT MAX(" + $(AccountTrx.$.date) + ") FROM " + $(AccountTrx.class) + " t WHERE "
					+ $(AccountTrx.$.type) + " = " + $(AccountTrxType.closing) + " AND " + $(AccountTrx.$.amount) + " > 0 AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class)
					+ " s WHERE t.id = s.id)");
		}
	}

	/**
	 * Same query as the closing lookup, but for opening bookings.
	 */
	public static class GetLatestOpeningDateTransaction implements Transaction<LocalDate> {
		private static final long serialVersionUID = 1L;

		@Override
		public LocalDate execute() {
			return sqlRepository().execute(LocalDate.class, "SELECT MAX(" + $(AccountTrx.$.date) + ") FROM " + $(AccountTrx.class) + " t WHERE "
					+ $(AccountTrx.$.type) + " = " + $(AccountTrxType.opening) + " AND " + $(AccountTrx.$.amount) + " > 0 AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class)
					+ " s WHERE t.id = s.id)");
		}
	}

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(AccountTransaction.class.getName());

	/**
	 * Only trx is required; trxCcy may be null when both accounts use the main currency.
	 */
	public AccountTransaction {
		Objects.requireNonNull(trx);
	}

	/**
	 * Reuses trx.accountTrxCcy when already set. Otherwise a currency row is created only if at
	 * least one account is foreign. It returns null when both accounts use the main currency.
	 */
	private static AccountTrxCcy createAccountTrxCcy(AccountTrx trx) {
		if (trx.accountTrxCcy != null) {
			return trx.accountTrxCcy;
		} else {
			boolean sollAccountNotMainCurrency = !StringUtils.equals(trx.sollAccount.currency, Settings.get().currency);
			boolean habenAccountNotMainCurrency = !StringUtils.equals(trx.habenAccount.currency, Settings.get().currency);

			if (sollAccountNotMainCurrency || habenAccountNotMainCurrency) {
				trx.accountTrxCcy = new AccountTrxCcy();

				// A foreign side gets the main amount divided by that currency's exchange rate,
				// for example 100 at rate 2 gives 50; a main-currency side keeps the amount
				// unchanged.
				trx.accountTrxCcy.amountSollAccountCcy = sollAccountNotMainCurrency ? Calculation.divide(trx.amount, ExchangeRate.get(trx.sollAccount.currency)) : trx.amount;
				trx.accountTrxCcy.amountHabenAccountCcy = habenAccountNotMainCurrency ? Calculation.divide(trx.amount, ExchangeRate.get(trx.habenAccount.currency)) : trx.amount;
			}
			return trx.accountTrxCcy;
		}
	}

	@Override
	public Long execute() {
		// The date drives the closing check and the choice of which later bookings get their
		// balances shifted.
		if (trx.date == null) {
			throw new IllegalArgumentException("Buchungsdatum muss angegeben werden");
		}

		LocalDate latestClosing = new GetLatestClosingDateTransaction().execute();
		// Closing bookings may be dated on or before the last closing. Any other booking must be
		// strictly later, so one dated on the closing day itself is rejected.
		if (latestClosing != null && !latestClosing.isBefore(trx.date) && trx.type != AccountTrxType.closing) {
			throw new IllegalArgumentException("Buchungsdatum muss nach der letzten Abschlussbuchung liegen: " + DateUtils.format(latestClosing) + " nicht vor " + DateUtils.format(trx.date));
		}

		boolean sollAccountNotMainCurrency = !StringUtils.equals(trx.sollAccount.currency, Settings.get().currency);
		boolean habenAccountNotMainCurrency = !StringUtils.equals(trx.habenAccount.currency, Settings.get().currency);

		// Checks the trxCcy component of the record, not trx.accountTrxCcy.
		if ((sollAccountNotMainCurrency || habenAccountNotMainCurrency) && this.trxCcy == null) {
			throw new IllegalArgumentException("Konten haben Fremdwährung, es muss ein trxCcy ausgefüllt sein (" + trx.sollAccount.number + ", " + trx.habenAccount.number + ")");
		}

		// Invoice types need a VAT factor; zero is accepted, null is not.
		if ((trx.type == AccountTrxType.invoice || trx.type == AccountTrxType.invoiceVat) && trx.vatMult10000 == null) {
			throw new IllegalArgumentException("Bei Typ " + trx.type + " muss MwSt gesetzt sein (kann auch 0 sein)");
		}

		// For an opening booking the cutoff moves back one day, so non-opening bookings on the
		// same day also receive the shift.
		LocalDate updateAfterDate = trx.type == AccountTrxType.opening ? trx.date.minusDays(1) : trx.date;

        // Später liegende Trx müssen Saldo aufgrund der Neubuchung erhöht erhalten
		updateLaterAccountTrx(repository(), trx.sollAccount, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null, updateAfterDate);
		// The credit side receives the negated amounts. When trxCcy is present,
		// amountHabenAccountCcy must be non-null here.
		updateLaterAccountTrx(repository(), trx.habenAccount, trx.amount.negate(), trxCcy != null ? trxCcy.amountHabenAccountCcy.negate() : null, updateAfterDate);

		// Saldo des Kontos aktualisieren
		trx.sollAccount = updateAccount(trx.sollAccount, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null);
		// updateAccount rereads and saves the account, so trx now holds the persisted copies
		// carrying the new saldo.
		trx.habenAccount = updateAccount(trx.habenAccount, trx.amount.negate(), trxCcy != null ? trxCcy.amountHabenAccountCcy.negate() : null);

		// Saldo in der Transaktion stimmt nur, wenn es die 'letzte' Trx ist
		trx.sollAccountSaldo = trx.sollAccount.getSaldo(repository(), trx.date).add(trx.amount);
		trx.habenAccountSaldo = trx.habenAccount.getSaldo(repository(), trx.date).subtract(trx.amount);

		if (trxCcy != null) {
			// Saldo in der Fremdwährungstransaktion stimmt, wenn es die 'letzte' Trx ist
			trxCcy.sollAccountSaldoCcy = trx.sollAccount.getSaldoCcy(repository(), trx.date).add(trxCcy.amountSollAccountCcy);
			trxCcy.habenAccountSaldoCcy = trx.habenAccount.getSaldoCcy(repository(), trx.date).subtract(trxCcy.amountHabenAccountCcy);
		}

		// insert returns the generated id. The currency and text rows reuse it as their own id, so
		// they can only be inserted afterwards.
		trx.id = (Long) insert(trx);
		if (trxCcy != null) {
			trxCcy.id = trx.id;
			insert(trxCcy);
		}
		// The description is stored in a separate row, and only when it is non-empty.
		if (!StringUtils.isEmpty(trx.description)) {
			AccountTrxText accountTrxText = new AccountTrxText();
			accountTrxText.id = trx.id;
			accountTrxText.description = trx.description;
			insert(accountTrxText);
		}

		// Runs after the inserts so the recomputed balance includes this booking; any mismatch
		// throws.
		checkSaldo(trx.sollAccount);
		checkSaldo(trx.habenAccount);

		return trx.id;
	}

	/**
	 * Called twice because later bookings may hold the account in either column. The same signed
	 * amount is added to the saldo column of whichever side matches.
	 */
	private static void updateLaterAccountTrx(Repository repository, Account account, BigDecimal amount, BigDecimal amountCcy, LocalDate date) {
		updateLaterAccountTrx(repository, account, amount, amountCcy, date, true);
		updateLaterAccountTrx(repository, account, amount, amountCcy, date, false);
	}

	/**
	 * A foreign-currency account must receive a currency amount. Bookings strictly after the date
	 * are counted first, so no SQL runs when there are none. Opening bookings are excluded because
	 * they restart the balance. A non-SQL repository is only supported when the count is zero.
	 */
	private static void updateLaterAccountTrx(Repository repository, Account account, BigDecimal amount, BigDecimal amountCcy, LocalDate date, boolean soll) {
		boolean isMainCurrency = StringUtils.equals(account.currency, Settings.get().currency);
		if (!isMainCurrency && amountCcy == null) {
			throw new IllegalArgumentException("Bei Fremdwährungskonto muss ein Fremdwährungsbetrag gebucht werden");
		}

		Account accountField = soll ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount;

		long laterTrxCount = repository.count(AccountTrx.class, By.field(accountField, account).and(By.field(AccountTrx.$.date, FieldOperator.greater, date)).and(By.field(AccountTrx.$.type, FieldOperator.notEqual, AccountTrxType.opening)));
		LOG.log(laterTrxCount == 0 ? Level.FINEST : Level.FINER, () -> "Es existieren " + laterTrxCount + " Buchungen nach " + DateUtils.format(date) + " auf Konto " + account + ".");
		if (laterTrxCount > 0) {
			if (!(repository instanceof SqlRepository)) {
				throw new RuntimeException("Not implemented");
			}
			SqlRepository sqlRepository = (SqlRepository) repository;
			String accountColumn = sqlRepository.name(soll ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount);
			String saldoColumn = sqlRepository.name(soll ? AccountTrx.$.sollAccountSaldo : AccountTrx.$.habenAccountSaldo);

			String ignoreOpeningWhereClause = " AND " + sqlRepository.name(AccountTrx.$.type) + " <> " + sqlRepository.name(AccountTrxType.opening);

			sqlRepository.execute("UPDATE " + sqlRepository.name(AccountTrx.class) + " SET " + saldoColumn + " = " + saldoColumn + " + ? WHERE " + accountColumn + " = ? AND " + sqlRepository.name(AccountTrx.$.date) + " > ?" + ignoreOpeningWhereClause, amount, account.id, date);

			if (!isMainCurrency) {
				String saldoCcyColumn = sqlRepository.name(soll ? AccountTrxCcy.$.sollAccountSaldoCcy : AccountTrxCcy.$.habenAccountSaldoCcy);
				// Currency rows are matched through a subselect on their booking row with the same
				// id. It must be on this account in this column, later than the date and not an
				// opening. When no booking matches, the subselect is null and the row stays
				// unchanged.
				sqlRepository.execute("UPDATE " + sqlRepository.name(AccountTrxCcy.class) + " c SET " + saldoCcyColumn + " = " + saldoCcyColumn + " + ? WHERE (SELECT t." + sqlRepository.name(AccountTrx.$.date) + " FROM " + sqlRepository.name(AccountTrx.class) + " t WHERE " + accountColumn + " = ? AND t.id = c.id" + ignoreOpeningWhereClause + ") > ?",
						new Serializable[] {amountCcy, account.id, date});
			}
		}
	}

	/**
	 * Adds the signed amounts to a freshly read account and saves it, then refreshes the group
	 * balances above it. Group accounts are rejected because their saldo is derived.
	 */
	Account updateAccount(Account account, BigDecimal amount, BigDecimal amountCcy) {
		account = repository().read(Account.class, account.id);
		if (account.isGroup) {
			throw new IllegalArgumentException("Darf nicht für Kontogruppen aufgerufen werden");
		}
		account.saldo = Calculation.add(account.saldo, amount);
		// saldoCcy changes only when a currency amount is passed.
		if (amountCcy != null) {
			account.saldoCcy = Calculation.add(account.saldoCcy, amountCcy);
		}
		repository().update(account);

		// The parent group number drops the last digit: account 1020 updates group 102, which in
		// turn updates 10 and then 1. Numbers below 10 have no parent.
		if (account.number >= 10) {
			int groupAccountNumber = account.number / 10;
			updateGroupSaldo(repository(), groupAccountNumber);
		}
		return account;
	}

	/**
	 * Compares the stored account balances with values recomputed from the bookings. The currency
	 * balance is checked only for foreign-currency accounts.
	 */
	void checkSaldo(Account account) {
		// Saldo der letzten Buchung (eine Eröffnungsbuchung beginnt den Saldo neu), in Basiswährung
		BigDecimal calculatedSaldo = new AccountSaldoTransaction(account, null, false).execute();
		if (calculatedSaldo.compareTo(account.saldo) != 0) {
			throw new RuntimeException("Für " + account.number + ": " + calculatedSaldo + " berechnet, aber auf Konto: " + account.saldo);
		}
		
		if (!Settings.get().currency.equals(account.currency)) {
			// Vierter Parameter true: Saldo in Fremdwährung
			BigDecimal calculatedSaldoCcy = new AccountSaldoSumTransaction(account, null, null, true).execute();
			if (calculatedSaldoCcy.compareTo(account.saldoCcy) != 0) {
				throw new RuntimeException("Für " + account.number + ": " + account.currency + " " + calculatedSaldoCcy + " berechnet, aber auf Konto: " + account.saldoCcy);
			}
		}
	}

	/**
	 * Sums the saldo of all accounts whose numbers lie in the group's range and writes the total
	 * to the group account, if one with that number exists. It then recurses with the number
	 * divided by ten until the number is below 10.
	 */
	public static void updateGroupSaldo(Repository repository, int accountGroupNumber) {
		AccountRange range = Account.getRange(accountGroupNumber);

		BigDecimal saldo;
		// With SQL the sum is computed in the database. Otherwise the accounts are loaded and
		// summed in memory, starting from zero, so an empty group gets zero.
		if (repository instanceof SqlRepository) {
			saldo = LisheaneRepository.sum(Account.$.saldo, By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start()).and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())));
		} else {
			List<Account> accountsOfGroup = repository.find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start()).and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())));
			saldo = accountsOfGroup.stream().map(a -> a.saldo).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		List<Account> accountList = repository.find(Account.class, By.field(Account.$.number, accountGroupNumber));
		if (!accountList.isEmpty()) {
			Account accountGroup = accountList.get(0);
			accountGroup.saldo = saldo;
			repository.update(accountGroup);
		}

		if (accountGroupNumber >= 10) {
			updateGroupSaldo(repository, accountGroupNumber / 10);
		}
	}

}
