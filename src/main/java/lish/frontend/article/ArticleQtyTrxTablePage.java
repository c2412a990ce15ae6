/*
 * Lists the purchases and sales of one article as table rows with type, date, person and quantity.
 * load queries purchase positions and then sale positions whose article id equals the view's
 * articleBaseId, and turns each into an ArticleQtyTrx. Purchases come first and the rows are not
 * sorted; qtyDone is not filled. As a detail page it is fed by setObjects, which takes the first
 * selected article and refreshes.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;

import lish.model.article.ArticleQtyTrx;
import lish.model.article.ArticleView;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class ArticleQtyTrxTablePage extends TablePage<ArticleQtyTrx> implements TableDetailPage.ChangeableDetailPage<ArticleView> {
	private ArticleView article;

	public ArticleQtyTrxTablePage(ArticleView article) {
		this.article = article;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { ArticleQtyTrx.$.type, ArticleQtyTrx.$.date, ArticleQtyTrx.$.person, ArticleQtyTrx.$.qty, ArticleQtyTrx.$.qtyDone };
	}

	@Override
	protected List<ArticleQtyTrx> load() {
		List<ArticleQtyTrx> result = new ArrayList<>();
		// Without an article the table is empty and no query runs.
		if (article == null) {
			return result;
		}

		List<PurchasePosition> positions = Backend.find(PurchasePosition.class, By.field(PurchasePosition.$.article.id, article.articleBaseId));
		positions.forEach(p -> {
			ArticleQtyTrx trx = new ArticleQtyTrx();
			// The type column holds the resource text for the Purchase class here and for the Sale
			// class below.
			trx.type = Resources.getString(Purchase.class);
			trx.date = p.purchase.date;
			trx.person = p.purchase.supplier;
			trx.qty = p.qty;
			result.add(trx);
		});
		
		List<SalePosition> salePositions = Backend.find(SalePosition.class, By.field(SalePosition.$.article.id, article.articleBaseId));
		salePositions.forEach(p -> {
			ArticleQtyTrx trx = new ArticleQtyTrx();
			trx.type = Resources.getString(Sale.class);
			trx.date = p.sale.date;
			trx.person = p.sale.customer;
			trx.qty = p.qty;
			result.add(trx);
		});
		
		return result;
	}

	@Override
	public void setObjects(List<ArticleView> objectsToView) {
		// An empty selection clears the article, so the next load returns no rows.
		article = objectsToView.isEmpty() ? null : objectsToView.get(0);
		refresh();
    }


}
