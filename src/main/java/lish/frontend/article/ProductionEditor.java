/*
 * Books one article into stock as production or intake. The constructor records whether the
 * article uses charges or in-stock serial numbers. createObject and createForm both depend on
 * these two flags. The model gets a charge object when either flag is set. The form shows a charge
 * field only with charges and swaps the quantity for a serial number field with serial numbers.
 * save sends the values as the to side of a StockTrxTransaction.
 */
package lish.frontend.article;

import java.math.BigDecimal;

import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;

public class ProductionEditor extends Editor.SimpleEditor<ProductionEditor.ProductionEditModel> {
	private final Article article;
	private final StockTrxType stockTrxType;
	
	private final boolean hasCharges;
	private final boolean hasSerialnumber;
	
	public ProductionEditor(Article article, StockTrxType stockTrxType) {
		this.article = article;
		// Only production and intake are accepted; anything else, null included, throws.
		if (stockTrxType != StockTrxType.production && stockTrxType != StockTrxType.intake) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}

		this.stockTrxType = stockTrxType;
		
		hasCharges = article.articleBase.hasCharges();
		// Both flags are fixed at construction, so createObject and createForm always agree on
		// which fields exist.
		hasSerialnumber = article.articleBase.serialNumberHandling == ArticleBase.SerialNumberHandling.inStock;
	}

	@Override
	protected String getResourceName() {
		return "StockTrxType." + stockTrxType;
	}
	
	@Override
	protected ProductionEditModel createObject() {
		ProductionEditModel production = new ProductionEditModel();
		production.article = article;
		// The charge is created for either flag, because a serial number is also stored on the
		// charge; it refers to the unpacked article.
		if (hasCharges || hasSerialnumber) {
			production.articleCharge = new ArticleCharge();
			production.articleCharge.article = production.article.getUnpackedArticle();
		}
		if (hasSerialnumber) {
			// With serial numbers the quantity field is replaced by the serial number field, so
			// the quantity is fixed at one here to satisfy @NotEmpty.
			production.qty = BigDecimal.ONE;
		}
		production.stock =  Stock.StockRef.getOnlyAvailableStock();
		return production;
	}
	
	protected Form<ProductionEditModel> createForm() {
		Form<ProductionEditModel> form = new Form<>(true, 6, 40);
		Object articleNumber = Form.readonly(ProductionEditModel.$.article.number);
		Object articleName = Form.readonly(ProductionEditModel.$.article.name);

		form.group("production");
		var stockFormElement = new ComboBoxFormElement<>(ProductionEditModel.$.stock, Stock.StockRef.getActives());
		// An empty string keeps the charge column free when the article has no charges.
		Object articleCharge = hasCharges ? new StringFormElement(ProductionEditModel.$.articleCharge.charge, 1) : "";
		Object qty = hasSerialnumber ? ProductionEditModel.$.articleCharge.serialNumber : ProductionEditModel.$.qty;
		// articleName is listed twice so the name spans two columns.
		form.line(articleNumber, articleName, articleName, articleCharge, qty, stockFormElement);
		return form;
	}
	
	@Override
	public int getWidth() {
		return 1100;
	}

	@Override
	protected ProductionEditModel save(ProductionEditModel model) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = stockTrxType;
		// The full article is reduced to an ArticleRef view, as the transaction expects.
		trx.toArticle = ViewUtils.view(model.article, new Article.ArticleRef());
		trx.toQty = model.qty;
		trx.toStock = model.stock;
		trx.articleCharge = model.articleCharge;
		Backend.execute(trx);
		return model;
	}
	
	public static class ProductionEditModel {
		public static final ProductionEditModel $ = Keys.of(ProductionEditModel.class);
		
		public Article article;
		@NotEmpty
		public BigDecimal qty;
		@NotEmpty
		public Stock.StockRef stock;

		public ArticleCharge articleCharge;
	}
}
