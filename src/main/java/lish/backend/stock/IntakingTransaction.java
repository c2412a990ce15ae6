/*
 * Books one received position of an existing intake into stock. It rereads the intake position and
 * rejects closed intakes and any article that differs from the purchased one. For a nonzero qty it
 * runs an intake stock transaction into toStock, attached to a charge that is found or created
 * from the charge or serial number. A zero qty passes the checks but books nothing and creates no
 * charge.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

@Comment("Bei der Anlieferung braucht es keine Begin/End Klammer wie beim Rüsten, es werden einfach die einzelnen Positionen abgearbeitet")
public class IntakingTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Eine Bestellung/Anlieferung muss vor dieser Transaktion bestehen. Momentan keine Ad hoc Anlieferung implementiert (nur im Web mit 'Direktanlieferung')")
	public IntakePosition intakePosition;

	@NotEmpty
	@Comment("Könnte auf eine andere Verpackungseinheit als die intakePosition verweisen. Das ist aber momentan noch nicht implementiert")
	public Article.ArticleRef intakeArticle;

	@NotEmpty(zeroAllowed = true)
	public BigDecimal qty;

	@NotEmpty
	public Stock.StockRef toStock;

	@Size(255)
	@Comment("Wenn chargeNumber gesetzt ist wird eine Charge erstellt (oder verwendet wenn schon vorhanden)")
	public String chargeNumber;

	@Size(255)
	@Comment("Wenn serialNumber gesetzt ist wird eine Charge erstellt (eine serialNumber/Artikel Kombination darf nur einmal vorkommen)")
	public String serialNumber;
	
	@Comment("Darf nur gesetzt sein wenn entweder charge oder serial gesetzt ist")
	public LocalDate expiryDate;

	@Override
	public Void execute() {
		// Rereading loads the intake and purchase position used by the checks below.
		intakePosition = read(IntakePosition.class, intakePosition.id);
		Intake intake = intakePosition.intake;
		if (intake.status == Intake.IntakeStatus.closed) {
			throw new IllegalArgumentException("Intake mit id " + intake.id + " hat falschen status: " + intake.status);
		}
		
		// A mismatch throws a RuntimeException rather than IllegalArgumentException.
		if (!Objects.equals(intakePosition.purchasePosition.article.id, intakeArticle.id)) {
			throw new RuntimeException("Automatisches konvertieren von Verpackungseinheiten momentan noch nicht unterstützt");
		}
		
		// Only zero is skipped; a negative qty is still booked.
		if (qty.signum() != 0) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.intake;
			// The charge is resolved, and possibly inserted, before the stock transaction runs.
			stockTrxTransaction.articleCharge = getOrCreateCharge(intakeArticle, chargeNumber, serialNumber,
					expiryDate);
			stockTrxTransaction.toStock = toStock;
			stockTrxTransaction.toQty = qty;
			stockTrxTransaction.toArticle = intakeArticle;
			stockTrxTransaction.intakePosition = intakePosition;
			stockTrxTransaction.execute();
		}

		return null;
	}

	private ArticleCharge getOrCreateCharge(Article.ArticleRef article, String chargeNumber, String serialNumber,
			LocalDate expiryDate) {
		ArticleCharge articleCharge;
		// A charge number takes precedence over a serial number. A found charge is returned as
		// stored, so the serial number and expiry date given here are not applied to it.
		if (!StringUtils.isEmpty(chargeNumber)) {
			// Das erste Auftreten mit der entsprechenden Chargennummer gewinnt.
			List<ArticleCharge> chargeList = find(ArticleCharge.class, By.field(ArticleCharge.$.article, article)
					.and(By.field(ArticleCharge.$.charge, chargeNumber)));
			if (!chargeList.isEmpty()) {
				return chargeList.get(0);
			}
		} else if (StringUtils.isEmpty(serialNumber)) {
			return null;
		}
		// Reached when a charge number was not found, or when only a serial number is given; in
		// the latter case a new charge is always inserted.
		articleCharge = new ArticleCharge();
		articleCharge.article = article;
		articleCharge.charge = chargeNumber;
		articleCharge.serialNumber = serialNumber;
		articleCharge.expiryDate = expiryDate;
		// Setting the id returned by insert makes the returned charge refer to the stored row.
		articleCharge.id = (Long) insert(articleCharge);
		return articleCharge;
	}

}
