/*
 * Edits the opening balances of a selected business year that has no closing transaction.
 * selectionChanged stores the selected year and enables the action. createObject then looks up the
 * end of the latest other year and fills the year with cloned active balance accounts carrying
 * their opening saldo. Those accounts are paired for a two-column table. Each row edit recomputes
 * the enclosing group totals and, in einzelfirmaVereinfacht mode, the proprietor's equity, then
 * refreshes the table. Validation requires a zero total and a start after the previous year's end;
 * saving runs UpdateBusinessYearTransaction on the backend.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.common.Dbo;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.BusinessYear.AccountPair;
import lish.model.finance.BusinessYear.BusinessYearEditMode;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class BusinessYearEditor extends Editor.SimpleEditor<BusinessYear> implements TablePage.ObjectAction<BusinessYear> {

    /**
     * The selected year set by selectionChanged; createObject fills and returns this same
     * instance, so the editor works directly on the selection.
     */
    protected BusinessYear businessYear;
    /**
     * Kept so row change listeners and the footer's account creator can push recomputed
     * accountPairs back into the table.
     */
    protected TableFormElement<AccountPair> accountTableFormElement;
    /**
     * End of the latest business year other than the edited one, or null when none exists;
     * validate uses it to reject overlapping start dates.
     */
    protected LocalDate lastBusinessYearEnd;

    public BusinessYearEditor() {
        // Stays disabled until selectionChanged receives an open year.
        setEnabled(false);
    }

    @Override
    public void selectionChanged(BusinessYear businessYear) {
        this.businessYear = businessYear;
        // A null selection or a year with a closing transaction keeps the action disabled.
        setEnabled(businessYear != null && businessYear.closeTrx == null);
    }

    @Override
    protected BusinessYear createObject() {
        // Requires selectionChanged to have set a non-null year, since both the lookup and the
        // edits use it.
        initLastBusinessYearEnd();
        businessYear.businessYearEditMode = BusinessYearEditMode.kompletterKontoRahmen;
        init(businessYear);
        // Either side of a pair may be null and is skipped; each present side gets its opening
        // saldo written again.
        businessYear.accountPairs.forEach(p -> {
            if (p.left != null) {
                p.left.saldo = p.left.getOpeningSaldo(businessYear);
            }
            if (p.right != null) {
                p.right.saldo = p.right.getOpeningSaldo(businessYear);
            }
        });
        return businessYear;
    }

    protected void init(BusinessYear businessYear) {
        // Profit/loss and the private account are excluded by id from the opening balance list.
        List<Integer> notRelevantAccountIs = List.of(Account.get().profitLoss.id, Account.get().privateAccount.id);
        // Cloning keeps saldo edits off the objects returned by Codes.get; the list from toList is
        // unmodifiable, which is why the footer copies it before adding an account.
        businessYear.accounts = Codes.get(Account.class)
                .stream()
                .filter(Account::isBalance)
                .filter(Dbo::isActive)
                .filter(a -> !notRelevantAccountIs.contains(a.id))
                .map(CloneHelper::clone)
                .sorted(Comparator.comparing(Account::getSortString))
                .map(CloneHelper::clone)
                .toList();
        businessYear.accounts.stream().forEach(a -> a.bankAccount = Codes.get(BankAccount.class, a.id));
        // Opening saldos are set before the pairs are built from these accounts.
        businessYear.accounts.stream().forEach(a -> a.saldo = a.getOpeningSaldo(businessYear));
        businessYear.accountPairs = businessYear.getAccountPairs();
    }

    protected void initLastBusinessYearEnd() {
        // Sorting by end descending and taking the first result yields the latest other year.
        BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.id, FieldOperator.notEqual, businessYear.id).order(BusinessYear.$.end, false));
        lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
    }

    protected Form<BusinessYear> createForm() {
        Form<BusinessYear> form = new Form<>(true, 22, 25);

        StringFormElement name = new StringFormElement(BusinessYear.$.name, 1);
        // The placeholder is set only when the component is a JsonTextField; other components get
        // none.
        if (name.getComponent() instanceof JsonTextField jsonTextField) {
            String placeholder = Resources.getPropertyName(Keys.getProperty(BusinessYear.$.name), "placeHolder");
            jsonTextField.setPlaceholder(placeholder);
        }
        // The total is read-only here; validate requires it to be zero before saving.
        BigDecimalFormElement saldo = new BigDecimalFormElement(BusinessYear.$.getSaldo(), true);
        saldo.setEnabled(false);
        LisheaneFrontend.setCssClass(saldo.getComponent(), "textAlignRight");

        FormElementList line = new FormElementList();
        var start = businessYear.id == null ? BusinessYear.$.start : BusinessYear.$.start;
        // Widths 4+2+2+2+10+2 fill the form's 22 columns.
        line.add(name, 4).add("", 2).add(start, 2).add(BusinessYear.$.end, 2).add("", 10).add(saldo, 2);
        form.line(line.toArray());
        form.group("accounts");

        // The mode selector appears only for a year without an id.
        if (businessYear.id == null) {
            EnumFormElement<BusinessYearEditMode> businessYearEditMode = new EnumFormElement<>(BusinessYear.$.businessYearEditMode, false);

            // The mode element is listed twice to take two cells, and nine empty strings fill the
            // rest of the line.
            form.line(businessYearEditMode, businessYearEditMode, "", "", "", "", "", "", "", "", "");
        }
        form.addTitle("Eröffnungssaldo");
        form.setIgnoreCaption(true);
        accountTableFormElement = new TableFormElement<>(BusinessYear.$.accountPairs, new AccountTableRowFormFactory(), true);
        form.line(accountTableFormElement);

        buildVat(form);

        // A mode change recalculates the proprietor account and rebuilds accountPairs, the
        // dependent property the form then refreshes.
        form.addDependency(BusinessYear.$.businessYearEditMode, (mode, old) -> updateAccounts(mode), BusinessYear.$.accountPairs);

        return form;
    }

    protected void buildVat(Form<BusinessYear> form) {
        // hook for overwrite
    }

    /**
     * Reads the current mode from businessYear rather than from the argument.
     */
    private List<AccountPair> updateAccounts(BusinessYearEditMode mode) {
        updateProprietorAccount();
        return businessYear.getAccountPairs();
    }

    public int getHeight() {
        return 700;
    }

    /**
     * Non-group rows get an editable MoneyFormElement; group rows get a read-only right-aligned
     * money element.
     */
    private FormElement<?> createBigDecimalFormElement(BigDecimal key, boolean editable) {
        return editable ? new MoneyFormElement(key, editable) : LisheaneForm.moneyRight(key);
    }

    /**
     * Sets every account whose number equals the group number to the sum of saldos in the group's
     * range, then recurses on the parent group by dropping the last digit. Example: 102 is summed,
     * then 10, then 1; recursion stops below 10.
     */
    private void updateGroupSaldo(int accountGroupNumber) {
        Account.AccountRange range = Account.getRange(accountGroupNumber);
        BigDecimal saldo = LisheaneRepository.sum(businessYear.accounts.stream().filter(
                a -> a.number.intValue() >= range.start() && a.number.intValue() < range.endExclusive()
            ), a -> a.saldo);

        businessYear.accounts.stream().filter(account -> account.number.equals(accountGroupNumber)).forEach(account -> account.saldo = saldo);
        if (accountGroupNumber >= 10) {
            updateGroupSaldo(accountGroupNumber / 10);
        }
    }

    /**
     * In einzelfirmaVereinfacht mode only, left non-group saldos of first-year-relevant accounts
     * are summed, other left non-group accounts and every right account are zeroed, and the
     * negated sum goes to the proprietor. Example: relevant 5000 and 3000 give the proprietor
     * -8000. A zero sum writes no proprietor saldo.
     */
    private void updateProprietorAccount() {
        if (businessYear.businessYearEditMode == BusinessYearEditMode.einzelfirmaVereinfacht) {
            BigDecimal eigenkapital = BigDecimal.ZERO;
            for (AccountPair ap : businessYear.accountPairs) {
                if (ap.left != null && !ap.left.isGroup) {
                    if (Account.get().isFirstBusinessYearRelevant(ap.left)) {
                        eigenkapital = eigenkapital.add(ap.left.saldo);
                    } else {
                        ap.left.saldo = BigDecimal.ZERO;
                        // Parent group totals follow the zeroed account.
                        updateGroupSaldo(ap.left.number / 10);
                    }
                }
                if (ap.right != null) {
                    ap.right.saldo = BigDecimal.ZERO;
                }
            }
            if (eigenkapital.signum() != 0) {
                Account account = Account.get().proprietor;
                for (Account a : businessYear.accounts) {
                    // The proprietor is matched by number, not by id.
                    if (a.number.equals(account.number)) {
                        a.saldo = eigenkapital.negate();
                        updateGroupSaldo(a.number / 10);
                    }
                }
            }
        }
    }

    @Override
    protected void validate(BusinessYear businessYear, List<ValidationMessage> validationMessages) {
        if (businessYear.getSaldo().signum() != 0) {
            validationMessages.add(Validation.createInvalidValidationMessage(BusinessYear.$.getSaldo()));
        }
        // Equal dates are also rejected; the check is skipped when no other year exists.
        if (lastBusinessYearEnd != null && businessYear.start.compareTo(lastBusinessYearEnd) <= 0) {
            validationMessages.add(Validation.createInvalidValidationMessage(BusinessYear.$.start));
        }
    }

    @Override
    protected BusinessYear save(BusinessYear businessYear) {
        return Backend.execute(new UpdateBusinessYearTransaction(businessYear));
    }

    @Override
    protected void finished(BusinessYear result) {
        // Clears the cached business years so later reads reflect the saved change.
        Codes.invalidateCodeCache(BusinessYear.class);
        super.finished(result);
    }

    /**
     * Factory to create a row in the table with account pairs.
     */
    protected class AccountTableRowFormFactory implements TableFormElement.TableRowFormFactory<AccountPair> {

        @SuppressWarnings("unchecked")
		@Override
        public Form<AccountPair> create(AccountPair account, int row, boolean editable) {
            FormElementList line = new FormElementList();
            line.add(Form.readonly(AccountPair.$.left.number), 1).add(Form.readonly(AccountPair.$.left.name), 7);
            line.add(account.left != null ? createBigDecimalFormElement(AccountPair.$.left.getSoll0(), !account.left.isGroup) : "", 2);
            line.add("", 2);
            line.add(Form.readonly(AccountPair.$.right.number), 1).add(Form.readonly(AccountPair.$.right.name), 7);
            line.add(account.right != null ? createBigDecimalFormElement(AccountPair.$.right.getHaben0(), !account.right.isGroup) : "", 2);

            Form<AccountPair> form = new Form<AccountPair>(true, line.size(), 25) {
                @Override
                public void setChangeListener(ChangeListener<Form<?>> changeListener) {
                    // Before the original listener is notified, each edit recomputes the parent
                    // group totals of the changed sides and the proprietor account. It then
                    // reloads the table from the editor's current pairs.
                    super.setChangeListener(source -> {
                        if (account.left != null) {
                            updateGroupSaldo((account.left.number / 10));
                            updateProprietorAccount();
                        }
                        if (account.right != null) {
                            updateGroupSaldo((account.right.number / 10));
                        }
                        accountTableFormElement.setValue(BusinessYearEditor.this.getObject().accountPairs);
                        changeListener.changed(source);
                    });
                }
            };
            form.setIgnoreCaption(true);

            form.line(line.toArray());

            return form;
        }

        @Override
        public Frontend.IComponent createFooter() {
            // A newly created account goes into a mutable copy of the list, which is resorted.
            // Group totals and pairs are then rebuilt, and the table is set with a change event.
            AccountCreator accountCreator = new AccountCreator(businessYear, true);
            accountCreator.setFinishedListener(account -> {
                businessYear.accounts = new ArrayList<>(businessYear.accounts);
                businessYear.accounts.add(account);
                businessYear.accounts.sort(Comparator.comparing(Account::getSortString));
                updateGroupSaldo(account.number / 10);
                businessYear.accountPairs = businessYear.getAccountPairs();
                updateProprietorAccount();
                accountTableFormElement.setValueAndFireChange(businessYear.accountPairs);
            });
            return TableFormElement.TableRowFormFactory.createFooter(List.of(accountCreator), 5, 100);
        }
    }

    /**
     * Runs on the backend: saves the edited year, then for each stored balance account updates the
     * opening booking of the edited account with the same id.
     */
    public record UpdateBusinessYearTransaction(BusinessYear businessYear) implements Transaction<BusinessYear> {
        @Override
        public BusinessYear execute() {
            // The stored state is read before update overwrites it and is passed to each account's
            // updateOpening.
            BusinessYear preEditBusinessYear = repository().read(BusinessYear.class, businessYear.id);
            update(businessYear);
            Account openingAccount = Account.get().opening;
            for (Account account : repository().find(Account.class, BusinessYearCreator.OpenBusinessYearTransaction.BALANCE_ACCOUNTS)) {
                businessYear.accounts.stream().filter(a -> EqualsHelper.equalsById(account, a)).findFirst().ifPresent(a ->
                        updateOpening(a, openingAccount, a.getFirstDigit() == 1, preEditBusinessYear)
                );
            }
            // Called after every opening has been updated, so the check sees the final state.
            AccountCreator.assertSingleOpeningTransaction(businessYear);
            return businessYear;
        }

		public void updateOpening(Account account, Account openingAccount, boolean active, BusinessYear preEditBusinessYear) {
			// Accounts whose first digit is 1 use their Soll amount and all others their Haben
			// amount. Example: 1020 uses getSoll0, 2000 uses getHaben0.
			BigDecimal amount = active ? account.getSoll0() : account.getHaben0();
			account.updateOpening(businessYear, amount, openingAccount, preEditBusinessYear);
		}
    }
}
