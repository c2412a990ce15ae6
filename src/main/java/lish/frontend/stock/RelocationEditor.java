/*
 * Edits a relocation of articles from one stock to another. A header holds date, read-only source
 * stock, target stock and note. A table of positions gives each row its own stock selection,
 * target stock and quantity. Choosing the target stock recomputes the stocks offered in every row
 * and redraws the table, and saving runs a relocation transaction in the backend.
 */
package lish.frontend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.SaveRelocationTransaction;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.StockFormElement;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.util.CloneHelper;

public class RelocationEditor extends Editor.SimpleEditor<Relocation> {

	/**
	 * Header and row forms both use this width in a 12-column grid, so their columns line up.
	 */
	private static final int COLUMN_WIDTH = 48;

	private final Relocation relocation;
	private FormElement<?> stockFormElement;
	/**
	 * Target stocks offered in each row; the list stays empty until a target stock is chosen.
	 */
	private List<Stock.StockRef> stocks = List.of();
	private TableFormElement<RelocationPosition> positionsFormElement;

	public RelocationEditor(Relocation relocation) {
		this.relocation = relocation;
	}

	@Override
	protected Relocation createObject() {
		// A stored relocation is edited as a clone. null starts a new relocation with one empty
		// position numbered 1, and an unsaved relocation passed in is edited as is.
		if (relocation != null && relocation.id != null) {
			return CloneHelper.clone(relocation);
		} else if (relocation == null) {
			Relocation relocation = CloneHelper.newInstance(Relocation.class);
			relocation.init();
			RelocationPosition relocationPosition = new RelocationPosition();
			relocationPosition.relocation = relocation;
			relocationPosition.pos = 1;
			relocation.positions.add(relocationPosition);
			return relocation;
		} else {
			return relocation;
		}
	}

	@Override
	protected Form<Relocation> createForm() {
		Form<Relocation> form = new Form<>(true, 12, COLUMN_WIDTH);

		stockFormElement = new StockFormElement(Relocation.$.toStock, () -> {
			// toStock wurde neu gesetzt
			stocks = stocks(getObject().toStock);
			// Clearing the row form cache and setting the same value again rebuilds the rows, so
			// their combo boxes take the new stocks list.
			positionsFormElement.clearFormCache();
			positionsFormElement.setValueAndFireChange(positionsFormElement.getValue());
		});

		FormElementList line = new FormElementList();
		// The widths 2+1+2+2+2+3 fill the 12 columns of the form.
		line.add(Relocation.$.date, 2).add("", 1).add(Form.readonly(Relocation.$.fromStock), 2).add(stockFormElement, 2).add("", 2).add(Relocation.$.note, 3);
		form.line(line.toArray());

		form.group("positions");
		positionsFormElement = new TableFormElement<>(Relocation.$.positions, new RelocationPositionFormFactory(), true);
		form.line(positionsFormElement);

		return form;
	}

	public static List<Stock.StockRef> stocks(Stock.StockRef toStock) {
		if (toStock != null) {
			// The list holds the stocks getActivesInStock returns for the target, plus the target
			// itself read from the backend; a null target gives an empty list.
			List<Stock.StockRef> stocks = new ArrayList<>(Stock.StockRef.getActivesInStock(toStock));
			stocks.add(Backend.read(Stock.StockRef.class, toStock.id));
			return stocks;
		} else {
			return List.of();
		}
	}

	@Override
	protected Relocation save(Relocation relocation) {
		return Backend.execute(new SaveRelocationTransaction(relocation));
	}

	protected class RelocationPositionFormFactory implements TableFormElement.TableRowFormFactory<RelocationPosition> {

		@Override
		public Form<RelocationPosition> create(RelocationPosition rowPosition, int row, boolean editable) {
			Form<RelocationPosition> form = new Form<>(editable, 12, COLUMN_WIDTH);

			FormElementList elements = new FormElementList();
			elements.add(Form.readonly(RelocationPosition.$.pos), 1);
			elements.add(Form.readonly(RelocationPosition.$.article.number), 1);
			elements.add(Form.readonly(RelocationPosition.$.article.name), 3);
			elements.add(new PositionFormFactory.StockQtySelectionFormElement(RelocationPosition.$.stockQtySelection), 4);
			// The combo box gets the stocks list as it stands when the row is built, which is why
			// a target change rebuilds the rows.
			elements.add(new ComboBoxFormElement<>(RelocationPosition.$.toStock, stocks), 2);
			elements.add(RelocationPosition.$.qty, 1);

			form.line(elements.toArray());
			return form;
		}

	}

}
