/*
 * Lists business years with the latest start first and offers create, edit, close and reopen
 * actions. Activating a row opens BusinessYearEditor only when that editor enables itself, which
 * requires a year without a closing transaction. Reopen runs its transaction, clears the cached
 * years and refreshes the table.
 */
package lish.frontend.finance;

import java.util.List;

import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;

public class BusinessYearTablePage extends SimpleTableEditorPage<BusinessYear> {

    @Override
    public List<Action> getTableActions() {
        return List.of(new BusinessYearCreator(), new BusinessYearEditor(), new CloseBusinessYearEditor(), new ReopenBusinessYearAction());
    }

    @Override
    public void action(BusinessYear businessYear) {
        BusinessYearEditor editor = new BusinessYearEditor();
        // selectionChanged decides enabling, so activating a closed year does nothing.
        editor.selectionChanged(businessYear);
        if (editor.isEnabled()) {
			editor.run();
		}
    }

    @Override
    protected Object[] getColumns() {
        return new Object[] { BusinessYear.$.name, BusinessYear.$.start, BusinessYear.$.end, BusinessYear.$.getCreateDate(), BusinessYear.$.getClosingDate(), BusinessYear.$.currency, BusinessYear.$.getProfitLoss() };
    }

    @Override
    protected List<BusinessYear> load() {
        return Backend.find(BusinessYear.class, By.all().order(BusinessYear.$.start, false));
    }

    @Override
    protected Form<BusinessYear> createForm(boolean editable, boolean newObject) {
        Form<BusinessYear> form = new Form<>(editable, 2, 100);
        form.line(BusinessYear.$.name, "");
        form.line(BusinessYear.$.start, BusinessYear.$.end);
        return form;
    }

    private class ReopenBusinessYearAction extends TablePage.AbstractObjectAction<BusinessYear> {

        @Override
        protected boolean accept(BusinessYear businessYear) {
            // True only when no cached year lacks a closing transaction; an empty cache also
            // yields true.
            return !Codes.get(BusinessYear.class).stream().anyMatch(b -> b.closeTrx == null);
        }

        @Override
        public void run() {
            Backend.execute(new CloseBusinessYearTransaction.ReopenBusinessYearTransaction(getSelectedObject()));
            Codes.invalidateCodeCache(BusinessYear.class);
            // Cache invalidation comes first so the refreshed table loads the reopened state.
            BusinessYearTablePage.this.refresh();
        }
    }
}
