/*
 * Ledger account whose number's first digit sets its role: 1 is active, 2 is passive and 3 to 8
 * are profit and loss. Group accounts cover a block of numbers that `getRange` works out from the
 * configured start of non-group numbers. `saldo` keeps the current balance, with positive meaning
 * debit (soll) and negative meaning credit (haben). The soll and haben getters split that one
 * signed value into two columns. Balances at a given date come from the running saldo stored on
 * the last transaction up to that date. Openings are opening-type transactions dated at the
 * business year's start, and `updateOpening` replaces them by cancelling the old one and booking a
 * new one.
 */
package lish.model.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.admin.Settings;
import lish.model.common.Dbo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadOneTransaction;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class Account extends Dbo implements Code, Rendering, Validation {
    public static final Account $ = Keys.of(Account.class);

    /**
     * Half-open range of account numbers: start is included and endExclusive is not.
     */
    public record AccountRange(int start, int endExclusive) {

        /**
         * Passing this null to `getAccounts` drops the active filter.
         */
        public static final Boolean ACTIVE_AND_INACTIVE = null;

        public boolean contains(int number) {
            return start <= number && endExclusive > number;
        }

        public boolean contains(Account account) {
            return contains(account.number);
        }

        /**
         * Fetches the range's accounts ordered by number. The intersection cast makes the lambda
         * serializable.
         */
        public List<Account> getAccounts(Boolean active) {
            Criteria criteriaActive = active != null ? By.field(Account.$.active, active) : By.ALL;
            return Backend.execute((Transaction<List<Account>> & Serializable)() ->
                    Backend.getInstance().getRepository().find(Account.class,
                            By.field(Account.$.number, FieldOperator.greaterOrEqual, start).and(
                                    By.field(Account.$.number, FieldOperator.less, endExclusive)).and(
                                    criteriaActive).order(Account.$.number)), true);

        }
    }

    public Integer id;

    @Width(70)
    @NotEmpty
    @Comment("1: Aktiven, 2: Passiven, 3-9: Erfolgskonten")
    public Integer number;

    /**
     * On the key object `$` this returns a key for the computed property instead of a value, so
     * the property can be referenced like a field.
     */
    @Width(70)
    public String getNumberString() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "numberString");
        } else {
            return Integer.toString(number);
        }
    }

    @NotEmpty
    public Boolean isGroup = false;

    @NotEmpty
    public Boolean essential = false;

    @Size(255)
    @Width(250)
    @NotEmpty
    public String name;

    @Size(3)
    @NotEmpty
    @Width(50)
    public String currency;

    /**
     * Debit column: a saldo of 250 gives 250, while 0, a negative saldo or null gives null.
     */
    @Decimal(2)
    public BigDecimal getSoll() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "soll");
        } else {
            return saldo != null && saldo.signum() > 0 ? saldo : null;
        }
    }

    /**
     * Like `getSoll`, but a zero or negative saldo yields 0 instead of null.
     */
    @Decimal(2)
    public BigDecimal getSoll0() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "soll0");
        } else {
            return saldo != null && saldo.signum() >= 0 ? saldo : BigDecimal.ZERO;
        }
    }

    public void setSoll0(BigDecimal soll) {
        saldo = soll;
    }

    /**
     * Credit column: a saldo of -250 gives 250; 0, positive or null gives null.
     */
    @Decimal(2)
    public BigDecimal getHaben() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "haben");
        } else {
            return saldo != null && saldo.signum() < 0 ? saldo.negate() : null;
        }
    }

    /**
     * A saldo of exactly 0 gives 0 here.
     */
    @Decimal(2)
    public BigDecimal getHaben0() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "haben0");
        } else {
            return saldo != null && saldo.signum() <= 0 ? saldo.negate() : null;
        }
    }

    /**
     * Credit amounts are stored negated, so entering 250 sets `saldo` to -250.
     */
    public void setHaben0(BigDecimal haben) {
        saldo = haben != null ? haben.negate() : null;
    }

    @Override
    public CharSequence render() {
        return getNumberString() + " - " + name;
    }

    @Comment("Saldo in Basiswährung")
    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal saldo = BigDecimal.ZERO;

    @Comment("Saldo in Währung des Kontos")
    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal saldoCcy = BigDecimal.ZERO;

    /**
     * Reads the running balance recorded on the latest transaction up to the date, taking the soll
     * or haben figure by which side this account was on. With no transaction, the balance is 0.
     */
    public BigDecimal getSaldo(Repository repository, LocalDate date) {
        AccountTrx lastAccountTrx = getLastAccountTrxBefore(repository, date);
        if (lastAccountTrx != null) {
            boolean isSoll = EqualsHelper.equalsById(this, lastAccountTrx.sollAccount);
            return isSoll ? lastAccountTrx.sollAccountSaldo : lastAccountTrx.habenAccountSaldo;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * When the account's currency is the tenant currency, both balances are the same. Otherwise
     * the currency balance is read from the `AccountTrxCcy` that shares the transaction's id.
     */
    public BigDecimal getSaldoCcy(Repository repository, LocalDate date) {
        if (Settings.get().currency.equals(currency)) {
            return getSaldo(repository, date);
        } else {
            AccountTrx lastAccountTrx = getLastAccountTrxBefore(repository, date);
            if (lastAccountTrx != null) {
                boolean isSoll = EqualsHelper.equalsById(this, lastAccountTrx.sollAccount);
                AccountTrxCcy lastAccountTrxCcy = repository.read(AccountTrxCcy.class, lastAccountTrx.id);
                return isSoll ? lastAccountTrxCcy.sollAccountSaldoCcy : lastAccountTrxCcy.habenAccountSaldoCcy;
            } else {
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * The date is inclusive. Transactions on the same date are ordered by descending id, so the
     * highest id wins.
     */
    private AccountTrx getLastAccountTrxBefore(Repository repository, LocalDate date) {
        List<AccountTrx> lastTransactionList = repository.find(AccountTrx.class,
                By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, date)
                        .and(By.field(AccountTrx.$.sollAccount, this).or(By.field(AccountTrx.$.habenAccount, this)))
                        .order(AccountTrx.$.date, false).order(AccountTrx.$.id, false).limit(1));
        return !lastTransactionList.isEmpty() ? lastTransactionList.get(0) : null;
    }

    /**
     * Loads the account with this number through a backend transaction, matching on number instead
     * of id.
     */
    public static Account get(int number) {
        ReadOneTransaction<Account> transaction = new ReadOneTransaction<>(Account.class, By.field($.number, number), false);
        return Backend.execute(transaction, true);
    }

    /**
     * Pads the number to six characters with NUL characters: "12" becomes "12" followed by four
     * NULs, which sorts before "1200" because NUL is lower than '0'.
     */
    public String getSortString() {
        return StringUtils.padRight(Integer.toString(number), 6, '\0');
    }

    // Helpers
    public int getFirstDigit() {
        // Divides by 10 until one digit is left, so 4520 gives 4; numbers below 10 are returned
        // unchanged.
        int digit = number;
        while (digit > 9) {
            digit /= 10;
        }
        return digit;
    }

    public static AccountRange getRange(int accountGroupNumber) {
        return getRange(accountGroupNumber, get().getNonGroupAccountNumberStart());
    }

    /**
     * Multiplies the group number by 10 until it reaches the non-group start. For group 10 with
     * start 1000, rangeStart goes 10, 100, 1000 while the size goes 1, 10, 100, giving [1000,
     * 1100). A group number already at or above the start gives a range of one number.
     */
    public static AccountRange getRange(int accountGroupNumber, int nonGroupAccountNumberStart) {
        int rangeStart = accountGroupNumber;
        int rangeSize = 1;
        while (rangeStart < nonGroupAccountNumberStart) {
            rangeStart *= 10;
            rangeSize *= 10;
        }
        int rangeEnd = rangeStart + rangeSize;
        return new AccountRange(rangeStart, rangeEnd);
    }

    /**
     * Only a group account may be asked this; any other account throws IllegalArgumentException.
     * The range comes from `getRange` with the configured non-group start.
     */
    public boolean contains(@NotNull Account account) {
        if (!isGroup) {
            throw new IllegalArgumentException("Konto ist keine Gruppe");
        }
        AccountRange accountRange = getRange(this.number);
        return accountRange.contains(account.number);
    }

    public boolean isBalance() {
        return getFirstDigit() <= 2;
    }

    /**
     * First digits 3 through 8 count as profit and loss, and 9 is excluded.
     */
    public boolean isProfitLoss() {
        return getFirstDigit() >= 3 && getFirstDigit() < 9;
    }

    public boolean isTenantCurrency() {
        return StringUtils.equals(currency, Settings.get().currency);
    }

    public static AccountConfiguration get() {
        return lish.model.common.Code.getInstance(AccountConfiguration.class);
    }

    // transient
    public transient boolean bold = false;

    /**
     * Rendered bold when the transient `bold` flag is set or the account is a group.
     */
    public Collection<FontStyle> getFontStyles() {
        return bold || Boolean.TRUE.equals(isGroup) ? BOLD : null;
    }

    //transient
    public transient BankAccount bankAccount;

    // Validation
    @Override
    public List<ValidationMessage> validate() {
        // A null currency passes this check; only a currency outside the tenant's active
        // currencies is reported.
        List<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();
        if ((currency != null && !Settings.get().getActiveCurrencies().contains(currency))) {
            validationMessages.add(Validation.createInvalidValidationMessage(Account.$.currency));
        }
        return validationMessages;
    }

    // Open transaction methods
    @Nullable
    public AccountTrx getOpeningTransaction(@Nullable BusinessYear businessYear) {
        // A null business year gives null without querying.
        if (businessYear == null) {
            return null;
        }
        return Backend.execute((Transaction<AccountTrx> & Serializable) () -> {
            // Active accounts (first digit 1) carry their opening on the soll side and all others
            // on the haben side, mirroring how `updateOpening` books it.
            boolean active = getFirstDigit() == 1;
            final List<AccountTrx> trxs = Backend.getInstance().getRepository().find(AccountTrx.class,
                    By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.opening).
                            and(businessYear.criteria(AccountTrx.$.date)).
                            and(By.field(active ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount, this)));
            // keep openings that are not cancelled and have a non-negative amount
            List<AccountTrx> filteredTrxs = trxs.stream().filter((t) ->
                            Backend.getInstance().getRepository().read(AccountStornoTrx.class, t.id) == null && t.amount.signum() >= 0)
                    .toList();
            // After dropping cancelled openings (those with an `AccountStornoTrx` of the same id)
            // and negative amounts, at most one opening may remain per year.
            if (filteredTrxs.size() > 1) {
                throw new IllegalStateException("Business year " + businessYear.name + " has " + filteredTrxs.size() +
                        " opening transactions on account " + number + " (id: " + id + ")");
            }
            return !filteredTrxs.isEmpty() ? filteredTrxs.get(0) : null;
        }, true);
    }

    /**
     * The opening amount is stored as a positive value, so it is negated for non-active accounts;
     * an opening of 500 on a passive account gives -500, matching the sign of `saldo`.
     */
    public @NotNull BigDecimal getOpeningSaldo(@NotNull BusinessYear businessYear) {
        final AccountTrx openingTransaction = getOpeningTransaction(businessYear);
        if (openingTransaction == null) {
            return BigDecimal.ZERO;
        } else {
            BigDecimal amount = openingTransaction.amount;
            return getFirstDigit() == 1 ? amount : amount.negate();
        }
    }

    /**
     * Set the new opening. An existing opening that differs is cancelled.
     */
    public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount,
                              @NotNull Account openingAccount) {
        updateOpening(businessYear, amount, openingAccount, businessYear);
    }

    /**
     * Set the new opening. An existing opening that differs is cancelled.
     *
     * @param preEditBusinessYear the business year in which to look for the existing opening transaction
     */
    public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount,
                              @NotNull Account openingAccount, @Nullable BusinessYear preEditBusinessYear) {
        // Openings are booked only as non-negative amounts, and only on balance accounts (first
        // digit 1 or 2); anything else throws IllegalArgumentException.
        if (amount.signum() < 0) {
            throw new IllegalArgumentException();
        }
        if (!isBalance()) {
            throw new IllegalArgumentException();
        }
        final boolean active = getFirstDigit() == 1;
        // The old opening is searched in `preEditBusinessYear`, so moving a year's start finds the
        // opening under its former range.
        final AccountTrx oldOpeningTransaction = preEditBusinessYear != null ? getOpeningTransaction(preEditBusinessYear) : null;
        // Books only when something changes. With no old opening, a non-zero amount is booked. An
        // old opening is replaced if its amount or date differs. For example, an old 100 at the
        // year start with a new 100 does nothing, while a new 80 cancels the old one and books 80.
        if (oldOpeningTransaction == null && amount.signum() != 0 || oldOpeningTransaction != null &&
                (oldOpeningTransaction.amount.compareTo(amount) != 0 || oldOpeningTransaction.date.compareTo(businessYear.start) != 0)) {
            if (oldOpeningTransaction != null) {
                // The old opening is cancelled before the new one is booked, so at most one
                // uncancelled opening remains for `getOpeningTransaction`.
                new AccountStornoTransaction(oldOpeningTransaction.id, oldOpeningTransaction.date, null).execute();
            }
            AccountTrx accountTrx = new AccountTrx();
            accountTrx.type = AccountTrx.AccountTrxType.opening;
            accountTrx.date = businessYear.start;
            accountTrx.amount = amount;
            // The opening account takes the other side: it is credited for an active account and
            // debited for a passive one.
            accountTrx.sollAccount = active ? this : openingAccount;
            accountTrx.habenAccount = active ? openingAccount : this;
            new AccountTransaction(accountTrx).execute();
        }
    }
}
