/*
 * Shows one order as a page, which the user can step through to neighbouring orders and on which
 * order actions can be run. The page holds the current order, its keys object `$`, a form and an
 * action group. `setOrder` keeps the form and the action group pointing at the same order. `wheel`
 * and `finished` either replace the order in place or open a different page when the next object
 * is of another class. `OrderAction` enables itself from the status of whatever is selected, and
 * `AttachFileAction` stores uploaded files in the order's directory.
 */
package lish.frontend.order;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import lish.LisheaneRouting;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadsFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

/**
 * The page is generic over the order type and its position type, so that `setOrder` and `finished`
 * can cast objects read from the backend to `ORDER`.
 */
public class OrderBasePage<ORDER extends OrderBase<ORDER, POS>, POS extends PositionBase<POS, ORDER>> implements Page.WheelPage, Routing.Routable {
	public static final int COLUMN_WIDTH = 33;
	
	/**
	 * Only entries whose order type has a class are kept, because `wheel` needs that class to read
	 * the order; a null list becomes empty.
	 */
	private final List<OrderView> allOrders;
	
	protected ORDER order;
	/**
	 * Keys object of the current order, taken from `getKeys()`; its class drives the route, the
	 * title and the form.
	 */
	protected ORDER $;
	protected Form<ORDER> form;
	private ObjectActionGroup<ORDER> actions;
	protected PersonFormElement customerFormElement;

	@SuppressWarnings("unchecked")
	public OrderBasePage(ORDER order, List<OrderView> allOrders) {
		setOrder(order);
		this.allOrders = allOrders != null ? allOrders.stream().filter(o -> o.orderType != null && o.orderType.getClazz() != null).toList() : List.of();
	}
	
	public String getOrderId() {
		return order.id.toString();
	}

	@Override
	public String getRoute() {
		// For a keys class named `Offer` and id 42 the route is "/offer/42".
		return "/" + $.getClass().getSimpleName().toLowerCase() + "/" + getOrderId();
	}

	@Override
	public String getNavigationRoute() {
		return "/" + LisheaneRouting.plural($.getClass().getSimpleName().toLowerCase());
	}
	
	public Class<?> getClazz() {
		return $.getClass();
	}

	@SuppressWarnings("unchecked")
	protected void setOrder(ORDER order) {
		this.order = order;
		this.$ = (ORDER) order.getKeys();
		
		initializeObject(order);
		if (form != null) {
			form.setObject(order);
		}
		if (actions != null) {
			actions.setObject(order);
		}
	}
	
	protected void initializeObject(ORDER order) {
		// to override
	}

	@Override
	public String getTitle() {
		return Resources.getString($.getClass()) + " " + order.number;
	}

	@Override
	public Frontend.IContent getContent() {
		if (form == null) {
			form = createForm();
			form.setObject(order);
		}
		return form.getContent();
	}
	
	protected Form<ORDER> createForm() {
		return new OrderBaseForm<>($, false);
	}
	
