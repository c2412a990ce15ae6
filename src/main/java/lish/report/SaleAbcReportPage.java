/*
 * Builds a sales ABC analysis. Rows that AbcReportItemLoader returns for the filter's grouping and
 * date range are merged, labelled and ranked with the largest value first. Each row gets its share
 * of the total and a running cumulative share. Any change in the filter form calls refresh, which
 * runs load and createReport again against the one filter instance the form edits. The text column
 * links to the article or customer behind a row.
 */
package lish.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.article.ArticleLoader;
import lish.backend.report.AbcReportItemLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.person.PersonPage;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;
import lish.model.article.SalesCategory;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.Codes;

public class SaleAbcReportPage extends TablePage<SaleAbcReportPage.AbcReportItem> {
	
	private final AbcReportFilter filter = new AbcReportFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AbcReportFilter> form = new Form<>(3);
		form.line(AbcReportFilter.$.grouping, AbcReportFilter.$.from, AbcReportFilter.$.to);
		form.setChangeListener(source -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		Column<AbcReportItem, String> textColumn = new Column<AbcReportItem, String>(AbcReportItem.$.text) {
			@Override
			public boolean isLink(AbcReportItem item, String value) {
				return (filter.grouping == AbcReportGrouping.article || filter.grouping == AbcReportGrouping.customer) && item.groupId != null;
			}

			@Override
			public void run(AbcReportItem item) {
				// isLink allows clicks only for the article and customer groupings, so the else
				// branch is the customer case and treats groupId as a Person id.
				if (filter.grouping == AbcReportGrouping.article) {
					List<ArticleView> articles = Backend.execute(new ArticleLoader(item.groupId));
					if (!articles.isEmpty()) {
						Frontend.show(new ArticlePage(articles.get(0), null));
					}
				} else {
					Person person = Backend.read(Person.class, item.groupId);
					if (person != null) {
						Frontend.show(new PersonPage(person));
					}
				}
			}
		};
		return new Object[] { AbcReportItem.$.rank, textColumn, AbcReportItem.$.qty, AbcReportItem.$.value, AbcReportItem.$.percent,
				AbcReportItem.$.sum, AbcReportItem.$.sumPercent };
	}

	@Override
	protected List<AbcReportItem> load() {
		List<AbcReportItem> items = Backend.execute(new AbcReportItemLoader(filter));
		items = createReport(items);
		return items;
	}
	
	private List<AbcReportItem> createReport(List<AbcReportItem> items) {
		// Article groups are merged under their root: each row's group is followed through parent
		// links to the top, and values are summed per root, so subgroups of one root become a
		// single row. When Codes.get finds no group, the row joins a shared entry keyed by null
		// with empty text.
		if (filter.grouping == AbcReportGrouping.articleGroup) {
			Map<Object, AbcReportItem> itemsByGroup = new HashMap<>();
			items.forEach(item -> {
				ArticleGroup articleGroup = Codes.get(ArticleGroup.class, item.groupId);
				if (articleGroup != null) {
					while (articleGroup.parent != null) {
						articleGroup = articleGroup.parent;
					}
				}
				
				// Variable must be final to be used in lambda but we need to reassign it.
				final var rootGroup = articleGroup;
				AbcReportItem itemForGroup = itemsByGroup.computeIfAbsent(articleGroup, group -> {
					AbcReportItem newItem = new AbcReportItem();
					newItem.value = BigDecimal.ZERO;
					newItem.text = rootGroup != null ? rootGroup.name : "";
					return newItem;
				});
				itemForGroup.value = itemForGroup.value.add(item.value);
			});
			items = new ArrayList<>(itemsByGroup.values());
		} else {
			for (AbcReportItem item : items) {
				// Outside article-group merging, a null or negative value counts as zero, so no
				// row gets a negative share.
				item.value = item.value != null ? item.value.max(BigDecimal.ZERO) : BigDecimal.ZERO;
			}
			if (filter.grouping == AbcReportGrouping.salesCategory) {
				for (AbcReportItem item : items) {
					SalesCategory salesCategory = Codes.get(SalesCategory.class, item.groupId);
					item.text = (salesCategory != null ? salesCategory.name : "");
				}
			} else if (filter.grouping == AbcReportGrouping.articleBrand) {
				// Drops the cached brand codes so the lookups below read the brands afresh for
				// this report.
				Codes.invalidateCodeCache(ArticleBrand.class);
				for (AbcReportItem item : items) {
					ArticleBrand articleBrand = Codes.get(ArticleBrand.class, item.groupId);
					item.text = (articleBrand != null ? articleBrand.name : "");
				}
			}
			// Copies into an ArrayList so the in-place sort below works whatever list type the
			// loader returned.
			items = new ArrayList<>(items);
		}
		
		// An ascending sort followed by a reverse puts the largest value first, with equal values
		// in reverse of their sorted order.
		items.sort(Comparator.comparing(i -> i.value));
		Collections.reverse(items);
	
		int rank = 1;
		BigDecimal sum = BigDecimal.ZERO;
		for (AbcReportItem item : items) {
			item.rank = rank++;
			item.sum = sum = sum.add(item.value);
		}
		for (AbcReportItem item : items) {
			// Shares are rounded to four decimals of the fraction and then shifted two places into
			// percent. Example: values 60, 30 and 10 give a total of 100, percent 60.00, 30.00 and
			// 10.00, and sumPercent 60.00, 90.00 and 100.00. A value of 1 out of 3 gives 0.3333,
			// shown as 33.33.
			item.percent = item.value.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
			item.sumPercent = item.sum.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
		}
		return items;
	}

	public enum AbcReportGrouping {
		customer, articleGroup, salesCategory, article, articleBrand;
	}
	
	public static class AbcReportFilter {
		public static final AbcReportFilter $ = Keys.of(AbcReportFilter.class);
		
		public LocalDate from = LocalDate.now().minusYears(1), to = LocalDate.now();
		@NotEmpty
		public AbcReportGrouping grouping;
	}
	
	public static class AbcReportItem {
		public static final AbcReportItem $ = Keys.of(AbcReportItem.class);
		
		/**
		 * Id of the grouped entity. createReport resolves it against article groups, sales
		 * categories or brands, and the link column uses it as an article or person id.
		 */
		public Integer groupId;
		@Size(255) @NotEmpty @Width(400)
		public String text;
		@Decimal(value = 3, minDecimals = 0) @Width(50)
		public BigDecimal qty;
		@Decimal(2) @Width(70)
		public BigDecimal value;
		@Decimal(2) @Width(70)
		public BigDecimal sum;
		@Decimal(2) @Width(50)
		public BigDecimal percent;
		@Decimal(2) @Width(50)
		public BigDecimal sumPercent;
		public Integer rank;
	}
}
