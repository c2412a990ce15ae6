/*
 * Records an inventory count for one article at one stock place. The count can start from a
 * selected stock quantity row, or without a selection. The editor builds an InventoryModel holding
 * the previous quantity and the newly counted quantity. On save it sends one inventory
 * StockTrxTransaction that carries both quantities for the same article and stock.
 * selectionChanged must run before createObject and createForm, because stockQty decides between a
 * prefilled read-only mode and a free-entry mode.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.sale.ArticleRefFormElement;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.stock.Stock;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class InventoryEditor extends Editor.SimpleEditor<InventoryEditor.InventoryModel> implements TablePage.ObjectAction<StockQtyView> {

	private static final int COLUMN_WIDTH = 48;
	
	/**
	 * Set by selectionChanged; null means no row is selected, so both createObject and createForm
	 * use the free-entry branch.
	 */
	private StockQtyView stockQty;
	/**
	 * Loaded on the first getStocks call and reused, so createObject and createForm work on the
	 * same list of active stocks.
	 */
	private List<Stock.StockRef> stocks;

	public static class InventoryModel {
		public static final InventoryModel $ = Keys.of(InventoryModel.class);

		@NotEmpty
		public Article.ArticleRef article;

		@NotEmpty
		public Stock.StockRef stock;

		@NotEmpty(zeroAllowed = true)
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal oldQty;
		
		@NotEmpty(zeroAllowed = true)
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		public ArticleUnit articleUnit;
	}

	@Override
	public void selectionChanged(StockQtyView stockQty) {
		this.stockQty = stockQty;
	}
	
	@Override
	protected InventoryModel createObject() {
		InventoryModel model = new InventoryModel();
		if (stockQty != null) {
			Article article = Backend.read(Article.class, stockQty.articleId);
			model.article = ViewUtils.view(article, new Article.ArticleRef());
			model.stock = Backend.read(Stock.StockRef.class, stockQty.stockPlaceId);
			// A selected row without a quantity is treated as zero, so the count is recorded as
			// starting from nothing.
			model.oldQty = stockQty.qty != null ? stockQty.qty : BigDecimal.ZERO;
			model.articleUnit = article.articleBase.articleUnit;
		} else {
			model.oldQty = BigDecimal.ZERO;
			// Preselects the stock only when exactly one active stock exists; with several, the
			// user must choose.
			if (getStocks().size() == 1) {
				model.stock = getStocks().get(0);
			}
		}
		return model;
	}
	
	@Override
	protected Form<InventoryModel> createForm() {
		// Both branches fill a line of eight columns: 3+2+1 plus qty 1 and unit 1 when prefilled,
		// and 4+2 plus qty 1 and unit 1 otherwise.
		Form<InventoryModel> form = new Form<InventoryModel>(true, 8, COLUMN_WIDTH);
		FormElementList formElementList = new FormElementList();
		if (stockQty != null) {
			formElementList.add(Form.readonly(InventoryModel.$.article), 3);
			formElementList.add(Form.readonly(InventoryModel.$.stock), 2);
			formElementList.add(Form.readonly(InventoryModel.$.oldQty), 1);
		} else {
			formElementList.add(new ArticleRefFormElement(InventoryModel.$.article, ArticleBase.ArticleType.article), 4);
			List<Stock.StockRef> stocks = getStocks();
			// With a single stock the combo box gets NO_NULL_STRING, so no empty entry is offered
			// next to the preselected stock.
			formElementList.add(new ComboBoxFormElement<>(InventoryModel.$.stock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : ""), 2);
		}
		formElementList.add(InventoryModel.$.qty, 1);
		formElementList.add(Form.readonly(InventoryModel.$.articleUnit), 1);
		form.line(formElementList.toArray());
		
		// In prefilled mode the unit is already set from the article, so the dependency is added
		// only when the article can change.
		if (stockQty == null) {
			form.addDependency(InventoryModel.$.article, (article, model) -> article != null ? Backend.read(Article.class, article.id).articleBase.articleUnit : null, InventoryModel.$.articleUnit);
		}
		return form;
	}

	private List<Stock.StockRef> getStocks() {
		if (stocks == null) {
			stocks = Stock.StockRef.getActives();
		}
		return stocks;
	}

	@Override
	protected InventoryModel save(InventoryModel model) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.inventory;
		// Both sides name the same article and stock; only the quantities differ, old count as
		// fromQty and new count as toQty.
		trx.fromArticle = trx.toArticle = model.article;
		trx.fromStock = trx.toStock = model.stock;
		trx.fromQty = model.oldQty;
		trx.toQty = model.qty;
		Backend.execute(trx);
		
		return null;
	}

}
