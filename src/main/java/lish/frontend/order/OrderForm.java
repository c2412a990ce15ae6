/*
 * Builds the form for an order with positions: a subject line, a row with the currency text and
 * options button, the positions table, and the reduction and total tables below it. When editable,
 * dependencies keep derived values in step. A new date resets the VAT percent and the VAT of
 * positions without an article. A change to the positions refreshes the reduction lines, the total
 * lines and the multi-VAT flag. The options and texts editors work on a clone and copy their
 * result back into the form's order, and positions are then redrawn through updatePositions.
 * Subclasses adjust layout and behaviour through the protected boolean hooks and
 * createPositionsActions.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatValue;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OrderForm<ORDER extends Order<ORDER, POS>, POS extends Position<POS, ORDER>> extends OrderBaseForm<ORDER, POS> {
									
	/**
	 * Assigned in buildGroupPositions; updatePositions dereferences it, so it must not run before
	 * the positions group is built.
	 */
	protected TableFormElement<POS> positionsFormElement;
	private TextFormElement currencyTextFormElement;
	/**
	 * Assigned in buildTotals; the date dependency calls updateTotals, which needs
	 * totalsFormElement to exist.
	 */
	private TableFormElement<Order.OrderTotalLine> totalsFormElement, reductionsFormElement;

	public OrderForm(ORDER $, boolean editable) {
		super($, editable);
	}

	public OrderForm(ORDER $, boolean editable, int columnWidth) {
		super($, editable, columnWidth);
	}

	@Override
	protected void buildGroupBaseEditable() {
		super.buildGroupBaseEditable();
		
		addDependencyDate();
	}

	/**
	 * Registers two updaters on the date, one for the order's VAT percent and one for the
	 * positions list.
	 */
	protected void addDependencyDate() {
		// vatPercent
		addDependency($.date, (date, order) -> {
			// Refreshes the total lines as a side effect before the new VAT percent is returned.
			updateTotals();
			// Orders that hide VAT get zero; otherwise the current percent is kept, or set to null
			// when EmptyObjects counts it as empty.
			return order.showVat() ? (!EmptyObjects.isEmpty(order.vatPercent) ? order.vatPercent : null) : BigDecimal.ZERO;
		}, $.vatPercent);

		// update default
		addDependency($.date, (date, order) -> {
			// Positions without an article get the default VAT percent for the new date, or null
			// when VAT is hidden; positions with an article keep their own percent.
			BigDecimal vatPercent = order.showVat() ? order.getDefaultVatPercent() : null;
			for(POS position : order.positions) {
				if (position.article == null) {
					position.vatPercent = vatPercent;
				}
			}
			return order.positions;
		}, $.positions);
	}

	@Override
	protected void buildGroupSubject() {
		group("subject");
		StringFormElement noteFormElement = new StringFormElement($.note, 2);
		LisheaneFrontend.setCssClass(noteFormElement.getComponent(), "smallTextarea");
		// The supplier reads the form's order only when the editor opens; the cast fails at that
		// point if the order does not implement OrderWithTexts.
		ActionFormElement orderTextsFormElement = new ActionFormElement(new OrderTextsEditor(() -> (OrderBase.OrderWithTexts) order));
		// The note element is listed twice, so it fills two adjacent cells; the empty string is a
		// blank cell.
		line($.ourReference, $.yourReference, orderTextsFormElement, "", noteFormElement, noteFormElement);
	}

	protected boolean isDirect() {
		return false;
	}

	protected boolean showPositionOptions() {
		return true;
	}

	@Override
	protected void buildGroupPositionOptions() {
		group("positions");
		currencyTextFormElement = new TextFormElement($.getCurrencyText());
		// Captions are switched off so this row shows no labels, and switched back on after it so
		// later groups get theirs.
		setIgnoreCaption(true);
		if (editable && showPositionOptions()) {
			// Both variants fill twelve cells. Editable: eight blanks, the currency text over
			// three cells and the options button. Otherwise: nine blanks and the currency text,
			// which keeps it aligned on the right.
			line("", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement,
					new ActionFormElement(new OrderOptionEditor()));
		} else {
			line("", "", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement);
		}
		setIgnoreCaption(false);
	}
	
	protected boolean isGroupPositionsEditable() {
		return editable;
	}	
	
	@Override
	protected void buildGroupPositions() {
		if (isGroupPositionsEditable()) {
			List<Action> formActions = createPositionsActions();
			// The factory is handed updatePositions as a callback, so edits made in a row form
			// redraw the whole table.
			PositionFormFactory<ORDER, POS> positionFormFactory = new PositionFormFactory<>(this::updatePositions,
					$.getPositionKeys(), isDirect(), formActions);
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, true);
			line(positionsFormElement);
			addDependency($.positions, $.getReductionLines());
			addDependency($.positions, $.getTotalLines());
			// Chain: a change to positions recomputes hasMoreThanOneVat, and a change of that flag
			// clears the row cache and sets the positions again.
			addDependency($.positions, (positions, order) -> order.calcHasMoreThanOneVat(), $.hasMoreThanOneVat);
			addDependency($.hasMoreThanOneVat, (hasMoreThanOneVat, order ) -> {
				updatePositions();
				return this.order.positions;
			}, $.positions);
		} else {
			// The read-only table gets no dependencies; createLinks decides whether its rows offer
			// links.
			ReadOnlyPositionFormFactory<ORDER, POS> positionFormFactory = new ReadOnlyPositionFormFactory<>($.getPositionKeys(), isDirect(), createLinks());
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, false);
			line(positionsFormElement);
		}
	}

	protected List<Action> createPositionsActions() {
		return List.of(new AddPositionAction());
	}

	@Override
	protected void buildTotals() {
		line(reductionsFormElement = createTotalLine($.getReductionLines()));
		line(totalsFormElement = createTotalLine($.getTotalLines()));
	}

	/**
	 * Reductions and totals share one factory type, bound to this form and its order; editability
	 * comes from totalLinesEditable.
	 */
	protected TableFormElement<Order.OrderTotalLine> createTotalLine(List<Order.OrderTotalLine> key) {
		return new TableFormElement<>(key, //
				new TotalLineFormFactory(this, order, $.getPositionKeys()), totalLinesEditable());
	}

	protected boolean createLinks() {
		return true;
	}

	protected boolean totalLinesEditable() {
		return editable;
	}

	protected void updatePositions() {
		// Cached row forms are dropped first so rows are rebuilt from the current positions;
		// firing the change then runs the positions dependencies (totals, reductions, VAT flag).
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(order.positions);
	}

	protected void updateReductions() {
		// setValue only redraws and fires no change, so no dependency runs again.
		reductionsFormElement.setValue(order.getReductionLines());
	}

	protected void updateTotals() {
		totalsFormElement.setValue(order.getTotalLines());
	}

	/**
	 * Edits a clone of the form's order, so cancelling leaves the order untouched; save copies
	 * only the option fields back.
	 */
	public class OrderOptionEditor extends Editor.SimpleEditor<ORDER> {

		@Override
		public String getTitle() {
			return Resources.getString("OrderOptionEditor.title");
		}

		@Override
		protected ORDER createObject() {
			return CloneHelper.clone((ORDER) order);
		}

		@Override
		protected Form<ORDER> createForm() {
			Form<ORDER> form = new LisheaneForm<>(2);
			
			// The tariff choice is offered only for sales and offers.
			boolean saleOrOffer = order instanceof Sale || order instanceof Offer;
			if (saleOrOffer) {
				form.line(new LisheaneForm.LisheaneCodeFormElement<>($.tariff, Resources.getString("Tariff.nullValue")));
			}
			// The currency can be changed only on an unsaved order (no id) or a draft; otherwise
			// it is shown as text.
			boolean currencyChangeable = order.id == null || order.getOrderStatus() == OrderStatus.draft;
			form.line(currencyChangeable ? new CurrencyFormElement($.currency) : new TextFormElement($.currency));
			
			if (order.showVat()) {
				form.group("vat");
				form.line($.pricesInclVat, $.vatYear);
				ComboBoxFormElement<VatSpeciality> vatSpeciality = new ComboBoxFormElement<>($.vatSpeciality,
						saleOrOffer || order instanceof Invoice ? VatSpeciality.SALE : VatSpeciality.PURCHASE); 
				form.line(vatSpeciality, $.vatPercent);
				// With no speciality or opted, the percent becomes null; a speciality whose
				// vatZero() is true forces 0; any other keeps the order's percent.
				Form.PropertyUpdater<VatSpeciality, BigDecimal, ORDER> vatPercentUpdater = (speciality, order) -> {
					if (speciality == null || speciality == VatSpeciality.opted) {
						return null;					
					} else if (speciality.vatZero()) {
						return BigDecimal.ZERO;
					} else {
						return order.vatPercent; 
					}
				};
				form.addDependency($.vatSpeciality, vatPercentUpdater, $.vatPercent);
			}
			
			// Tests the key object $, so the class of the edited order type decides: bills get no
			// rounding group and offers no accounts group.
			if (!($ instanceof Bill)) {
				form.group("calculation");
				form.line(Form.noNull($.centRounding), Form.noNull($.rounding));
			}	
			
			if (!($ instanceof Offer)) {
				form.group("accounts");
				form.line($.accountByPosition, "");
			}
			
			return form;
		}
		
		@Override
		protected void validate(ORDER order, List<ValidationMessage> validationMessages) {
			if (order.vatYear != null) {
				int diffYear = order.vatYear - Year.now().getValue();
				// Accepts years from ten before the current year to one after it: ten years back
				// passes, eleven back or two ahead is invalid.
				if (diffYear < -10 || diffYear > 1) {
					validationMessages.add(Validation.createInvalidValidationMessage($.vatYear));
				}
			}
			VatValue.validateVatPercent(order, $.vatPercent, validationMessages);
		}

		@Override
		protected ORDER save(ORDER changedOrder) {
			// Tariff is compared by id. When tariff or currency changes, each article position
			// gets its price recalculated for its quantity using the changed order, so the new
			// tariff and currency apply. Positions without an article keep their price.
			if (!EqualsHelper.equalsById(changedOrder.tariff, order.tariff) || !StringUtils.equals(changedOrder.currency, order.currency)) {
				// recalculate article prices for the new tariff or currency
				for (POS position : order.positions) {
					if (position.article != null) {
						position.price = position.article.getPrice(position.qty, changedOrder);
					}
				}
				currencyTextFormElement.setValue(changedOrder.getCurrencyText());
			} else if (changedOrder.pricesInclVat != order.pricesInclVat || !Objects.equals(changedOrder.vatYear, order.vatYear)) {
				currencyTextFormElement.setValue(changedOrder.getCurrencyText());
			}
			// Only these option fields are copied into the form's own order, which is returned, so
			// the form keeps the same object.
			order.tariff = changedOrder.tariff;
			order.currency = changedOrder.currency;
			order.pricesInclVat = changedOrder.pricesInclVat;
			order.vatPercent = changedOrder.vatPercent;
			order.vatYear = changedOrder.vatYear;
			order.vatSpeciality = changedOrder.vatSpeciality;
			order.centRounding = changedOrder.centRounding;
			order.rounding = changedOrder.rounding;
			order.accountByPosition = changedOrder.accountByPosition;
			return order;
		}
		
		@Override
		protected void finished(ORDER order) {
			// Redraws the positions and fires their change, so totals and reductions follow the
			// new options.
			updatePositions();
		}

	}
	
	/**
	 * Edits a clone of the order's texts; save deep-copies the edited values into the order's
	 * existing texts object, so holders of that object see the change.
	 */
	public static class OrderTextsEditor extends Editor.SimpleEditor<OrderBase.OrderTexts> {

		private final Supplier<OrderBase.OrderWithTexts> order;

		public OrderTextsEditor(Supplier<OrderBase.OrderWithTexts> order) {
			this.order = order;
		}
		
		@Override
		public String getTitle() {
			return Resources.getString("OrderTextsEditor.title");
		}

		@Override
		protected OrderBase.OrderTexts createObject() {
			return CloneHelper.clone(order.get().getOrderTexts());
		}

		@Override
		protected Form<OrderBase.OrderTexts> createForm() {
			Form<OrderBase.OrderTexts> form = new LisheaneForm<>(2);
			
			form.group("header");
			form.line(OrderBase.OrderTexts.$.subject, "");
			form.line(OrderBase.OrderTexts.$.header);
			form.group("footer");
			form.line(OrderBase.OrderTexts.$.footer);
			
			return form;
		}
		
		@Override
		protected OrderBase.OrderTexts save(OrderBase.OrderTexts orderTexts) {
			CloneHelper.deepCopy(orderTexts, order.get().getOrderTexts());
			return orderTexts;
		}

	}
	
	/**
	 * Adds an article-type position with the order's default VAT percent, then redraws through
	 * updatePositions so totals and the VAT flag are recomputed.
	 */
	protected class AddPositionAction extends Action {

		@Override
		public void run() {
			POS newPosition = createPosition();
			newPosition.setOrder(order);
			newPosition.type = Position.PositionType.article;
			newPosition.vatPercent = order.getDefaultVatPercent();
			List<POS> positions = order.positions;
			Position.addPosition(positions, newPosition);
			updatePositions();
		}

		protected final POS createPosition() {
			@SuppressWarnings("unchecked")
			POS position = (POS) CloneHelper.newInstance(($.getPositionKeys()).getClass());
			position.setOrder(order);
			return position;
		}
	}
}
