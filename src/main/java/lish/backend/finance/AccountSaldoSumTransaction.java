/*
 * Sums one account's postings: the total amount where it is the debit (soll) side minus the total
 * where it is the credit (haben) side. The postings can be limited to a date range that includes
 * both ends. With ccy set, the amounts come from the AccountTrxCcy record sharing the booking's id
 * instead of AccountTrx.amount. Example: 500.00 debited and 120.00 credited in the range give
 * 380.00.
 */
package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.WhereClause;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Bei einem eingeschränkten Zeitbereich ist das Resultat nicht der Saldo, sondern die Änderung in diesem Bereich. Was wäre dann der richtige Name?")
public record AccountSaldoSumTransaction(Account account, LocalDate from, LocalDate to, boolean ccy) implements Transaction<BigDecimal> {
    private static final long serialVersionUID = 1L;

    public AccountSaldoSumTransaction {
        Objects.requireNonNull(account);
    }

    @Override
    public BigDecimal execute() {
        // Without dates all bookings count; from alone, to alone or both build the matching
        // inclusive filter.
        Criteria criteria = By.ALL;
        if (from != null) {
            criteria = By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, from);
        }
        if (to != null) {
            criteria = criteria.and(By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, to));
        }

        if (!ccy) {
            @NotNull BigDecimal sollTotal = sum(AccountTrx.$.sollAccount, account, criteria);
            @NotNull BigDecimal habenTotal = sum(AccountTrx.$.habenAccount, account, criteria);

            return sollTotal.subtract(habenTotal);
        } else {
            @NotNull BigDecimal sollTotal = sumCcy(AccountTrx.$.sollAccount, account, AccountTrxCcy.$.amountSollAccountCcy, criteria);
            @NotNull BigDecimal habenTotal = sumCcy(AccountTrx.$.habenAccount, account, AccountTrxCcy.$.amountHabenAccountCcy, criteria);

            return sollTotal.subtract(habenTotal);
        }
    }

    @NotNull
    private BigDecimal sum(Account accountField, Account account, Criteria dateCriteria) {
        // accountField selects which side of the booking must equal the account.
        Criteria.AndCriteria criteria = new Criteria.AndCriteria(dateCriteria, By.field(accountField, account));
        return LisheaneRepository.sum(AccountTrx.$.amount, criteria);
    }

    @NotNull
    private BigDecimal sumCcy(Account accountField, Account account, BigDecimal amountField, Criteria dateCriteria) {
        Criteria.AndCriteria criteria = new Criteria.AndCriteria(dateCriteria, By.field(accountField, account));
        // On SQL this is a single query joining AccountTrx (a) and AccountTrxCcy (ac) by id. Its
        // where clause and ordered parameters are built from the same criteria.
        if (repository() instanceof SqlRepository sqlRepository) {
            WhereClause<AccountTrx> whereClause = new WhereClause<>(sqlRepository.getTable(AccountTrx.class), criteria);
            String sql = "SELECT SUM(ac." + $(amountField)
                    + ") FROM " + $(AccountTrx.class) + " a, " + $(AccountTrxCcy.class) + " ac "
                    + whereClause.getClause() + " AND a.id = ac.id";
            List<Object> parameters = whereClause.getValues();
            Serializable[] parameterArray = whereClause.getValues().toArray(new Serializable[parameters.size()]);
            BigDecimal sum = sqlRepository.execute(BigDecimal.class, sql, parameterArray);
            // SUM over no rows yields null, which is returned as zero.
            return sum != null ? sum : BigDecimal.ZERO;
        } else {
            // Otherwise each matching booking's currency record is read one at a time, bookings
            // without one are dropped, and the chosen amount property is summed.
            List<AccountTrx> accountTrxs = repository().find(AccountTrx.class, criteria);
            Property property = Keys.getProperty(amountField);
            return LisheaneRepository.sum(accountTrxs.stream().map(t -> repository().read(AccountTrxCcy.class, t.id)).filter(t -> t != null), (Function<AccountTrxCcy, BigDecimal>)t -> (BigDecimal)property.getValue(t));
        }
    }

}
