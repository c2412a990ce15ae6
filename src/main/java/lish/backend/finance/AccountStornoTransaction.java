/*
 * Reverses a booking by posting a copy with the negated amount on stornoDate. It then records an
 * AccountStornoTrx whose id is the reversed booking's id and which refers to the new booking.
 * Missing bookings, bookings already reversed and bookings dated in a closed business year are
 * refused. A currency record of the original is copied with negated amounts, and the new booking's
 * id is returned.
 */
package lish.backend.finance;

import java.time.LocalDate;
import java.util.Objects;

import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.Nullable;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.DateUtils;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Buchung stornieren")
public record AccountStornoTransaction(Long trxId, LocalDate stornoDate, @Nullable String description) implements Transaction<Long> {
    private static final long serialVersionUID = 1L;

    public AccountStornoTransaction {
        Objects.requireNonNull(trxId);
        Objects.requireNonNull(stornoDate);
    }

    @Override
    public Long execute() {
        if (stornoDate == null) {
            throw new IllegalArgumentException("Stornierungsdatum muss angegeben werden");
        }
        if (trxId == null) {
            throw new IllegalArgumentException("trxId muss angegeben werden");
        }

        // AccountStornoTrx shares the original's id, so this read finds an earlier reversal;
        // readExistingAccountTrx relies on the same key.
        AccountStornoTrx existingAccountStornoTrx = read(AccountStornoTrx.class, trxId);
        if (existingAccountStornoTrx != null) {
            throw new IllegalArgumentException("Die zu stornierende Buchung " + trxId + " ist bereits storniert mit " + existingAccountStornoTrx.storno.id);
        }

        AccountTrx accountTrxForStorno = read(AccountTrx.class, trxId);
        if (accountTrxForStorno == null) {
            throw new IllegalArgumentException("Ursprüngliche Transaktion zur Stornierung nicht gefunden");
        }
        // The open-year check uses the original booking's date, not stornoDate.
        if (!BusinessYear.openAt(accountTrxForStorno.date)) {
            throw new IllegalArgumentException("Buchungsjahr geschlossen. Keine Stornierung mehr möglich für Buchung vom " + DateUtils.format(accountTrxForStorno.date));
        }

        // The copy keeps type, accounts and order, so queries by order and type also find the
        // reversal. Example: a 250.00 booking gets a -250.00 reversal. Its description becomes the
        // given one, which may be null.
        AccountTrx trx = (AccountTrx) CloneHelper.clone(accountTrxForStorno);
        trx.amount = accountTrxForStorno.amount.negate();
        trx.date = stornoDate;
        trx.description = description;
        AccountTrxCcy trxCcy = read(AccountTrxCcy.class, accountTrxForStorno.id);
        if (trxCcy != null) {
            trxCcy = (AccountTrxCcy) CloneHelper.clone(trxCcy);
            // The copy's id is cleared and both currency amounts are negated before it is booked
            // together with the new entry.
            trxCcy.id = null;
            trxCcy.amountSollAccountCcy = trxCcy.amountSollAccountCcy.negate();
            trxCcy.amountHabenAccountCcy = trxCcy.amountHabenAccountCcy.negate();
        }
        trx.id = new AccountTransaction(trx, trxCcy).execute();

        AccountStornoTrx accountStornoTrx = new AccountStornoTrx();
        // This is inserted only after the reversal is booked, since it must refer to the new
        // booking.
        accountStornoTrx.id = accountTrxForStorno.id;
        accountStornoTrx.storno = ViewUtils.view(trx, new AccountTrx.AccountTrxRef());

        insert(accountStornoTrx);

        return trx.id;
    }

}
