package lish.backend.finance;

import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.Account.AccountRange;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * A null account loads all accounts and a null businessYear loads all dates. withStorno also
 * includes reversed bookings and negative amounts.
 */
public record AccountTrxViewLoader(Account account, BusinessYear businessYear, boolean withStorno) implements Transaction<List<AccountTrxView>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<AccountTrxView> execute() {
		// Newest first. The id orders bookings that share a date.
		String query = "SELECT u.* FROM (" + query(businessYear, withStorno) + ") u ORDER BY " + $(AccountTrxView.$.date) + " DESC, id DESC";
		List<Object> parameters = new ArrayList<>();

		if (account != null) {
			// The stored account is copied into the passed object, so the caller's account is
			// overwritten. An unknown id gives an empty list.
			Account readAccount = Codes.get(Account.class, account.id);
			if (readAccount != null) {
				CloneHelper.deepCopy(readAccount, account);

				AccountRange accountRange = Account.getRange(account.number);
				// BETWEEN is inclusive, so the exclusive end is reduced by one, e.g. range 100 to
				// 110 binds 100 and 109. The pair is bound once for the soll side and once for the
				// haben side.
				parameters.add(accountRange.start());
				parameters.add(accountRange.endExclusive() - 1);
				parameters.add(accountRange.start());
				parameters.add(accountRange.endExclusive() - 1);
			} else {
				return List.of();
			}
		}

		// Parameters must follow the placeholder order in query: the account range first, then the
		// year start, then the closing date.
		if (businessYear != null) {
			parameters.add(businessYear.start);
			if (businessYear.closeTrx != null) {
				parameters.add(businessYear.closeTrx.date);
			}
		}

		// At most 20000 rows are loaded.
		List<AccountTrxView> loadedAccountTrxViews = sqlRepository().find(AccountTrxView.class, query, 20000, parameters.toArray());

		List<AccountTrxView> accountTrxViews = new ArrayList<>();
		for (AccountTrxView view : loadedAccountTrxViews) {
			view.currency = Settings.get().currency;
			view.account = account;
			// Without an account, isSoll is false and accountSaldo takes the haben balance.
			boolean isSoll = account != null && EqualsHelper.equalsById(account, view.sollAccount);
			view.accountSaldo = isSoll ? view.sollAccountSaldo : view.habenAccountSaldo;
			AccountTrxView secondView;

			accountTrxViews.add(view);

			// For a single account, signedAmount is positive on the soll side. A foreign account
			// gets a second row with the same id, in its own currency, directly after the main
			// row.
			if (account != null && !account.isGroup) {
				// wird bei Konto-Gruppenansicht nicht benötigt
				view.signedAmount = isSoll ? view.amount : view.amount.negate();

				if (!StringUtils.equals(account.currency, Settings.get().currency)) {
					secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);
					secondView.currency = account.currency;
					secondView.amount = isSoll ? view.amountSollAccountCcy : view.amountHabenAccountCcy;
					secondView.signedAmount = isSoll ? secondView.amount : secondView.amount.negate();
					secondView.sollAccountSaldo = view.sollAccountSaldoCcy;
					secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
				}
			} else {
				// In the group or all-accounts view, each foreign side gets its own extra row.
				// When both sides share one foreign currency, a single row carries both amounts.
				if (!StringUtils.equals(view.sollAccount.currency, Settings.get().currency)) {
					secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);
					secondView.currency = view.sollAccount.currency;
					secondView.amount = view.amountSollAccountCcy;

					secondView.sollAccountSaldo = view.sollAccountSaldoCcy;

					if (StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
						secondView.amountHabenAccountCcy = view.amountHabenAccountCcy;
						secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
					}
				}
				if (!StringUtils.equals(view.habenAccount.currency, Settings.get().currency) && !StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
					secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);
					secondView.currency = view.habenAccount.currency;
					// The haben amount is negated to show the credit side.
					secondView.amount = view.amountHabenAccountCcy.negate();

					secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
				}
				view.currency = Settings.get().currency;
			}
		}

		return accountTrxViews;
	}

	/**
	 * Left joins keep bookings that have no currency, storno or text row. Those columns are then
	 * null.
	 */
	protected String query(BusinessYear businessYear, boolean withStorno) {
		String query = "SELECT t.id"
				+ ", te." + $(AccountTrxView.$.description)
				+ ", t." + $(AccountTrxView.$.amount)
				+ ", t." + $(AccountTrxView.$.sollAccount)
				+ ", t." + $(AccountTrxView.$.habenAccount)
				+ ", t." + $(AccountTrxView.$.sollAccountSaldo)
				+ ", t." + $(AccountTrxView.$.habenAccountSaldo)
				+ ", t." + $(AccountTrxView.$.type)
				+ ", t." + $(AccountTrxView.$.date)
				+ ", t." + $(AccountTrxView.$.order)
				+ ", t." + $(AccountTrxView.$.vatMult10000)
				+ ", t." + $(AccountTrxView.$.createDate)
				+ ", t." + $(AccountTrxView.$.createUser)
				+ ", tccy." + $(AccountTrxCcy.$.amountSollAccountCcy)
				+ ", tccy." + $(AccountTrxCcy.$.amountHabenAccountCcy)
				+ ", tccy." + $(AccountTrxCcy.$.sollAccountSaldoCcy)
				+ ", tccy." + $(AccountTrxCcy.$.habenAccountSaldoCcy)
				+ ", st." + $(AccountStornoTrx.$.storno) 
				+ " FROM " + $(AccountTrx.class) + " t"
				+ " JOIN " + $(Account.class) + " s ON t." + $(AccountTrx.$.sollAccount) + " = s.id"
				+ " JOIN " + $(Account.class) + " h ON t." + $(AccountTrx.$.habenAccount) + " = h.id"
				+ " LEFT JOIN " + $(AccountTrxCcy.class) + " tccy ON tccy.id = t.id"
				+ " LEFT JOIN " + $(AccountStornoTrx.class) + " st ON st.id = t.id"
				+ " LEFT JOIN " + $(AccountTrxText.class) + " te ON te.id = t.id"
				+ " WHERE 1=1";

		if (account != null) {
			// A booking matches when either its soll or its haben account lies in the range.
			query += " AND (s." + $(Account.$.number) + " BETWEEN ? AND ? OR h." + $(Account.$.number) + " BETWEEN ? AND ?)";
		}

		if (businessYear != null) {
			query += " AND t." + $(AccountTrxView.$.date) + " >= ?";
			if (businessYear.closeTrx != null) {
				query += " AND t." + $(AccountTrxView.$.date) + " <= ?";
			}
		}

		if (!withStorno) {
			query += " AND t." + $(AccountTrx.$.amount) + " >= 0 AND st." + $(AccountStornoTrx.$.storno) + " IS NULL";
		}
		return query;
	}

}
