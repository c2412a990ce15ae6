/*
 * Shows one delivery as a read-only page whose positions table is built row by row. The page
 * builds a non-editable DeliveryForm. Its positions group holds a TableFormElement, which asks
 * DeliveryPositionFormFactory for one small form per position. Before display, initializeObject
 * runs the base initialization and then has the delivery update its bundles and parts and look up
 * its stock transactions. For each row the factory picks a full article line, a charge-only
 * continuation line or no line at all, and may add a serial number line below it.
 */
package lish.frontend.sale;

import java.util.List;

import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.order.ReadOnlyPositionFormFactory;
import lish.frontend.util.LisheaneForm;
import lish.model.order.OrderView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class DeliveryPage extends OrderBasePage<Delivery, DeliveryPosition> {

	public DeliveryPage(Delivery delivery, List<OrderView> allDeliveries) {
		super(delivery, allDeliveries);
	}

	@Override
	public String getTitle() {
		// The title is the localized name of the class of $ followed by the delivery number.
		return Resources.getString($.getClass()) + " " + order.number;
	}

	@Override
	protected Form<Delivery> createForm() {
		return new DeliveryForm(false);
	}

	@Override
	protected void initializeObject(Delivery object) {
		// The base initialization runs first, so the delivery has its base state before it
		// recomputes bundles and parts and then looks up stock transactions.
		super.initializeObject(object);
		object.updateBundleAndParts();
		object.findStockTrxs();
	}

	/**
	 * The editable flag is passed to the positions table, so with false, as createForm uses it,
	 * every row form is created read-only.
	 */
	private class DeliveryForm extends OrderBaseForm<Delivery, DeliveryPosition> {

		public DeliveryForm(boolean editable) {
			super(Delivery.$, editable);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory receives the page's order and the position keys from $, whose properties
			// name the cells of each row.
			DeliveryPositionFormFactory positionFormFactory = new DeliveryPositionFormFactory(order, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}
	}

	/**
	 * Builds the form for one table row. The DeliveryPosition in $ only supplies property
	 * references for cells, while the position argument decides which lines appear.
	 */
	private class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		private final DeliveryPosition $;
		private final Delivery delivery;
		private final boolean hasCharges;

		public DeliveryPositionFormFactory(Delivery delivery, DeliveryPosition $) {
			this.$ = $;
			this.delivery = delivery;
			// Read once here, so every row made by this factory gets the same charge column, even
			// if the delivery's charges change later.
			this.hasCharges = delivery.hasCharges();
		}

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition position, int row, boolean editable) {
			Form<DeliveryPosition> form = null;
			form = new LisheaneForm<>(editable, 24, 20);
			// Only row 0 shows captions, so the column headers appear once, above the first row.
			form.setIgnoreCaption(row > 0);
			// A row continues the previous one when both positions share a sale position, compared
			// by id. Row 0 never does. Example: sale positions A, A, B give a full line for rows 0
			// and 2 and a continuation for row 1.
			boolean additionalLine = row > 0 && EqualsHelper.equalsById(position.salePosition, order.positions.get(row - 1).salePosition);
			if (!additionalLine) {
				Object numberFormElement = ReadOnlyPositionFormFactory.createArticleLink(position, delivery.positions, position.salePosition.article,
						$.salePosition.article.number, row, true);
				Object textFormElement = new TextFormElement(DeliveryPosition.$.name, 1);
				PositionFormFactory.ArticleRow articleRow = new PositionFormFactory.ArticleRow($.salePosition.getPositionText(), numberFormElement, textFormElement, form.columns);
				// Columns are added only when the delivery needs them: variations, the charge with
				// width 3, quantity and unit with width 2, and the picked quantity only while the
				// delivery is processing.
				if (delivery.hasVariations()) {
					articleRow.addVariation(order);
				}
				if (hasCharges) {
					articleRow.add($.articleCharge, 3);
				}
				articleRow.add($.getQtyUnit(), 2);
				if (delivery.status == Delivery.DeliveryStatus.processing) {
					articleRow.add($.pickedQty, 2);
				}
				form.line(articleRow.toArray());
			} else if (position.articleCharge != null && position.articleCharge.isCharge()) {
				// Blank cells stand where the full line has article, name, variation and picked
				// quantity, with the same widths, so the charge and quantity stay under their
				// columns.
				PositionFormFactory.ArticleRow articleRow = new PositionFormFactory.ArticleRow("", "", "", form.columns);
				if (delivery.hasVariations()) {
					articleRow.add("", 3);
				}
				if (hasCharges) {
					articleRow.add($.articleCharge, 3);
				}
				articleRow.add($.getQtyUnit(), 2);
				if (delivery.status == Delivery.DeliveryStatus.processing) {
					articleRow.add("", 2);
				}
				form.line(articleRow.toArray());
			}
			// Applies to full and continuation rows alike. Captions are hidden again on
			// continuation rows because setIgnoreCaption was set from the row number.
			if (position.articleCharge != null && position.articleCharge.isSerialNumber()) {
				form.setIgnoreCaption(additionalLine);
				TextFormElement serialnumber = new TextFormElement(DeliveryPosition.$.articleCharge.serialNumber);
				// The same serial number element fills four neighbouring cell slots between blank
				// cells.
				form.line("", "", serialnumber, serialnumber, serialnumber, serialnumber, "", "", "");
			}
			// The returned form can be empty, for a continuation row that has neither a charge nor
			// a serial number.
			return form;
		}
	}
}
