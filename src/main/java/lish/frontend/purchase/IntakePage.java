/*
 * Read-only page for one intake. Its position table groups consecutive rows that refer to the same
 * purchase position: the first row of such a group carries the position text, article link, name,
 * charge, purchase unit and quantity sum. Later rows show only their charge and sum, and only when
 * that charge is a real charge. Any row whose charge uses serial numbers gets an extra line
 * listing them.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.ReadOnlyPositionFormFactory;
import lish.model.order.OrderView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.EqualsHelper;

public class IntakePage extends OrderBasePage<Intake, IntakePosition> {
	
	public IntakePage(Intake intake, List<OrderView> allIntakes) {
		super(intake, allIntakes);
	}

	@Override
	protected Form<Intake> createForm() {
		return new IntakeForm(false);
	}
	
	private class IntakeForm extends OrderBaseForm<Intake, IntakePosition> {
		
		public IntakeForm(boolean editable) {
			super(Intake.$, editable);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			
			// The row factory receives the intake and the key object for positions, so it can both
			// read neighbouring rows and build property paths.
			IntakePositionFormFactory positionFormFactory = new IntakePositionFormFactory(order, $.getPositionKeys());
			line(new TableFormElement<IntakePosition>($.positions, positionFormFactory, editable));
		}
	}
	
	private class IntakePositionFormFactory implements TableFormElement.TableRowFormFactory<IntakePosition> {
		private final IntakePosition $;
		private final Intake intake;
		
		public IntakePositionFormFactory(Intake intake, IntakePosition keyObject) {
			this.$ = keyObject;
			this.intake = intake;
		}
		
		@Override
		public Form<IntakePosition> create(IntakePosition rowPosition, int row, boolean editable) {
			Form<IntakePosition> form = null;
			form = new Form<>(editable, 9, 50);
			// Captions appear only above the first row, so the table shows one header.
			form.setIgnoreCaption(row > 0);
			
			// A row counts as an additional line when its purchase position has the same id as the
			// one in the row above. Row 0 is never additional.
			boolean additionalLine = row > 0 && EqualsHelper.equalsById(rowPosition.purchasePosition, ((Intake)order).positions.get(row-1).purchasePosition);
			if (!additionalLine) {
				Object numberFormElement = ReadOnlyPositionFormFactory.createArticleLink(rowPosition, intake.positions, rowPosition.purchasePosition.article, this.$.purchasePosition.article.number, row, true);
				TextFormElement textFormElement = new TextFormElement(IntakePosition.$.purchasePosition.article.name, 1);
				Object purchaseQtyUnitFormElement = IntakePosition.$.getPurchaseQtyUnit();
				Object chargeFormElement = IntakePosition.$.articleCharge;
				
				// Nine entries fill the nine columns of the form. The name element is passed four
				// times, so it takes up four of them.
				form.line(this.$.purchasePosition.getPositionText(), numberFormElement, textFormElement, textFormElement, textFormElement, textFormElement, chargeFormElement, purchaseQtyUnitFormElement, IntakePosition.$.getQtySum());
			} else {
				// Additional rows get a line only for a real charge; otherwise they add nothing of
				// their own.
				if (rowPosition.articleCharge != null && rowPosition.articleCharge.isCharge()) {
					form.line("", "", "", "", "", "", IntakePosition.$.articleCharge, "", IntakePosition.$.getQtySum());
				}
			}
			
			if (rowPosition.articleCharge != null && rowPosition.articleCharge.isSerialNumber()) {
				// Captions for the serial number line are hidden on additional rows and shown on
				// first rows.
				form.setIgnoreCaption(additionalLine);
				TextFormElement serialNumbersFormElement = new TextFormElement(IntakePosition.$.articleCharge.serialNumber);
				form.line("", "", serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			}
			
			return form;
		}
		
	}
	
}
