/*
 * Loads article rows, selected by one of four constructors: a text query, a query matched as an
 * exact number, a single article id, or the article table filter. With an SQL repository, one
 * joined statement builds each row, including the quantities held in packages, open purchase
 * quantities and quantities reserved by open sales. With another repository, articles are read
 * through the repository API, and each ArticleView is filled by copying same-named properties and
 * summing open positions in Java.
 */
package lish.backend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.article.ArticleTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class ArticleLoader implements Transaction<List<ArticleView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * At most one of id, query and filter is set by any constructor, and the others stay null.
	 */
	private final Integer id;
	private final String query;
	private final boolean numberOnly;
	private final ArticleTablePage.ArticleFilter filter;

	
	public ArticleLoader(String query) {
		this(query, false);
	}

	public ArticleLoader(String query, boolean numberOnly) {
		this.query = query;
		this.id = null;
		this.filter = null;
		this.numberOnly = numberOnly;
	}

	public ArticleLoader(int articleId) {
		this.query = null;
		this.id = articleId;
		this.filter = null;
		this.numberOnly = false;
	}

	public ArticleLoader(ArticleTablePage.ArticleFilter filter) {
		this.id = null;
		this.query = null;
		this.filter = filter;
		this.numberOnly = false;
	}

	@Override
	public List<ArticleView> execute() {
		if (repository() instanceof SqlRepository sqlRepository) {
			return execute(sqlRepository);
		} else {
			List<Article> articles;
			// On this path only an id or a number-only query narrows the result; a text query or a
			// filter yields every article.
			if (id != null) {
				articles = List.of(repository().read(Article.class, id));
			} else {
				if (numberOnly && !StringUtils.isEmpty(query)) {
					articles = repository().find(Article.class, Article.$.active().and(By.field(Article.$.number, query)));
				} else {
					articles = repository().find(Article.class, By.ALL);
				}
			}
			
			// This is for the case the SQL repository is not used.
			// Use FlatProperties to read in the property of Article and ArticleBase
			// Then use Properties to set the properties in the ArticleView
			
			return articles.stream().map(a -> { ArticleView v = new ArticleView();
				// Properties are matched by name, and names that ArticleView lacks are skipped.
				// ArticleBase is copied after Article, so a name present in both ends up with the
				// ArticleBase value.
				v.articleBaseId = a.articleBase.id;
				v.articleId = a.id;
				
				// copy Article properties
				for (Property p : FlatProperties.getProperties(Article.class).values()) {
					Property vp = Properties.getProperty(ArticleView.class, p.getName());
					if (vp != null) vp.setValue(v, p.getValue(a));
				}

				// copy ArticleBase properties
				for (Property p : FlatProperties.getProperties(ArticleBase.class).values()) {
					Property vp = Properties.getProperty(ArticleView.class, p.getName());
					if (vp != null) vp.setValue(v, p.getValue(a.articleBase));
				}

				@SuppressWarnings("unlikely-arg-type")
				List<SalePosition> sps = repository().find(SalePosition.class, By.field(SalePosition.$.article, a));
				// The reserved quantity is the sum over positions of open sales. Positions with a
				// null qty are skipped, and having no positions gives zero. For example, open-sale
				// positions of 2, null and 3 give 5.
				v.qtyReserved = sps.stream().filter(sp -> sp.sale.status == Sale.SaleStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);
				
				@SuppressWarnings("unlikely-arg-type")
				List<PurchasePosition> pps = repository().find(PurchasePosition.class, By.field(PurchasePosition.$.article, a));
				// The same rule applies here, summing over positions of open purchases.
				v.qtyPurchaseOpen = pps.stream().filter(p -> p.purchase.status == Purchase.PurchaseStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);
				return v; }).toList();
		}
	}

	/**
	 * The two placeholders in the base statement, the isPackage checks in the qtySum subquery and
	 * in the ArticlePart join, are bound to true first. Every later condition must therefore add
	 * its values after them, in the order its placeholders appear.
	 */
	private List<ArticleView> execute(SqlRepository sqlRepository) {
		List<Object> parameters = new ArrayList<>();
		// qtySum is the article's own qty plus, for each package containing it as a part, the
		// package qty times the part qty. For example, an own qty of 4 plus a package with qty 3
		// that holds 2 units each gives 4 + 3*2 = 10. partQty comes from the article's own package
		// row, if it has one.
		String sql = 
				"SELECT b.id as articleBaseId, a.id as articleId, a." + $(Article.$.barcode) + ", a." + $(Article.$.number) + ", a." + $(Article.$.name) +
				", a." + $(Article.$.active) + ", b." + $(ArticleBase.$.type) + ", b." + $(ArticleBase.$.articleUnit) + ", b." + $(ArticleBase.$.articleGroup) +
				", b." + $(ArticleBase.$.salesCategory) + ", b." + $(ArticleBase.$.stockHandling) + ", b." + $(ArticleBase.$.serialNumberHandling) +
				", a." + $(Article.$.articleDimensions.length) + ", a." + $(Article.$.articleDimensions.width) + ", a." + $(Article.$.articleDimensions.height) + ", a." + $(Article.$.volume) + ", a." + $(Article.$.weight) +
				", a." + $(Article.$.variant) +
				", a." + $(Article.$.costPrice) + ", a." + $(Article.$.uvp) + ", a." + $(Article.$.price) + ", a." + $(Article.$.purchasePrice) +
				", a." + $(Article.$.minimalQty) + ", a." + $(Article.$.lastUpdate) +
				", p." + $(ArticlePart.$.qty) + " as " + $(ArticleView.$.partQty) +
				", (SELECT a." + $(Article.$.qty) + " + SUM(ve." + $(Article.$.qty) + " * vep." + $(ArticlePart.$.qty) + ") FROM " + $(Article.class) + " ve, " + $(ArticlePart.class) + " vep WHERE vep." + $(ArticlePart.$.isPackage) + " = ? AND vep." + $(ArticlePart.$.part) + " = a.id AND vep.id = ve.id) AS " + $(ArticleView.$.qtySum) +
				", a." + $(Article.$.qty) + " as " + $(ArticleView.$.qty) +
				", (SELECT SUM(pp." + $(PurchasePosition.$.qty) + ") FROM " + $(PurchasePosition.class) + " pp, " + $(Purchase.class) + " p WHERE pp." + $(PurchasePosition.$.purchase) + " = p.id AND pp." + $(PurchasePosition.$.article) + " = a.id AND p." + $(Purchase.$.status) + " = " + $(Purchase.PurchaseStatus.open) + ") AS " + $(ArticleView.$.qtyPurchaseOpen) +
				", (SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s WHERE sp." + $(SalePosition.$.sale) + " = s.id AND sp." + $(SalePosition.$.article) + " = a.id AND s." + $(Sale.$.status) + " = " + $(Sale.SaleStatus.open) + ") AS " + $(ArticleView.$.qtyReserved) + 
				" FROM " + $(Article.class) + " a LEFT JOIN " + $(ArticleBase.class) + " b ON a." + $(Article.$.articleBase) + " = b.id LEFT JOIN " + $(ArticlePart.class) + " p ON p.id = a.id AND p." + $(ArticlePart.$.isPackage) + " = ? WHERE 1 = 1";
		parameters.add(true);
		parameters.add(true);

		if (id != null) {
			sql += " AND a.id = ?";
			parameters.add(id);
		}
		if (!StringUtils.isBlank(query)) {
			if (!numberOnly) {
				// A query that already contains % is used as written. Otherwise it is wrapped, so
				// abc becomes %abc% and matches case-insensitively anywhere in the number, name,
				// barcode or description, with one bound copy for each ilike.
				String queryString = query.contains("%") ? query : "%" + query + "%"; 
				sql += " AND (a." + $(Article.$.number) + " ilike ? OR a." + $(Article.$.name) + " ilike ? OR a." + $(Article.$.barcode ) + " ilike ? OR b." + $(ArticleBase.$.description) + " ilike ?)";
				parameters.add(queryString);
				parameters.add(queryString);
				parameters.add(queryString);
				parameters.add(queryString);
			} else {
				// This is an exact match on the article number, with no wildcards added.
				sql += " AND (a."+ $(Article.$.number) + " = ?)";
				parameters.add(query);
			}
		}
		if (filter != null) {
			if (filter.articleBrand != null) {
				sql += " AND b." + $(ArticleBase.$.articleBrand) + " = ?";
				parameters.add(filter.articleBrand.id);
			}
			if (filter.articleGroup != null) {
				sql += " AND b." + $(ArticleBase.$.articleGroup) + " = ?";
				parameters.add(filter.articleGroup.id);
			}
			// hideVariants keeps only articles without a prototype, and showInactive set to false
			// keeps only active articles.
			if (filter.hideVariants) {
				sql += " AND a." + $(Article.$.prototype) + " IS NULL";
			}
			if (!filter.showInactive) {
				sql += " AND a." + $(Article.$.active) + " = ?";
				parameters.add(true);
			}
		}
		sql += " ORDER BY " + $(Article.$.number);
		// Rows are sorted by article number and fetched with 20000 as the row cap.
		return sqlRepository.find(ArticleView.class, sql, 20000, parameters.toArray());
	}

}
