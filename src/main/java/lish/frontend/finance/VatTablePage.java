/*
 * Lists every Vat record in a table editor whose content depends on the "admin" role. Admins get
 * new, edit, activate and deactivate actions and an extra active column. Other users get only the
 * country and description columns and no actions. Multi-selection lets the activate actions change
 * several rows in one run.
 */
package lish.frontend.finance;

import java.util.Arrays;
import java.util.List;

import lish.model.common.Dbo;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

public class VatTablePage extends SimpleTableEditorPage<Vat> {

    @Override
	public List<Action> getTableActions() {
		if (Subject.currentHasRole("admin")) {
            return Arrays.asList(new TableNewObjectEditor(), new TableEditor(), new ActivateTableAction(), new DeactivateTableAction());
        } else {
            return List.of();
        }
	}

    @Override
	protected boolean allowMultiselect() {
		return true;
	}
    
    @Override
    protected Object[] getColumns() {
        if (Subject.currentHasRole("admin")) {
            return new Object[] { Vat.$.country, Vat.$.description, new Dbo.ActiveColumn(Vat.$.active) };
        } else {
            return new Object[] { Vat.$.country, Vat.$.description };
        }
    }

    @Override
    protected List<Vat> load() {
    	return Backend.find(Vat.class, By.ALL);
    }

    @Override
    protected Form<Vat> createForm(boolean editable, boolean newObject) {
        // Two-column form; the empty string after country leaves the second cell of that line
        // blank.
        Form<Vat> form = new Form<>(editable, 2, 100);
        form.line(Vat.$.country, "");
        form.line(Vat.$.description);
        return form;
    }

    /**
     * run saves only the selected, non-null rows whose active flag differs from isActivate(), then
     * reports to the finished listener with null. accept enables the action only if at least one
     * row would change. For example, if two active rows are selected, Activate is disabled and
     * Deactivate is enabled.
     */
    public static class ActivateTableAction extends TablePage.AbstractObjectsAction<Vat> {

    	protected boolean isActivate() {
    		return true;
    	}
    	
    	@Override
    	public void run() {
    		getSelectedObjects().stream().filter(dbo -> dbo != null && dbo.isActive() != isActivate()).forEach(dbo -> {
    			dbo.active = isActivate();
    			Backend.save(dbo);
    		});
    		getFinishedListener().accept(null);
    	}
    	
    	@Override
    	protected boolean accept(List<Vat> selectedObjects) {
    		return selectedObjects.stream().anyMatch(dbo -> dbo != null && dbo.isActive() != isActivate());
    	}
    	
    }
    
    /**
     * Reuses all of ActivateTableAction by flipping isActivate() to false.
     */
    public static class DeactivateTableAction extends ActivateTableAction {
    	
    	@Override
		protected boolean isActivate() {
			return false;
		}
    	
	}
    
}
