/*
 * Edits an existing account, selected in a table, by reusing the creator's edit model. Only the
 * name and any existing bank details can change; the number is shown read-only. Selecting a row
 * stores the account, looks up a bank account under the same id, and enables the action only when
 * a row is selected. Saving re-reads the stored account and copies just the name onto it, then
 * updates the bank account if there is one.
 */
package lish.frontend.finance;

import static lish.frontend.finance.AccountCreator.AccountEditModel.$;
import static org.minimalj.frontend.form.Form.readonly;

import java.io.Serializable;
import java.util.List;

import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;

public class AccountEditor extends AccountCreator implements TablePage.ObjectAction<Account>{

    private Account account;
    private BankAccount bankAccount;
    
    public AccountEditor(BusinessYear businessYear) {
        super(businessYear);
    }

    public AccountEditor(BusinessYear businessYear, Account account) {
        this(businessYear);
        selectionChanged(account);
    }

    @Override
    public void selectionChanged(Account account) {
        this.account = account;
        // Bank accounts share their id with the account they belong to, so the lookup uses the
        // account's id.
        this.bankAccount = account != null ? Codes.get(BankAccount.class, account.id) : null;
        setEnabled(account != null);
    }

    @Override
    protected AccountEditModel createObject() {
        AccountEditModel editModel = new AccountEditModel();

        // The edit model works on a deep copy, so the table's account stays unchanged until the
        // change is saved.
        CloneHelper.deepCopy(account, editModel.account);
        if (bankAccount != null) {
            // The type follows only from having bank details. Every other account, profit/loss
            // ones included, is treated as cash here.
            editModel.accountType = AccountType.bank;
            editModel.bankAccount = CloneHelper.clone(bankAccount);
        } else {
            editModel.accountType = AccountType.cash;
        }

        return editModel;
    }

    @Override
    protected Form<AccountEditModel> createForm() {
        Form<AccountEditModel> form = new Form<>(true, 3, 90);

        form.line(readonly($.account.number), $.account.name);
        if (bankAccount != null) {
            form.line($.bankAccount.iban, $.bankAccount.bank);
        }
        return form;
    }
    
    @Override
    protected void validate(AccountEditModel editModel, List<ValidationMessage> validationMessages) {
    }

    @Override
    protected Account save(AccountEditModel editModel) {        
        Backend.execute((Transaction<Void> & Serializable) () -> {
                // The stored account is read fresh and only its name is changed, so no other field
                // of the edited copy is written back.
                Account account = Backend.getInstance().getRepository().read(Account.class, editModel.account.id);
                account.name = editModel.account.name;
                Backend.getInstance().getRepository().update(account);
            if (editModel.bankAccount != null) {
                Backend.getInstance().getRepository().update(editModel.bankAccount);
            }
            return null;
        });
        
        return editModel.account;
    }
}
