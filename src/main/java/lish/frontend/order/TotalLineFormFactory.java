/*
 * Builds the rows of an order's totals table: a total modification (amount discount, percentage
 * discount or fixed price), the total excluding VAT, VAT lines, and the total including VAT. Each
 * row is right-aligned on a twelve-column line by padding with empty cells on the left. In edit
 * mode a total's menu can append one modification as the order's last position, and the
 * modification row's menu removes the last position again. After such a change, or an edit of the
 * modification's value, the order form recomputes reductions and totals.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.Objects;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.model.order.Order;
import lish.model.order.Order.OrderTotalLine;
import lish.model.order.Position;
import lish.model.order.Position.PositionType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.CloneHelper;

public class TotalLineFormFactory<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> implements TableFormElement.TableRowFormFactory<OrderTotalLine> {

	private static final int COLUMN_COUNT = 12;

	private final OrderForm<ORDER, P> orderForm;
	private final ORDER order;
	private final P $;
	private final boolean bill;

	private final int paddingRight;

	public TotalLineFormFactory(OrderForm<ORDER, P> orderForm, ORDER order, P position$) {
		this(orderForm, order, position$, false);
	}

	public TotalLineFormFactory(OrderForm<ORDER, P> orderForm, ORDER order, P position$, boolean bill) {
		this.orderForm = orderForm;
		this.order = order;
		this.$ = position$;
		this.bill = bill;

		// Evaluates to zero in both cases, so every row ends flush with the last column.
		paddingRight = bill ? 0 : 0;
	}

	private void add(FormElementList elementList, Object... keys) {
		// The left padding is twelve minus the key count minus the right padding. For example,
		// three keys give nine empty cells followed by the three keys, and callers pass at most
		// four keys.
		elementList.add("", COLUMN_COUNT - keys.length - paddingRight);
		elementList.add(keys);
		elementList.add("", paddingRight);
	}

	@Override
	public Form<OrderTotalLine> create(OrderTotalLine object, int row, boolean edit) {
		Form<OrderTotalLine> totalForm = new Form<>(edit, COLUMN_COUNT, 40);

		FormElementList l = new FormElementList();
		switch (object.type) {
		case modification:
			totalForm.setIgnoreCaption(true);
			// Editing uses a text input for the modification label, and viewing uses read-only
			// text.
			FormElement<?> positionText = edit ? new StringFormElement(OrderTotalLine.$.getPositionText(), 1) : new TextFormElement(OrderTotalLine.$.getPositionText(), 1);
			FormElement<?> positionPrice = createTotalModficationPriceFormElement(edit, OrderTotalLine.$.getPositionDisplayValue());
			switch (object.getPositionType()) {
			case totalReductionAmount:
				add(l, positionText, OrderTotalLine.$.getPositionPrice(), positionPrice);
				if (orderForm != null) {
					// When the amount changes, the form recomputes totals, and the zero returned
					// here is written to the display value. Without an order form, no dependency
					// is registered and edits recompute nothing.
					totalForm.addDependency(OrderTotalLine.$.getPositionPrice(), (BigDecimal reduction, OrderTotalLine l2) -> {
						orderForm.updateTotals();
						return BigDecimal.ZERO;
					} , OrderTotalLine.$.getPositionDisplayValue());
				}
				break;
			case totalReductionPercent:
				add(l, positionText, OrderTotalLine.$.getPositionReductionPercent(), positionPrice);
				if (orderForm != null) {
					// Same pattern for a percentage discount, triggered by a change of the
					// reduction percent instead of the price.
					totalForm.addDependency(OrderTotalLine.$.getPositionReductionPercent(), (BigDecimal reductionPercent, OrderTotalLine l2) -> {
						orderForm.updateTotals();
						return BigDecimal.ZERO;
					} , OrderTotalLine.$.getPositionDisplayValue());
				}
				break;
			case totalAmount:
				add(l, positionText, OrderTotalLine.$.getPositionPrice(), positionPrice);
				if (orderForm != null) {
					totalForm.addDependency(OrderTotalLine.$.getPositionPrice(), (BigDecimal reduction, OrderTotalLine l2) -> {
						orderForm.updateTotals();
						return BigDecimal.ZERO;
					} , OrderTotalLine.$.getPositionDisplayValue());
				}
				break;
			default:
				// Any other position type on a modification row is rejected.
				throw new IllegalArgumentException(object.getPositionType().toString());
			}

			break;
		case totalExclVat:
			Object totalElement = createTotalFormElement(edit, OrderTotalLine.$.totalExclVat);
			add(l, totalElement);
			break;
		case vatPosition:
			// Rows 0 and 1 keep their captions, and later VAT lines hide them.
			totalForm.setIgnoreCaption(row > 1);
			add(l, OrderTotalLine.$.vatText, OrderTotalLine.$.value);
			break;
		case totalInclVat:
			// The rounding cell is shown only for a non-zero rounding. For example, 0.05 shows,
			// while null or 0 leaves an empty cell.
			Object vatRoundingElement = object.rounding == null || object.rounding.signum() == 0 ? "" : OrderTotalLine.$.rounding;
			add(l, vatRoundingElement, OrderTotalLine.$.totalInclVat);
			break;
		case totalInclVatWithVatText:
			Object totalElement2 = createTotalFormElement(edit, OrderTotalLine.$.totalInclVat);
			// The VAT text appears only if the order shows VAT. Text longer than 16 characters is
			// added twice so it spans two cells. With a rounding that makes four keys, leaving
			// eight padding cells.
			Object totalLabel = order.showVat() ? OrderTotalLine.$.vatText : "";
			Object totalLabel2 = object.vatText != null && object.vatText.length() > 16 ? totalLabel : "";
			if (object.rounding != null && object.rounding.signum() != 0) {
				add(l, totalLabel2, totalLabel, OrderTotalLine.$.rounding, totalElement2);
			} else {
				add(l, totalLabel2, totalLabel, totalElement2);
			}

		}

		totalForm.line(l.toArray());
		return totalForm;
	}

	private FormElement<?> createTotalModficationPriceFormElement(boolean edit, BigDecimal key) {
		if (edit) {
			ActionGroup actionGroup = new ActionGroup("");
			actionGroup.add(new RemoveTotalModificationAction());
			return new PositionFormFactory.PriceFormElement(key, actionGroup);
		} else {
			return LisheaneForm.money(key);
		}
	}

	private Object createTotalFormElement(boolean edit, BigDecimal key) {
		Object totalElement;
		// The add menu appears only in edit mode and while the order has no total reduction
		// position, so this menu can add at most one modification. A bill offers only the
		// fixed-price option.
		if (edit && order.getTotalReductionPosition() == null) {
			ActionGroup actionGroup = new ActionGroup("");
			if (!bill) {
				actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionPercent));
				actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionAmount));
			}
			actionGroup.add(new AddTotalModificationAction(PositionType.totalAmount));
			totalElement = new PositionFormFactory.PriceFormElement(key, actionGroup);
		} else {
			totalElement = edit ? LisheaneForm.moneyRight(key) : LisheaneForm.money(key);
		}
		return totalElement;
	}

	private class RemoveTotalModificationAction extends Action {
		@Override
		public void run() {
			// Removes the last position, relying on AddTotalModificationAction having appended the
			// modification at the end. Reductions are then recomputed before totals.
			order.positions.remove(order.positions.size() - 1);
			orderForm.updateReductions();
			orderForm.updateTotals();
		}
	}

	private class AddTotalModificationAction extends Action {

		private final PositionType type;

		public AddTotalModificationAction(PositionType type) {
			// Rejects null and any type that is not a total modification, so run and
			// getResourceName only ever see the three handled types.
			this.type = Objects.requireNonNull(type);
			if (!type.isTotalModification()) {
				throw new IllegalArgumentException(type.toString());
			}
		}

		/**
		 * Supplies the resource name for the action's caption, one per modification type.
		 */
		protected String getResourceName() {
			String resourceName = "";
			switch (type) {
			case totalReductionAmount:
				resourceName = "AddTotalReductionAmountAction";
				break;
			case totalReductionPercent:
				resourceName = "AddTotalReductionPercentAction";
				break;
			case totalAmount:
				resourceName = "AddTotalAmountAction";
				break;
			default:
				throw new IllegalArgumentException("Unexpected value: " + type);
			}
			return resourceName;
		}

		@Override
		public void run() {
			@SuppressWarnings("unchecked")
			P newPosition = (P) CloneHelper.newInstance($.getClass());
			newPosition.pos = -1;
			newPosition.type = type;
			newPosition.setOrder(order);
			// Initial values keep the total unchanged: an amount discount of zero, a percentage
			// discount of 0, or a fixed price equal to the current sum of position values.
			if (type == PositionType.totalReductionAmount) {
				newPosition.price = BigDecimal.ZERO;
			} else if (type == PositionType.totalAmount) {
				newPosition.price = order.sumPositionValues();
			} else if (type == PositionType.totalReductionPercent) {
				newPosition.reduction = BigDecimal.ZERO;
			}
			String s;
			switch (newPosition.type) {
			case totalReductionAmount:
				s = "Rabatt";
				break;
			case totalReductionPercent:
				s = "Rabatt %";
				break;
			case totalAmount:
				s = "Aktionspreis";
				break;
			default:
				// only total modifications can be added
				throw new IllegalArgumentException("Unexpected value: " + newPosition.type);
			}
			newPosition.text = s;
			// The modification is appended last, which RemoveTotalModificationAction relies on.
			// Reductions are then recomputed before totals.
			order.positions.add(newPosition);
			orderForm.updateReductions();
			orderForm.updateTotals();
		}
	}

}
