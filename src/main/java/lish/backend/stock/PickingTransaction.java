/*
 * Moves a picked quantity from a source stock into the delivery's picking stock by running a
 * StockTrxTransaction of type picking. Before that, execute rereads the delivery position and
 * rejects the call unless its delivery is in processing, is assigned to the current user, and has
 * a sale position whose article has the same id as pickArticle. A zero pickQty passes all these
 * checks but books nothing.
 */
package lish.backend.stock;

import java.math.BigDecimal;

import lish.LisheaneAuthentication;
import lish.model.article.Article;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

public class PickingTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Delivery dieser Position muss Status 'processing' haben und dem aktuellen Benutzer zugewiesen sein")
	public DeliveryPosition deliveryPosition;
	
	@NotEmpty
	@Comment("Automatische Konvertierung momentan noch nicht implementiert")
	public Article.ArticleRef pickArticle;
	
	/**
	 * Zero passes validation, and execute then creates no stock transaction at all.
	 */
	@NotEmpty(zeroAllowed = true)
	@Comment("Qty in VE des fromArticle")
	public BigDecimal pickQty;

	@NotEmpty
	public Stock.StockRef fromStock;
	
	/**
	 * Optional; it is passed unchanged to the stock transaction.
	 */
	public ArticleCharge articleCharge;

	@Override
	public Void execute() {
		// The checks below work on the delivery and sale position read from the repository, not on
		// the fields sent with this transaction.
		deliveryPosition = (DeliveryPosition) read(DeliveryPosition.class, deliveryPosition.id);
		Delivery delivery = deliveryPosition.delivery;
		if (delivery.status != Delivery.DeliveryStatus.processing) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " hat falschen status: " + delivery.status);
		}
		if (delivery.user == null) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " ist keinem Benutzer zugeschrieben");
		}
		// Compared by id, so two separate instances of the same user count as equal.
		if (!EqualsHelper.equalsById(delivery.user, LisheaneAuthentication.getUser())) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " wird von bereits von " + Rendering.render(delivery.user) + " gerüstet");
	    }
		if (deliveryPosition.salePosition.article == null) {
			throw new IllegalStateException("SalePosition " + deliveryPosition.salePosition.id + " hat keinen Artikel gesetzt");
		}
		if (pickArticle == null) {
			throw new IllegalArgumentException("pickArticle darf nicht leer sein");
		}
		
		// TODO Conversion in other Packaging if available and pickArticle is wrong
		if (!deliveryPosition.salePosition.article.id.equals(pickArticle.id)) {
			throw new RuntimeException("Automatisches konvertieren von Verpackungseinheiten momentan noch nicht unterstützt");
		}
		
		// A null pickQty throws a NullPointerException here, because signum is called on it.
		if (pickQty.signum() != 0) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.picking;
			stockTrxTransaction.fromArticle = pickArticle;
			stockTrxTransaction.fromQty = pickQty;
			stockTrxTransaction.fromStock = fromStock;
			stockTrxTransaction.articleCharge = articleCharge;
			// The from and to sides use the same article and quantity, so the transaction moves
			// stock without converting it.
			stockTrxTransaction.toStock = delivery.pickingStock;
			stockTrxTransaction.toQty = pickQty;
			stockTrxTransaction.toArticle = pickArticle;
			stockTrxTransaction.deliveryPosition = deliveryPosition;
			// Called directly, so it runs inside this transaction's execute rather than as a
			// separate submission.
			stockTrxTransaction.execute();
		}
		return null;
	}
}
