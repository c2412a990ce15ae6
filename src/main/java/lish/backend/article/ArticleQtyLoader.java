/*
 * Totals an article's stock quantity per stock with one grouped SQL query, giving one
 * ArticleQtyView for each stock that holds the article. Only the id of the given position article
 * is kept.
 */
package lish.backend.article;

import java.util.List;

import lish.model.article.ArticleQtyView;
import lish.model.order.Position;
import lish.model.stock.StockQty;

import org.minimalj.transaction.Transaction;

public class ArticleQtyLoader implements Transaction<List<ArticleQtyView>> {
	private static final long serialVersionUID = 1L;

	private final Integer articleId;
	
	public ArticleQtyLoader(Position.PositionArticle article) {
		this.articleId = article.id;
	}

	@Override
	public List<ArticleQtyView> execute() {
		String select = "SELECT " + $(StockQty.$.stock) + ", SUM(sq." + $(StockQty.$.qty) + ") as " + $(ArticleQtyView.$.qty) +
				" FROM " + $(StockQty.class) + " sq" +
				" WHERE sq." + $(StockQty.$.article) + " = ?" +
				" GROUP BY " + $(StockQty.$.stock);
		// The 10000 is the row cap passed to find.
		return sqlRepository().find(ArticleQtyView.class, select, 10000, articleId);
	}

}
