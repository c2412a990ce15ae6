/*
 * Shows read-only stock availability for one article: the quantity in stock, the quantity reserved
 * by open sales, the quantity ordered in open purchases, and a per-stock table. The editor's
 * object is computed once by a backend transaction that carries only the article id. It queries
 * the database directly on an SQL repository and filters loaded positions in memory otherwise.
 * Saving returns the object unchanged, so closing the editor persists nothing.
 */
package lish.frontend.order;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lish.model.order.Position;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class StockAvailableDetailsAction extends Editor.SimpleEditor<StockAvailableDetailsAction.StockAvailableDetails> {

	private final Position.PositionArticle article;

	public StockAvailableDetailsAction(Position.PositionArticle article, String qty) {
		super(qty);
		this.article = article;
	}

	@Override
	public String getTitle() {
		return Resources.getString(StockAvailableDetailsAction.class);
	}

	@Override
	protected StockAvailableDetails createObject() {
		// The figures are computed when the editor opens and are not refreshed while it stays
		// open.
		return Backend.execute(new StockAvailableDetailsTransaction(article));
	}

	protected Form<StockAvailableDetails> createForm() {
		Form<StockAvailableDetails> form = new Form<>(false, 2);
		form.group("quantities");
		form.line(StockAvailableDetails.$.qty);
		form.line(StockAvailableDetails.$.orderedQty, StockAvailableDetails.$.reservedQty);
		form.group("stocks");
		// A read-only table with one row per stock and its quantity, without row actions.
		form.line(new TableFormElement<>(StockAvailableDetails.$.stockQuantities, List.of(StockQty.$.stock, StockQty.$.qty), List.of(), false));
		return form;
	}

	@Override
	protected StockAvailableDetails save(StockAvailableDetails object) {
		return object;
	}

	/**
	 * A plain holder for the computed figures, never stored. Its $ key object lets the form
	 * address its fields.
	 */
	public static class StockAvailableDetails {
		public static final StockAvailableDetails $ = Keys.of(StockAvailableDetails.class);

		public List<StockQty> stockQuantities;
		public BigDecimal qty;
		public BigDecimal reservedQty;
		public BigDecimal orderedQty;
	}

	public static class StockAvailableDetailsTransaction implements Transaction<StockAvailableDetails> {

		private static final long serialVersionUID = 1L;

		/**
		 * Only the id is kept, so the serialized transaction does not carry the article object.
		 */
		private final Integer articleId;

		public StockAvailableDetailsTransaction(Position.PositionArticle article) {
			this.articleId = article.id;
		}

		@Override
		public StockAvailableDetails execute() {
			StockAvailableDetails details = new StockAvailableDetails();

			// The in-stock quantity is the sum of every stock-quantity row for this article,
			// across all stocks.
			details.qty = LisheaneRepository.sum(StockQty.$.qty, By.field(StockQty.$.article.id, articleId));

			// Both branches compute the same two sums. SQL SUM over no matching rows yields NULL,
			// so on the SQL path a field can be null, while the in-memory path yields zero.
			if (repository() instanceof SqlRepository) {
				SqlRepository sqlRepository = (SqlRepository) repository();

				String query;
				// The $ helper turns model keys, classes and the open status into column names,
				// table names and a value for the query. The article id is bound as the single
				// parameter.
				query = "SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s WHERE sp." + $(SalePosition.$.sale) + " = s.id AND sp." + $(SalePosition.$.article) + " = ? AND s."
						+ $(Sale.$.status) + " = " + $(Sale.SaleStatus.open);
				details.reservedQty = sqlRepository.execute(BigDecimal.class, query, new Serializable[] { articleId });

				query = "SELECT SUM(pp." + $(PurchasePosition.$.qty) + ") FROM " + $(PurchasePosition.class) + " pp, " + $(Purchase.class) + " p WHERE pp." + $(PurchasePosition.$.purchase) + " = p.id AND pp."
						+ $(PurchasePosition.$.article) + " = ? AND p." + $(Purchase.$.status) + " = " + $(Purchase.PurchaseStatus.open);
				details.orderedQty = sqlRepository.execute(BigDecimal.class, query, new Serializable[] { articleId });
			} else {
				List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, articleId));
				// Only positions whose sale is open count, and positions with a null quantity are
				// skipped.
				details.reservedQty = salePositions.stream().filter(sp -> sp.sale.status == Sale.SaleStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);

				List<PurchasePosition> purchasePositions = repository().find(PurchasePosition.class, By.field(PurchasePosition.$.article, articleId));
				// Same filtering for purchases: only open purchases count, and null quantities are
				// ignored.
				details.orderedQty = purchasePositions.stream().filter(sp -> sp.purchase.status == Purchase.PurchaseStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);
			}

			details.stockQuantities = repository().find(StockQty.class, By.field(StockQty.$.article.id, articleId));

			return details;
		}

	}
}
