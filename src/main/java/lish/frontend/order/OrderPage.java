/*
 * Shows one stored order read-only, in a form and under a title built from its kind and number.
 * initializeObject fills values that the read-only form does not compute: the VAT and stockable
 * flags, the send address and, for sales, deliveries and progress. setOrder sorts the positions
 * before the base class takes the order.
 */
package lish.frontend.order;

import java.util.List;

import lish.model.order.Order;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public final class OrderPage<ORDER extends Order<ORDER, POS>, POS extends Position<POS, ORDER>> extends OrderBasePage<ORDER, POS> implements Page.WheelPage {

	public OrderPage(ORDER $, List<OrderView> orderReferences) {
		super($, orderReferences);
	}
	
	@Override
	public String getTitle() {
		// Sales are titled by their sale type, bills without a person by the "Bill" resource, and
		// all others by the resource for the key object's class; then a space and the order
		// number.
		StringBuilder s = new StringBuilder();
		if (order instanceof Sale) {
			s.append(Rendering.render(((Sale) order).saleType));
		} else if (order instanceof Bill && ((Bill) order).getPerson() == null) {
				s.append(Resources.getString("Bill"));
		} else {
			s.append(Resources.getString($.getClass()));
		}
		s.append(' ').append(order.number);
		return s.toString();
	}

	@Override
	protected Form<ORDER> createForm() {
		// The page always shows a non-editable form.
		return new OrderForm<>($, false); 
	}
	
	@Override
	public int getMaxWidth() {
		return 1100;
	}

	@Override
	protected void initializeObject(ORDER order) {
		super.initializeObject(order);
		// The read-only form registers no dependencies, so these flags are computed once here.
		order.hasMoreThanOneVat = order.calcHasMoreThanOneVat();
		order.hasStockables = order.calcHasStockables();
		order.sendAddress = order.sendAddress(order.getPerson());
		// Deliveries are queried by their sale field only when the sale reports having any.
		if (order instanceof Sale && ((Sale) order).hasDelivery()) {
			((Sale) order).deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, order));
		}
		// Progress is loaded only for stored sales, that is, those with an id.
		if (order instanceof Sale && ((Sale) order).id != null) {
			((Sale) order).loadProgress();
		}
	}
	
	@Override
	protected void setOrder(ORDER order) {
		// Positions are sorted before the base class receives the order, so the table shows them
		// in that order.
		order.sortPositions();
		super.setOrder(order);
	}

}
