/*
 * Base editor for order actions that runs in one of two modes: bound to one order through from(),
 * or following the table selection. It starts disabled. Binding enables it, while a selection
 * enables it only if the subclass's accept approves the order class and status. getSelectedOrder
 * resolves the current order. After finishing without a selection, the editor shows the page of
 * the resulting order.
 */
package lish.frontend.order;

import java.util.Objects;

import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;

public abstract class AbstractOrderEditor<ORDER extends OrderBase<ORDER, POS>, POS extends PositionBase<POS, ORDER>> extends Editor<ORDER, ORDER> implements TablePage.ObjectAction<Object>{

	private Object selectedObject;
	private OrderBase<?, ?> order;

	public AbstractOrderEditor() {
		setEnabled(false);
	}
	
	public AbstractOrderEditor<ORDER, POS> from(OrderBase<?, ?> order) {
		// from may be called once; a second call throws IllegalStateException, and a null order
		// throws a NullPointerException.
		if (this.order != null) {
			throw new IllegalStateException();
		}
		
		this.order = Objects.requireNonNull(order);
		setEnabled(true);
		return this;
	}
	
	@Override
	public final void selectionChanged(Object selectedObject) {
		// Once bound by from(), selection changes are ignored and the enabled state stays true.
		if (order == null) {
			this.selectedObject = selectedObject;
			Class<? extends OrderBase<?, ?>> clazz = null;
			OrderStatus status = null;
			// An OrderView supplies status and class from its fields, and an OrderBase supplies
			// them from itself. Any other object leaves the status null, which disables the
			// editor.
			if (selectedObject instanceof OrderView) {
				OrderView orderView = (OrderView) selectedObject;
				status = orderView.status;
				clazz = orderView.orderType.getClazz();
			} else if (selectedObject instanceof OrderBase) {
				OrderBase<?, ?> order = (OrderBase<?, ?>) selectedObject;
				status = order.getOrderStatus();
				clazz = (Class<? extends OrderBase<?, ?>>) order.getClass();
			}
			updateEnabled(selectedObject, clazz, status);
		}
	}

	protected void updateEnabled(Object selectedObject, Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// A null status disables the editor without calling accept.
		setEnabled(status != null && accept(clazz, status));
	}
	
	public OrderBase<?, ?> getSelectedOrder() {
		if (order != null) {
			return order;
		} else if (selectedObject instanceof OrderView) {
			// An OrderView is read again from the backend by class and id on every call.
			return (OrderBase<?, ?>) Backend.read(((OrderView) selectedObject).orderType.getClazz(), ((OrderView) selectedObject).id);
		} else if (selectedObject instanceof OrderBase<?, ?>){
			return (OrderBase<?, ?>) selectedObject;
		} else if (selectedObject == null) {
			return null;
		} else {
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}
	
	protected abstract boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status);

	@Override
	protected void finished(ORDER order) {
		super.finished(order);
		// A null selection means the editor was bound by from() or nothing was selected. The
		// editor then shows the order's own page if createPage returns one.
		if (this.selectedObject == null) {
			Page page = order.createPage(null);
			if (page != null) {
				Frontend.show(page);
			}
		}
	}

}
