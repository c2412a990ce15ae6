/*
 * Opens a form for a new stock transaction where only its type is entered, then stores the
 * transaction directly through the backend.
 */
package lish.frontend.article;

import lish.model.stock.StockTrx;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;

public class StockTrxEditor extends Editor.NewObjectEditor<StockTrx> {

	@Override
	protected Form<StockTrx> createForm() {
		Form<StockTrx> form = new Form<>();
		form.line(StockTrx.$.type);
		return form;
	}

	@Override
	protected StockTrx save(StockTrx stockTrx) {
		return Backend.save(stockTrx);
	}

}
