/*
 * Shows closing balances for a selected open business year and closes it. createObject fills the
 * selected year with cloned active balance accounts. It computes profit or loss in a backend
 * transaction as the sum of every cached balance account's saldo at the year's end, and books the
 * negation on the profit/loss account. The accounts are then paired for a read-only two-column
 * table. Saving runs CloseBusinessYearTransaction and clears the cached business years.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.model.common.Dbo;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.finance.BusinessYear.AccountPair;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;

public class CloseBusinessYearEditor extends Editor.SimpleEditor<BusinessYear> implements TablePage.ObjectAction<BusinessYear> {

    private BusinessYear businessYear;
    private TableFormElement<AccountPair> accountTableFormElement;

    public CloseBusinessYearEditor() {
        setEnabled(false);
    }

    @Override
    public void selectionChanged(BusinessYear businessYear) {
        this.businessYear = businessYear;
        // A null selection or an already closed year keeps the action disabled.
        setEnabled(businessYear != null && businessYear.closeTrx == null);
    }

    @Override
    protected BusinessYear createObject() {
        // Unlike the opening list, profit/loss and the private account stay in this list.
        businessYear.accounts = Codes.get(Account.class)
                .stream()
                .filter(Account::isBalance)
                .filter(Dbo::isActive)
                .map(CloneHelper::clone)
                .sorted(Comparator.comparing(Account::getSortString))
                .map(CloneHelper::clone)
                .toList();
        businessYear.businessYearEditMode = BusinessYear.BusinessYearEditMode.kompletterKontoRahmen;

        // The sum includes inactive balance accounts too. Example: saldos summing to 1200 give
        // profitLoss 1200, and the profit/loss account then shows -1200.
        final BigDecimal profitLoss = Backend.execute(new Transaction<BigDecimal>() {
            @Override
            public BigDecimal execute() {
                return Codes.get(Account.class).stream()
                        .filter(Account::isBalance)
                        .map(a -> a.getSaldo(repository(), businessYear.end))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        });

        final BigDecimal minusProfitLoss = profitLoss.negate();
        final Integer profitLossAccountNumber = Account.get().profitLoss.number;
        // The profit/loss account is matched by number; if none matches, no account receives the
        // amount.
        businessYear.accounts.stream().filter(a -> Objects.equals(a.number, profitLossAccountNumber)).forEach(a -> a.saldo = minusProfitLoss);

        businessYear.accountPairs = businessYear.getAccountPairs();

        return businessYear;
    }

    protected Form<BusinessYear> createForm() {
        Form<BusinessYear> form = new Form<>(true, 22, 25);

        FormElementList line = new FormElementList();
        line.add(Form.readonly(BusinessYear.$.name), 4).add("", 2).add(Form.readonly(BusinessYear.$.start), 2).add(Form.readonly(BusinessYear.$.end), 2).add("", 12);
        form.line(line.toArray());
        form.group("accounts");
        form.addTitle("Abschlusssaldo");
        form.setIgnoreCaption(true);
        accountTableFormElement = new TableFormElement<>(BusinessYear.$.accountPairs, new AccountTableRowFormFactory(), true);
        form.line(accountTableFormElement);

        // A mode change only rebuilds the pairs from the accounts; no saldo is recalculated.
        form.addDependency(BusinessYear.$.businessYearEditMode, (mode, old) -> businessYear.getAccountPairs(), BusinessYear.$.accountPairs);

        return form;
    }

    @Override
    protected BusinessYear save(BusinessYear businessYear) {
        Backend.execute(new CloseBusinessYearTransaction(businessYear));
        // Returns null rather than the closed year, so finished receives null.
        return null;
    }

    @Override
    protected void finished(BusinessYear result) {
        Codes.invalidateCodeCache(BusinessYear.class);
        super.finished(result);
    }

    /**
     * Every amount cell is a read-only money element, so rows only display the computed balances.
     */
    private static class AccountTableRowFormFactory implements TableFormElement.TableRowFormFactory<AccountPair> {

        @Override
        public Form<AccountPair> create(AccountPair account, int row, boolean editable) {
            FormElementList line = new FormElementList();
            line.add(Form.readonly(AccountPair.$.left.number), 1).add(Form.readonly(AccountPair.$.left.name), 7);
            line.add(account.left != null ? LisheaneForm.moneyRight(AccountPair.$.left.getSoll0()) : "", 2);
            line.add("", 2);
            line.add(Form.readonly(AccountPair.$.right.number), 1).add(Form.readonly(AccountPair.$.right.name), 7);
            line.add(account.right != null ? LisheaneForm.moneyRight(AccountPair.$.right.getHaben0()) : "", 2);

            Form<AccountPair> form = new Form<>(true, line.size(), 25);
            form.setIgnoreCaption(true);
            form.line(line.toArray());

            return form;
        }
    }
}
