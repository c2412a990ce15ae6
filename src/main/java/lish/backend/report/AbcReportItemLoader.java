/*
 * Builds and runs one aggregate SQL query that ranks sales revenue by the filter's grouping
 * (article, customer, article group, sales category or brand). It sums price times quantity per
 * group and returns at most 1000 rows, highest value first. Column aliases come from
 * AbcReportItem's keys so the repository can map each result row onto an AbcReportItem. Only sales
 * in status open, processing or closed count, optionally limited to the filter's date range.
 */
package lish.backend.report;

import java.util.ArrayList;
import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.report.SaleAbcReportPage.AbcReportFilter;
import lish.report.SaleAbcReportPage.AbcReportGrouping;
import lish.report.SaleAbcReportPage.AbcReportItem;

import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class AbcReportItemLoader implements Transaction<List<AbcReportItem>> {
	private static final long serialVersionUID = 1L;

	private final AbcReportFilter filter;

	public AbcReportItemLoader(AbcReportFilter filter) {
		this.filter = filter;
	}

	@Override
	public List<AbcReportItem> execute() {
		final List<ValidationMessage> validationMessages = Validator.validate(filter);
		// An invalid filter yields an immutable empty list instead of an exception, and no query
		// is run.
		if (!validationMessages.isEmpty()) return List.of();
		
		// The cast is needed because find with a raw SQL string and positional parameters is
		// called on SqlRepository.
		final SqlRepository repository = (SqlRepository) repository();
		// Parameters are added in the same order as the ? placeholders appended to the query;
		// adding a placeholder without its parameter at the same point would shift every later
		// binding.
		List<Object> parameters = new ArrayList<>();
		
		// The value column is always selected, e.g. positions 2 × 10.00 and 1 × 5.00 in one group
		// give 25.00. The trailing comma is completed by the grouping branches below, so the
		// grouping must be one of the five handled values.
		String select = "SUM(sp." + $(SalePosition.$.price) + "*sp." + $(SalePosition.$.qty) + ") as " + $(AbcReportItem.$.value) + ", ";
		if (filter.grouping == AbcReportGrouping.article) {
			// (ARRAY_AGG(sp.desc))[1] als Trick um ein first value zu bekommen
			select += "(ARRAY_AGG(sp." + $(SalePosition.$.text) + "))[1] as " + $(AbcReportItem.$.text) + ", ";
			// The final GROUP BY uses this groupId alias, which is why text has to come from an
			// aggregate.
			select += "sp." + $(SalePosition.$.article) + " as " + $(AbcReportItem.$.groupId) + ", ";
			select += "SUM(sp." + $(SalePosition.$.qty) + ") as " + $(AbcReportItem.$.qty);
		}
		if (filter.grouping == AbcReportGrouping.customer) {
			// (ARRAY_AGG(s.address))[1] als Trick um ein first value zu bekommen
			select += "(ARRAY_AGG(s." + $(Sale.$.address) + "))[1] as " + $(AbcReportItem.$.text) + ", ";
			// Customer grouping selects no qty column, so qty stays unset in those items.
			select += "s." + $(Sale.$.customer) + " as " + $(AbcReportItem.$.groupId);
		}
		if (filter.grouping == AbcReportGrouping.articleGroup) {
			// These three groupings select only value and groupId, and they read from ab, which
			// needs the extra join below.
			select += "ab." + $(ArticleBase.$.articleGroup) + " as " + $(AbcReportItem.$.groupId);
		}
		if (filter.grouping == AbcReportGrouping.salesCategory) {
			select += "ab." + $(ArticleBase.$.salesCategory) + " as " + $(AbcReportItem.$.groupId);
		}
		if (filter.grouping == AbcReportGrouping.articleBrand) {
			select += "ab." + $(ArticleBase.$.articleBrand) + " as " + $(AbcReportItem.$.groupId);
		}

		String query = "SELECT " + select + " FROM " + $(Sale.class) + " s, " + $(SalePosition.class) + " sp";
		// The article and article-base tables are joined only when the grouping reads an ab
		// column.
		boolean joinInArticleBase = filter.grouping == AbcReportGrouping.articleGroup || filter.grouping == AbcReportGrouping.salesCategory || filter.grouping == AbcReportGrouping.articleBrand;
		if (joinInArticleBase) {
			// Join from sp to ab (ArticleBase)
			query += ", " + $(Article.class) + " a, " + $(ArticleBase.class) + " ab";
		}
		// The three status placeholders are bound by the next three parameters, in this order.
		query += " WHERE s.id = sp." + $(SalePosition.$.sale) + " AND (s." + $(Sale.$.status) + " = ? OR s." + $(Sale.$.status) + " = ? OR s." + $(Sale.$.status) + " = ?)";
		parameters.add(Sale.SaleStatus.open);
		parameters.add(Sale.SaleStatus.processing);
		parameters.add(Sale.SaleStatus.closed);

		if (joinInArticleBase) {
			// With these implicit inner joins, positions whose article or article base is missing
			// drop out of these groupings.
			query += " AND sp." + $(SalePosition.$.article) + " = a.id";
			query += " AND a." + $(Article.$.articleBase) + " = ab.id";
		}

		// Both bounds are inclusive, and a null bound leaves that side open.
		if (filter.from != null) {
			query += " AND s." + $(Sale.$.date) + " >= ?";
			parameters.add(filter.from);
		}
		if (filter.to != null) {
			query += " AND s." + $(Sale.$.date) + " <= ?";
			parameters.add(filter.to);
		}

		// Grouping by the output alias relies on the database accepting select-list aliases in
		// GROUP BY.
		query += " GROUP BY " + $(AbcReportItem.$.groupId);
		query += " ORDER BY " + $(AbcReportItem.$.value) + " DESC";

		// The limit of 1000 drops every lower-ranked group beyond that count.
		return repository.find(AbcReportItem.class, query, 1000, parameters.toArray());
	}
}
