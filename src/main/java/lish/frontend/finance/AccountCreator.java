/*
 * Editor that creates a new account in one backend transaction, optionally together with a bank
 * account and an opening balance for a business year. The form edits an AccountEditModel that
 * wraps the account, the chosen account type, the bank details, the opening balance and the known
 * accounts. Choosing an account type recomputes a free account number and replaces the bank
 * account. Validation rejects numbers that are out of range, too long, already used or outside the
 * group the type requires. When an opening balance is booked, the proprietor account's opening
 * entry is raised by the same amount.
 */
package lish.frontend.finance;

import static lish.frontend.finance.AccountCreator.AccountEditModel.$;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lish.frontend.finance.AccountCreator.AccountEditModel;
import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.frontend.util.MoneyFormElement;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.mock.Mocking;

public class AccountCreator extends Editor<AccountEditModel, Account> implements Mocking {

    /**
     * When true, the type is limited to bank and cash and the form starts as a bank account.
     */
    private final boolean onlyBalanceAccount;
    protected final BusinessYear businessYear;

    public AccountCreator(BusinessYear businessYear) {
        this(businessYear, false);
    }
    
    public AccountCreator(BusinessYear businessYear, boolean onlyBalanceAccount) {
        this.businessYear = businessYear;
        this.onlyBalanceAccount = onlyBalanceAccount;
    }

    @Override
    protected AccountEditModel createObject() {
        AccountEditModel editModel = new AccountEditModel();
        editModel.account.currency = Settings.get().currency;
        editModel.openingSaldo = BigDecimal.ZERO;
        
        // Known accounts come from the business year if it has any loaded, otherwise from the
        // cached account codes. The duplicate check and free-number search both use this list.
        editModel.accounts = businessYear == null || businessYear.accounts == null ? Codes.get(Account.class) : businessYear.accounts;
        
        if (onlyBalanceAccount) {
            editModel.accountType = AccountType.bank;
            // The account type is set to bank before the number search, because the search takes
            // its group from the model's current type.
            editModel.account.number = editModel.findFreeAccountNumber(AccountType.bank);
            editModel.bankAccount = new BankAccount();
        }

        return editModel;
    }

    protected Form<AccountEditModel> createForm() {
        Form<AccountEditModel> form = new Form<>(true, 3, 90);

        Object type = $.accountType;
        if (onlyBalanceAccount) {
            // NO_NULL_STRING gives the combo box no empty entry, so a balance account always has
            // bank or cash selected.
            type = new ComboBoxFormElement<>($.accountType, List.of(AccountType.bank, AccountType.cash), ComboBoxFormElement.NO_NULL_STRING);
        }
        form.line(type, "");
        form.line($.account.number, $.account.name, $.account.name);

        // The opening balance field appears only when the business year is already persisted,
        // matching the condition in save.
        if (businessYear != null && businessYear.id != null) {
            form.line(new MoneyFormElement($.openingSaldo, true), "", "");
        }
        form.line($.bankAccount.iban, $.bankAccount.bank);
        
        // Switching to bank creates a new, empty BankAccount. Any other type removes the bank
        // details.
        Form.PropertyUpdater<AccountType, BankAccount, AccountEditModel> bankAccountUpdater = (type2, object) -> type2 == AccountType.bank ? new BankAccount() : null;
        // Changing the type recomputes the number, or null for a type without a group, e.g.
        // profitLoss.
        form.addDependency($.accountType, ($type, $object) -> $object.findFreeAccountNumber($type), $.account.number);
        form.addDependency($.accountType, bankAccountUpdater, $.bankAccount);
        return form;
    }
    
    @Override
    protected void validate(AccountEditModel editModel, List<ValidationMessage> validationMessages) {
        Integer number = editModel.account.number;
        if (number != null && editModel.accountType != null) {
            // The number must lie at or above the first non-group number and have no more digits
            // than accountNumberLength. With a length of 4, 12345 fails this test.
            if (editModel.account.number >= Account.get().getNonGroupAccountNumberStart() && String.valueOf(number).length() <= Account.get().accountNumberLength) {
                // A number already present in the known accounts is invalid, whatever the type.
                Optional<Account> existingAccount = editModel.accounts.stream().filter(a -> a.number.equals(number)).findAny();
                if (existingAccount.isPresent()) { // Kontonummer kommt bereits vor
                    validationMessages.add(Validation.createInvalidValidationMessage(AccountEditModel.$.account.number));
                } else {
                    AccountType accountType = editModel.accountType;
                    // Cash and bank accounts must fall inside the liquid group's range.
                    // Profit/loss accounts must satisfy isProfitLoss.
                    if (accountType == AccountType.cash || accountType == AccountType.bank) {
                        Account accountRange = Account.get().liquidGroup;
                        if (!accountRange.contains(editModel.account)) {
                            validationMessages.add(Validation.createInvalidValidationMessage(AccountEditModel.$.account.number));
                        }
                    } else if (accountType == AccountType.profitLoss){
                        if (!editModel.account.isProfitLoss()) {
                            validationMessages.add(Validation.createInvalidValidationMessage(AccountEditModel.$.account.number));
                        }
                    }                    
                }
            } else {
                validationMessages.add(Validation.createInvalidValidationMessage(AccountEditModel.$.account.number));
            }

        }
    }

