/*
 * A relocation order that moves articles between two stocks, built on the shared order base with
 * RelocationPosition lines. Its own status enum is converted to and from the shared OrderStatus
 * through the relocation status map. It has no person, returns no editor, and opens as a
 * RelocationPage.
 */
package lish.model.stock;

import java.util.List;

import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.stock.RelocationPage;
import lish.model.admin.User;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public class Relocation extends OrderBase<Relocation, RelocationPosition> {
	public static final Relocation $ = Keys.of(Relocation.class);

	@NotEmpty
	public RelocationStatus status;
	
	@NotEmpty
	public Stock.StockRef fromStock;

	@NotEmpty
	public Stock.StockRef toStock;

	public User user;
	
	public enum RelocationStatus implements Rendering {
		open,
		processing,
		closed
		;

		@Override
		public CharSequence render() {
			// Labels come from resource keys with the OrderStatus prefix, for example
			// "OrderStatus.open", so relocations share the order status texts.
			return Resources.getString(OrderStatus.class.getSimpleName() + "." + this.name());
		}
	}

	@Override
	public void init() {
		super.init();
		// Set after the base init, so every new relocation starts open.
		this.status = RelocationStatus.open;
	}

	@Override
	public Relocation getKeys() {
		return $;
	}

	@Override
	public RelocationPosition getPositionKeys() {
		return RelocationPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}
	
	@Override
	public OrderStatus getOrderStatus() {
		// Called on the key object $, this returns the property key for "orderStatus" instead of a
		// value, so the derived status can be used as a field.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		}
		return OrderStatus.get(this.status);
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		this.status = OrderStatus.set(status, OrderStatus.MAP_RELOCATION_STATUS);
	}

	/**
	 * Relocations carry no person, so the getter and person criteria return null and the setter
	 * ignores its argument.
	 */
	@Override
	public PersonView getPerson() {
		return null;
	}

	@Override
	public void setPerson(PersonView person) {
		// NOP
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return null;
	}
	
	@Override
	public AbstractOrderEditor<Relocation, RelocationPosition> createEditor() {
		return null;
	}

	@Override
	public RelocationPage createPage(List<OrderView> allOrders) {
		return new RelocationPage(this, allOrders);
	}
}
