/*
 * Lists offers in the generic order table, either all of them or with a person handed to the
 * table.
 */
package lish.frontend.sale;

import lish.frontend.order.OrderTablePage;
import lish.model.person.Person;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

public class OfferTablePage extends OrderTablePage<Offer, OfferPosition> {

	public OfferTablePage() {
		super(Offer.$);
	}

	public OfferTablePage(Person person) {
		super(Offer.$, person);
	}

}
