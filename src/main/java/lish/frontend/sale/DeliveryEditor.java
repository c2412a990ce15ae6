/*
 * Edits an open delivery as a clone of the selected order, showing customer data, address, source
 * stock, note and a table of delivery positions. Stock on hand for each position is recomputed
 * from stock quantities when the source stock changes and whenever the positions are updated.
 * Subclasses shape the form through the protected create and populate hooks, and row actions split
 * one sale position into several consecutive delivery lines. An embedded sale editor edits the
 * sale; when it finishes, the delivery and its positions are re-read and merged into the delivery
 * being edited.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PositionFormElement;
import lish.frontend.stock.PartDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.ReplacingTextFormElement;
import lish.frontend.util.StockFormElement;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

public class DeliveryEditor extends AbstractOrderEditor<Delivery, DeliveryPosition> {

	/**
	 * Assigned in createForm; updatePositions relies on it, so it must not run before the form has
	 * been built.
	 */
	protected TableFormElement<DeliveryPosition> positionsFormElement;    

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return status == OrderStatus.open;
	}
		
	@Override
	public String getTitle() {
		return "Lieferung " + getObject().number;
	}
	
	protected List<Action> createAdditionalActions() {
		PartDeliveryEditor partDeliveryEditor = new PartDeliveryEditor(getObject());
		// When a part delivery finishes, this editor is cancelled first and then reports the part
		// delivery's result as its own.
		partDeliveryEditor.setFinishedListener(delivery -> {
			getCancelAction().run();
			finished(delivery);
		});
		
		return List.of(new SalePositionEditor(), partDeliveryEditor);
	}
	
	@Override
	protected Delivery createObject() {
		// The clone is prepared in order: stock figures per position, the bundle and part update,
		// then remaining quantities.
		Delivery delivery = CloneHelper.clone((Delivery) getSelectedOrder());
		updateQtyAvailable(delivery);
		delivery.updateBundleAndParts();
		preparePositions(delivery.positions);
		return delivery;
	}

	protected void preparePositions(List<DeliveryPosition> deliveryPositions) {
		for (DeliveryPosition deliveryPosition : deliveryPositions) {
			// remainingQty starts equal to qty; AddDeliveryLineAction seeds new lines from it and
			// SalePositionEditor.finished compares selectedQty against it.
			deliveryPosition.remainingQty = deliveryPosition.qty;
		}
	}
	
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(true, 6, 80);

		// row 1
		form.line(Delivery.$.getPerson(), Delivery.$.getPerson(), createDeliverySelection(), "", "", "");

		// row 2
		form.line(Form.readonly(Delivery.$.email), Form.readonly(Delivery.$.getPerson().phone), "", "", "", "");

		// row 3
        Object stockFormElement = createStockFormElement();
        // Hooks that return "" leave an empty cell; in this class there is no picking stock cell
        // and no delivery selection.
        Object pickingStockFormElement = createPickingStockFormElement();
        Object deliveryAddressFormElement = createDeliveryAddressFormElement();
        StringFormElement noteFormElement = new StringFormElement(Delivery.$.note, 2);

        form.line(deliveryAddressFormElement, deliveryAddressFormElement, stockFormElement, pickingStockFormElement, noteFormElement, noteFormElement);

        if (showOrderTexts()) {
			form.group("subject");
			ActionFormElement orderTextsFormElement = new ActionFormElement(new OrderForm.OrderTextsEditor(() -> getObject()));
			form.line(orderTextsFormElement, "", "");
        }
        
		form.group("assignments");
		DeliveryPositionFormFactory formFactory = new DeliveryPositionFormFactory();
		// Rows are built by DeliveryPositionFormFactory, and positionsEditable decides whether
		// they get the editable layout with row actions.
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, positionsEditable());
		form.line(positionsFormElement);
		
		return form;
	}

	protected boolean showOrderTexts() {
		return true;
	};
	
	protected Object createDeliverySelection() {
		return "";
	}

	protected Object createStockFormElement() {
		// Changing the source stock calls updateQtyAvailable(), so the stock figures follow the
		// chosen stock.
		return new StockFormElement(Delivery.$.fromStock, this::updateQtyAvailable);
	}

	protected Object createPickingStockFormElement() {
		return "";
	}
	
	protected FormElement<?> createDeliveryAddressFormElement() {
		return new DeliveryAddressFormElement(Delivery.$.address);
	}

	private void updateQtyAvailable() {
		updateQtyAvailable(getObject());
		// Signals that the edited object changed after its stock figures were recomputed.
		objectChanged();
	}

	protected void updateQtyAvailable(Delivery delivery) {
		for (DeliveryPosition p : delivery.positions) {
			// One backend query per position fetches that article's quantities in all stocks; with
			// a source stock set, only rows of that stock are kept.
			List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, p.salePosition.article.id));
			if (delivery.fromStock != null) {
				stockQtys = stockQtys.stream().filter(sq -> EqualsHelper.equalsById(delivery.fromStock, sq.getStock())).toList();
			}
			// Null quantities are skipped and the rest summed from zero, e.g. 3 and 5 in the
			// chosen stock give 8, and no rows give 0.
			p.qtyStock = stockQtys.stream().map(sq -> sq.qty).filter(qty -> qty != null).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
	}
	
	protected boolean positionsEditable() {
		return false;
	}

	public int getHeight() {
		return 700;
	}
	
	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.save(delivery);
	}
	
	protected void updatePositions(List<DeliveryPosition> positions) {
		updateQtyAvailable(getObject());
		// Clearing the cache makes every row be rebuilt, so group flags and row actions match the
		// new order of the list.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}

	protected class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		public DeliveryPositionFormFactory() {
		}

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			// first and last place the row within the run of adjacent rows sharing a sale
			// position; oneOfMany is false only for a single-row group, e.g. the middle row of
			// three has first and last both false.
			boolean first = getObject().isFirstPositionOfGroup(rowPosition, d -> d.salePosition);
			boolean last = getObject().isLastPositionOfGroup(rowPosition, d -> d.salePosition);
			boolean oneOfMany = !first || !last;
			
			// Editable rows get 12 columns plus columnCountDelta, read-only rows 10.
			Form<DeliveryPosition> form = new Form<>(editable, (editable ? 12 + columnCountDelta() : 10), 8);
			// Only the first row shows captions, so it doubles as the table header.
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();
			populatePositionLineWithPosNumber(list, rowPosition, editable, first, oneOfMany);
			populatePositionLineWithArticle(list, rowPosition, first);
			populatePositionLineWithQty(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			populatePositionLineWithStockAndCharge(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			populatePositionLineWithSelectedQty(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			// The hooks fill the line left to right: position number, article, quantity, stock,
			// selected quantity.
			form.line(list.toArray());					
			
			addSerialNumberFormElement(form, rowPosition);
			return form;
		}
	}

	protected int columnCountDelta() {
		return 0;
	}
	
	public class DeletePositionAction extends Action {
		private final DeliveryPosition position;
		
		public DeletePositionAction(DeliveryPosition position) {
			this.position = position;
		}		 
		
		@Override
		public void run() {
			List<DeliveryPosition> positions = getObject().positions;
			// Removes the row from the edited delivery's list, then refreshes stock figures and
			// rebuilds the table.
			positions.remove(position);
			updatePositions(positions);
		}
	}
	
	protected class AddDeliveryLineAction extends Action {
		private final DeliveryPosition sourcePosition;

		public AddDeliveryLineAction(DeliveryPosition sourcePosition) {
			this.sourcePosition = Objects.requireNonNull(sourcePosition);
		}
		
		@Override
		public void run() {
			List<DeliveryPosition> positions = getObject().positions;
			
			DeliveryPosition deliveryPosition = new DeliveryPosition();
			
			deliveryPosition.delivery = sourcePosition.delivery;
			deliveryPosition.salePosition = sourcePosition.salePosition;
			deliveryPosition.name = sourcePosition.name;
			// The new line starts at the source's remaining quantity; the loop then subtracts the
			// qty of the source row and of each adjacent row above it with the same sale position,
			// compared by reference. E.g. remaining 10, source qty 4 and one row of 3 above gives
			// 3.
			deliveryPosition.qty = sourcePosition.remainingQty;
			deliveryPosition.remainingQty = sourcePosition.remainingQty;
			
			// aus dem aktuellen salePosition die quantitäten zusammen zählen, die schon mit einem Lieferposten geliefert werden 
			for (int i = positions.indexOf(sourcePosition); i >= 0; i--) {
				if (positions.get(i).salePosition == sourcePosition.salePosition) {
					deliveryPosition.qty = Calculation.subtract(deliveryPosition.qty, positions.get(i).qty);
				} else {
					break;
				}
			}
			
			// Both are plain reference assignments, so the new line shares the source's stock
			// selection and serial-number list.
			deliveryPosition.stockQtySelection = sourcePosition.stockQtySelection;
			deliveryPosition.availableSerialNumbers = sourcePosition.availableSerialNumbers;
			// Inserting right after the source keeps the group contiguous, which the first and
			// last checks and the backward loop depend on.
			positions.add(positions.indexOf(sourcePosition) + 1, deliveryPosition);
			
			updatePositions(positions);
		}
	}
	
	protected void populatePositionLineWithPosNumber(FormElementList list, DeliveryPosition position, boolean editable, boolean first, boolean oneOfMany) {
		if (editable) {
			ActionGroup actionGroup = new ActionGroup("");
			// Rows that cannot be split, with exactly one stock choice, a one-piece quantity or a
			// bundle, show a disabled position text instead of actions.
			if (position.stockQtySelection.exactOne() || position.isQtyOnePiece() || position.isBundle) {
				StringFormElement formElement = new StringFormElement(DeliveryPosition.$.salePosition.getPositionText(), 1);
				formElement.setEnabled(false);
				list.add(formElement);
			} else {
				if (oneOfMany) {
					// Delete is offered only when the group has more than one row, so this action
					// cannot remove a sale position's only line.
					actionGroup.add(new DeletePositionAction(position));
				}
				actionGroup.add(new AddDeliveryLineAction(position));
				list.add(new PositionFormElement(DeliveryPosition.$.salePosition, first, actionGroup));
			}
		} else {
			list.add(DeliveryPosition.$.salePosition.getPositionText());
		}
	}

	protected void populatePositionLineWithArticle(FormElementList list, DeliveryPosition rowPosition, boolean first) {
		Object textFormElement = "";
		// Article number and name appear only on the group's first row; later rows get blank cells
		// so the group reads as one article.
		if (first) {
			list.add(new TextFormElement(DeliveryPosition.$.salePosition.number, 1));
			textFormElement = new TextFormElement(DeliveryPosition.$.name, 1);
		} else {
			list.add("", 1);
		}
		
		// With variations the name takes 3 columns and the variant 2; without them the name spans
		// all 5.
		if (rowPosition.getOrder().hasVariations()) {
			list.add(textFormElement, 3);
			list.add(new TextFormElement(DeliveryPosition.$.salePosition.article.variant, 1), 2);
		} else {
			list.add(textFormElement, 5);
		}
	}

	protected void populatePositionLineWithQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
	}
	
	protected void populatePositionLineWithStockAndCharge(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		Object qtyAvailableFormElement = new ReplacingTextFormElement(DeliveryPosition.$.qtyStock, hasParts ? "" : null, "Bestand");
		list.add(qtyAvailableFormElement, 1);
	}

	protected void populatePositionLineWithSelectedQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		Object qtyFormElement = createQtyFormElement(hasParts);
		list.add(qtyFormElement, 1);
	}
	
	protected void addSerialNumberFormElement(Form<DeliveryPosition> form, DeliveryPosition rowPosition) {
	}
	
	protected TextFormElement createQtyFormElement(boolean hasParts) {
		return new ReplacingTextFormElement(DeliveryPosition.$.getQtyUnit(), hasParts ? "" : null, "Lieferung");
	}
	
	protected String getSelectedQtyFormElementCaption() {
		return "Menge";
	}
	// salePosition handling

	public class SalePositionEditor extends SaleEditor {
		public SalePositionEditor() {
			setEnabled(true);
		}
		
		@Override
		protected Form<Sale> createForm() {
			return new SalePositionForm();
		}
		
		public static class SalePositionForm extends OrderForm<Sale, SalePosition> {
			public SalePositionForm() {
				super(Sale.$, true);
			}
			
			@Override
			public void buildGroupBaseEditable() {
				line(Sale.$.getPerson(), readonly(Sale.$.date), readonly(Sale.$.number));
			}
			
			@Override
			protected void buildGroupSubject() {
			}
			
			@Override
			protected boolean showPositionOptions() {
				return false;
			}
		}
		
		@Override
		public Sale getSelectedOrder() {
			// The sale edited is the one the current delivery refers to, not the order selected in
			// the list.
			return DeliveryEditor.this.getObject().sale;
		}
		
		@Override
		protected void finished(Sale sale) {
			Delivery delivery = DeliveryEditor.this.getObject();

			// The delivery is re-read and deep-copied into the edited instance, so the editor
			// keeps working on the same object; its positions are fetched separately by delivery.
			Delivery newDelivery = Backend.read(Delivery.class, delivery.id);
			CloneHelper.deepCopy(newDelivery, delivery);
			
			List<DeliveryPosition> newPositions = Backend.find(DeliveryPosition.class, By.field(DeliveryPosition.$.delivery, delivery));
						
			for (DeliveryPosition newPosition : newPositions) {
				// Positions already in the edited delivery are matched to the reloaded ones by id.
				Optional<DeliveryPosition> existingPositionOptional = delivery.positions.stream()
						.filter(p -> EqualsHelper.equals(p.id, newPosition.id)).findFirst();
				if (existingPositionOptional.isPresent()) {
					DeliveryPosition existingPosition = existingPositionOptional.get();
					if (existingPosition.selectedQty != null) {
						// A selectedQty still equal to remainingQty counts as untouched and
						// follows the new qty; a changed one is capped by it, e.g. selected 2 of
						// remaining 5 with a new qty of 1 gives 1.
						boolean noPreviousUserChange = existingPosition.selectedQty.compareTo(existingPosition.remainingQty) == 0;
						if (noPreviousUserChange) {
							existingPosition.selectedQty = newPosition.qty;
						} else {
							existingPosition.selectedQty = existingPosition.selectedQty.min(newPosition.qty);
						}
					} else {
						existingPosition.selectedQty = newPosition.qty;
					}
					existingPosition.qty = newPosition.qty;
					existingPosition.remainingQty = newPosition.qty;
				} else {
					// Positions that are new to the delivery are linked to it, start with
					// remaining and selected quantity equal to qty, and are appended at the end of
					// the list.
					newPosition.stockQtySelection = StockQtySelection.of(newPosition.salePosition.article, delivery.fromStock, newPosition.selectedQty);
					newPosition.delivery = delivery;
					newPosition.remainingQty = newPosition.qty;
					newPosition.selectedQty = newPosition.remainingQty;
					delivery.positions.add(newPosition);
				}
			}
			
			// Stock figures and table rows are refreshed before the sale editor completes its own
			// finish.
			DeliveryEditor.this.updatePositions(delivery.positions);
			super.finished(sale);
		}
	}
}
