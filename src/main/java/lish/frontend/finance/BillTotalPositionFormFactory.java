/*
 * Builds the editable form for one total row of a bill, with an expense account, net amount, VAT
 * percent and gross amount, for use in a table that holds all total rows. Two dependencies copy
 * the gross amount into the net amount and default the VAT percent whenever the gross amount
 * changes. The form for the last row gets an extra line with the row actions and, when there are
 * several rows, the bill total. The total element is kept in a field so updateTotal can refresh it
 * later.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.order.ReadOnlyPositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.sql.EmptyObjects;

public class BillTotalPositionFormFactory implements TableFormElement.TableRowFormFactory<BillTotalPosition> {
	private final List<Action> actions;
	protected final Runnable positionsChangeListener;
	/**
	 * Holds the total element of the most recently built last row, or null when that row was the
	 * only one, so updateTotal only reaches the form built last.
	 */
	private MoneyFormElement totalFormElement;

	public BillTotalPositionFormFactory(Runnable positionsChangeListener, BillPosition position, boolean isDirect, List<Action> actions) {
		this.actions = actions;
		this.positionsChangeListener = positionsChangeListener;
	}

	/**
	 * Only editable rows are accepted; read-only rows are rejected with an exception. The row's
	 * bill supplies the row count that decides whether the action and total line is added.
	 */
	@Override
	public Form<BillTotalPosition> create(BillTotalPosition rowPosition, int row, boolean editable) {
		if (!editable) {
			throw new IllegalArgumentException("Für nicht editierbare Form sollte " + ReadOnlyPositionFormFactory.class.getSimpleName() + " verwendet werden");
		}

		// The widths of each line add up to the 24 columns given here: 6+12+2+2+2 for the position
		// line.
		Form<BillTotalPosition> form = new LisheaneForm<>(editable, 24, 18);
		Bill order = rowPosition.bill;

		form.setIgnoreCaption(row > 0); // nur bei der Erfassung der ersten Zeile wird ein Caption angezeigt.

		Object accountFormElement = new ComboBoxFormElement<Account>(BillTotalPosition.$.account, Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING);
		FormElementList formElements = new FormElementList();
		formElements.add(accountFormElement, 6);
		formElements.add("", 12);
		formElements.add(BillTotalPosition.$.valueExclVat, 2);
		formElements.add(BillTotalPosition.$.vatPercent, 2);
		formElements.add(BillTotalPosition.$.valueInclVat, 2);
		form.line(formElements.toArray());

		// When the gross amount is valid and no VAT percent is set, the net amount becomes equal
		// to the gross amount; otherwise the net amount keeps its current value.
		form.addDependency(BillTotalPosition.$.valueInclVat, (valueObj, positionObj) -> {
			BigDecimal valueInclVat = (BigDecimal) valueObj;
			BillTotalPosition position = (BillTotalPosition) positionObj;
			if (InvalidValues.isValid(valueInclVat) && EmptyObjects.isEmpty(position.vatPercent)) {
				return valueInclVat;
			} else {
				return position.valueExclVat;
			}
		}, BillTotalPosition.$.valueExclVat);
		// A missing VAT percent is set to zero once a gross amount is entered, so later
		// calculations never see null.
		form.addDependency(BillTotalPosition.$.valueInclVat, (valueObj, positionObj) -> {
			BillTotalPosition position = (BillTotalPosition) positionObj;
			if (position.vatPercent == null) {
				return BigDecimal.ZERO;
			} else {
				return position.vatPercent;
			}
		}, BillTotalPosition.$.vatPercent);

		int totalRowsCount = order.totalPositions.size();
		if (row == totalRowsCount - 1) { // nur in der letzten Zeile werden die Aktionen und das Total angezeigt.
			boolean moreThanOne = totalRowsCount > 1;
			form.setIgnoreCaption(true);

			FormElementList totalFormElements = new FormElementList();
			// The first action is always shown; the second only appears when more than one row
			// exists, so a single row cannot be removed.
			totalFormElements.add(new ActionFormElement(actions.get(0)), 2);
			totalFormElements.add(moreThanOne ? new ActionFormElement(actions.get(1)) : "", 2);
			// With two actions the filler is 20 - 4 = 16 columns, giving 2+2+16+2+2 = 24 to match
			// the position line.
			totalFormElements.add("", 20 - 2 * actions.size());

			if (moreThanOne) {
				totalFormElements.add("Total", 2);
				totalFormElement = LisheaneForm.moneyRight(BillTotalPosition.$.bill.value);
				totalFormElements.add(totalFormElement, 2);
			} else {
				totalFormElement = null;
				totalFormElements.add("", 4);
			}
			form.line(totalFormElements.toArray());
		}

		return form;
	}

	/**
	 * Called from outside whenever the positions change; it does nothing while only one row
	 * exists, because no total element was built then.
	 */
	public void updateTotal(BigDecimal total) {
		if (totalFormElement != null) {
			totalFormElement.setValue(total);
		}
	}

}
