/*
 * Lists all accounts sorted by number, with a detail page showing the selected account's
 * transactions. Table actions create, edit, activate and deactivate accounts, and in dev mode
 * recalculate balances. Both editors are bound to the business year containing today. Group
 * accounts show no active flag and cannot be deactivated. Essential or inactive accounts cannot be
 * deactivated either.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.common.Dbo;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;

public class AccountTablePage extends TableDetailPage<Account> {

    private AccountTrxTablePage detailPage;
    
    @Override
    public List<Action> getTableActions() {
        // Saldo recalculation is offered only in dev mode. The other four actions are the same in
        // both modes.
        if (Configuration.isDevModeActive()) {
            return Arrays.asList(new AccountCreator(BusinessYear.getAt(LocalDate.now())), new AccountEditor(BusinessYear.getAt(LocalDate.now())), new CodeTablePage.ActivateTableAction<>(), new AccountDeactivateTableAction(), new RecalculateSaldosAction());
        } else {
            return Arrays.asList(new AccountCreator(BusinessYear.getAt(LocalDate.now())), new AccountEditor(BusinessYear.getAt(LocalDate.now())), new CodeTablePage.ActivateTableAction<>(), new AccountDeactivateTableAction());
        }
    }
    
    @Override
    protected boolean allowMultiselect() {
        // Multiple selection lets activate and deactivate act on several accounts at once.
        return true;
    }
    
    @Override
    protected Page getDetailPage(Account account) {
        // A single detail page is created on first use and then reused, getting the newly selected
        // account each time.
        if (this.detailPage == null) {
            this.detailPage = new AccountTrxTablePage();
        }
        this.detailPage.setObjects(List.of(account));
        return this.detailPage;
    }

    @Override
    protected Object[] getColumns() {
        return new Object[] { Account.$.getNumberString(), Account.$.name, Account.$.currency, Account.$.getSoll(), Account.$.getHaben(), new AccountActiveColumn(Account.$.active), new AccountEssentialColumn(Account.$.essential)};
    }
    
    public static class AccountActiveColumn extends Dbo.ActiveColumn {

        public AccountActiveColumn(Boolean key) {
            super(key);
        }
        
        @Override
        public CharSequence render(Object row, Boolean value) {
            if (row instanceof Account) {
                // Group accounts render an empty cell instead of their active flag.
                if (((Account) row).isGroup) {
                    return null;
                }
            }
            return super.render(row, value);
        }
    }
    
    public static class AccountEssentialColumn extends Column<Account, Boolean> {
        
        public AccountEssentialColumn(Boolean key) {
            super(key);
        }

        @Override
        public CharSequence render(Account row, Boolean value) {
            // Only TRUE shows a check mark. FALSE and null both leave the cell empty.
            if (Boolean.TRUE.equals(value)) {
                return "✓";
            }
            return null;
        }
    }
    
    @Override
    protected List<Account> load() {
        List<Account> accountList = Backend.find(Account.class, By.all());
        // Sorting compares number strings character by character, not numeric values.
        accountList.sort(Comparator.comparing(Account::getNumberString));
        return accountList;
    }

    
    private static class AccountDeactivateTableAction extends CodeTablePage.DeactivateTableAction<Account> {

        @Override
        public void selectionChanged(List<Account> selectedObjects) {
            super.selectionChanged(selectedObjects);

            // Enabled only for a non-empty selection in which every account is active and neither
            // a group nor essential. One such account in the selection disables the action.
            setEnabled(!selectedObjects.isEmpty() && selectedObjects.stream().noneMatch(o -> o.isGroup || o.essential || !o.isActive()));
        }
    }
    
    private static class RecalculateSaldosAction extends Action {
        @Override
        public void run() {
            // The recalculation runs as a transaction on the backend.
            Backend.execute(new RecalculateSaldosTransaction());
        }
    }
}
