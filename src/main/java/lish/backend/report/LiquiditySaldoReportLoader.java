/*
 * For each day from from to to inclusive, adds up the balances of all liquid accounts as of that
 * day and returns one item per day in date order.
 */
package lish.backend.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Account;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.transaction.Transaction;

public record LiquiditySaldoReportLoader(@NotNull LocalDate from, @NotNull LocalDate to) implements Transaction<List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem>> {
    
    @Override
    public List<LiquiditySaldoReportItem> execute() {
        ArrayList<LiquiditySaldoReportItem> items = new ArrayList<>();

        List<Account> accounts = Account.get().liquide();

        LocalDate date = from();
        // If from is after to, the result is an empty list.
        while (date.compareTo(to()) <= 0) {
            LiquiditySaldoReportItem item = new LiquiditySaldoReportItem();
            BigDecimal saldo = BigDecimal.ZERO;
            for (Account account : accounts) {
                // getSaldo runs once per account per day, e.g. 365 days with 3 accounts make 1095
                // calls.
                saldo = saldo.add(account.getSaldo(repository(), date));
            }
            item.date = date;
            item.saldo = saldo;
            items.add(item);
            date = date.plusDays(1);
        }
        return items;
    }

    public static class LiquiditySaldoReportItem {
        public LocalDate date;

        @Decimal(2)
        public BigDecimal saldo;
    }
}
