/*
 * Lists the visible stocks in a code table. A combo box above the table picks a presentation mode,
 * and that mode sets both the row order and the description columns. load reads the stocks, sets
 * each stock's path and sorts by the current mode. Editing runs through createForm, validate and
 * save. Validation rejects duplicate names and parent chains that lead back to the stock itself.
 * Before storing, save sets the stock reference from the nearest ancestor of type stock.
 */
package lish.frontend.article;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.address.SimpleAddressFormElement;
import lish.frontend.common.CodeTablePage;
import lish.frontend.order.PersonFormElement;
import lish.frontend.util.CodeViewFormElement;
import lish.model.person.Person;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class StockTablePage extends CodeTablePage<Stock> {

	/**
	 * Bound to the mode combo box; load and addValueDescriptionColumns both read its mode, so the
	 * sort and the description columns follow the same choice.
	 */
	private StockTableOverview overview = new StockTableOverview();
	
	public StockTablePage() {
		super(Stock.$, Stock.$.name);
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<StockTableOverview> form = new Form<>(true, 1, 100);
		form.line(new ComboBoxFormElement<>(StockTableOverview.$.mode, EnumUtils.valueList(StockTablePresentationMode.class), ComboBoxFormElement.NO_NULL_STRING));
		// Each mode change calls refresh, which reloads the table using the new mode.
		form.setChangeListener((s) -> refresh());
		form.setObject(overview);
		return form.getContent();
	}

	@Override
	protected void addValueDescriptionColumns(List<Object> columnList) {
		if (overview.mode == StockTablePresentationMode.hierarchical) {
			columnList.add(Stock.$.path);
		} else {
			columnList.add(Stock.$.name);
			columnList.add(Stock.$.getGroup());
		}
	}

	@Override
	protected List<Stock> load() {
		// The backend order by stock, parent and name is replaced by the in-memory sort below in
		// every mode.
		List<Stock> stocks = Backend.find(Stock.class, Stock.$.visible().order(Stock.$.stock).order(Stock.$.parent).order(Stock.$.name));
		Map<Integer, Stock> cache = new HashMap<>();
		// One map is passed to every updatePath call, and the path must be set here because the
		// hierarchical sort below reads it.
		stocks.forEach(s -> s.updatePath(cache));
		
		if (overview.mode == StockTablePresentationMode.hierarchical) {
			stocks.sort(Comparator.comparing(i -> i.path));
		} else if (overview.mode == StockTablePresentationMode.grouped) {
			// Grouped mode orders by group first and by name within each group.
			stocks.sort(Comparator.comparing((Stock i) -> i.getGroup()).thenComparing(i -> i.name));
		} else {
			stocks.sort(Comparator.comparing(i -> i.name));
		}
		return stocks;
	}

	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(Stock.$.type);
		columnList.add(Stock.$.getAddressRendered());
	}

	@Override
	protected Form<Stock> createForm(boolean editable, boolean newObject) {
		Form<Stock> form = new Form<Stock>(2);
		
		// The type can be chosen only when creating a stock; an existing stock shows its type
		// read-only.
		if (newObject) {
			EnumFormElement<StockType> stockTypeComboBox = new EnumFormElement<>(Stock.$.type);
			form.line(Stock.$.name, stockTypeComboBox);
		} else {
			form.line(Stock.$.name, Form.readonly(Stock.$.type));
		}
		// With at most 12 active stocks or groups the parent comes from a combo box; at 13 or more
		// a lookup element over container stocks is used.
		List<StockRef> stocks = StockRef.getActives(StockType.stock, StockType.group);
		if (stocks.size() <= 12) {
			form.line(new ComboBoxFormElement<>(Stock.$.parent, stocks));
		} else {
			form.line(new ParentStockFormElement(Stock.$.parent));
		}
		form.line(new SimpleAddressFormElement(Stock.$.address));
		form.line(new CodeViewFormElement<>(Stock.$.user, null));
		form.line(Stock.$.article);
		
		form.line(new PersonFormElement(Stock.$.customer, Person.CUSTOMER));
		
		return form;
	}
	
	@Override
	protected Stock save(Stock stock) {
		if (stock.parent != null) {
			// nearest ancestor of type stock
			Stock s = ViewUtils.viewed(stock.parent);
			while (s != null && s.type != StockType.stock) {
				s = ViewUtils.viewed(s.parent);
			}
			stock.stock = ViewUtils.view(s, new StockRef());
		} else {
			// A stock without a parent has no enclosing stock reference.
			stock.stock = null;
		}
		return super.save(stock);
	}

	@Override
	public List<Action> getTableActions() {
		// Users without the admin role get no table actions, so this page offers them no create,
		// edit, activate or deactivate.
		if (Subject.currentHasRole("admin")) {
			return Arrays.asList(new TableNewObjectEditor(), new TableEditor(), new ActivateTableAction<>(), new DeactivateTableAction<>());
		} else {
			return Collections.emptyList();
		}
	}
	
	@Override
	protected Object getParentKey() {
		return Stock.$.parent;
	}
	
	@Override
	protected void validate(Stock stock, boolean newObject, List<ValidationMessage> validationMessages) {
		super.validate(stock, newObject, validationMessages);
		validateParent(stock, validationMessages);
		if (!StringUtils.isEmpty(stock.name)) {
			// A new stock fails if any stock already has this name. An existing stock fails only
			// when the match has a different id, so saving a stock under its unchanged name
			// passes.
			Stock existingStock = Backend.findFirst(Stock.class, By.field(Stock.$.name, stock.name));
			if (newObject && existingStock != null) {
				validationMessages.add(new ValidationMessage(Stock.$.name, Resources.getString("Stock.invalid.existingName")));
			} else if (!newObject && existingStock != null && !EqualsHelper.equalsById(stock, existingStock)) {
				validationMessages.add(new ValidationMessage(Stock.$.name, Resources.getString("Stock.invalid.existingName")));
			}
		}
	}

	/**
	 * Follows the parent chain through ViewUtils.viewed and reports one hierarchy error as soon as
	 * an ancestor has the stock's own id; for example, stock A with parent B whose parent is A is
	 * rejected.
	 */
	private void validateParent(Stock stock, List<ValidationMessage> validationMessages) {
		StockRef parent = stock.parent;
		while (parent != null) {
			if (EqualsHelper.equals(parent.id, stock.id)) {
				validationMessages.add(new ValidationMessage(Stock.$.parent, Resources.getString("Stock.invalid.hierarchy")));
				break;
			}
			parent = ViewUtils.viewed(parent).parent;
		}
	}


	public static class ParentStockFormElement extends LookupFormElement<StockRef> {

		public ParentStockFormElement(StockRef key) {
			super(key, StockRef.$.name);
		}

		@Override
		public List<StockRef> load() {
			// Keeps only visible stocks whose isContainer is true and turns each into a StockRef
			// for the lookup.
			List<Stock> list = Backend.find(Stock.class, Stock.$.visible());
			list.removeIf(s -> !s.isContainer());
			return list.stream().map(s -> ViewUtils.view(s, new StockRef())).toList();
		}
		
	}
	
	
	public static class StockTableOverview {
		public static final StockTableOverview $ = Keys.of(StockTableOverview.class);
		
		/**
		 * Starts in hierarchical mode, so the table first sorts by path.
		 */
		@NotEmpty
		public StockTablePresentationMode mode = StockTablePresentationMode.hierarchical;
	}

	public enum StockTablePresentationMode {
		hierarchical,
		alphabetical,
		grouped
	}

}
