/*
 * Lists sales per day, newest first, with quantity, value, margin over purchase cost, and a
 * comparison with the same date one year earlier. SaleReportLoader sums the positions of sales
 * that are neither draft nor cancelled per sale date. It then pairs each day with the row dated
 * exactly one year before to fill valueReference. The computed columns are getters: called on the
 * key object $, they return method keys naming their inputs, and on a real row they compute the
 * value.
 */
package lish.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.article.Article;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.LocaleContext;

public class SaleReportPage extends TablePage<SaleReportPage.SaleReportItem> {
	
	private SaleReportFilter filter = new SaleReportFilter();
	
	@Override
	protected Frontend.FormContent getOverview() {
		Form<SaleReportFilter> form = new Form<>(true, 1, 50);
		form.line(SaleReportFilter.$.grouping);
		form.setChangeListener(e -> {
		});
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { SaleReportItem.$.getDayOfWeekName(), SaleReportItem.$.date, SaleReportItem.$.qty, SaleReportItem.$.value, SaleReportItem.$.getDb(), SaleReportItem.$.getDbPercent(), SaleReportItem.$.valueReference, SaleReportItem.$.getDiff(), SaleReportItem.$.getDiffPercent() };
	}
	
	@Override
	protected List<SaleReportItem> load() {
		return Backend.execute(new SaleReportLoader(filter));
	}
	
	public static enum SaleReportGrouping {
		Tag
	}
	
	public static class SaleReportFilter {
		public final static SaleReportFilter $ = Keys.of(SaleReportFilter.class);

		@NotEmpty
		public SaleReportGrouping grouping = SaleReportGrouping.Tag;
	}
	
	public static class SaleReportItem {
		public final static SaleReportItem $ = Keys.of(SaleReportItem.class);
		
		@Size(255) @Width(250)
		public String name;
		public LocalDate date;
		@Decimal(value = 3, minDecimals = 0) @Width(70)
		public BigDecimal qty;
		@Decimal(2)
		public BigDecimal value;
		@Decimal(2)
		public BigDecimal valueReference;
		@Decimal(2)
		public BigDecimal purchasePrice;
		@Decimal(2)
		public BigDecimal db;
		
		@Width(250)
		public String getDayOfWeekName() {
			// On $ this yields the method key the column list uses; on a row it gives the full
			// weekday name in the current locale.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "dayOfWeekName", date);
			} else {
				return date.getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE, LocaleContext.getCurrent());
			}
		}
		
		@Decimal(2)
		public BigDecimal getDb() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "db", value, purchasePrice);
			} else {
				// Margin is value minus the summed purchase cost, or null if either is missing.
				// For example, value 120 and cost 90 give 30, which getDbPercent turns into 25.00
				// percent of value.
				return value != null && purchasePrice != null ? value.subtract(purchasePrice) : null;
			}
		}

		@Decimal(2) @Width(70)
		public BigDecimal getDbPercent() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "dbPercent", db, purchasePrice);
			} else {
				return Calculation.divide(Calculation.multiply(getDb(), Calculation.HUNDRED), value);
			}
		}
		
		public BigDecimal getDiff() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "diff", value, valueReference);
			} else {
				return value != null && valueReference != null ? value.subtract(valueReference) : null;
			}
		}
		
		@Decimal(2) @Width(70)
		public BigDecimal getDiffPercent() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "diffPercent", getDiff(), value);
			} else {
				// Without a reference value the difference is reported as 100 percent. Otherwise
				// value 120 against reference 100 gives diff 20 and 20 percent.
				if (!EmptyObjects.isEmpty(valueReference)) {
					return Calculation.divide(Calculation.multiply(getDiff(), Calculation.HUNDRED), valueReference);
				} else {
					return Calculation.HUNDRED;
				}
			}
		}
	}
	
	public static record SaleReportLoader(SaleReportFilter filter) implements Transaction<List<SaleReportItem>> {

		@Override
		public List<SaleReportItem> execute() {
			// TODO filter
			
			List<Object> parameters = new ArrayList<>();
			// Each sale date yields one row. The purchasePrice alias holds quantity times article
			// purchase price summed over the day, a cost of goods rather than a unit price.
			final String SQL = "SELECT s.date, SUM(sp.qty) AS qty, SUM(sp." + $(SalePosition.$.value) + ") AS " + $(SaleReportItem.$.value) +
					", SUM(sp.qty * a." + $(Article.$.purchasePrice) + ") AS " + $(SaleReportItem.$.purchasePrice) +
					" FROM " + $(Sale.class) + " s JOIN " + $(SalePosition.class) + " sp ON sp." + $(SalePosition.$.sale) + " = s.id " +
						"JOIN " + $(Article.class) + " a ON sp." + $(SalePosition.$.article) + " = a.id " +
					"WHERE s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.draft) + " AND s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.cancelled) + " " +
					"GROUP BY s." + $(Sale.$.date) + " ORDER BY s." + $(Sale.$.date) + " DESC";
			// 2000 is passed as the maximum number of rows, and the descending order means the
			// newest days are the ones kept.
			List<SaleReportItem> items = sqlRepository().find(SaleReportItem.class, SQL, 2000, parameters.toArray());
	
			// items are sorted by date descending, j looks for the day one year before item i
			int i = 0, j = 0;
			// For row i, j moves toward older rows until its date plus one year is no later than
			// row i's date, and an exact match copies that row's value. As i advances the target
			// only gets older, so j is never reset. Once j runs past the end, no later row can
			// match and the loop stops. Example: rows D, D minus one day and D minus one year: row
			// 0 matches index 2, then for row 1 j passes the end. plusYears maps a leap day to
			// February 28.
			outer: while (i < items.size()) {
				SaleReportItem item = items.get(i);
				do {
					if (items.get(j).date.plusYears(1).compareTo(item.date) <= 0) {
						if (items.get(j).date.plusYears(1).compareTo(item.date) == 0) {
							item.valueReference = items.get(j).value;
						}
						i++;
						continue outer;
					}
					j++;
				} while (j < items.size());
				break;
			}
			return items;
		}
	}
}
