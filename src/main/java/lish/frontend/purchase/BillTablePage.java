/*
 * Table of bills, either all bills or those of one person. Person columns are the due date and
 * names, and the inherited extra columns gain the open value. The new-order menu offers a single
 * bill creator, followed by a separator.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.finance.BillCreator;
import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.action.ActionGroup;

public class BillTablePage extends OrderTablePage<Bill, BillPosition> {

	public BillTablePage() {
		super(Bill.$);
	}	
	
	public BillTablePage(Person person) {
		super(Bill.$, person);
	}

	@Override
	protected Collection<Object> createPersonColumns() {
		return List.of(OrderView.$.dueDate, OrderView.$.getNames());
	}
	
	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.addAll(super.getAdditionalColumns());
		// The open value is added after the inherited columns, so it is always the last extra
		// column.
		columns.add(OrderView.$.getValueOpen());
		return columns;
	}

	@Override
    public void addNewOrderAction(ActionGroup actions) {
	    actions.add(new BillCreator(BillCreator.BillCreatorType.niu));
		actions.addSeparator();
    }

}
