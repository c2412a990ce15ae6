/*
 * Editor that books the goods received for an intake that is open, announced (avi) or processing.
 * It works on a clone of the selected intake that is marked closed. It prepares an empty article
 * charge for charged articles and a serial number list for stockable articles with in-stock serial
 * handling, and it preselects the target stock when only one is active. Rows of charged articles
 * can be split or deleted, and each change redraws the table through updatePositions. Saving
 * post-processes the intake. A full close then runs the process transaction, while a partial close
 * runs CreatePartIntakeTransaction, which books a new part intake and lowers the open quantities
 * of the original.
 */
package lish.frontend.purchase;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.backend.order.UpdatePurchaseIntakeStatusTransaction;
import lish.backend.stock.ProcessIntakeTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.PositionFormElement;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.sale.Delivery;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class ProcessIntakeEditor extends AbstractOrderEditor<Intake, IntakePosition> {
	/**
	 * Set in createObject, before the form builds its rows. The row factory reads it to add a
	 * charge column and to narrow the supplier cell from 5 to 4.
	 */
	protected boolean intakeHasCharges = false;
	
	/**
	 * Assigned while the positions group is built. updatePositions, and so the row actions, rely
	 * on it being set.
	 */
	private TableFormElement<IntakePosition> positionsFormElement;
	/**
	 * Filled on first use by getIntakeStocks, so createObject and the form share one query result.
	 */
	private List<Stock.StockRef> intakeStocks;
	
	@Override
	public String getTitle() {
		String title = Resources.getString("ProcessIntakeEditor.title");
		return MessageFormat.format(title, getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Decides by status alone; the class argument is ignored.
		return status == OrderStatus.open || status == OrderStatus.avi || status == OrderStatus.processing;
	}

	@Override
	protected Intake createObject() {
		Intake intake = CloneHelper.clone((Intake) getSelectedOrder());
		intake.status = Intake.IntakeStatus.closed;
		
		for (IntakePosition position : intake.positions) {
			Position.PositionArticle positionArticle = position.purchasePosition.article; 
			if (positionArticle != null) {
				// Each charged article gets a fresh charge for its unpacked article, and the flag
				// turns on the charge column for the whole table.
				if (positionArticle.articleBase.hasCharges()) {
					position.articleCharge = new ArticleCharge();
					position.articleCharge.article = positionArticle.getUnpackedArticle();
					intakeHasCharges = true;
				}
				if (positionArticle.getArticle().articleBase.stockable()) {
					// Only stockable articles with in-stock serial handling get an empty serial
					// number list here.
					if (positionArticle.articleBase.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock) {
						position.serialNumbers = new ArrayList<>();
					}
				}
			}
		}
		
		List<Stock.StockRef> stocks = getIntakeStocks();
		// With exactly one active stock it is preselected. With several, the user must choose, and
		// validate requires a choice.
		if (stocks.size() == 1) {
			intake.toStock = stocks.get(0);
		}
		
		return intake;
	}

	protected Form<Intake> createForm() {
		ProcessIntakeForm form = new ProcessIntakeForm();
		return form;
	}
	
	private class ProcessIntakeForm extends OrderBaseForm<Intake, IntakePosition> {

		public ProcessIntakeForm() {
			super(Intake.$, true);
		}

		@Override
		public void buildGroupBaseEditable() {
			FormElementList b = new FormElementList();
			
			b.add(Form.readonly(($.purchase.supplier)), 4);
			b.add(Form.readonly($.purchase.yourReference),2);
			b.add("", 2);
			// The department is shown only to users with more than one department. Otherwise an
			// empty cell keeps the row layout.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(Form.readonly($.department));
			} else {
				b.add("");
			}			
			
			b.add("");
			b.add(Form.readonly($.purchase.date));
			b.add($.date);

			line(b.toArray());

			b = new FormElementList();

			List<Stock.StockRef> stocks = getIntakeStocks();
			// With a single stock the combo box gets NO_NULL_STRING as its null-entry setting;
			// otherwise it gets an empty string.
			ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
			
			b.add(stockFormElement, "", $.note);

			line(b.toArray());
		}
		
		@Override
		protected void buildGroupSubject() {
		}
		
		@Override
		protected void buildGroupPositions() {
			super.buildGroupPositions();
			
			positionsFormElement = new TableFormElement<IntakePosition>($.positions, new IntakePositionFormFactory(), true);
			line(positionsFormElement);
		}
		
		@Override
		protected void buildTotals() {
			group("closing");
			// notEmpty marks the closing action as required in the form.
			line("", "", Form.notEmpty(createClosingActionFormElement()));
		}
		
	}
	
	private List<Stock.StockRef> getIntakeStocks() {
		if (intakeStocks == null) {
			intakeStocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		}
		return intakeStocks;
	}

	protected Object createClosingActionFormElement() {
		List<Delivery.ClosingAction> closingActions = new ArrayList<>(Arrays.asList(Delivery.ClosingAction.values()));
		// stayOpen is removed, leaving the choices that save handles.
		closingActions.remove(Delivery.ClosingAction.stayOpen);

		Object closingActionFormElement = new ComboBoxFormElement<Delivery.ClosingAction>(Intake.$.closingAction, closingActions);
		return closingActionFormElement;
	}
	
	@Override
	protected void validate(Intake intake, List<ValidationMessage> validationMessages) {
		super.validate(intake, validationMessages);
		
		// Target stock and closing action are both required before saving.
		Validation.validateNotEmpty(intake, validationMessages, Intake.$.toStock);
		Validation.validateNotEmpty(intake, validationMessages, Intake.$.closingAction);
	}

	@Override
	protected Intake save(Intake intake) {
		intake = intake.postProcess();
		if (intake.closingAction == Delivery.ClosingAction.close) {
			return Backend.execute(new ProcessIntakeTransaction(intake));
		} else if (intake.closingAction == Delivery.ClosingAction.closeAsPart) {
			return Backend.execute(new CreatePartIntakeTransaction(intake));
		} else {
			// Any other value, including null, ends with an exception; validate normally rules out
			// null.
			throw new IllegalArgumentException("" + intake.closingAction);
		}
	}
	
	protected void updatePositions(List<IntakePosition> positions) {
		// The cached row forms are dropped first, because first/last flags and row actions change
		// when rows are added or removed.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}

	protected class IntakePositionFormFactory implements TableFormElement.TableRowFormFactory<IntakePosition> {

		@Override
		public Form<IntakePosition> create(IntakePosition rowPosition, int row, boolean editable) {
			// Positions are grouped by their purchase position. For rows A, A, B the first A is
			// first but not last, so it counts as one of many, while B is both first and last.
			boolean first = getObject().isFirstPositionOfGroup(rowPosition, d -> d.purchasePosition);
			boolean last = getObject().isLastPositionOfGroup(rowPosition, d -> d.purchasePosition);
			boolean oneOfMany = !(first && last);
			
			Form<IntakePosition> form = new Form<>(editable, 9, 11);
			form.setIgnoreCaption(row > 0);
			FormElementList b = new FormElementList();
			
			Object supplierNumber = "";
			boolean hasCharges = rowPosition.purchasePosition.article != null && rowPosition.purchasePosition.article.articleBase.hasCharges();
			if (editable) {
				final ActionGroup actionGroup = new ActionGroup("");
				// Only charged articles get the row menu. Delete is offered only when the group
				// has more than one row, so a purchase position always keeps one line.
				if (hasCharges) {
					if (oneOfMany) {
						actionGroup.add(new DeletePositionAction(rowPosition));
					}
					actionGroup.add(new AddIntakeLineAction(rowPosition));
					
					b.add(new PositionFormElement(IntakePosition.$.purchasePosition, first, actionGroup));
				} else {
					StringFormElement formElement = new StringFormElement(IntakePosition.$.purchasePosition.getPositionText(), 1);
					formElement.setEnabled(false);
					b.add(formElement);
				} 
			} else {
				b.add(IntakePosition.$.purchasePosition.getPositionText());
			}
			
			// Number and supplier text appear only on the first row of a group; later rows leave
			// those cells empty.
			if (first) {
				b.add(new TextFormElement(IntakePosition.$.purchasePosition.number, 1));
				supplierNumber = new TextFormElement(IntakePosition.$.purchasePosition.text, 1);
			} else {
				b.add("", 1);
			}
			// When any row has charges, the supplier cell loses one column to make room for the
			// charge, so all rows line up.
			b.add(supplierNumber, intakeHasCharges ? 4 : 5);
			b.add(first ? IntakePosition.$.getPurchaseQtyUnit() : "");
			
			if (intakeHasCharges) {
				// Charged articles get an editable charge field. Other rows get read-only text, so
				// the column exists in every row.
				if (hasCharges) {
					b.add(IntakePosition.$.articleCharge.charge);
				} else {
					b.add(new TextFormElement(IntakePosition.$.articleCharge.charge));
				}
				
			}
			b.add(IntakePosition.$.qty);

			form.line(b.toArray());
			addSerialNumberFormElement(form, rowPosition);
			
			return form;
		}

		public class DeletePositionAction extends Action {
			private final IntakePosition position;

			public DeletePositionAction(IntakePosition position) {
				this.position = position;
			}
			
			@Override
			public void run() {
				List<IntakePosition> positions = getObject().positions;
				// Removes by object from the edited intake's own list, then redraws the table.
				positions.remove(position);
				updatePositions(positions);
			}
		}
		
		protected class AddIntakeLineAction extends Action {
			private final IntakePosition sourcePosition;
			
			public AddIntakeLineAction(final IntakePosition sourcePosition) {
				this.sourcePosition = Objects.requireNonNull(sourcePosition);
			}

			@Override
			public void run() {
				List<IntakePosition> positions = getObject().positions;
				IntakePosition intakePosition = new IntakePosition();
				// The new line copies intake, purchase position, text and quantity from its source
				// and gets a fresh charge.
				intakePosition.intake = this.sourcePosition.intake;
				intakePosition.purchasePosition = this.sourcePosition.purchasePosition;
				intakePosition.text = this.sourcePosition.text;
				intakePosition.qty = this.sourcePosition.qty;
				
				intakePosition.articleCharge = new ArticleCharge();
				intakePosition.articleCharge.article = intakePosition.purchasePosition.article.getUnpackedArticle();
				
				// remove pieces already moved
				for (int index = positions.indexOf(this.sourcePosition); index >= 0 && positions.get(index).purchasePosition == this.sourcePosition.purchasePosition; index--) {
					intakePosition.qty = Calculation.subtract(intakePosition.qty, positions.get(index).qty);
				}
				
				// The new line is inserted right after its source, which keeps the group together.
				positions.add(positions.indexOf(this.sourcePosition) + 1, intakePosition);
				updatePositions(positions);
			}
		}
	}
	
	protected void addSerialNumberFormElement(Form<IntakePosition> form, IntakePosition rowPosition) {
		// Rows with no purchase position, no article or serial handling none get no serial number
		// line.
		if (rowPosition.purchasePosition == null || rowPosition.purchasePosition.article == null || rowPosition.purchasePosition.article.articleBase.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.none) {
			return;
		}
		
		// Captions are turned on again so the serial number line is labelled even on later rows.
		form.setIgnoreCaption(false);
		ProcessDeliveryEditor.SerialNumbersFormElement serialNumbersFormElement = new ProcessDeliveryEditor.SerialNumbersFormElement(rowPosition, IntakePosition.$.serialNumbers);
		form.line("", "", serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, "", "", "");

		// The list is sized to the current quantity before display. The dependency then resizes it
		// whenever the quantity changes.
		rowPosition.serialNumbers = rowPosition.updateSerialNumberList(rowPosition.qty);
		form.addDependency(IntakePosition.$.qty, (qty, position) -> position.updateSerialNumberList((BigDecimal) qty), IntakePosition.$.serialNumbers);
	}

	/**
	 * Books a partial intake as a new closed intake with its own number and keeps the rest open on
	 * the original.
	 */
	public static record CreatePartIntakeTransaction(Intake intake) implements Transaction<Intake> {
		private static final long serialVersionUID = 1L;

		@Override
		public Intake execute() {
			Intake partIntake = CloneHelper.clone(intake);
			// Clearing the id and drawing a new intake number makes the save insert a new intake
			// instead of overwriting the original.
			partIntake.id = null;
			partIntake.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.intake), true);
			partIntake.partIntake = true;
			partIntake.status = Intake.IntakeStatus.closed;
			// Rows with zero quantity are dropped, so only goods actually received are booked.
			partIntake.positions.removeIf(p -> p.qty.signum() == 0);
			
			// reduce the open quantities of the original intake positions
			IntakePosition originalPosition = null;
			for (IntakePosition intakePosition : partIntake.positions) {
				// A row without an id, such as one added through AddIntakeLineAction, reduces the
				// original read for the row before it. With an original of 10 and part rows of 6
				// and 3, the original keeps 10 − 6 − 3 = 1.
				if (intakePosition.id != null) {
					originalPosition = read(IntakePosition.class, intakePosition.id);
				}
				originalPosition.qty = originalPosition.qty.subtract(intakePosition.qty);
				repository().update(originalPosition);
				// The id is cleared after the original is updated, so the saved part intake gets
				// new position records.
				intakePosition.id = null;
			}
			
			partIntake = new SaveOrderTransaction<>(partIntake).execute();
			
			// Stock transactions run after saving and use the saved positions; only stockable
			// articles move into the chosen stock.
			for (IntakePosition intakePosition : partIntake.positions) {
				if (intakePosition.getArticle() != null && intakePosition.getArticle().articleBase.stockable()) {
					StockTrxTransaction stockTrxTransaction = intakePosition.createStockTrxTransaction(partIntake.toStock);
					stockTrxTransaction.execute();
				}
			}
			// The purchase's intake status is updated last, once the part intake and its stock
			// movements are written.
			intake.purchase = new UpdatePurchaseIntakeStatusTransaction(intake.purchase).execute();
			
			return partIntake;
		}
	}

}
