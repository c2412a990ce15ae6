/*
 * Lists the serial numbers of the article charges that have a stock quantity row for the given
 * article, optionally limited to one stock. A null stock searches all stocks, and at most 10000
 * rows come back.
 */
package lish.backend.order;

import java.util.List;

import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.transaction.Transaction;

public record SerialNumbersLoader(Integer articleId, Stock.StockRef stock) implements Transaction<List<String>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String> execute() {
		String query = "SELECT " + $(ArticleCharge.$.serialNumber) + " FROM " + $(ArticleCharge.class) + " c, " + $(StockQty.class) + " sq" +
				" WHERE sq." + $(StockQty.$.articleCharge) + " = c.id AND sq." + $(StockQty.$.article) + " = ?";
		if (stock != null) {
			query += " AND sq." + $(StockQty.$.stock) + " = ?";
			return sqlRepository().find(String.class, query, 10000, articleId, stock.id);
		}
		return sqlRepository().find(String.class, query, 10000, articleId);
	}

}
