/*
 * Shows a relocation read-only on the generic order page with its generic form. The form's
 * positions group is a table built by a row factory here. Each row shows position number, an
 * article link, the article name over several cells, quantity and target stock.
 */
package lish.frontend.stock;

import java.util.List;

import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.ReadOnlyPositionFormFactory;
import lish.model.order.OrderView;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class RelocationPage extends OrderBasePage<Relocation, RelocationPosition> {

	public RelocationPage(Relocation relocation, List<OrderView> allDeliveries) {
		super(relocation, allDeliveries);
	}

	@Override
	protected Form<Relocation> createForm() {
		// The page form is always built non-editable.
		return new RelocationForm(false);
	}

	private static class RelocationForm extends OrderBaseForm<Relocation, RelocationPosition> {

		public RelocationForm(boolean editable) {
			super(Relocation.$, editable);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory gets the relocation and the key object of its positions, so rows can
			// reach the whole position list and the property keys.
			RelocationPositionFormFactory positionFormFactory = new RelocationPositionFormFactory(order, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}

	}

	private static class RelocationPositionFormFactory implements TableFormElement.TableRowFormFactory<RelocationPosition> {

		private final RelocationPosition $;
		private final Relocation relocation;

		public RelocationPositionFormFactory(Relocation relocation, RelocationPosition keyObject) {
			this.$ = keyObject;
			this.relocation = relocation;
		}

		@Override
		public Form<RelocationPosition> create(RelocationPosition rowPosition, int row, boolean editable) {
			Form<RelocationPosition> form = null;
			form = new Form<>(editable, 14, 8);

			// Only the first row shows captions, which then act as the table header.
			form.setIgnoreCaption(row > 0);

			Object numberFormElement = ReadOnlyPositionFormFactory.createArticleLink(rowPosition, relocation.positions, rowPosition.article, $.article.number, row, true);
			Object textFormElement = new TextFormElement($.article.name, 1);
			Object purchaseQtyUnitFormElement = $.qty;
			// The name element fills five cells, and the quantity key appears twice: directly and
			// through purchaseQtyUnitFormElement.
			form.line($.pos, numberFormElement, textFormElement, textFormElement, textFormElement, textFormElement, textFormElement,
					$.qty, purchaseQtyUnitFormElement,
			$.toStock.getStock(), $.toStock);

			return form;
		}

	}

}
