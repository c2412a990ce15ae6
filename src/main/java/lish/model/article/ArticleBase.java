/*
 * Base data that several articles can share. It holds the type, description, classification, VAT
 * rule, stock handling, unit, minimum quantity, origin and the revenue and expense accounts. The
 * small predicates derive from the type and stockHandling, and serialNumberHandling is only
 * enabled for stockable bases.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.common.DboBase;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatType;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

@Comment("Mehrere Article können die gleiche ArticleBase teilen")
public class ArticleBase extends DboBase {
	public static final ArticleBase $ = Keys.of(ArticleBase.class);

	public Integer id;

	public static enum ArticleType {
		article, service
	}

	/**
	 * New bases default to ordinary articles rather than services.
	 */
	@NotEmpty
	public ArticleType type = ArticleType.article;

	@Size(64000)
	@Searched
	@Comment("In bmecat: Format: The following HTML tags are supported: <b> for bold, <i> for italic, <p> for paragraphs, <br> for line break and <ul>/<li> for lists. In order to transfer these, the characters '>‘ and '<‘ must be enclosed in quotation marks, or the BMEcat DTD will not be accepted by the XML parser")
	public String description;

	public VariantSchema variantSchema;

	public ArticleBrand articleBrand;

	public ArticleGroup articleGroup;
	
	public SalesCategory salesCategory;

	@NotEmpty
	public VatType vatType = VatType.included;

	@NotEmpty
	public Vat vat;

	/**
	 * Any VAT type other than excluded counts as price including VAT; the default, included, gives
	 * true.
	 */
	public boolean priceInclVat() {
		return vatType != VatType.excluded;
	}

	/**
	 * Only qty and qtyAndCharge are stockable; availability and none are not, and charges are
	 * tracked only with qtyAndCharge.
	 */
	public static enum StockHandling {
		none, qty, qtyAndCharge, availability
	}

	@NotEmpty
	public StockHandling stockHandling = StockHandling.none;
	@NotEmpty
	public ArticleUnit articleUnit;
	/**
	 * Defaults to one unit and allows up to three decimals, for fractional units.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal minQty = BigDecimal.ONE;

	@Size(2)
	public String countryOfOrigin;

	@Comment("Veröffentlichungsdatum aus Sicht des Herstellers")
	public LocalDate releaseDate;

	@Comment("Konto Erlöse")
	@NotEmpty
	public Account accountRevenue;

	@Comment("Konto Aufwand")
	@NotEmpty
	public Account accountExpense;

	public boolean isArticle() {
		return this.type == ArticleType.article;
	}

	public boolean hasCharges() {
		return stockHandling == StockHandling.qtyAndCharge;
	}

	public boolean stockable() {
		return stockHandling == StockHandling.qty || stockHandling == StockHandling.qtyAndCharge;
	}

	public static enum SerialNumberHandling {
		none, inStock, onDelivery
	}

	/**
	 * Enabled only while stockable() is true, that is for qty or qtyAndCharge handling.
	 */
	@Enabled("stockable")
	@NotEmpty
	public SerialNumberHandling serialNumberHandling = SerialNumberHandling.none;

}
