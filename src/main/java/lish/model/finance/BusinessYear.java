/*
 * A fiscal year with inclusive start and end dates, a name, a currency and an optional closing
 * transaction. Bookings stay allowed until that closing transaction is set. Static helpers find
 * the year that covers a date and tell whether bookings are still allowed on that date, and
 * criteria() limits a date field in queries to the year. The transient accounts, edit mode and VAT
 * fields serve the editing of the opening balance: getAccountPairs lays out asset accounts (first
 * digit 1) on the left and liability accounts (first digit 2) on the right, and getSaldo sums the
 * balances. When a derived getter runs on the key object it returns Keys.methodOf, so MinimalJ can
 * use it as a property with the fields it depends on.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.model.common.DboBase;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class BusinessYear extends DboBase implements Code, Rendering, Validation, Comparable<BusinessYear> {
    public static final BusinessYear $ = Keys.of(BusinessYear.class);

    public Integer id;
    @NotEmpty
    @Comment("Startdatum, inklusive. Beispiel 1.1.2025")
    public LocalDate start;
    @NotEmpty
    @Comment("Enddatum, inklusive. Beispiel 31.12.2025")
    public LocalDate end;
    @Comment("2025 oder 2025/26")
    @Size(7)
    @NotEmpty
    public String name;
    @Comment("Abschliessende Gewinn-/Verlustbuchung. Nur falls leer dürfen für dieses Jahr noch Buchungen getätigt werden")
    public AccountTrx.AccountTrxRef closeTrx;
    @Size(3)
    @NotEmpty
    @Width(50)
    public String currency;
    public transient VatMethod.VatMethodType vatMethodType;
    @Size(12)
    @Comment("Erforderlich falls MwSt")
    @Visible("hasVatMethod")
    public transient String uid;

    public transient List<Account> accounts;
    public transient List<AccountPair> accountPairs;
    public transient BusinessYearEditMode businessYearEditMode;
    public transient Boolean showDelimitations;

    public transient BigDecimal saldoOpening;

    /**
     * One row of the two-column balance layout; a side stays null when its column has fewer
     * accounts than the other.
     */
    public static class AccountPair {
        public static final AccountPair $ = Keys.of(AccountPair.class);
        public Account left, right;
    }

    /**
     * Needs accounts and businessYearEditMode to be set. The two columns fill independently, so
     * row n holds the nth asset account and the nth liability account. Example: three asset
     * accounts and one liability account give three pairs, and only the first pair has a right
     * side.
     */
    public List<AccountPair> getAccountPairs() {
        int countActive = 0, countPassive = 0;
        ArrayList<AccountPair> accountPairs = new ArrayList<>();
        for (Account account : this.accounts) {
            if (businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account) || (businessYearEditMode.showAll() && account.isGroup && containsVisibleAccount(account))) {
                // Aktivkonten links, Passivkonten rechts
                int firstDigit = account.getFirstDigit();
                // Accounts whose first digit is neither 1 nor 2 are dropped, and liabilities are
                // dropped when the mode hides them.
                if (firstDigit == 1) {
                    // A new row is added only when this column has grown past every existing row.
                    if (countActive >= accountPairs.size())
                        accountPairs.add(new AccountPair());
                    accountPairs.get(countActive++).left = account;
                } else if (businessYearEditMode.showPassive() && firstDigit == 2) {
                    if (countPassive >= accountPairs.size())
                        accountPairs.add(new AccountPair());
                    accountPairs.get(countPassive++).right = account;
                }
            }
        }
        return accountPairs;
    }

    /**
     * Returns true if any shown account's number lies in the half-open range [start, endExclusive)
     * that Account.getRange gives for the group's number.
     */
    private boolean containsVisibleAccount(Account group) {
        Account.AccountRange accountRange = Account.getRange(group.number.intValue());
        for (Account account : this.accounts)
            if ((businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account))) {
                if (account.number.intValue() >= accountRange.start() && account.number.intValue() < (accountRange.endExclusive()))
                    return true;
            }
        return false;
    }

    /**
     * Mode for showing the chart of accounts: einzelfirmaVereinfacht shows only the accounts
     * relevant to a first business year and no liabilities, while kompletterKontoRahmen shows
     * every account and both columns.
     */
    public enum BusinessYearEditMode {
        einzelfirmaVereinfacht,
        kompletterKontoRahmen;

        public boolean showPassive() {
            return this != einzelfirmaVereinfacht;
        }

        public boolean showAll() {
            return this == kompletterKontoRahmen;
        }
    }

    public boolean saldoVisible() {
        return this.businessYearEditMode != BusinessYearEditMode.einzelfirmaVereinfacht && this.end != null;
    }

    @Visible("saldoVisible")
    @Decimal(2)
    public BigDecimal getSaldo() {
        // On the key object this declares accounts and accountPairs as the inputs the saldo
        // property depends on.
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "saldo", accounts, accountPairs);
        else
            return LisheaneRepository.sum(accounts.stream().filter(a -> a.isBalance() && !Boolean.TRUE.equals(a.isGroup)), a -> a.saldo);
    }

    public LocalDate getCreateDate() {
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "createDate", createDate);
        else
            return createDate.toLocalDate();
    }

    /**
     * The closing date is the creation date of the closing transaction, or null while the year is
     * open.
     */
    public LocalDate getClosingDate() {
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "closingDate", closeTrx);
        else
            return closeTrx != null ? closeTrx.createDate.toLocalDate() : null;
    }

    @Decimal(2)
    public BigDecimal getProfitLoss() {
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "profitLoss", closeTrx);
        else {
            if (closeTrx == null) return null;
            // When the closing transaction credits (haben) the profit/loss account, the sign
            // flips. Example: amount 500 with habenAccount equal to profitLoss gives -500, and
            // with any other habenAccount it gives 500.
            return EqualsHelper.equalsById(Account.get().profitLoss, closeTrx.habenAccount) ? closeTrx.amount.negate() : closeTrx.amount;
        }
    }

    public boolean hasVatMethod() {
        return vatMethodType != null && vatMethodType != VatMethod.VatMethodType.none;
    }


    /**
     * Presets the current calendar year: January 1 to December 31, named with the four-digit year.
     */
    public void init() {
        start = LocalDate.now().withMonth(1).withDayOfMonth(1);
        end = start.withMonth(12).withDayOfMonth(31);
        this.name = Integer.toString(start.getYear());
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> validationMessages = new ArrayList<>();
        // The date rules run only when both dates are set and neither is flagged as invalid input.
        if (start != null && end != null && !InvalidValues.isInvalid(start) && !InvalidValues.isInvalid(end)) {
            // Every date error is attached to $.end. Example: a start on January 1 with an end on
            // December 31 gives 0 whole years and 11 months, which is valid, while an end on March
            // 15 gives only 2 months and is rejected.
            if (end.compareTo(start) <= 0) {
                validationMessages.add(Validation.createInvalidValidationMessage($.end));
            } else if (ChronoUnit.YEARS.between(start, end) > 1) {
                validationMessages.add(Validation.createInvalidValidationMessage($.end));
            } else if (ChronoUnit.MONTHS.between(start, end) < 3) {
                validationMessages.add(Validation.createInvalidValidationMessage($.end));
            }
        }
        // Accepts names of 4 characters ("2025") or 7 characters ("2025/26"); the message goes on
        // $.start.
        if (name != null && (name.length() != 4 && name.length() != 7))
            validationMessages.add(Validation.createInvalidValidationMessage($.start));

        return validationMessages;
    }

    @Override
    public CharSequence render() {
        return name;
    }

    /**
     * Sorts in descending order of start, so sorted() lists the newest year first; a null start
     * throws.
     */
    @Override
    public int compareTo(BusinessYear businessYear) {
        return -(this.start.compareTo(businessYear.start));
    }

    /**
     * Both bounds are inclusive.
     */
    public boolean contains(@NotNull LocalDate date) {
        return !this.start.isAfter(date) && !this.end.isBefore(date);
    }

    /**
     * dateKey must be a key-object field such as X.$.date, otherwise an IllegalArgumentException
     * is thrown. The upper bound is the closing transaction's date and is added only once the year
     * is closed, so an open year also matches dates after its end.
     */
    public Criteria criteria(LocalDate dateKey) {
        if (!Keys.isKeyObject(dateKey)) throw new IllegalArgumentException();

        Criteria businessYearCriteria = By.field(dateKey, FieldOperator.greaterOrEqual, start);
        if (this.closeTrx != null) {
            businessYearCriteria = businessYearCriteria.and(By.field(dateKey, FieldOperator.lessOrEqual, closeTrx.date));
        }
        return businessYearCriteria;
    }

    /**
     * First looks for any year that covers the date (findAny, so with overlapping years it may
     * return either). Otherwise it takes the newest year that started on or before the date, so a
     * date after the last year's end still maps to that year. Returns null when the date comes
     * before every year.
     */
    public static BusinessYear getAt(LocalDate date) {
        Optional<BusinessYear> either1 = Codes.get(BusinessYear.class).stream().filter(y -> !y.start.isAfter(date) && !y.end.isBefore(date)).findAny();
        return either1.orElseGet(() -> {
            Optional<BusinessYear> either2 = Codes.get(BusinessYear.class).stream().sorted().filter(y -> !y.start.isAfter(date)).findFirst();
            return either2.orElse(null);
        });

    }

    /**
     * Bookings are allowed only strictly after the closing date of the closed year with the latest
     * end. With no closed year, every date is open.
     */
    public static boolean openAt(@NotNull LocalDate date) {
        BusinessYear lastClosedBusinessYear = Backend.execute(new GetLastClosedBusinessYear(), true);
        if (lastClosedBusinessYear != null) {
            return lastClosedBusinessYear.closeTrx.date.isBefore(date);
        }
        return true;
    }

    private static class GetLastClosedBusinessYear implements Transaction<BusinessYear> {
        private static final long serialVersionUID = 1L;

        @Override
        public BusinessYear execute() {
            // Closed years, ordered by end descending and limited to one, give the most recently
            // ending closed year, or null.
            List<BusinessYear> closedBusinessYears = repository().find(BusinessYear.class, By.field($.closeTrx, FieldOperator.notEqual, null).order($.end, false).limit(1));
            return closedBusinessYears.isEmpty() ? null : closedBusinessYears.get(0);
        }
    }

    public static class GetLastOpenBusinessYear implements Transaction<BusinessYear> {
        private static final long serialVersionUID = 1L;

        @Override
        public BusinessYear execute() {
            // Open years, ordered by end descending, give the latest open year, or null when every
            // year is closed or none exists.
            List<BusinessYear> closedBusinessYears = repository().find(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null).order(BusinessYear.$.end, false).limit(1));
            return closedBusinessYears.isEmpty() ? null : closedBusinessYears.get(0);
        }
    }
}
