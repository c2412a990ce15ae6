/*
 * Computes, for each calendar month from the month of from to the month of to, how much money came
 * into and went out of the liquid accounts. One zero item per month is filled in first. Then, for
 * each liquid account, its transactions in the range are loaded and each amount is added to that
 * month's in or out. Only transactions whose other side is not liquid count, so transfers between
 * liquid accounts are ignored. Months come back in chronological order, including months without
 * transactions.
 */
package lish.backend.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;

public record LiquidityInOutReportLoader(@NotNull LocalDate from, @NotNull LocalDate to) implements Transaction<List<LiquidityInOutReportLoader.LiquidityInOutReportItem>> {

    @Override
    public List<LiquidityInOutReportItem> execute() {
        LinkedHashMap<LocalDate, LiquidityInOutReportItem> months = new LinkedHashMap<>();

        // Starting on the 1st of from's month makes the map keys match the month keys computed for
        // each transaction below.
        LocalDate date = LocalDate.of(from().getYear(), from().getMonthValue(), 1);
        // The loop stops once a month's 1st day is after to; if to lies before from's month, no
        // months are created.
        while (date.compareTo(to()) <= 0) {
            LiquidityInOutReportItem item = new LiquidityInOutReportItem();
            item.in = BigDecimal.ZERO;
            item.out = BigDecimal.ZERO;
            item.date = date;
			// LinkedHashMap keeps insertion order, which makes the returned list chronological.
			months.put(date, item);
            date = date.plusMonths(1);
        }

        List<Account> accounts = Account.get().liquide();
        for (Account account : accounts) {
            // Matches transactions where the account is on either side, with both date bounds
            // inclusive.
            List<AccountTrx> trxs = repository().find(AccountTrx.class, By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, from())
                    .and(By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, to()))
                    .and(By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account)))
            .order(AccountTrx.$.id));
            for (AccountTrx trx : trxs) {
                // Every transaction dated within the range falls into a pre-filled month, so get
                // finds an item.
                LocalDate month = LocalDate.of(trx.date.getYear(), trx.date.getMonthValue(), 1);
                LiquidityInOutReportItem monthItem = months.get(month);

                // Debit (soll) on a liquid account counts as in, credit (haben) as out. A transfer
                // of 100 from liquid A to liquid B is skipped when processing A, because soll B is
                // liquid, and again when processing B, because haben A is liquid.
                if (trx.sollAccount.id.equals(account.id) && accounts.stream().noneMatch(a -> a.id.equals(trx.habenAccount.id))) {
                    monthItem.in = monthItem.in.add(trx.amount);
				} else if (trx.habenAccount.id.equals(account.id) && accounts.stream().noneMatch(a -> a.id.equals(trx.sollAccount.id))) {
                    monthItem.out = monthItem.out.add(trx.amount);
                }
            }
        }
        ArrayList<LiquidityInOutReportItem> result = new ArrayList<>(months.values());
        return result;
    }

    public static class LiquidityInOutReportItem {
        /**
         * $ is the key object through which this item's fields are referenced.
         */
        public static final LiquidityInOutReportItem $ = Keys.of(LiquidityInOutReportItem.class);

        @Comment("Nur der Jahr/Monat ist relevant")
        public LocalDate date;

        @Decimal(2)
        public BigDecimal in;

        @Decimal(2)
        public BigDecimal out;
    }
}
