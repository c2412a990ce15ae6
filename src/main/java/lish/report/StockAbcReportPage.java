/*
 * Ranks stock value for an ABC analysis. Articles from ArticleLoader, narrowed by the inherited
 * article filter fields, become rows valued at price times quantity. These rows are optionally
 * merged by article group level or sales category, then sorted in descending order with each row's
 * share and running cumulative share. Changing grouping or showInactive refreshes the table, which
 * reruns load against the same filter object. Without a grouping the table stays empty.
 */
package lish.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.article.ArticleTablePage;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

public class StockAbcReportPage extends TablePage<StockAbcReportPage.AbcReportItem> {
	
	private final AbcReportFilter filter = new AbcReportFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AbcReportFilter> form = new Form<>(2);
		form.line(AbcReportFilter.$.grouping, AbcReportFilter.$.showInactive);
		form.setChangeListener(source -> refresh());
		form.setObject(filter);
		return form.getContent();
	}
	
	public static class AbcReportItem {
		public static final AbcReportItem $ = Keys.of(AbcReportItem.class);
		
		public Object group;
		@Size(255) @NotEmpty @Width(250)
		public String name;
		@Decimal(value = 3, minDecimals = 0) @Width(50)
		public BigDecimal qty;
		@Decimal(2) @Width(70)
		public BigDecimal price;
		@Decimal(2) @Width(70)
		public BigDecimal totalCost;
		@Decimal(2) @Width(70)
		public BigDecimal sum;
		@Decimal(2) @Width(50)
		public BigDecimal percent;
		@Decimal(2) @Width(50)
		public BigDecimal sumPercent;
		public Integer rank;
	}

	@Override
	protected Object[] getColumns() {
		Column<AbcReportItem, String> nameColumn = new Column<AbcReportItem, String>(AbcReportItem.$.name) {
			@Override
			public boolean isLink(AbcReportItem item, String value) {
				// Only per-article rows keep an ArticleView in group; merged rows are created
				// without one, so only the article grouping produces links.
				return item.group instanceof ArticleView;
			}
			
			@Override
			public void run(AbcReportItem item) {
				Frontend.show(new ArticlePage((ArticleView) item.group, null));
			}
		};
		return new Object[] { AbcReportItem.$.rank, nameColumn, AbcReportItem.$.price, AbcReportItem.$.qty, AbcReportItem.$.totalCost, AbcReportItem.$.percent, AbcReportItem.$.sum, AbcReportItem.$.sumPercent };
	}

	@Override
	protected List<AbcReportItem> load() {
		List<AbcReportItem> items = new ArrayList<>();
		if (filter.grouping != null) {
			List<ArticleView> allObjects = Backend.execute(new ArticleLoader(filter));
			// Articles lacking quantity or price are dropped so createReport can multiply them.
			// The toList result is wrapped in an ArrayList so it can be sorted later.
			items = new ArrayList<>(allObjects.stream().filter(a -> a.qty != null && a.price != null).map(a -> {
				AbcReportItem item = new AbcReportItem();
				item.name = a.name;
				item.price = a.price;
				item.qty = a.qty;
				item.group = getGroup(a, filter.grouping);
				return item;
			}).toList());
			items = createReport(items);
		}

		return items;
	}
	
	private List<AbcReportItem> createReport(List<AbcReportItem> items) {
		// Each item writes only its own field, so the parallel stream shares no state between
		// items.
		items.parallelStream().forEach(i -> i.totalCost = i.price.multiply(i.qty));

		if (filter.grouping != AbcReportGrouping.article) {
			// Rows are merged by the object getGroup returned, and articles without one end in a
			// single row keyed by null whose name stays unset. Article groups are labelled with
			// their path and name, and other groups through Rendering.
			Map<Object, AbcReportItem> itemsByGroup = new HashMap<>();
			items.forEach(item -> {
				AbcReportItem itemForGroup = itemsByGroup.computeIfAbsent(item.group, group -> {
					AbcReportItem newItem = new AbcReportItem();
					newItem.totalCost = BigDecimal.ZERO;
					if (group instanceof ArticleGroup articleGroup) {
						newItem.name = articleGroup.getPathWithName();
					} else if (group != null) {
						newItem.name = Rendering.toString(group);
					}
					return newItem;
				});
				itemForGroup.totalCost = itemForGroup.totalCost.add(item.totalCost);
			});
			items = new ArrayList<>(itemsByGroup.values());
		}

		// Largest total cost comes first and ranks start at 1. sum ends as the grand total, and
		// shares are four-decimal fractions shifted into percent. So totals 300 and 100 give 75.00
		// and 25.00, with sumPercent 75.00 and 100.00.
		items.sort(Comparator.comparing(i -> i.totalCost));
		Collections.reverse(items);
	
		int rank = 1;
		BigDecimal sum = BigDecimal.ZERO;
		for (AbcReportItem item : items) {
			item.rank = rank++;
			item.sum = sum = sum.add(item.totalCost);
		}
		for (AbcReportItem item : items) {
			item.percent = item.totalCost.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
			item.sumPercent = item.sum.divide(sum, 4, RoundingMode.HALF_EVEN).scaleByPowerOfTen(2);
		}
		return items;
	}
	
	private Object getGroup(ArticleView article, AbcReportGrouping groupBy) {
		if (groupBy == AbcReportGrouping.articleGroup1 || groupBy == AbcReportGrouping.articleGroup2 || groupBy == AbcReportGrouping.articleGroup3) {
			if (article.articleGroup != null) {
				List<ArticleGroup> path = article.articleGroup.getGroupPath();
				
				// Picks the requested level of the group path and falls back to the deepest entry
				// when the path is shorter. A two-entry path asked for level 3 yields path.get(1),
				// and a one-entry path always yields path.get(0).
				if (groupBy == AbcReportGrouping.articleGroup1 || path.size() <= 1) {
					return path.get(0);
				} else if (groupBy == AbcReportGrouping.articleGroup2 || path.size() <= 2) {
					return path.get(1);
				} else {
					return path.get(2);
				}
			} else {
				return null;
			}
		} else if (groupBy == AbcReportGrouping.salesCategory) {
			return article.salesCategory;
		} else if (groupBy == AbcReportGrouping.article) {
			return article;
		} else {
			return null;
		}
	}

	public enum AbcReportGrouping {
		articleGroup1, articleGroup2, articleGroup3, article, salesCategory;
	}

	public static class AbcReportFilter extends ArticleTablePage.ArticleFilter {
		public static final AbcReportFilter $ = Keys.of(AbcReportFilter.class);

		@NotEmpty
		public AbcReportGrouping grouping;
	}
}
