/*
 * Article master record: number, name, variant, shared base data, dimensions, prices, stock
 * figures and component parts. The parts list also decides the article's kind: an empty list means
 * a plain article, otherwise the first part's isPackage flag makes it a package or a bundle. A
 * prototype can supply dimensions and prices, which are copied in when the prototype is set.
 * getPrice picks a price by order type, looking first for matching price or supplier entries and
 * retrying in the default currency. It then falls back to the article's own fields and converts
 * the result to the order currency when they differ. Transient fields hold editor state only, such
 * as package creation, prototype selection and per-stock quantities.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.common.Dbo;
import lish.model.common.ExchangeRate;
import lish.model.order.Order;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class Article extends Dbo implements Rendering, Validation {
	public static final Article $ = Keys.of(Article.class);

	public Integer id;

	/**
	 * Static and atomic, so every thread shares one counter and concurrent calls never get the
	 * same value; it starts at -1.
	 */
	public static AtomicInteger NEXT_TEMP_ID = new AtomicInteger(-1);

	@Size(255)
	@Searched
	@NotEmpty
	@Comment("number mit variant muss eindeutig sein.")
	public String number;

	@Size(255)
	@Searched
	@NotEmpty
	public String name;

	@Size(255)
	@Searched
	public String manufacturerKey;

	@Size(255)
	@Searched
	public String barcode;

	@NotEmpty
	public ArticleBase articleBase;

	@Size(255)
	@Comment("Falls mehrere Werte durch ein / getrennt.")
	public String variant;

	// Package

	// dieses Feld wird nur verwendent um aus einem normalen Artikel ein Package zu
	// machen
	public transient Selection<Article> packageArticleSelection;
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal packageQty;

	public transient Boolean hasPrototype;
	@Enabled(value = "hasPrototype")
	public transient Selection<Article> prototypeSelection;

	/**
	 * Only the first part counts as the package content; with no parts it returns null.
	 */
	public ArticlePart getPackagePart() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "packagePart");
		if (!parts.isEmpty()) {
			return parts.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Alias for number under another property name, so a package form edits the same field;
	 * setPackageNumber writes it back.
	 */
	@Size(255)
	public String getPackageNumber() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "packageNumber");
		return number;
	}

	public void setPackageNumber(String number) {
		this.number = number;
	}

	/**
	 * Alias for name, paired with setPackageName, in the same way as packageNumber.
	 */
	@Size(255)
	public String getPackageName() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "packageName");
		return name;
	}

	public void setPackageName(String name) {
		this.name = name;
	}

	/**
	 * With an empty parts list both isPackage and isBundle are false; otherwise exactly one of
	 * them is true.
	 */
	public boolean isPackage() {
		return !parts.isEmpty() && parts.get(0).isPackage;
	}

	public boolean isBundle() {
		return !parts.isEmpty() && !parts.get(0).isPackage;
	}

	/**
	 * For a package this is the first part's article; for anything else it is a fresh ArticleRef
	 * view of this article itself.
	 */
	public ArticleRef getUnpackedArticle() {
		if(isPackage()) {
			return getPackagePart().part;
		} else {
			return ViewUtils.view(this, new ArticleRef());
		}
	}

	@Enabled(value = "!hasPrototype")
	public final ArticleDimensions articleDimensions = new ArticleDimensions();

	@Enabled(value = "!hasPrototype")
	@Comment("Gewicht in Gramm. Anzeige erfolgt eventuell in kg")
	public Integer weight; // g

	@Enabled(value = "!hasPrototype")
	@Comment("Benötigter Platz (im Lager) in ml (Kubikzentimer). Anzeige erfolgt eventuell in Liter (1000) oder Kubikmeter (1000000)")
	public Integer volume; // ml

	// Parts

	/**
	 * Artikel kann Bestandteil mehrerer andere Artikel sein und enthält mehrere
	 * andere Artikel
	 */
	public final List<ArticlePart> parts = new ArrayList<>();

	// Price

	// default price

	@Decimal(2)
	@Enabled(value = "!hasPrototype")
	public BigDecimal price;

	@Decimal(2)
	@Enabled(value = "!hasPrototype")
	public BigDecimal purchasePrice;

	@Enabled(value = "!hasPrototype")
	@Decimal(2)
	public BigDecimal costPrice;

	@Decimal(2)
	@Enabled(value = "!hasPrototype")
	@Comment("Unverbindliche Preisempfehlung")
	public BigDecimal uvp;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Bestand (ohne verpackte Einheiten). Wird bei jeder neuen StockTrx aktualisiert")
	public BigDecimal qty;
	
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Wieviel ist der minimale Bestand bevor ein Bestellvorschlag angzeigt wird")
	@Enabled(value = "!hasPrototype")
	public BigDecimal minimalQty;

	public final List<ArticleImage> images = new ArrayList<>();

	public final List<ArticlePrice> prices = new ArrayList<>();

	/** allgemeine Beschreibung */
	public final List<ArticleDescription> descriptions = new ArrayList<>();

	public final List<SupplierArticle> supplierArticles = new ArrayList<>();

	@Visible("stockQtyVisible")
	public transient ArticleStockQty stockQty;

	/**
	 * Editor helper holding total and per-stock quantities of one article, with a check that no
	 * stock and charge pair appears twice.
	 */
	public static class ArticleStockQty implements Validation {

		public static final ArticleStockQty $ = Keys.of(ArticleStockQty.class);

		@Size(255)
		public String unit;

		public BigDecimal stockQty;

		public List<StockQty> stockQtys;

		private transient List<Stock.StockRef> stocks;

		/**
		 * Active stocks of type stock and place are loaded on first call and cached for the life
		 * of this instance.
		 */
		public List<Stock.StockRef> getStocks() {
			if (stocks == null) {
				stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.place);
			}
			return stocks;
		}

		public int getCompanyStockCount() {
			return getStocks().size();
		}

		/**
		 * All stocks are shown only while there are at most six; with six it is true, with seven
		 * false.
		 */
		public boolean showAllStocks() {
			return getStocks().size() <= 6;
		}

		@Override
		public List<ValidationMessage> validate() {
			// checkDuplicateFields
			List<ValidationMessage> messages = new ArrayList<>();
			// Every row is compared with every other row, and rows match when both stock and
			// articleCharge are equal by id. Each row gets at most one message because of the
			// break, but both rows of a pair are flagged. For example, if rows 0 and 2 match, both
			// get "Doppeltes Lager" on their stock field. A null list yields no messages.
			if (stockQtys != null) {
				for (int i = 0; i < stockQtys.size(); ++i) {
					StockQty stockQtyI = stockQtys.get(i);
					for (int j = 0; j < stockQtys.size(); ++j) {
						StockQty stockQtyJ = stockQtys.get(j);
						if (i != j) {
							if (EqualsHelper.equalsById(stockQtyI.stock, stockQtyJ.stock)
									&& EqualsHelper.equalsById(stockQtyI.articleCharge, stockQtyJ.articleCharge)) {
								String message = "Doppeltes Lager";
								messages.add(new ValidationMessage(
										new ChainedProperty(
												new ChainedProperty(Keys.getProperty($.stockQtys), new Validator.IndexProperty(i)),
												Keys.getProperty(StockQty.$.stock)),
										message));
								break;
							}
						}
					}
				}
			}
			return messages;
		}
	}

	public boolean stockQtyVisible() {
		// Stock quantities are shown when there are company stocks or the article already has
		// per-stock entries.
		return stockQty != null && (stockQty.getCompanyStockCount() > 0 || !stockQty.stockQtys.isEmpty());
	}

	/**
	 * View of a prototype article carrying the values that copyFromPrototype transfers; price and
	 * purchasePrice come from ArticleRef.
	 */
	public static class ArticlePrototype extends ArticleRef {
		public final ArticleDimensions articleDimensions = new ArticleDimensions();

		// Dimensions

		public Integer weight;
		public Integer volume;

		public BigDecimal uvp;
		public BigDecimal costPrice;
		
		public BigDecimal minimalQty;
	}
	
	/**
	 * The transient editor toggle wins when set; otherwise an article has a prototype exactly when
	 * the prototype field is filled.
	 */
	public boolean hasPrototype() {
		if (hasPrototype != null) {
			return hasPrototype;
		}
		return prototype != null;
	}

	@Comment("Ist ein Prototyp gesetzt dann werden von diesem die Preise und Grössen übernommen. Das geschieht aber nicht automatisch, sondern muss beim Speichern des Prototyps nachgezogen werden.")
	public ArticlePrototype prototype;

	public void copyFromPrototype() {
		// Requires a non-null prototype. Dimensions are deep-copied into the existing final object
		// because that field cannot be reassigned.
		CloneHelper.deepCopy(prototype.articleDimensions, articleDimensions);
		weight = prototype.weight;
		volume = prototype.volume;
		uvp = prototype.uvp;
		price = prototype.price;
		purchasePrice = prototype.purchasePrice;
		costPrice = prototype.costPrice;
		minimalQty = prototype.minimalQty;
	}

	public void setPrototype(Article prototype) {
		if (prototype != null) {
			// Stores only a view of the prototype and copies its values at once; clearing it keeps
			// the values already copied.
			this.prototype = ViewUtils.view(prototype, new ArticlePrototype());
			copyFromPrototype();
		} else {
			this.prototype = null;
		}
	}

	public BigDecimal getPrice(BigDecimal qty, Order order) {
		// Offers, sales and invoices use sale prices, purchases and bills use supplier prices. Any
		// other order type, or a null order, gets the plain purchasePrice.
		if (order instanceof Offer || order instanceof Sale || order instanceof Invoice) {
			return getPriceSale(qty, order.date, order.tariff, order.currency);
		} else if (order instanceof Purchase || order instanceof Bill) {
			return getPricePurchase(qty, order.getPerson(), order.currency);
		} else {
			return purchasePrice;
		}
	}

	public BigDecimal getPriceSale(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
		// If no price entry matches the requested currency and that currency is not the default,
		// the search is repeated in the default currency. A default-currency hit is then converted
		// below.
		List<ArticlePrice> prices = this.prices.stream().filter(p -> p.matches(qty, date, tariff, currency)).toList();
		if (prices.isEmpty() && !StringUtils.equals(currency, Settings.get().currency)) {
			prices = this.prices.stream().filter(p -> p.matches(qty, date, tariff, Settings.get().currency)).toList();
		}
		if (prices.size() > 1) {
			// toList returns an unmodifiable list, so it is copied before sorting. sort(null) uses
			// the entries' natural order, and the first entry after sorting wins.
			prices = new ArrayList<>(prices);
			prices.sort(null);
		}
		BigDecimal price = null;
		String priceCcy = null;
		if (!prices.isEmpty()) {
			var articlePrice = prices.get(0);
			price = articlePrice.price;
			priceCcy = articlePrice.currency;
		} else if (tariff != null) {
			BigDecimal basePrice = switch (tariff.base) {
			case purchasePrice -> this.purchasePrice;
			case price -> this.price;
			case uvp -> uvp;
			default -> throw new IllegalArgumentException("Unexpected value: " + tariff.base);
			};
			price = tariff.calc(basePrice);
			priceCcy = Settings.get().currency;
		} else {
			price = this.price;
			priceCcy = Settings.get().currency;
		}

		// The price is returned unchanged when its currency already matches. Otherwise it is
		// multiplied by the exchange rate for the requested currency.
		if (StringUtils.equals(priceCcy, currency)) {
			return price;
		} else {
			return Calculation.multiply(price, ExchangeRate.get(currency));
		}
	}

	/**
	 * Same lookup as the sale price, but over supplier entries filtered by supplier; with no match
	 * it falls back to purchasePrice in the default currency.
	 */
	private BigDecimal getPricePurchase(BigDecimal qty, PersonView supplier, String currency) {
		List<SupplierArticle> prices = this.supplierArticles.stream()
				.filter(p -> p.matches(qty, supplier, currency)).toList();
		if (prices.isEmpty() && !StringUtils.equals(currency, Settings.get().currency)) {
			prices = this.supplierArticles.stream()
					.filter(p -> p.matches(qty, supplier, Settings.get().currency)).toList();
		}
		if (prices.size() > 1) {
			prices = new ArrayList<>(prices);
			prices.sort(null);
		}
		BigDecimal price = null;
		String priceCcy = null;
		if (!prices.isEmpty()) {
			var articlePrice = prices.get(0);
			price = articlePrice.price;
			priceCcy = articlePrice.currency;
		} else {
			price = this.purchasePrice;
			priceCcy = Settings.get().currency;
		}

		if (StringUtils.equals(priceCcy, currency)) {
			return price;
		} else {
			return Calculation.multiply(price, ExchangeRate.get(currency));
		}
	}

	// Logic

	public boolean containsPart(Article article) {
		// A null article, or one without an id, is never a part. The prototype counts as a part,
		// so an article cannot pick a prototype that would refer back to it.
		if (article == null || article.id == null) {
			return false;
		}
		if (prototype != null && article.id.equals(prototype.id)) {
			return true;
		}
		return parts.stream().anyMatch(p -> article.id.equals(p.part.id));
	}

	/**
	 * Requires articleBase to be set, otherwise this throws a NullPointerException.
	 */
	public ArticleUnit getArticleUnit() {
		return this.articleBase.articleUnit;
	}

	/**
	 * Articles that share a prototype report the prototype's number, others their own.
	 */
	public String getPrototypeNumber() {
		if (prototype != null) {
			return prototype.number;
		} else {
			return number;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		// A barcode is required only when the settings ask for it. When the article is valid this
		// returns null, not an empty list.
		if (Settings.get().barcodeNotEmpty && StringUtils.isEmpty(barcode)) {
			return List.of(Validation.createEmptyValidationMessage(Article.$.barcode));
		}
		return null;
	}

	/**
	 * Lightweight view of an article with identity, display fields and the two base prices, used
	 * for references from other records.
	 */
	public static class ArticleRef implements View<Article>, Rendering {

		public static final ArticleRef $ = Keys.of(ArticleRef.class);

		public Integer id;

		public String barcode;

		@Width(70)
		public String number;

		@Width(250)
		public String name;

		public String variant;

		public BigDecimal price;
		public BigDecimal purchasePrice;

		@Override
		public CharSequence render() {
			return Article.render(name, number);
		}

		public static ArticleRef of(Article artice) {
			return ViewUtils.view(artice, new ArticleRef());
		}
	}

	@Override
	public CharSequence render() {
		return Article.render(name, number);
	}

	/**
	 * An empty name renders the number alone; otherwise the text is "number - name", for example
	 * "A100 - Chair".
	 */
	public static CharSequence render(String name, String number) {
		if (StringUtils.isEmpty(name)) {
			return number;
		} else {
			StringBuilder s = new StringBuilder();
			s.append(number).append(" - ").append(name);
			return s;
		}
	}

	/**
	 * Blank values are skipped and the rest joined with " / ". For example ("red", "", "XL") gives
	 * "red / XL", and all-blank input leaves variant null.
	 */
	public void setVariant(String... variantValues) {
		variant = null;
		for (String variantValue : variantValues) {
			if (!StringUtils.isBlank(variantValue)) {
				if (variant != null) {
					variant = variant + " / " + variantValue;
				} else {
					variant = variantValue;
				}
			}
		}
	}

}
