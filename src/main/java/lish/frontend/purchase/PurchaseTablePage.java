/*
 * Table of purchases, either all of them or those of one person. Its new-order actions offer a new
 * purchase and a bill with positions.
 */
package lish.frontend.purchase;

import lish.frontend.finance.BillCreator;
import lish.frontend.order.OrderTablePage;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.action.ActionGroup;

public class PurchaseTablePage extends OrderTablePage<Purchase, PurchasePosition> {

	public PurchaseTablePage() {
		super(Purchase.$);
	}

	public PurchaseTablePage(Person person) {
		super(Purchase.$, person);
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		actions.add(new NewOrderTableEditor());
		actions.add(new BillCreator(BillCreator.BillCreatorType.niuWithPositions));
		// The separator sets these creation actions apart from the actions added after them.
		actions.addSeparator();
	}
}
