/*
 * Closes a business year by booking its profit or loss from the proprietor account against the
 * closing account on the year's last day, and reopens it by cancelling that booking. Both
 * transactions load the year through the shared readBusinessYear check and recalculate all saldos
 * at the end. The year's closeTrx reference is the shared state: closing fills it, and reopening
 * needs it set and clears it. Reopening only works for the most recent year with a nonzero
 * closing.
 */
package lish.frontend.finance;

import java.io.Serializable;
import java.math.BigDecimal;

import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.NotNull;
import org.minimalj.repository.Repository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.DateUtils;

public record CloseBusinessYearTransaction(BusinessYear businessYearParameter) implements Transaction<BusinessYear> {

	@Override
	public BusinessYear execute() {
		BusinessYear businessYear = readBusinessYear(repository(), businessYearParameter.id);
		// A set closeTrx marks the year as closed, so closing twice would book the result twice.
		if (businessYear.closeTrx != null) {
			throw new IllegalStateException("Das Geschäftsjahr " + businessYear.name + " wurde bereits abgeschlossen am " + DateUtils.format(businessYear.closeTrx.date));
		}

		Account closingAccount = Account.get().closing;
		Account proprietor = Account.get().proprietor;

		// Saldos are recalculated first so the year-end saldos read below include every booking.
		new RecalculateSaldosTransaction().execute();

		// Saldo der Aktiven (1) und der Passiven (2) am Ende des Geschäftsjahres
		BigDecimal active = new AccountSaldoTransaction(Account.get(1), businessYear.end, false).execute();
		BigDecimal passive = new AccountSaldoTransaction(Account.get(2), businessYear.end, false).execute();

		// Passive saldos carry the opposite sign, so the sum is the year's result. For example,
		// active 1000 and passive -800 give 200.
		BigDecimal profitLoss = active.add(passive);

		AccountTrx profitLossAccountTrx = new AccountTrx();
		profitLossAccountTrx.type = AccountTrx.AccountTrxType.closing;
		profitLossAccountTrx.date = businessYear.end;

		// The sign picks the direction and the amount stays positive. A result of 200 books
		// closing to proprietor for 200, and -300 books proprietor to closing for 300. A zero
		// result takes the else branch with amount 0.
		if (profitLoss.signum() < 0) {
			profitLossAccountTrx.sollAccount = proprietor;
			profitLossAccountTrx.habenAccount = closingAccount;
		} else {
			profitLossAccountTrx.sollAccount = closingAccount;
			profitLossAccountTrx.habenAccount = proprietor;
		}
		profitLossAccountTrx.amount = profitLoss.abs();

		businessYear.closeTrx = new AccountTrx.AccountTrxRef();
		// The reference holds the id returned by the booking, which later lets the year be
		// reopened.
		businessYear.closeTrx.id = new AccountTransaction(profitLossAccountTrx).execute();
		repository().update(businessYear);
		
		// Saldos are recalculated again so that they include the new closing booking.
		new RecalculateSaldosTransaction().execute();
		
		return businessYear;
	}

	/**
	 * Throws IllegalArgumentException both for a missing id and for an id with no stored year.
	 */
	private static BusinessYear readBusinessYear(@NotNull Repository repository, Integer businessYearId) {
		if (businessYearId == null) {
			throw new IllegalArgumentException("Geschäftsjahr-Id fehlt");
		}
		BusinessYear businessYear = repository.read(BusinessYear.class, businessYearId);
		if (businessYear == null) {
			throw new IllegalArgumentException("Ungültige Geschäftsjahr-Id: " + businessYearId);
		}
		return businessYear;
	}

	public record ReopenBusinessYearTransaction(BusinessYear businessYearParameter) implements Transaction<BusinessYear> {

		@Override
		public BusinessYear execute() {
			BusinessYear businessYear = readBusinessYear(repository(), businessYearParameter.id);
			// AccountTrx.AccountTrxRef wird von BusinessYear.closeTrx benutzt
			AccountTrx.AccountTrxRef closeTrx = businessYear.closeTrx;
			if (closeTrx == null) {
				throw new IllegalStateException("Das Geschäftsjahr " + businessYear.name + " ist nicht abgeschlossen");
			}

			// Counts closing bookings dated after this one that have a positive amount and no
			// cancellation. A zero-result closing of a later year therefore does not block
			// reopening.
			Integer laterClosings = sqlRepository().execute(Integer.class,
					"SELECT COUNT(id) FROM " + $(AccountTrx.class) + " t WHERE " + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.closing) + " AND " + $(AccountTrx.$.date) + " > ? AND " + $(AccountTrx.$.amount) + " > 0" + " AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE t.id = s.id)",
					businessYear.closeTrx.date);
			if (laterClosings != null && laterClosings > 0) {
				throw new IllegalStateException("Das Geschäftsjahr " + businessYear.name + " ist nicht das zuletzt abgeschlossene");
			}

			businessYear.closeTrx = null;
			repository().update(businessYear);

			// The closing booking is cancelled rather than deleted, and the recalculation then
			// drops its effect from the saldos.
			new AccountStornoTransaction(closeTrx.id, closeTrx.date, "Wiedereröffnung Geschäftsjahr").execute();

			new RecalculateSaldosTransaction().execute();

			return businessYear;
		}

	}
	
}
