/*
 * Loads, in one read-committed transaction, everything an article detail view shows. That is the
 * monthly sales totals for about the last year, recent sale and purchase orders containing the
 * article, stock quantities from StockQtyViewLoader, and the full Article record. The monthly and
 * order lists come from hand-built SQL, whose table and column names are derived from the model
 * keys and whose values are bound as positional parameters.
 */
package lish.backend.article;

import java.time.LocalDate;
import java.util.List;

import lish.backend.stock.StockQtyViewLoader;
import lish.model.article.Article;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticleDetailView.ArticeDetailOrder;
import lish.model.article.ArticleDetailView.ArticeDetailSaleMonthly;
import lish.model.article.ArticleView;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

@Isolation(Isolation.Level.READ_COMMITTED)
public class ArticleDetailLoader implements Transaction<ArticleDetailView> {
	private static final long serialVersionUID = 1L;

	private final ArticleView article;
	
	public ArticleDetailLoader(ArticleView article) {
		this.article = article;
	}

	@Override
	public ArticleDetailView execute() {
		ArticleDetailView detailView = new ArticleDetailView();
		
		detailView.monthlySales = loadSales();
		// loadOrders runs twice, first with the sale keys and then with the purchase keys, and
		// gives the same row shape both times.
		detailView.sales = loadOrders(Sale.$);
		detailView.purchases = loadOrders(Purchase.$);
		detailView.stockQtyList = new StockQtyViewLoader(article.articleId).execute();
		detailView.article = read(Article.class, article.articleId);

		return detailView;
	}

	/**
	 * Sums the sold quantity per calendar month, ignoring draft and cancelled sales. minDate is
	 * the first day of the month thirteen months back, so for a current month M the window spans
	 * buckets M-13 to M, fourteen in all. Ordering by month descending with LIMIT 12 keeps M-11 to
	 * M.
	 */
	private List<ArticeDetailSaleMonthly> loadSales() {
		String sqlSales = "SELECT DATE_TRUNC('month', "+$(Sale.$.date)+") AS "+$(ArticeDetailSaleMonthly.$.month)+", SUM("+$(SalePosition.$.qty)+") AS "+$(ArticeDetailSaleMonthly.$.qty) +
				" FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s" +
				" WHERE " + $(SalePosition.$.sale) + " = s.id AND " + $(Sale.$.status) + " <> ? AND " + $(Sale.$.status) + " <> ? AND " + $(SalePosition.$.article) + " = ? AND s." + $(Sale.$.date) + " >= ?" +
				" GROUP BY DATE_TRUNC('month', "+$(Sale.$.date)+")" +
				" ORDER BY 1 DESC, 2 DESC" +
				" LIMIT 12";
		LocalDate minDate = LocalDate.now().minusMonths(13).withDayOfMonth(1);
		// The parameter order must match the placeholders: the two excluded statuses, then the
		// article id, then the start date.
		List<Object> parameters = List.of(Sale.SaleStatus.draft, Sale.SaleStatus.cancelled, article.articleId, minDate);
		return sqlRepository().find(ArticeDetailSaleMonthly.class, sqlSales, 12, parameters.toArray());
	}

	/**
	 * keys is either Sale.$ or Purchase.$, and each instanceof check picks the matching status
	 * column, result column and excluded status values. Draft and cancelled orders are skipped.
	 * Rows go back two years, come newest first, and are fetched with 6 as the row cap.
	 */
	private List<ArticeDetailOrder> loadOrders(Order<?, ?> keys) {
		Position position = keys.getPositionKeys();
		PersonView person = keys.getPerson();
		// no generic s.status = (keys instanceof Sale) ? Sale.$.status : Purchase.$.status; possible?
		
		String sales = "SELECT p.id, " + $(keys.date) + " AS " + $(ArticeDetailOrder.$.date) + ", " + $(position.qty) + " AS " + $(ArticeDetailOrder.$.qty) +
				", " + $(Person.$.isCompany) + " AS " + $(ArticeDetailOrder.$.isCompany) + ", " + $(Person.$.name) + " AS " + $(ArticeDetailOrder.$.name) + ", " + $(Person.$.firstName) + " AS " + $(ArticeDetailOrder.$.firstName)
				+ ", p." + $(keys instanceof Sale ? Sale.$.status : Purchase.$.status) + " AS " + ((keys instanceof Sale) ? $(ArticeDetailOrder.$.saleStatus) : $(ArticeDetailOrder.$.purchaseStatus))
				+ " FROM " + $(position.getClass()) + " pp"
				+ " LEFT JOIN " + $(keys.getClass()) + " p ON pp." + $(position.getOrder()) + " = p.id"
				+ " LEFT JOIN " + $(Person.class) + " pe ON p." + $(person) + " = pe.id"
				+ " WHERE p." + $(keys instanceof Sale ? Sale.$.status : Purchase.$.status) + " <> ? AND p." + $(keys instanceof Sale ? Sale.$.status : Purchase.$.status) + " <> ? AND " + $(position.article) + " = ? AND p." + $(keys.date) + " >= ?" +
				" ORDER BY 1 DESC";
		LocalDate minDate = LocalDate.now().minusYears(2);
		List<Object> parameters;
		if (keys instanceof Sale) {
			parameters = List.of(Sale.SaleStatus.draft, Sale.SaleStatus.cancelled, article.articleId, minDate);
		} else {
			parameters = List.of(Purchase.PurchaseStatus.draft, Purchase.PurchaseStatus.cancelled, article.articleId, minDate);
		}
		return sqlRepository().find(ArticeDetailOrder.class, sales, 6, parameters.toArray());
	}

}
