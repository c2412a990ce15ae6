/*
 * Table of intakes with names as the person columns. The new-order menu offers a purchase editor
 * and a productions editor set up for intake stock transactions, followed by a separator.
 */
package lish.frontend.purchase;

import java.util.Collection;
import java.util.List;

import lish.frontend.article.ProductionsEditor;
import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.stock.StockTrxType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;

public class IntakeTablePage extends OrderTablePage<Intake, IntakePosition> {

	public IntakeTablePage() {
		super(Intake.$);
	}	

	@Override
	protected Collection<Object> createPersonColumns() {
		return List.of(OrderView.$.getNames());
	}
	
	@Override
	public List<Action> getTableActions() {
		// Returns the inherited table actions unchanged.
		List<Action> actions = super.getTableActions();
	    return actions;
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
	    actions.add(new PurchaseEditor());
	    // Starts with an empty list, so the productions editor begins with no preselected entries.
	    actions.add(new ProductionsEditor(List.of(), StockTrxType.intake));
		actions.addSeparator();
	}

}
