/*
 * Builds a single SQL query over stock quantities and returns the result as StockQtyView rows. The
 * query joins the article, its base, its package part, the stock place and that place's parent
 * stock, and joins the charge only when charges are wanted. One constructor filters by article
 * text and stock. The other selects one article plus every package that has it as a part, and
 * always includes charges. Without charges, rows are grouped and summed per article, stock and
 * place. The nested transaction only checks whether any stock quantity belongs to an article with
 * a variant.
 */
package lish.backend.stock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lish.frontend.article.StockQtyTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class StockQtyViewLoader implements Transaction<List<StockQtyView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Exactly one of filter and id is set by each constructor, and the other stays null.
	 */
	private final StockQtyTablePage.StockQtyFilter filter;
	private final Integer id;

	/**
	 * Uses filter
	 */
	public StockQtyViewLoader(StockQtyTablePage.StockQtyFilter filter) {
		this.id = null;
		this.filter = filter;
	}

	/**
	 * Uses id (subpart-qtys)
	 */
	public StockQtyViewLoader(int id) {
		this.id = id;
		this.filter = null;
	}
	
	@Override
	public List<StockQtyView> execute() {
		// In id mode filter is null, so charges are always included.
		boolean charges = filter == null || filter.charges;
		
		List<Object> parameters = new ArrayList<>();
		// When rows are grouped, MIN(q.id) still gives each row an id.
		String select = (charges ? "q.id" : "MIN(q.id)") + " AS id, " +
				"a.id AS " + $(StockQtyView.$.articleId) + ", " + 
				"s.id AS " + $(StockQtyView.$.stockId) + ", " +
				"sp.id AS " + $(StockQtyView.$.stockPlaceId) + ", " +
				"sp." + $(Stock.$.name) + " AS " + $(StockQtyView.$.stockPlaceName) + ", " +
				"COALESCE(s." + $(Stock.$.name) + ", sp." + $(Stock.$.name) + ") AS " + $(StockQtyView.$.stockName) + ", " +
				"a." + $(Article.$.barcode) + ", a." + $(Article.$.number) + ", a." + $(Article.$.name) + ", a." + $(Article.$.variant) + ", " + 
				"b." + $(ArticleBase.$.articleUnit) + ", " +
				"p." + $(ArticlePart.$.qty) + " AS " + $(StockQtyView.$.partQty) + ", ";
		String qtySelect = "q." + $(StockQty.$.qty);
		if (charges) {
			select += qtySelect + ", " + 
				"c.id AS " + $(StockQtyView.$.chargeId) + ", " +
				"c." + $(ArticleCharge.$.charge) + " AS " + $(StockQtyView.$.chargeNumber) + ", " +
				"c." + $(ArticleCharge.$.serialNumber) + ", " +
				"c." + $(ArticleCharge.$.expiryDate) + ", " +
				"c." + $(ArticleCharge.$.entryDate);
		} else {
			select += "SUM(" + qtySelect + ") AS " + $(StockQtyView.$.qty);
		}
		String query = "SELECT " + select + " FROM " + $(StockQty.class) + " q " +
				"LEFT JOIN " + $(Article.class) + " a ON q." + $(StockQty.$.article) + " = a.id " +
				"LEFT JOIN " + $(ArticleBase.class) + " b ON a." + $(Article.$.articleBase) + " = b.id "+
				"LEFT JOIN " + $(ArticlePart.class) + " p ON p.id = a.id AND p." + $(ArticlePart.$.isPackage) + " = ? " +
				"LEFT JOIN " + $(Stock.class) + " sp ON q." + $(StockQty.$.stock) + " = sp.id " +
				"LEFT JOIN " + $(Stock.class) + " s ON sp." + $(Stock.$.stock) + " = s.id ";
		if (charges) {
			query += "LEFT JOIN " + $(ArticleCharge.class) + " c ON q." + $(StockQty.$.articleCharge) + " = c.id ";
		}
		// Lets every later condition be appended with AND.
		query += "WHERE 1 = 1";
		parameters.add(Boolean.TRUE);
				 
		if (filter != null) {
			if (!StringUtils.isEmpty(filter.article)) {
				String queryString = filter.article;
				// A search such as "abc" becomes "%abc%", while "ab%" is left as it is, so any
				// wildcards the user typed control the match. ilike makes the match
				// case-insensitive.
				if (!queryString.contains("%"))
					queryString = "%" + queryString + "%";
				query += " AND (a." + $(Article.$.number) + " ilike ? OR a." + $(Article.$.name) + " ilike ? OR a." + $(Article.$.barcode) + " ilike ? OR b." + $(ArticleBase.$.description) + " ilike ?)";
				parameters.addAll(Arrays.asList(queryString, queryString, queryString, queryString));
			}
			if (filter.stock != null) {
				// Filters on the parent stock, so rows whose place has no parent are dropped once
				// a stock is chosen.
				query += " AND s.id = ?";
				parameters.add(filter.stock.id);
			}
		}
		if (id != null) {
			// Parameters are added in placeholder order: id, TRUE, then id again.
			query += " AND (a.id = ? OR a.id IN (SELECT pa.id FROM " + $(ArticlePart.class) + " pa WHERE pa." + $(ArticlePart.$.isPackage) + " = ? AND pa." + $(ArticlePart.$.part) + " = ?))";
			parameters.add(id);
			parameters.add(Boolean.TRUE);
			parameters.add(id);
		}
		if (!charges) {
			// For example, two charges of the same article in the same place merge into one row
			// with their quantities summed.
			query += " GROUP BY " + $(StockQtyView.$.articleId) + ", " + $(StockQtyView.$.stockId) + ", " + $(StockQtyView.$.stockPlaceId) + ", b." + $(ArticleBase.$.articleUnit) + ", " + "p." + $(ArticlePart.$.qty);
		}
		query += " ORDER BY " + $(StockQtyView.$.stockName) + ", " + $(StockQtyView.$.stockPlaceName) + ", " + $(StockQtyView.$.number);

		// The result is capped at 10000 rows.
		return sqlRepository().find(StockQtyView.class, query, 10_000, parameters.toArray());
	}
	
	public static class HasStockQtyWithVariantTransaction implements Transaction<Boolean> {
		private static final long serialVersionUID = 1L;

		@Override
		public Boolean execute() {
			String query = "SELECT a.id AS " + $(StockQtyView.$.articleId) + 
					" FROM " + $(StockQty.class) + " q " +
					"LEFT JOIN " + $(Article.class) + " a ON q." + $(StockQty.$.article) + " = a.id" +
					" WHERE a." + $(Article.$.variant) + " IS NOT NULL";
			// A limit of 1 is enough, because only whether any row exists matters. The WHERE on
			// a.variant also drops rows that have no matching article.
			List<StockQtyView> stockQtyWithVariants = sqlRepository().find(StockQtyView.class, query, 1);
			return !stockQtyWithVariants.isEmpty();
		}		
	}

}
