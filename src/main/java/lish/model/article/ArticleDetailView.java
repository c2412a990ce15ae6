/*
 * Read model for an article's detail page. It bundles the article, its per-stock quantities,
 * recent purchase and sale rows and monthly sale totals. Order rows render as date, quantity,
 * status and party name, and monthly rows as year, month and quantity.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.model.order.OrderStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.stock.StockQtyView;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;

public class ArticleDetailView {

	public static final ArticleDetailView $ = Keys.of(ArticleDetailView.class);

	public Integer articleId;

	public Article article;

	public List<StockQtyView> stockQtyList;

	public List<ArticeDetailOrder> purchases;

	public List<ArticeDetailOrder> sales;

	public List<ArticeDetailSaleMonthly> monthlySales;

	public static class ArticeDetailOrder implements Rendering {

		public static final ArticeDetailOrder $ = Keys.of(ArticeDetailOrder.class);

		public Integer id;
		public LocalDate date;
		@Size(100)
		public String name;
		@Size(60)
		public String firstName;
		public Boolean isCompany = false;

		public Sale.SaleStatus saleStatus;

		public Purchase.PurchaseStatus purchaseStatus;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		@Override
		public CharSequence render() {
			StringBuilder s = new StringBuilder();
			s.append(DateUtils.format(date));
			s.append(": ");
			s.append(Rendering.render(qty, Keys.getProperty(PurchasePosition.$.qty)));
			// A row carries either a sale or a purchase status; the sale status is used whenever
			// it is set.
			OrderStatus orderStatus = OrderStatus.get(saleStatus != null ? saleStatus : purchaseStatus);
			s.append(" (").append(Rendering.render(orderStatus)).append(") ");
			// Companies show the name alone, persons show "name, firstName". When the name is
			// empty nothing is appended, even if a first name exists.
			if (isCompany != null && isCompany && !StringUtils.isEmpty(name)) {
				s.append(name);
			} else if (!StringUtils.isEmpty(name)) {
				s.append(name);
				if (!StringUtils.isEmpty(firstName)) {
					s.append(", ").append(firstName);
				}
			}
			return s;
		}
	}

	public static class ArticeDetailSaleMonthly {

		public static final ArticeDetailSaleMonthly $ = Keys.of(ArticeDetailSaleMonthly.class);

		public LocalDate month;
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		public String getSumByMonth() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "sumByMonth");
			// The month is zero-padded to two digits, so month 3 of year Y renders as "Y / 03 : "
			// followed by the formatted quantity.
			return month.getYear() + " / " + (month.getMonthValue() < 10 ? "0" : "")
					+ month.getMonthValue() + " : " + Rendering.render(qty, Keys.getProperty($.qty));
		}
	}
}
