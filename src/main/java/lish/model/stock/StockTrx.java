/*
 * One stock movement with an optional source side (article, quantity, stock place) and an optional
 * target side, typed by StockTrxType. Two relevance flags say whether each side still counts
 * toward the stock of its place. validate requires the fields of a side only when the type uses
 * that side, and getArticle derives a single article for lists.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.Article;
import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

@Comment("Eine Lagerbewegung. Der Bestand (StockQty) eines Lagerplatzes ist die Summe der relevanten Bewegungen dorthin minus die Summe der relevanten Bewegungen von dort weg")
public class StockTrx extends DboBase implements Validation {

	public static final StockTrx $ = Keys.of(StockTrx.class);

	public Long id;

	@NotEmpty
	public StockTrxType type;

	@Comment("Artikel der vom Lagerplatz fromStock weggenommen wird")
	public Article.ArticleRef fromArticle;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal fromQty;

	@Comment("Der spezifische Lagerplatz, von dem weggenommen wird")
	public Stock.StockRef fromStock;

	/**
	 * Both relevance flags start as false, so a new movement counts on a side only once its flag
	 * is set to true.
	 */
	@NotEmpty
	@Comment("Ob fromQty beim Bestand von fromStock noch abgezogen wird. Wird durch eine spätere Inventur auf false gesetzt")
	public Boolean fromStockRelevant = false;

	public ArticleCharge articleCharge;

	@Comment("Artikel der auf den Lagerplatz toStock gelegt wird. Beim Auflösen einer Verpackungseinheit nicht derselbe wie fromArticle")
	public Article.ArticleRef toArticle;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal toQty;

	@Comment("Der spezifische Lagerplatz, auf den gelegt wird")
	public Stock.StockRef toStock;

	@NotEmpty
	@Comment("Ob toQty beim Bestand von toStock noch dazugezählt wird. Wird durch eine spätere Inventur auf false gesetzt")
	public Boolean toStockRelevant = false;

	@Comment("Id der Position, die zu dieser Bewegung geführt hat. Die Art der Position hängt vom type ab (intake: IntakePosition, purchase: PurchasePosition, delivery / picking: DeliveryPosition, sale / consumation: SalePosition, relocation: RelocationPosition)")
	public Long orderPosition;

	public Article.ArticleRef getArticle() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "article", fromArticle, toArticle);
		}
		// The source article wins when both are set. For repacking, that is the unit being split
		// up, not the article it yields.
		return fromArticle != null ? fromArticle : toArticle;
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validationMessages = new ArrayList<>();
		// Source fields are required only for types that subtract from the source, such as
		// delivery or relocation. Inventory may leave them empty, since its from quantity is
		// informational. A null type yields no messages from this method.
		if (type != null && type.isFromStockRelevant()) {
			if (fromArticle == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.fromArticle));
			}
			if (fromQty == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.fromQty));
			}
			if (fromStock == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.fromStock));
			}
		}
		// Target fields are required for types that add to a place, such as intake, relocation and
		// inventory; delivery needs none. A relocation therefore requires all six fields.
		if (type != null && type.hasTo()) {
			if (toArticle == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.toArticle));
			}
			if (toQty == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.toQty));
			}
			if (toStock == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.toStock));
			}
		}
		return validationMessages;
	}

}
