/*
 * Reads an account's balance up to a date, or the latest balance when the date is null, by taking
 * the stored running balance from the newest booking that names the account on either side. A
 * group account instead sums this result over the non-group accounts in its number range. With the
 * currency flag set and an account outside the tenant currency, the balance comes from the
 * currency record with the booking's id.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Liest zu einem Konto den Saldo zu einem bestimmten Datum oder den aktuellsten Saldo. Bei einer Kontogruppe wird aufsummiert.")
public record AccountSaldoTransaction(Account account, LocalDate date, boolean ccy) implements Transaction<BigDecimal> {
    private static final long serialVersionUID = 1L;

    public AccountSaldoTransaction {
        Objects.requireNonNull(account);
    }

    @Override
    public BigDecimal execute() {
        if (account.isGroup) {
            Account.AccountRange accountRange = Account.getRange(account.number.intValue());
            BigDecimal saldo = BigDecimal.ZERO;
            // Nested groups are skipped, so only leaf accounts add up, each with the same date and
            // flag.
            for (Account a : accountRange.getAccounts(Account.AccountRange.ACTIVE_AND_INACTIVE)) {
                if (!a.isGroup) {
                    saldo = saldo.add(new AccountSaldoTransaction(a, date, ccy).execute());
                }
            }
            return saldo;
        }

        // Sorting by date, then id, both descending, with limit 1 picks the last booking of the
        // newest day.
        List<AccountTrx> lastAccountTrxs = repository().find(AccountTrx.class,
                (date != null ? By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, date) : By.ALL).and(By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account)))
                        .order(AccountTrx.$.date, false).order(AccountTrx.$.id, false)
                        .limit(1));
        if (!lastAccountTrxs.isEmpty()) {
            AccountTrx lastAccountTrx = lastAccountTrxs.get(0);
            // The soll column applies when the account is the soll account, otherwise the haben
            // column.
            boolean isSoll = EqualsHelper.equalsById(lastAccountTrx.sollAccount, account);
            if (ccy && !account.isTenantCurrency()) {
                AccountTrxCcy lastAccountTrxCcy = read(AccountTrxCcy.class, lastAccountTrx.id);
                return isSoll ? lastAccountTrxCcy.sollAccountSaldoCcy : lastAccountTrxCcy.habenAccountSaldoCcy;
            }
            return isSoll ? lastAccountTrx.sollAccountSaldo : lastAccountTrx.habenAccountSaldo;
        } else {
            // An account with no booking up to the date has a balance of zero.
            return  BigDecimal.ZERO;
        }
    }

}