	/**
	 * Finds the list position of the shown order by matching both class and id, since ids alone
	 * may repeat across order types. If nothing matches, the loop ends at `allOrders.size()`.
	 */
	@Override
	public Integer getCurrentWheelIndex() {
		int index;
		for (index = 0; index < allOrders.size(); index++) {
			OrderView orderView = allOrders.get(index);
			if (orderView.orderType.getClazz() == order.getClass() && orderView.id.equals(order.id)) {
				break;
			}
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return allOrders.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void wheel(int amount) {
		int index = getCurrentWheelIndex() + amount;
		if (index >= 0 && index < allOrders.size()) {
			OrderBase<?, ?> newOrder = (OrderBase<?, ?>) Backend.read(allOrders.get(index).orderType.getClazz(), allOrders.get(index).id);
			if (newOrder.getClass() == order.getClass()) {
				setOrder((ORDER) newOrder);
				Frontend.show(this);
			} else {
				Frontend.show(newOrder.createPage(allOrders));
			}
		}
	}

	@Override
	public int getMaxWidth() {
		return 1100;
	}

	/**
	 * Creates a new action group on every call and keeps it in the field, so later `setOrder`
	 * calls reach the latest group. Actions are disabled while the order has no id, that is,
	 * before it is saved.
	 */
	public final List<Action> getActions() {
		actions = new ObjectActionGroup<ORDER>(order);
		order.getActions(actions);
		order.getDetailActions(actions);
		actions.add(new AttachFileAction());
		actions.setFinishedListener(this::finished);
		if (order.id == null) {
			actions.getItems().forEach(a -> a.setEnabled(false));
		}
		return actions.getItems();
	}
	
	@SuppressWarnings("unchecked")
	private void finished(Object result) {
		if (result != null && result.getClass() == $.getClass()) {
			setOrder((ORDER) result);
		} else {
			setOrder((ORDER) Backend.read(order.getClass(), order.id));
			if (result instanceof Order order) {
				Frontend.show(new OrderPage(order, null));
			} else if (result instanceof OrderBase orderBase) {
				Frontend.show(new OrderBasePage(orderBase, null));
			}
		}
	} 
	
	/**
	 * Base for actions that can run from a table selection or from a page. They start disabled
	 * until a selection is reported.
	 */
	public static abstract class OrderAction<ORDER extends OrderBase<?, ?>> extends Action implements TablePage.ObjectAction<Object>, Result<ORDER> {
		private Object selectedObject;
		private Consumer<ORDER> finishedListener;

		public OrderAction() {
			setEnabled(false);
		}
		
		@Override
		public final void selectionChanged(Object object) {
			if (selectedObject != object) {
				this.selectedObject = object;
				updateEnabled(object);
			}
		}
		
		protected void updateEnabled(Object object) {
			if (object instanceof OrderView orderView) {
				setEnabled(accept(orderView.status));
			} else if (object instanceof OrderBase) {
				setEnabled(accept(((OrderBase<?, ?>) object).getOrderStatus()));
			} else if (object == null) {
				setEnabled(false);
			} else {
				// Only table rows (`OrderView`), full orders and null are expected as selections.
				throw new IllegalArgumentException(object.toString());
			}
		}
		
		public abstract boolean accept(OrderStatus state);
		
		@SuppressWarnings("unchecked")
		public ORDER getSelectedObject() {
			if (selectedObject instanceof OrderView orderView) {
				return (ORDER) Backend.read(orderView.orderType.getClazz(), orderView.id);
			} else if (selectedObject instanceof OrderBase) {
				return (ORDER) selectedObject;
			} else {
				return null;
			}
		}

		public void setFinishedListener(Consumer<ORDER> finishedListener) {
			this.finishedListener = finishedListener;
		}

		public Consumer<ORDER> getFinishedListener() {
			return finishedListener;
		}
	}
	
	/**
	 * An inner class, so `save` works on the page's current order. The finished listener set in
	 * `getActions` then passes that order to `finished`.
	 */
	public class AttachFileAction extends Editor<AttachFileModel, ORDER> {

		@Override
		protected AttachFileModel createObject() {
			return new AttachFileModel();
		}

		protected Form<AttachFileModel> createForm() {
			Form<AttachFileModel> form = new Form<>(true, 1, 200);
			form.line(new UploadsFormElement(AttachFileModel.$.files, true));
			return form;
		}

		@Override
		protected void validate(AttachFileModel upload, List<ValidationMessage> validationMessages) {
			if (upload.files == null || upload.files.length == 0) {
				validationMessages.add(Validation.createEmptyValidationMessage(AttachFileModel.$.files));
			}
		}

		@Override
		protected ORDER save(AttachFileModel upload) {
			File dir = order.getDirectory(true).get();
			for (Frontend.NamedFile namedFile : upload.files) {
				namedFile.writeTo(dir);
			}
			order.relatedFiles = order.loadRelatedFiles();
			return order;
		}
		
	}
	
	public static class AttachFileModel {
		/**
		 * Keys object used to refer to `files` in the form and in validation messages.
		 */
		public static final AttachFileModel $ = Keys.of(AttachFileModel.class);
		
		public Frontend.NamedFile[] files;
	}
	
}
