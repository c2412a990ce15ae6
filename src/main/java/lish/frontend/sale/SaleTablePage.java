/*
 * Lists sales in a table, optionally limited to one person, adding a sale-type column, currency
 * and value columns, and a sale-type filter to the generic order table.
 */
package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.order.OrderTablePage;
import lish.frontend.util.FormElementList;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

public class SaleTablePage extends OrderTablePage<Sale, SalePosition> {

	@Override
	protected Collection<Object> createTypeColumns() {
		// Sale type is the type column for this table.
		return List.of(OrderView.$.saleType);
	}	

	@SuppressWarnings("rawtypes")
	@Override
	protected Collection<Object> getAdditionalColumns() {
		// Shows currency and the sale value next to the invoiced and paid amounts.
		return List.of(OrderView.$.currency, OrderView.$.value, OrderView.$.valueInvoiced, OrderView.$.valuePaid);
	}

	public SaleTablePage() {
		super(Sale.$);
	}

	public SaleTablePage(Person person) {
		// Restricts the list to sales of the given person.
		super(Sale.$, person);
	}

	@Override
	protected FormElementList getFilterFormElements() {
		FormElementList elements = super.getFilterFormElements();

		// Adds a sale-type filter after the generic order filters.
		elements.add(OrderLoader.OrderFilter.$.saleType);

		return elements;
	}

}
