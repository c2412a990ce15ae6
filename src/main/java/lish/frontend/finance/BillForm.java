/*
 * Lays out the bill editor, shaping it by the mode of the BillCreator that owns it. In
 * basedOnPurchase mode the person is shown read-only, there is no stock choice and no positions
 * group. Other modes offer a person picker with email derived from it, a stock choice and, while
 * editable, the purchase element, shown beside a preview image for imports. The totals group is an
 * editable table of BillTotalPosition rows whose changes recompute the bill value, plus a required
 * liquid account. The add and delete actions change order.totalPositions directly and then refresh
 * that table.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.backend.sync.ExpenseImport;
import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.model.finance.Account;
import lish.model.order.Order;
import lish.model.order.OrderStatus;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class BillForm extends OrderForm<Bill, BillPosition> {

	/**
	 * Copied from the creator once, so later layout decisions don't depend on the creator object.
	 */
	private final BillCreator.BillCreatorType billCreatorType;
	private final BillCreator billCreator;
	/**
	 * Assigned in buildTotals; updateTotalPositions relies on it, so the row actions may only run
	 * after the totals group is built.
	 */
	private TableFormElement<BillTotalPosition> totalPositionsFormElement;

	public BillForm(BillCreator billCreator) {
		super(Bill.$, true);
		this.billCreator = Objects.requireNonNull(billCreator);
		this.billCreatorType = billCreator.billCreatorType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), personView -> personChanged((PersonView) personView));
			b.add(personFormElement, 3);
			b.add(personActions);
			// Picking a person fills the bill's email from that person, or clears it when the
			// person is null.
			addDependency($.getPerson(), (PersonView p, Bill b2) -> p != null ? p.getEmail() : null, Bill.$.email);
		} else {
			b.add(new TextFormElement($.getPerson()), 4);
		}

		// Only open and paid can be chosen, and the combo offers no empty entry.
		ComboBoxFormElement<OrderStatus> status = new ComboBoxFormElement<>($.getOrderStatus(), List.of(OrderStatus.open, OrderStatus.paid), ComboBoxFormElement.NO_NULL_STRING);
		b.add("", "", "", "", "", Bill.$.dueDate, Bill.$.date, status);
		line(b.toArray());
		
		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement(Bill.$.address);
		// Stays an empty placeholder in basedOnPurchase mode so the line keeps its column layout.
		Object stockFormElement = "";
		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			List<Stock.StockRef> actives = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
			// With exactly one active stock or intake there is no empty choice; with two or more
			// an empty entry is offered.
			stockFormElement = new ComboBoxFormElement<Stock.StockRef>(Bill.$.toStock, actives, actives.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
		}

		b.add(addressFormElement, 4);
		b.add(stockFormElement, 2);
		b.add("", 2);
		StringFormElement noteFormElement = new StringFormElement(Bill.$.note, 3) {
			public FormElementConstraint getConstraint() {
				return new FormElementConstraint(4, 5);
			}
		};
		b.add(noteFormElement, 4);
		line(b.toArray());
	}

	@Override
	protected void init(Person person) {
		// For an import that has extracted supplier data, the person is filled from that supplier
		// instead of the superclass defaults. If the extract or its supplier is null, the person
		// is left as is.
		if (billCreator instanceof BillImportCreator billImportCreator) {
			ExpenseImport.ExpenseImportExtract expenseImportExtract = billImportCreator.expenseImportExtract;
			if (expenseImportExtract != null) {
				ExpenseImport.ExpenseImportExtractSupplier supplier = expenseImportExtract.supplier;
				if (supplier != null) {
					expenseImportExtract.supplier.mapTo(person);
				}
			}
		} else {
			super.init(person);
		}
	}

	@Override
	protected void buildGroupSubject() {
		// a bill is not linked to a subject
	}

	@Override
	protected void buildGroupPositionOptions() {
		// No position options for bill
	}

	@Override
	protected void buildGroupPositions() {
		if (billCreatorType == BillCreator.BillCreatorType.basedOnPurchase) {
			return;
		}
		
		group("positions");

		// Read-only forms fall back to the superclass position display.
		if (editable) {
			BillPurchaseFormElement purchases = new BillPurchaseFormElement(Bill.$.purchases, 15, billCreator);
			if (billCreatorType == BillCreator.BillCreatorType.imprt) {
				ImageFormElement preview = new ImageFormElement(Bill.$.preview, false, 15);
				line(preview, purchases, purchases, purchases);
			} else {
				line(purchases);
			}
		} else {
			super.buildGroupPositions();
		}
	}

	@Override
	protected void buildTotals() {
		group("totals");

		// Row edits call updatePositions, and the table's add and delete buttons use the two
		// actions below.
		BillTotalPositionFormFactory totalPositionsFormFactory = new BillTotalPositionFormFactory(() -> updatePositions(), $.getPositionKeys(), true, List.of(new AddTotalPositionAction(), new DeleteTotalPositionAction()));
		line(totalPositionsFormElement = new TableFormElement<>(Bill.$.totalPositions, totalPositionsFormFactory, totalLinesEditable()));
		// Each change to the total rows recomputes the value including VAT via calcOrderValues.
		// That value is shown as the table total and written to Bill.value.
		addDependency(Bill.$.totalPositions, (List<BillTotalPosition> positions, Bill b) -> {
			BigDecimal total = b.calcOrderValues().valueInclVat();
			totalPositionsFormFactory.updateTotal(total);
			return total;
		}, Bill.$.value);
		// Only liquid accounts are offered, and a choice is mandatory.
		Object account = Form.notEmpty(new ComboBoxFormElement<>(Bill.$.account, Account.get().liquide(), ""));
		line("", "", account);
	}

	public Bill getBill() {
		return order;
	}

	/**
	 * Cached row forms are dropped before the changed list is pushed. The fired change also
	 * re-runs the value dependency set up in buildTotals.
	 */
	protected void updateTotalPositions() {
		totalPositionsFormElement.clearFormCache();
		totalPositionsFormElement.setValueAndFireChange(order.totalPositions);
	}

	protected class AddTotalPositionAction extends Action {

		@Override
		public void run() {
			BillTotalPosition position = new BillTotalPosition();
			// The back reference to the bill is set before the row joins the list.
			position.bill = order;
			order.totalPositions.add(position);
			updateTotalPositions();
		}
	}

	protected class DeleteTotalPositionAction extends Action {

		@Override
		public void run() {
			// Deleting from an empty list is a no-op; otherwise the last row is removed.
			if (order.totalPositions.isEmpty()) {
				return;
			}
			order.totalPositions.remove(order.totalPositions.size() - 1);
			updateTotalPositions();
		}
	}

	@Override
	protected TableFormElement<Order.OrderTotalLine> createTotalLine(List<Order.OrderTotalLine> key) {
		// Returning null means the form builds no separate total line element.
		return null;
	}

	@Override
	protected boolean totalLinesEditable() {
		// Makes the total rows table in buildTotals editable.
		return true;
	}

}
