/*
 * Books an invoice or bill into the ledger as AccountTrx entries and returns the record as read
 * back after booking. The constructor checks the status of the passed object. execute then reads
 * the stored record, takes over the passed account and checks again, this time requiring an
 * account for paid records. It then derives one booking per profit/loss account plus the VAT
 * bookings. A first run books each entry at once and writes back valueAccounted and valuePaid.
 * With update set, bookings that still exist and match in type, date, accounts, amount and order
 * are reused, the unmatched old ones are reversed, and only the new ones are booked.
 */
package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.order.Calculation;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.order.Order;
import lish.model.order.OrderStatus;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public record AccountInvoiceTransaction<T extends AbstractInvoiceOrBill<?, ?>>(T invoiceOrBill, boolean update) implements Transaction<T> {

    public AccountInvoiceTransaction(T invoiceOrBill) {
        this(invoiceOrBill, false);
    }

    /**
     * Only status, paid value and currency are checked here; the account rule for paid records
     * waits until execute has taken the account over onto the stored record.
     */
    public AccountInvoiceTransaction {
        Objects.requireNonNull(invoiceOrBill);

        precondition(invoiceOrBill, false);
    }

    /**
     * The status must be open or paid. With validateAccount, a paid record needs an account. An
     * open record must have valuePaid null or zero. A set account must have the same currency
     * string as the record.
     */
    private void precondition(AbstractInvoiceOrBill<?, ?> invoice, boolean validateAccount) {
        if (invoice.status != Invoice.InvoiceStatus.open && invoice.status != Invoice.InvoiceStatus.paid) {
            throw new IllegalArgumentException("Bei Buchung einer Rechnung darf nur der Status offen oder bezahlt verwendet werden");
        }
        if (validateAccount && invoice.status != Invoice.InvoiceStatus.open && invoice.account == null) {
            throw new IllegalArgumentException("Bei Buchung bezahlter Rechnung muss der Account gesetzt sein");
        }
        if (invoice.status == Invoice.InvoiceStatus.open && (invoice.valuePaid != null && invoice.valuePaid.signum() != 0)) {
            throw new IllegalArgumentException("Bei Buchung offener Rechnung darf noch nichts bezahlt sein");
        }
        if (invoice.account != null && !StringUtils.equals(invoice.account.currency, invoice.currency)) {
            throw new IllegalArgumentException("Konto " + invoice.account.number + " hat Währung " + invoice.account.currency + " aber die Rechung ist in " + invoice.currency);
        }
    }

    @Override
    public T execute() {
        @SuppressWarnings("unchecked")
        T invoiceOrBill = (T) read(this.invoiceOrBill.getClass(), this.invoiceOrBill.id);

        invoiceOrBill.account = this.invoiceOrBill.account; // take over the account of the given invoice or bill

        // This runs after the account takeover on purpose: for a paid record,
        // readExistingAccountTrx replaces the account with the one used by the earlier booking.
        List<AccountTrx> existingAccountTrx = update ? readExistingAccountTrx(invoiceOrBill) : List.of();
        List<AccountTrx> accountTrxList = new ArrayList<>();

        precondition(invoiceOrBill, true);

        // A non-null result means one VAT rate for the whole record; null means VAT is split per
        // tax rate further down.
        BigDecimal fixVatPercent = getVatPercent(invoiceOrBill);

        Order.OrderValues orderValues = invoiceOrBill.calcOrderValues();
        // With a fixed rate the VAT is derived from the gross total; otherwise the VAT computed
        // with the order values is used.
        BigDecimal vat = fixVatPercent != null ? Calculation.calcIncludedVat(orderValues.valueInclVat(), fixVatPercent) : orderValues.vat();
        BigDecimal exclVat = orderValues.valueInclVat().subtract(vat);

        List<Order.ValueByAccountAndVatPercent> valuesByAccount = invoiceOrBill.collectValueByAccount(fixVatPercent);

        // scale the values per account so that their total matches the value excluding VAT
        BigDecimal sum = valuesByAccount.stream().map(v -> v.value).reduce(BigDecimal.ZERO, BigDecimal::add);
        // A zero sum keeps the factor at one, which avoids dividing by zero. Example: exclVat
        // 100.00 over three accounts of 30 each gives a factor of 1.1111…; each amount rounds to
        // 33.33, totalling 99.99, and distributeRounding gets exclVat as the target for that cent.
        BigDecimal reductionFactor = sum.signum() != 0 ? exclVat.divide(sum, Order.MATH_CONTEXT) : BigDecimal.ONE;
        List<BigDecimal> reducedValues = valuesByAccount.stream()
                .map(v -> v.value.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP))
                .toList();
        List<BigDecimal> roundedValues = Calculation.distributeRounding(exclVat, reducedValues);

        for (int i = 0; i < roundedValues.size(); i++) {
            BigDecimal value = roundedValues.get(i);
            // Accounts whose rounded amount is empty get no booking.
            if (!EmptyObjects.isEmpty(value)) {
                Account account = valuesByAccount.get(i).account;
                BigDecimal vatPercent = valuesByAccount.get(i).vatPercent;
                AccountTrx accountTrx = accountTrx(account, value, invoiceOrBill);
                accountTrxList.add(accountTransaction(accountTrx, vatPercent, existingAccountTrx));
            }
        }

        if (fixVatPercent == null) {
            VatMethod vatMethod = VatMethod.get(invoiceOrBill.date, invoiceOrBill.department);

            // VAT is booked per rate unless the method is none; for a bill only under effective
            // reporting, for an invoice under any other method.
            boolean accountVat = vatMethod.vatMethodType != VatMethod.VatMethodType.none
                    && (vatMethod.vatMethodType == VatMethod.VatMethodType.effectiveReporting || invoiceOrBill instanceof Invoice);
            if (accountVat) {
                LinkedHashMap<BigDecimal, Order.ValueAndVat> valueAndVatByTaxRate = invoiceOrBill.collectValueAndVatByTaxRate(orderValues.reductionFactor(), fixVatPercent);
                List<Order.ValueAndVat> listValueAndVat = valueAndVatByTaxRate.values().stream().toList();
                List<BigDecimal> vatPercents = valueAndVatByTaxRate.keySet().stream().toList();
                // Per-rate VAT amounts are rounded against orderValues.vat() as the total.
                // vatPercents and the rounded amounts are paired by position, both taken in the
                // same insertion order of the LinkedHashMap.
                List<BigDecimal> listRoundedVats = Calculation.distributeRounding(orderValues.vat(), listValueAndVat.stream().map(v -> v.vat).toList());
                for (int i = 0; i < listRoundedVats.size(); i++) {
                    BigDecimal roundedVat = listRoundedVats.get(i);
                    BigDecimal vatPercent = vatPercents.get(i);
                    if (!EmptyObjects.isEmpty(roundedVat)) {
                        AccountTrx vatAccountTrx = vatAccountTrx(roundedVat, invoiceOrBill);
                        accountTrxList.add(accountTransaction(vatAccountTrx, vatPercent, existingAccountTrx));
                    }

                }
            }
        } else if (!EmptyObjects.isEmpty(vat)) {
            // With a fixed rate there is a single VAT booking, left out when the VAT is empty.
            AccountTrx vatAccountTrx = vatAccountTrx(vat, invoiceOrBill);
            accountTrxList.add(accountTransaction(vatAccountTrx, fixVatPercent, existingAccountTrx));
        }

        // On a first run every entry was already booked inside accountTransaction, so only the
        // totals are written: valueAccounted from the booked sums, and valuePaid equal to it when
        // paid, else zero.
        if (!update) {
            invoiceOrBill.valueAccounted = invoiceOrBill.sumAccountTrx(invoiceOrBill.getAccountTrxType(), invoiceOrBill.getVatAccountTrxType());
            invoiceOrBill.valuePaid = invoiceOrBill.status == Invoice.InvoiceStatus.paid ? invoiceOrBill.valueAccounted : BigDecimal.ZERO;
            update(repository(), invoiceOrBill, false);
        } else {
            // Bookings still left in existingAccountTrx matched none of the new entries, because
            // matches were removed in accountTransaction; these are reversed on the record's date.
            for (AccountTrx accountTrx : existingAccountTrx) {
                if (accountTrxList.stream().noneMatch(at -> EqualsHelper.equalsById(at, accountTrx))) {
                    new AccountStornoTransaction(accountTrx.id, invoiceOrBill.date, null).execute();
                }
            }
            for (AccountTrx accountTrx : accountTrxList) {
                // Entries without an id are new. Matched ones carry the existing id, and entries
                // created after existingAccountTrx ran empty were already booked in
                // accountTransaction.
                if (accountTrx.id == null) {
                    new AccountTransaction(accountTrx).execute();
                }
            }
        }

        @SuppressWarnings("unchecked")
        T result = (T) read(invoiceOrBill.getClass(), invoiceOrBill.id);
        return result;
    }

    /**
     * When no existing bookings are left, which covers every first run, the entry is booked at
     * once and gets the returned id. Otherwise an equal existing booking replaces the entry and is
     * removed from the list, so two equal 50.00 entries claim two different existing bookings
     * rather than one twice.
     */
    private AccountTrx accountTransaction(AccountTrx accountTrx, BigDecimal vatPercent, List<AccountTrx> existingAccountTrx) {
        accountTrx.setVatPercent(vatPercent);
        if (!existingAccountTrx.isEmpty()) {
            AccountTrx accountTrxFinal = accountTrx;
            accountTrx = existingAccountTrx.stream().filter(at -> equals(accountTrxFinal, at)).findFirst().orElse(accountTrxFinal);
            if (accountTrx != accountTrxFinal) {
                existingAccountTrx.remove(accountTrx);
            }
        } else {
            accountTrx.id = new AccountTransaction(accountTrx).execute();
        }
        return accountTrx;
    }

    /**
     * A bill gives null under effective reporting, otherwise zero. An invoice gives zero without a
     * VAT method and the method's rate for net or flat tax rate. Otherwise it gives its own
     * vatPercent if set, else null. Any other type gives null.
     */
    private BigDecimal getVatPercent(AbstractInvoiceOrBill<?, ?> invoiceOrBill) {
        VatMethod vatMethod = VatMethod.get(invoiceOrBill.date, invoiceOrBill.department);
        if (invoiceOrBill instanceof Bill) {
            if (vatMethod.vatMethodType == VatMethod.VatMethodType.effectiveReporting) {
                return null;
            } else {
                return BigDecimal.ZERO;
            }

        } else if (invoiceOrBill instanceof Invoice invoice) {
            if (vatMethod.vatMethodType == VatMethod.VatMethodType.none) {
                return BigDecimal.ZERO;
            } else if (vatMethod.vatMethodType == VatMethod.VatMethodType.netTaxRate || vatMethod.vatMethodType == VatMethod.VatMethodType.flatTaxRate) {
                return vatMethod.rate;
            } else if (invoice.vatPercent != null) {
                return invoice.vatPercent;
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * An invoice debits the payment account when paid or debitoren when open, and credits the
     * profit/loss account; a bill mirrors this with creditoren on the credit side. Equal accounts
     * on both sides are rejected, for example a paid invoice whose payment account is also its
     * revenue account.
     */
    private AccountTrx accountTrx(Account profitLossAccount, BigDecimal amount, T invoice) {
        AccountTrx accountTrx = new AccountTrx();
        accountTrx.type = invoice.getAccountTrxType();
        accountTrx.date = invoice.date;
        boolean isPaid = invoice.status != Invoice.InvoiceStatus.open;

        if (invoice instanceof Invoice) {
            accountTrx.sollAccount = isPaid ? invoice.account : Account.get().debitoren;
            accountTrx.habenAccount = profitLossAccount;
        } else if (invoice instanceof Bill) {
            accountTrx.sollAccount = profitLossAccount;
            accountTrx.habenAccount = isPaid ? invoice.account : Account.get().creditoren;
        }
        if (EqualsHelper.equalsById(accountTrx.sollAccount, accountTrx.habenAccount)) {
            throw new IllegalArgumentException("Soll und Haben Konto sind gleich: " + accountTrx.sollAccount.number);
        }
        accountTrx.amount = amount;

        accountTrx.order = invoice.id;
        return accountTrx;
    }

    /**
     * Uses the same sides as accountTrx, but with the account from getAccountVat instead of the
     * profit/loss account and type invoiceVat or billVat; here equal sides are not checked.
     */
    private AccountTrx vatAccountTrx(BigDecimal amount, T invoice) {
        AccountTrx accountTrx = new AccountTrx();
        accountTrx.date = invoice.date;
        boolean isPaid = invoice.status != Invoice.InvoiceStatus.open;

        if (invoice instanceof Invoice) {
            accountTrx.type = AccountTrx.AccountTrxType.invoiceVat;
            accountTrx.sollAccount = isPaid ? invoice.account : Account.get().debitoren;
            accountTrx.habenAccount = invoice.getAccountVat();
        } else if (invoice instanceof Bill) {
            accountTrx.type = AccountTrx.AccountTrxType.billVat;
            accountTrx.sollAccount = invoice.getAccountVat();
            accountTrx.habenAccount = isPaid ? invoice.account : Account.get().creditoren;
        }
        accountTrx.amount = amount;

        accountTrx.order = invoice.id;
        return accountTrx;
    }

    /**
     * With storno true the status is first set to cancelled. On an SQL repository only the status,
     * valueAccounted and valuePaid columns are written and the given object is returned. Otherwise
     * the whole object is updated and read back.
     */
    static <T extends AbstractInvoiceOrBill<?, ?>> T update(Repository repository, T order, boolean storno) {
        if (storno) {
            order.setOrderStatus(OrderStatus.cancelled);
        }
        if (repository instanceof SqlRepository sql) {
            // update only the status and the accounted and paid values
            Serializable status = (Serializable) Keys.getProperty(order.getStatusKey()).getValue(order);
            sql.execute("UPDATE " + sql.name(order.getClass()) + " SET " + sql.name(order.getKeys().getStatusKey()) + "= ?, "
                    + sql.name(order.getKeys().valueAccounted) + "= ?, " + sql.name(order.getKeys().valuePaid) + "= ? WHERE id = ?",
                    new Serializable[]{status, order.valueAccounted, order.valuePaid, order.id});
            return order;
        } else {
            repository.update(order);
            return (T) repository.read(order.getClass(), order.id);
        }
    }

    /**
     * Collects this record's bookings of its trx type or its VAT trx type. It skips negative
     * amounts, which include the negated reversals booked by AccountStornoTransaction, and
     * bookings that have an AccountStornoTrx under their own id, meaning they were already
     * reversed.
     */
    private List<AccountTrx> readExistingAccountTrx(T invoiceOrBill) {
        List<AccountTrx> readAccountTrx = repository().find(AccountTrx.class,
                By.field(AccountTrx.$.order, invoiceOrBill.id).and(By.field(AccountTrx.$.type, invoiceOrBill.getAccountTrxType()).or(By.field(AccountTrx.$.type, invoiceOrBill.getVatAccountTrxType()))));

        List<AccountTrx> existingAccountTrx = new ArrayList<>();
        for (AccountTrx accountTrx : readAccountTrx) {
            if (accountTrx.amount.signum() < 0) {
                continue;
            }

            AccountStornoTrx accountStornoTrx = repository().read(AccountStornoTrx.class, accountTrx.id);
            if (accountStornoTrx != null) {
                continue;
            }

            existingAccountTrx.add(accountTrx);
            // for paid invoices or bills take the account from the existing booking
            if (invoiceOrBill.status != Invoice.InvoiceStatus.open) {
                // Each kept booking overwrites the account, so with several the last one read
                // decides; the payment account sits on the debit side for invoices and the credit
                // side for bills.
                invoiceOrBill.account = (invoiceOrBill instanceof Invoice) ? accountTrx.sollAccount : accountTrx.habenAccount;
            }
        }
        return existingAccountTrx;
    }

    /**
     * Amounts compare by value, so 50.0 matches 50.00; vatPercent and description take no part in
     * the match.
     */
    private boolean equals(AccountTrx trx1, AccountTrx trx2) {
        return trx1.type == trx2.type
                && trx1.date.equals(trx2.date)
                && EqualsHelper.equalsById(trx1.sollAccount, trx2.sollAccount)
                && EqualsHelper.equalsById(trx1.habenAccount, trx2.habenAccount)
                && trx1.amount.compareTo(trx2.amount) == 0
                && trx1.order.equals(trx2.order);
    }

}