    @Override
    protected Account save(AccountEditModel editModel) {
        // Everything inside runs as one backend transaction, so the account, bank account and
        // opening entries are written together.
        Backend.execute((Transaction<Void> & Serializable) () -> {
            editModel.account.id = (Integer) Backend.getInstance().getRepository().insert(editModel.account);
            if (editModel.bankAccount != null) {
                // The bank account takes the id the account received on insert, so both share one
                // key; AccountEditor reads it back by that id.
                editModel.bankAccount.id = editModel.account.id;
                Backend.getInstance().getRepository().insert(editModel.bankAccount);
            }

            if (businessYear != null && businessYear.id != null) {
                // An empty opening balance books nothing, but the opening-transaction check below
                // still runs.
                if (!EmptyObjects.isEmpty(editModel.openingSaldo)) {
                    Account opening = Account.get().opening;
                    editModel.account.updateOpening(businessYear, editModel.openingSaldo, opening);

                    Account proprietorAccount = Account.get().proprietor;
                    AccountTrx openingTransaction = proprietorAccount.getOpeningTransaction(businessYear);
                    // The proprietor's opening amount becomes its existing opening amount plus the
                    // new balance, e.g. 500 existing and 200 new give 700. With no existing entry,
                    // the new balance alone is booked.
                    proprietorAccount.updateOpening(businessYear, editModel.openingSaldo.add(openingTransaction != null ? openingTransaction.amount : BigDecimal.ZERO), opening);
                }
                assertSingleOpeningTransaction(businessYear);
            }

            return null;
        });
        // These assignments affect only the returned object in memory, after the transaction has
        // finished.
        editModel.account.bankAccount = editModel.bankAccount;
        editModel.account.saldo = editModel.openingSaldo;
        return editModel.account;
    }
    
    /**
     * The results are discarded, so whatever this method checks happens inside
     * getOpeningTransaction. Only accounts whose first digit is at most 2 are visited.
     */
    public static void assertSingleOpeningTransaction(BusinessYear businessYear) {
        List<Account> accounts = Backend.getInstance().getRepository().find(Account.class, By.all());
        accounts.stream().filter(a -> a.getFirstDigit() <= 2).forEach(a -> a.getOpeningTransaction(businessYear));
    }
    
    @Override
    public void mock() {
        AccountEditModel object = this.getObject();
        object.accountType = AccountType.bank;
        object.account.number = object.findFreeAccountNumber(object.accountType);
        object.bankAccount = new BankAccount();
        object.bankAccount.mock();
        // The mock balance is a whole number from 0 to 999.
        object.account.saldo = BigDecimal.valueOf((int) (Math.random() * 100 * 10));
        objectChanged();
    }
    
    public static class AccountEditModel {
        
        /**
         * Keys template used to name this model's properties in form lines, dependencies and
         * validation messages.
         */
        public static final AccountEditModel $ = Keys.of(AccountEditModel.class);
        
        @NotEmpty
        public AccountType accountType;
        
        public Boolean isBankAccount;
        
        public enum AccountType {cash, bank, profitLoss};
        
        public Account account = new Account();
        
        public transient BigDecimal openingSaldo;
        
        @Enabled("isBankAccount")
        public BankAccount bankAccount;
        
        /**
         * Known accounts used by the duplicate check and the free-number search. Transient, so it
         * is excluded from Java serialization.
         */
        public transient List<Account> accounts;

        public boolean isBankAccount() {
            return accountType == AccountType.bank;
        }
        
        // the group is taken from the model's current account type, not from the argument
        public Integer findFreeAccountNumber(AccountType bank) {
            // Starting at the group's range start, the search steps up until no known account has
            // the number. If 1000 and 1001 are taken, 1002 is returned.
            Integer accountNumber = getGroupNumber(accountType);
            
            if (accountNumber != null) {
                AtomicInteger ai = new AtomicInteger(Account.getRange(accountNumber).start());
                while ((this.accounts).stream().anyMatch(a -> a.number.equals(ai.get()))) {
                    ai.addAndGet(1);
                }
                return ai.get();
            }

            // Types without a group, including profitLoss and null, give no proposal.
            return null;
        }
        
        private Integer getGroupNumber(AccountType accountType) {
            if (accountType == AccountType.cash || accountType == AccountType.bank) {
                return Account.get().liquidGroup.number;
            }
            
            return null;
        }
    }
}
