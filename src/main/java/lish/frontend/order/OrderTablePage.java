/*
 * Lists the orders of one order type in a table, filtered by department, year and status through a
 * filter form whose changes reload the table. The key object `$` fixes the concrete order class,
 * which drives the status choices, the route of each number link, the reading of the full order
 * and the creation of new ones. `load` keeps its result in `allOrders`, which is handed to an
 * order's page so that page works over the same result. Opening a row tries the order's editor
 * first and falls back to its page, while the number link and the detail action go straight to the
 * page.
 */
package lish.frontend.order;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lish.LisheaneAuthentication;
import lish.backend.order.OrderLoader;
import lish.backend.order.OrderLoader.OrderFilter;
import lish.frontend.sale.NewOfferMenu;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.util.FormElementList;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public abstract class OrderTablePage<ORDER extends OrderBase<ORDER, P>, P extends PositionBase<P, ORDER>> extends TablePage<OrderView> {

	/**
	 * Key object of the concrete order type; its runtime class is used for backend reads, new
	 * instances, routes and resource names.
	 */
	private final ORDER $;
	/**
	 * When set, the filter is bound to this person and the person columns are left out; null shows
	 * orders of all persons.
	 */
	private final Person person;
	protected List<OrderView> allOrders;	// loaded orders, passed on to the order page
	private final OrderFilter filterModel;
	
	public OrderTablePage(ORDER keys) {
		this(keys, null);
	}
	
	public OrderTablePage(ORDER keys, Person person) {
		super();
		$ = keys;
		this.person = person;
		
		// The filter is bound to the concrete order class and the person; the overview form edits
		// it and `load` passes it to `OrderLoader`.
		filterModel = new OrderFilter((Class) $.getClass(), person);
	}
	
	// Page
	
	@Override
	protected Frontend.FormContent getOverview() {
		FormElementList formElementList = getFilterFormElements();	
		Form<OrderFilter> form = new Form<>(formElementList.size());
		form.line(formElementList.toArray());
		// Every change of a filter field reloads the table with the updated `filterModel`.
		form.setChangeListener(e -> refresh());
		form.setObject(filterModel);
		return form.getContent();
	}
	
	protected FormElementList getFilterFormElements() {
		FormElementList formElementList = new FormElementList();
		
		// The department choice is offered only when the user belongs to more than one department.
		boolean departmentFilter = LisheaneAuthentication.getDepartments().size() > 1;
		if (departmentFilter) {
			formElementList.add(new ComboBoxFormElement(Keys.getProperty(OrderFilter.$.department), LisheaneAuthentication.getDepartments()));
		}
		List<Integer> years = new ArrayList<>();
		// Years are listed newest first, from the current year down to the configured `minYear`
		// (default 2011). For example, in 2014 with the default this gives 2014, 2013, 2012, 2011.
		// If `minYear` is above the current year, the list is empty.
		int minYear = Integer.parseInt(Configuration.get("minYear", "2011"));
		int year = LocalDate.now().getYear(); 
		while (year >= minYear) {
			years.add(year);
			year--;
		}
		formElementList.add(new ComboBoxFormElement(Keys.getProperty(OrderFilter.$.year), years, ComboBoxFormElement.NO_NULL_STRING));
		List<OrderStatus> statusList = createStatusList();
		// A subclass that returns an empty list gets no status filter; the base list always holds
		// at least `notDone`.
		if (!statusList.isEmpty()) {
			formElementList.add(new ComboBoxFormElement(OrderFilter.$.status, statusList));
		}
		return formElementList;
	}
	
	/**
	 * Puts `notDone` first, then the `OrderStatus` mapped from each constant of the order's own
	 * status enum, in enum order, using the map that `OrderStatus.MAPS` holds for that enum class.
	 */
	protected List<OrderStatus> createStatusList() {
		List<OrderStatus> statusList = new ArrayList<>();
		
		statusList.add(OrderStatus.notDone);
		Class statusEnumClass = $.getStatusKey().getClass();
		Map<Enum, OrderStatus> statusMap = (Map) OrderStatus.MAPS.get(statusEnumClass);
		
		EnumUtils.valueList(statusEnumClass).forEach(e -> statusList.add(statusMap.get(e)));
		return statusList;
	}
	
	@SuppressWarnings("unchecked")
	protected final Object[] getColumns() {		
		List<Object> columnList = new ArrayList<>();
		columnList.add(createNumberColumn());
		columnList.addAll(createTypeColumns());
		columnList.addAll(createStatusColumns());
		columnList.add(OrderView.$.date);
		if (person == null) {
			columnList.addAll(createPersonColumns());
		}
		columnList.addAll(getAdditionalColumns());
		columnList.add(createNoteColumn());
		columnList.add(OrderView.$.lastUpdate);
		return columnList.toArray();
	}

	protected Column<OrderView, String> createNumberColumn() {
		return new Column<>(OrderView.$.number) {
			@Override
			public String getRoute(OrderView rowObject, String value) {
				// For an order class named `Sale` and a row id of 42 this gives "/sale/42".
				return "/" + $.getClass().getSimpleName().toLowerCase() + "/" + rowObject.id;
			}
			@Override
			public void run(OrderView order) {
				// The number link opens the order's page without trying the editor first.
				action(order, false);
			}
		};
	}
	
	protected Collection<Object> createTypeColumns() {
		return List.of();
	}
	
	protected Collection<Object> createStatusColumns() {
		return List.of(OrderView.$.status);
	}
	
	protected Collection<Object> createPersonColumns() {
		return List.of(OrderView.$.getNames(), OrderView.$.getStreet(), OrderView.$.getZipCity());
	}
	
	protected Collection<Object> getAdditionalColumns() {
		return List.of(OrderView.$.currency, OrderView.$.value);
	}
	
	protected Column<OrderView, String> createNoteColumn() {
		return new Column<OrderView, String>(OrderView.$.note) {
			@Override
			public boolean isLink(OrderView order, String value) {
				// Only non-empty notes are shown as links; clicking one opens the note editor for
				// that row.
				return !StringUtils.isEmpty(value);
			}
			
			@Override
			public CharSequence render(OrderView rowObject, String value) {
				return value;
			}
			
			@Override
			public void run(OrderView order)  {
				new OrderNoteEditor(order).run();
			}
		};
	}
	
	@Override
	protected List<OrderView> load() {
		// Kept so that `action` can hand the same list to the page of the opened order.
		allOrders = Backend.execute(new OrderLoader(filterModel));
		return allOrders;
	}
	
	@Override
	public List<Action> getTableActions() {
		// Items come in this order: new-order entries, detail, person, note, a separator, then the
		// type-specific actions that `$` adds.
		ActionGroup actions = new ActionGroup(null);
		addNewOrderAction(actions);
		actions.add(new OrderDetailAction());

		actions.add(new OrderBase.OrderPersonAction($));
		actions.add(new OrderNoteEditor());
		actions.addSeparator();
		
		$.getActions(actions);
		return actions.getItems();
	}
	
	/**
	 * Subclasses can override this to change or drop the new-order entry; the separator keeps it
	 * apart from the other actions.
	 */
	public void addNewOrderAction(ActionGroup actions) {
		actions.add(new NewOrderTableEditor());
		actions.addSeparator();
	}
	
	@Override
	public final void action(OrderView orderView) {
		action(orderView, true);
	}
	
	protected void action(OrderView orderView, boolean editIfPossible) {
		@SuppressWarnings("unchecked")
		ORDER orderBase = (ORDER) Backend.read($.getClass(), orderView.id);
		if (editIfPossible) {
			// If `showEditor` reports the order as editable, the editor is used and no page is
			// shown; the table is refreshed through the callback.
			boolean editable = orderBase.showEditor(r -> refresh());
			if (editable) {
				return;
			}
		}
		
		// `createPage` may return null, in which case nothing is shown.
		Page page = orderBase.createPage(allOrders);
		if (page != null) {
			Frontend.show(page);
		}
	}
	
	protected ORDER createNewObject() {
		@SuppressWarnings("unchecked")
		ORDER orderBase = (ORDER) CloneHelper.newInstance($.getClass());
		// Only `Order` subclasses are initialised with the person, which may be null.
		if (orderBase instanceof Order) {
			((Order) orderBase).init(person);
		}
		return orderBase;
	}
		
	/**
	 * Creates a new order of the table's type; an optional finished listener receives the result.
	 */
	public class NewOrderTableEditor extends Action implements Result<ORDER> {
		private Consumer<ORDER> finishedListener;

		@Override
		protected Object[] getNameArguments() {
			return new Object[] { Resources.getString($.getClass()) };
		}
		
		@Override
		public void run() {
			// Nothing is created unless `OrderEditor.assertArticleAvailable` passes.
			if (!OrderEditor.assertArticleAvailable()) {
				return;
			} else if ($ instanceof Sale || $ instanceof Offer) {
				NewSaleMenu menu = $ instanceof Sale ? new NewSaleMenu() : new NewOfferMenu();
				if (finishedListener != null) {
					menu.setEditorFinishedListener(o -> {
						if ($.getClass().isAssignableFrom(o.getClass())) {
							finishedListener.accept((ORDER) o);
						} else {
							finishedListener.accept(null);
						}
					});
				}
				menu.run();
			} else {
				// Other order types get their own editor, filled with a new instance from
				// `createNewObject`.
				AbstractOrderEditor editor = $.createEditor();
				editor.from(createNewObject());
				editor.run(finishedListener);
			}
		}

		public void setFinishedListener(Consumer<ORDER> finishedListener) {
			this.finishedListener = finishedListener;
		}
	}
	
	
	/**
	 * Edits the selected order and is accepted only for orders in draft status.
	 */
	public class OrderTableEditor extends OrderBasePage.OrderAction {
		@Override
		protected Object[] getNameArguments() {
			return new Object[] { Resources.getString($.getClass()) };
		}
		
		@Override
		public void run() {
			getSelectedObject().showEditor(r -> refresh());
		}
		
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.draft;
		}
	}

	/**
	 * Opens the selected order's page directly, without trying the editor.
	 */
	public class OrderDetailAction extends AbstractObjectAction<OrderView> {
		@Override
		public void run() {
			action(getSelectedObject(), false);
		}
	}
	
	
}
