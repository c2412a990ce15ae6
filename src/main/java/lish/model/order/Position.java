/*
 * Models one numbered line of an order: its type, article, price with or without VAT, optional
 * reduction, and the derived display, reduction and total values that drive order sums. Positions
 * sit in the order's list in display order and are numbered by pos and posInGroup; a group header
 * has posInGroup 0 and its members share its pos with posInGroup 1, 2, 3 and so on. The static
 * list methods add, insert, delete and move entries and renumber their neighbours in place, so
 * they expect the list to be sorted and consecutive in that scheme. Nested view classes load the
 * full article or article base from the backend on first use and cache it.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.frontend.order.Calculation;
import lish.frontend.order.OrderEditor;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

/**
 * Most computed getters first check Keys.isKeyObject: on the framework's key object they return
 * the property key for that method, naming the fields it depends on, instead of computing a value.
 */
public abstract class Position<P extends Position<P, O>, O extends Order<O, P>> extends PositionBase<P, O> implements Validation, Rendering, Comparable<P> {
	public static final boolean AFTER = true;
	public static final boolean BEFORE = false;

	/**
	 * Of these, only the three total types act on the sum of the other positions rather than on
	 * one line; addPosition keeps new entries in front of such a last entry.
	 */
	public static enum PositionType {
		article,
		articlePart,
		articleReturned,
		text,
		group,
		totalReductionPercent,
		totalReductionAmount,
		totalAmount,
		pagebrake;

		public boolean isTotalModification() {
			return this == PositionType.totalReductionPercent
					|| this == PositionType.totalReductionAmount
					|| this == PositionType.totalAmount;
		}
	}

	/**
	 * Decides how the reduction field is read: as a percent of the line value, as an amount taken
	 * off, or as a new unit price.
	 */
	public enum ReductionType {
		reductionPercent,
		reductionAmount,
		newPrice
	}

	// position
	@NotEmpty
	public PositionType type;
	/**
	 * Top-level number shown to the user; positions of one group share it, and values of 0 or
	 * below are left out of numbering and renumbering.
	 */
	@NotEmpty
	public Integer pos = 0;
	@NotEmpty(zeroAllowed = true)
	@Comment("0 = Header von Gruppe (oder in keiner Gruppe)")
	public Integer posInGroup = 0;

	/**
	 * A view on the article, copied into number, text, price and VAT by setArticle; it is cleared
	 * by nothing in this class.
	 */
	public PositionArticle article;

	@Size(255)
	public String number;

	@Size(1023)
	@Comment("Je nach Typ der Position ist dies die Artikelbeschreibung oder der Gruppenkopf-Text oder anderes (serialNumber).")
	public String text;

	/**
	 * Stored on the basis given by vatIncluded, not on the order's display basis; getPrice and
	 * setDisplayPrice convert between the two.
	 */
	@Enabled("priceEnabled")
	@Decimal(2)
	@Comment("Der Preis des Artikels. Kann mit oder ohne MwSt sein. Wird initial vom Artikel bestimmt, der Benutzer kann den Preis überschreiben.")
	public BigDecimal price; // Der Preis des Artikels, wird initial vom Artikel genommen. Userinput überschreibt.

	/**
	 * Null counts as true in getPrice and setDisplayPrice, because they test
	 * !Boolean.FALSE.equals.
	 */
	@NotEmpty
	@Comment("Preis der Position versteht sich inklusive MwSt. Wird initial vom Artikel bestimmt.")
	public Boolean vatIncluded = true;

	@Decimal(value = 2, minDecimals = 1)
	@Comment("MwSt Satz des Artikels. Die gesamte Abrechnung kann einen anderen Satz haben und diesen hier überschreiben.")
	public BigDecimal vatPercent;

	public ReductionType reductionType;
	@Size(255)
	public String reductionText; // Warum wurde ein Nachlass gegeben

	/**
	 * Holds the raw reduction input, whose meaning is picked by reductionType; getReductionPercent
	 * exposes the same field for percent entry.
	 */
	@Decimal(value=3, minDecimals = 2)
	@Comment("Bedeutung abhängig von reductionType, kann Prozent, neuer Preis oder Reduktion sein")
	public BigDecimal reduction;

	/**
	 * Transient editor state: the free stock for the article, set by updateQtyAvailable and not
	 * persisted.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal availableQty;
	public transient Boolean vatPercentTextVisible;
	/**
	 * Quantity already held by the position before editing, added back to the free stock for
	 * sales.
	 */
	public transient BigDecimal qtyBeforeEdit;
	public transient StockQtySelection stockQtySelection;

	@Override
	public abstract P getKeys();
	@Override
	public abstract P getPosition();

	/**
	 * Copies field by field, including the article reference itself, so both positions then point
	 * at the same PositionArticle; the transient editor fields are left untouched.
	 */
	public void copy(Position<?, ?> position) {
		this.type = position.type;
		this.pos = position.pos;
		this.posInGroup = position.posInGroup;
		this.qty = position.qty;
		this.price = position.price;
		this.reduction = position.reduction;
		this.reductionType = position.reductionType;
		this.reductionText = position.reductionText;
		this.article = position.article;
		this.number = position.number;
		this.text = position.text;
		this.vatIncluded = position.vatIncluded;
		this.vatPercent = position.vatPercent;
	}

	@Override
	public PositionArticle getArticle() {
		return article;
	}

	/**
	 * Only articles of type article ask the backend for stock; text, group or other article base
	 * types keep their previous availableQty.
	 */
	public void updateQtyAvailable() {
		if (hasArticle()) {
			availableQty = (BigDecimal) Backend.execute(new OrderEditor.StockAvailableTransaction(article, getOrder()));
			// For a sale the quantity from before the edit has already been booked out, so e.g.
			// free stock 3 with 2 on this line gives 5 available.
			if (availableQty != null && qtyBeforeEdit != null && getOrder() instanceof Sale) {
				// Menge vorher wurde bereits aus dem Stock genommen. D.h. ich brauche quasi einen Wert mehr
				availableQty = availableQty.add(qtyBeforeEdit);
			}
			// The stock selection is rebuilt with empty choices each time, so a prior choice is
			// dropped.
			if (getOrder().isStockQtyRequired()) {
				stockQtySelection = StockQtySelection.of(article, null, null);
			}
		}
	}

	/**
	 * Joins the position number and text with " - ", e.g. "3.2 - Cable"; either part may be
	 * missing, and articlePart lines show only their text.
	 */
	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		String groupNumber = getPositionText(); 
		if (groupNumber != null) {
			s.append(groupNumber);
		}
		if (text != null) {
			if (s.length() > 0) {
				s.append(" - ");
			}
			s.append(text);
		}
		return s;
	}

	/* validation */

	@Override
	public List<ValidationMessage> validate() {
		// Only article positions check required fields; every type then gets the reduction check.
		List<ValidationMessage> messages = new ArrayList<>();
		// With articleNotEmpty() an article must be set, and only then are number, text, qty and
		// display price required.
		if (type == PositionType.article) {
			if (articleNotEmpty()) {
				if (this.article == null) {
					messages.add(Validation.createEmptyValidationMessage(getKeys().article));
				} else {
					Validation.validateNotEmpty(this, messages, getKeys().number, getKeys().text, getKeys().qty, getKeys().getDisplayPrice());
				}
			} else {
				boolean textIsEmpty = false;
				// Invoice positions without articleNotEmpty() skip the empty-field check
				// altogether.
				if (!(this instanceof InvoicePosition)) {
					// Projektverkauf mit nur einer Position wird nicht auf leere Felder geprüft
					if (this instanceof SalePosition sp && sp.getOrder().saleType == Sale.SaleType.project && sp.getOrder().positions.size() == 1) {
						textIsEmpty = true;
					}
					if (!textIsEmpty) {
						Validation.validateNotEmpty(this, messages, getKeys().text, getKeys().qty, getKeys().getDisplayPrice());
					}
				}
			}
		}
		// The reduction check runs even when required fields already failed, so both kinds of
		// message may be returned together.
		this.validateReduction(messages);
		return messages;
	}

	protected void validateReduction(List<ValidationMessage> messages) {
		if (reductionType != null) {
			// The message goes to the percent property for percent reductions, otherwise to the
			// raw reduction field, matching the field the editor shows.
			BigDecimal key = reductionType == ReductionType.reductionPercent ? getKeys().getReductionPercent() : getKeys().reduction;
			if (!InvalidValues.isValid(reduction)) {
				messages.add(Validation.createInvalidValidationMessage(key));
			} else {
				// Negative values are always invalid; a percent may be at most 100; an amount may
				// not exceed the line value, e.g. 60 off a 50.00 line fails, while newPrice has no
				// upper bound.
				boolean invalidReductionValue =
						reduction.signum() < 0 || // normaler Rabatt
						((reductionType == ReductionType.reductionPercent && reduction.compareTo(Calculation.HUNDRED)>0)) || // Prozent
						((reductionType == ReductionType.reductionAmount) && InvalidValues.isValid(getDisplayValue()) && reduction.compareTo(getDisplayValue())> 0); // Betrag muss kleiner sein als positionswert
				if (invalidReductionValue) {
					messages.add(Validation.createInvalidValidationMessage(key));
				}
			}
		}
	}

	/**
	 * True for group headers and for every group member; groupElement covers members only and
	 * topLevel covers entries with posInGroup 0 or null.
	 */
	public boolean group() {
		return type == PositionType.group || posInGroup != null && posInGroup > 0;
	}

	public boolean groupElement() {
		return posInGroup != null && posInGroup > 0;
	}

	public boolean topLevel() {
		return posInGroup == null || posInGroup == 0;
	}

	public void setArticle(Article article, BigDecimal qty) {
		setArticle(PositionArticle.of(article), qty);
	}

	/**
	 * Replaces the whole line with the article's data: the price is taken for the given qty from
	 * the article, and the VAT rate is the order's rate for the article's VAT.
	 */
	public void setArticle(PositionArticle article, BigDecimal qty) {
		this.type = PositionType.article;
		this.article = article;
		this.number = article.number;
		this.text = article.name;
		this.qty = qty;
		// Reads the full Article through the backend when it is not cached yet.
		this.price = article.getPrice(qty, getOrder());
		this.vatPercent = getOrder().getVatPercent(article.articleBase.vat);
		this.vatIncluded = article.articleBase.priceInclVat();
	}

	/**
	 * Renders qty with the format of the qty property and appends the unit, e.g. "2.5 m"; a
	 * missing unit leaves only the number.
	 */
	public String getQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "qtyUnit");
		}
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(this.qty, Keys.getProperty(getKeys().qty)));
		if (article != null && article.articleBase.articleUnit != null) {
			s.append(" ").append(article.articleBase.articleUnit.render());
		}
		return s.toString();
	}

	/**
	 * False both without an article and for article bases whose type is not article.
	 */
	public boolean hasArticle() {
		return this.article != null && article.articleBase.isArticle();
	}

	public boolean hasCharge() {
		return this.article != null && article.articleBase.hasCharges();
	}

	public boolean hasSerie() {
		return article != null && article.articleBase.getSerialNumberHandling() != null;
	}

	/**
	 * Alias of text, used when the position is a group header.
	 */
	@Size(1023)
	public String getGroupText() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "groupText");
		}
		return text;
	}

	public void setGroupText(String text) {
		this.text = text;
	}

	public boolean vatPercentTextVisible() {
		return Boolean.TRUE.equals(vatPercentTextVisible);
	}

	/**
	 * Shows the position's own rate, e.g. "7.7%", not the order's override from getVatPercent.
	 */
	@Visible("vatPercentTextVisible")
	public String getVatPercentText() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "vatPercentText", getKeys().vatPercent);
		}
		return Rendering.render(this.vatPercent, Keys.getProperty(SalePosition.$.vatPercent)) + "%" ;
	}

	/**
	 * Returns the unit price on the requested VAT basis; an order whose pricesInclVat field is set
	 * but which has no VAT returns the stored price as is.
	 */
	public BigDecimal getPrice(boolean inclVat) {
		// wenn die Rechnung ohne MwSt ist dann zählt es nicht ob für diese Position MwSt inkludiert ist
		if (getOrder().pricesInclVat && !VatMethod.hasVat(getOrder())) {
			return price;
		}

		// Muss der Preis mit oder ohne MwSt gezeigt werden?
		BigDecimal vatOnThisPosition = !Boolean.FALSE.equals(vatIncluded) && this.vatPercent != null ? this.vatPercent : BigDecimal.ZERO; // Die Vat im Preis der Position
		// The needed rate comes from getVatPercent, so an order-wide rate overrides the position's
		// own one.
		BigDecimal vatNeeded = inclVat ? getVatPercent() : BigDecimal.ZERO; // Welche Vat brauchen wird?

		// Equal rates need no conversion; e.g. stored with 8% and shown with 8% returns price,
		// while stored without VAT and shown without VAT gives 0 against 0.
		if (vatOnThisPosition.compareTo(vatNeeded) == 0) { // ist gleich
			return price;
		} else {
			BigDecimal p = this.price;
			// Converting goes through the net price: first remove the rate stored in the price,
			// then add the needed one, e.g. 8% in the price and 2.5% on the order.
			if (vatOnThisPosition.signum() != 0) {
				p = Calculation.calcPriceExcl(p, vatOnThisPosition); // Zuerst auf ohne MwSt. Wenn schon ohne MwSt nichts geschehen
			}
			if (vatNeeded.signum() != 0) {
				p = Calculation.calcPriceIncl(p, vatNeeded);
			}
			return p;
		}
	}

	/**
	 * The order's rate wins over the position's rate, and with neither set the result is zero,
	 * never null.
	 */
	@NotNull
	public BigDecimal getVatPercent() {
		if (getOrder().vatPercent != null) {
			return getOrder().vatPercent;
		} else if (vatPercent != null) {
			return vatPercent;
		}
		return BigDecimal.ZERO;
	}

	/**
	 * The unit price on the basis the order displays, as shown in the editor and used for the line
	 * value.
	 */
	@Enabled("priceEnabled")
	@Decimal(2)
	public BigDecimal getDisplayPrice() {
		if (Keys.isKeyObject(this)) {
			return (BigDecimal) Keys.methodOf(this, "displayPrice");
		}
		boolean inclVat = getOrder().pricesInclVat();
		return getPrice(inclVat);
	}

	/**
	 * Turns a price typed on the order's display basis into the position's own basis, e.g. an
	 * inclusive entry on a position stored without VAT is converted to its net price with
	 * vatPercent.
	 */
	public void setDisplayPrice(BigDecimal priceByUser) {
		price = priceByUser;
		boolean orderVatIncluded = getOrder().pricesInclVat();
		// Like getPrice, a null vatIncluded counts as inclusive.
		boolean vatIncluded = !Boolean.FALSE.equals(this.vatIncluded);
		if (orderVatIncluded) {
			if (vatIncluded) {
				price = priceByUser;
			} else {
				price = Calculation.calcPriceExcl(price, vatPercent);
			}
		} else {
			if (vatIncluded) {
				price = Calculation.calcPriceIncl(price, vatPercent);
			} else {
				price = priceByUser;
			}
		}
	}

	/**
	 * Value der Position ohne zusätzliche Reduktion
	 */
	@Decimal(2)
	public BigDecimal getDisplayValue() {
		// Line value before any reduction, on the order's display basis.
		if (Keys.isKeyObject(this)) {
			return (BigDecimal) Keys.methodOf(this, "displayValue", getKeys().qty, getKeys().getDisplayPrice());
		} else {
			// Article and returned lines are qty times display price; articlePart and text lines
			// have no value and return null.
			if (type == PositionType.article || type == PositionType.articleReturned) {
				return Calculation.multiply(qty, getDisplayPrice());
			} else if (type == PositionType.articlePart) {
				return null;
			} else {
				// The total types yield the difference they apply to the sum of positions, e.g. a
				// totalAmount of 900 against a sum of 1000 gives -100, and a totalReductionAmount
				// of 50 gives -50.
				if (type == PositionType.totalAmount) {
					return Calculation.subtract(this.price, getOrder().sumPositionValues());
				} else if (type == PositionType.totalReductionAmount) {
					return Calculation.subtract(BigDecimal.ZERO, this.price);
				} else if (type == PositionType.totalReductionPercent) {
					BigDecimal sum = getOrder().sumPositionValues();
					BigDecimal reducedSum = calcReducedSum(sum);
					return reducedSum.subtract(sum);
				} else if (type == PositionType.group) {
					// A group header sums the display values of all other positions with the same
					// pos, so its own value mirrors its members without their reductions.
					BigDecimal groupValue = BigDecimal.ZERO;
					for (P position : getOrder().positions) {
						if (position != this) {
							if (Objects.equals(position.pos, this.pos)) {
								groupValue = Calculation.add(groupValue, position.getDisplayValue());
							}
						}
					}
					return groupValue;
				} else if (type == PositionType.text) {
					return null;
				} else {
					return BigDecimal.ZERO;
				}
			}
		}
	}

	/**
	 * Signed reduction for the line, negative when it lowers the value, and zero without a
	 * reductionType.
	 */
	@Decimal(2)
	public BigDecimal getReductionValue() {
		if (Keys.isKeyObject(this)) {
			return (BigDecimal) Keys.methodOf(this, "reductionValue"
					, getKeys().getDisplayValue(), getKeys().reductionType, getKeys().reduction, getKeys().getReductionPercent());
		} else {
			if (reductionType != null) {
				BigDecimal value = getDisplayValue();
				switch (reductionType) {
				case newPrice:
					// Bsp: 5x10.- wenn Preis auf 9.- gesetzt wird dann ist Reduktion -5.-
					return Calculation.subtract(Calculation.multiply(this.qty, reduction), value);
				case reductionPercent:
					// Percent of the line value, e.g. 10 on a value of 50.00 gives -5.00.
					return Calculation.negate(Calculation.multiply(value, Calculation.divide100(reduction)));
				case reductionAmount:
					return Calculation.negate(this.reduction);
				}
			}
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Line value after the line's own reduction; calculateValue builds on it.
	 */
	@Decimal(2)
	public BigDecimal getReducedValue() {
		if (Keys.isKeyObject(this)) {
			return (BigDecimal) Keys.methodOf(this, "reducedValue", getKeys().getDisplayValue(), getKeys().getReductionValue());
		} else {
			return Calculation.add(getDisplayValue(), getReductionValue());
		}
	}

	/**
	 * Value der Position <b>inclusive</b> zusätzliche Reduktion
	 */
	public final BigDecimal calculateValue() {
		// Unlike getDisplayValue, group, text and articlePart lines count zero here, so group
		// members are not counted twice; sale positions also add their return value.
		if (type == PositionType.article || type == PositionType.articleReturned) {
			BigDecimal reducedValue = this.getReducedValue();
			if (reducedValue == null) return BigDecimal.ZERO;
			return reducedValue.add(this instanceof SalePosition ? ((SalePosition) this).getReturnValue() : BigDecimal.ZERO);
		} else if (type.isTotalModification()) {
			if (type == PositionType.totalAmount) {
				return Calculation.subtract(this.price, getOrder().sumPositionValues());
			} else if (type == PositionType.totalReductionAmount) {
				return Calculation.subtract(BigDecimal.ZERO, this.price);
			} else if (type == PositionType.totalReductionPercent) {
				BigDecimal sum = getOrder().sumPositionValues();
				BigDecimal reducedSum = calcReducedSum(sum);
				return reducedSum.subtract(sum);
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * The order sum after applying this total type; only the three total types are allowed and
	 * others throw.
	 */
	public BigDecimal calcReducedSum(BigDecimal sum) {
		Objects.requireNonNull(sum);
		switch (this.type) {
		case totalReductionPercent:
			// A percent total rounds up to cents, e.g. 10 on 200.00 gives 180.00; a null reduction
			// leaves the sum unchanged.
			return this.reduction != null ? sum.multiply(BigDecimal.ONE.subtract(Calculation.divide100(this.reduction))).setScale(2, RoundingMode.UP) : sum;
		case totalReductionAmount:
			return sum.subtract(this.price);
		case totalAmount:
			return this.price;
		default:
			throw new IllegalArgumentException("calcReducedSum darf nicht aufgerufen werden für: " + this.type);
		}
	}
	
	/**
	 * Orders by pos, then posInGroup, so a group header (0) comes before its members; on a tie a
	 * null type sorts first, then the enum order.
	 */
	@Override
	public int compareTo(P o) {
		int result = this.pos.compareTo(o.pos);
		if (result != 0)
			return result;
		result = this.posInGroup.compareTo(o.posInGroup);
		if (result != 0)
			return result;
		if (type == null)
			return -1;
		if (o.type == null)
			return 1;
		return this.type.compareTo(o.type);
	}

	/**
	 * Same field as reduction, offered as a separate property with its own size and scale for
	 * percent entry.
	 */
	@Size(3)
	@Decimal(value=1, minDecimals=0)
	public BigDecimal getReductionPercent() {
		if (Keys.isKeyObject(this)) {
			return (BigDecimal) Keys.methodOf(this, "reductionPercent", getKeys().reduction);
		} else {
			return reduction;
		}
	}

	public void setReductionPercent(BigDecimal reductionPercent) {
		this.reduction = reductionPercent;
	}

	public boolean hasVariations() {
		return article != null && article.hasVariations(); 
	}

	/**
	 * Enabled only when the article has more than one variation.
	 */
	@Enabled("hasVariations")
	public Selection<ArticleVariationView> getSelectionVariation() {
		if (Keys.isKeyObject(this)) {
			return (Selection<ArticleVariationView>) Keys.methodOf(this, "selectionVariation", getKeys().article);
		} else {
			if (article != null) {
				List<ArticleVariationView> variations = article.getVariations();
				// The current choice is the variation whose id equals the article's id; without a
				// match the selection has no value.
				ArticleVariationView selectedValue = variations.stream().filter(v -> v.id.equals(article.id)).findFirst().orElse(null);
				return new Selection<>(selectedValue, variations);
			}
			return null;
		}
	}

	/**
	 * Loads the chosen variation and replaces only the article reference; number, text and price
	 * keep their old values.
	 */
	public void setSelectionVariation(Selection<ArticleVariationView> selection) {
		if (selection != null && selection.selectedValue != null) {
			Article article = Backend.read(Article.class, selection.selectedValue.id);
			this.article = ViewUtils.view(article, new PositionArticle());
		}
	}

	/**
	 * Only article lines have an editable price, so totals and text keep theirs fixed.
	 */
	public boolean priceEnabled() {
		return type == PositionType.article;
	}

	/**
	 * Returns "3" for a top-level line and "3.2" for a group member; articlePart lines and a null
	 * or negative pos get no number.
	 */
	@Size(255)
	public String getPositionText() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "positionText");
		} else {
			if (pos == null || pos < 0 || type == PositionType.articlePart) {
				return null;
			}
			if (posInGroup == null || posInGroup == 0) {
				return pos.toString();
			} else {
				return pos + "." + posInGroup;
			}
		}
	}
	
	/**
	 * @return Konto für die Position
	 */
	public abstract Account getAccount();

	/* static Methods */

	public static <ORDER extends Order<ORDER, T>, T extends Position<T, ORDER>> void addPosition(List<T> positionList, T newPosition) {
		// A null type is refused before any list change.
		Objects.requireNonNull(newPosition.type);

		// The new pos is one above the highest positive pos, e.g. 1, 2, 4 gives 5; an empty list
		// gives 1.
		newPosition.pos = positionList.stream().map(p -> p.pos).filter(pos -> pos != null && pos > 0).reduce(0, Math::max) + 1;
		// When the last entry is a total type, the new line goes before it so totals stay at the
		// end of the list.
		boolean hasTotalModification = !positionList.isEmpty() && positionList.get(positionList.size()-1).type.isTotalModification();
		if (!hasTotalModification) {
			positionList.add(newPosition);
		} else {
			int insertIndex = positionList.size() - 1;
			positionList.add(insertIndex, newPosition);
		}
	}

	/**
	 * Inserts next to sourcePosition, before or after it as isAfter says; without a source it
	 * appends like addPosition.
	 */
	public static <ORDER extends Order<ORDER, T>, T extends Position<T, ORDER>> void insertPosition(List<T> positionList, T newPosition, T sourcePosition, boolean isAfter) {
		Objects.requireNonNull(newPosition.type);

		if (sourcePosition == null) {
			addPosition(positionList, newPosition);
		} else {
			int plus = isAfter ? 1 : 0;
			int insertIndex = positionList.indexOf(sourcePosition) + plus;

			// Inside a group the new line takes the source's pos; e.g. after 3.1 it becomes 3.2
			// and the old 3.2 moves on to 3.3.
			if (sourcePosition.groupElement()) {
				newPosition.pos = sourcePosition.pos;
				newPosition.posInGroup = (sourcePosition.posInGroup + plus);

				// Shifts only the following entries of the same group; the scan stops at the first
				// entry with another pos.
				for (int i = insertIndex; i < positionList.size()
						&& positionList.get(i).pos.equals(sourcePosition.pos); i++) {
					// Change posInGroup values of greater value
					positionList.get(i).posInGroup++;
				}
			} else {
				// Outside a group the new pos is the highest positive pos up to the source, plus
				// one after it, e.g. after pos 2 it gets 3, before pos 2 it gets 2.
				newPosition.pos = positionList.subList(0, positionList.indexOf(sourcePosition) + 1).stream()
						.map(p -> p.pos).filter(pos -> pos != null && pos > 0).reduce(0, Math::max) + plus;
				newPosition.posInGroup = 0;

				// Every later entry with a positive pos moves up one, so numbering stays gapless.
				int i = insertIndex;
				while (i < positionList.size()) {
					if (positionList.get(i).pos > 0) {
						positionList.get(i).pos++;
					}
					i++;
				}
			}
			positionList.add(insertIndex, newPosition);
		}
	}

	/**
	 * Add position inside group
	 *
	 * @param isLast       : true is last position inside group, false if is first
	 */
	public static <ORDER extends Order<ORDER, T>, T extends Position<T, ORDER>> void insertPositionInGroup(List<T> positionList, T newPosition, T group, boolean isLast) {
		// Inserts as the first or last member of group, keeping the other members' pos.
		Objects.requireNonNull(group);
		Objects.requireNonNull(newPosition.type);

		int indexGroup = positionList.indexOf(group);

		// Go to the end of the group searching for next pos
		int lastElementIndex = indexGroup;
		// The group's members follow its header directly, so the scan ends at the first entry with
		// another pos.
		while (lastElementIndex < positionList.size() - 1 && positionList.get(lastElementIndex + 1).pos.equals(group.pos)) {
			lastElementIndex++;
		}

		newPosition.pos = group.pos;
		// As first member the new line gets posInGroup 1 and every old member moves up one.
		if (!isLast) {
			newPosition.posInGroup = 1;
			for (int i = indexGroup + 1; i <= lastElementIndex; i++) {
				positionList.get(i).posInGroup++;
			}
			positionList.add(indexGroup + 1, newPosition);
		} else {
			// As last member it takes the last posInGroup plus one; a group without members ends
			// at its header with 0, so the new line gets 1.
			newPosition.posInGroup = positionList.get(lastElementIndex).posInGroup + 1;
			positionList.add(lastElementIndex + 1, newPosition);
		}
	}

	/**
	 * Finds the entry by identity; a position not in the list makes the scan run past the end and
	 * throw IndexOutOfBoundsException.
	 */
	public static <ORDER extends Order<ORDER, T>, T extends Position<T, ORDER>> void deletePosition(List<T> positionList, T position) {
		int i = 0;
		while (positionList.get(i) != position) {
			i++;
		}
		int currPos = positionList.get(i).pos;
		int currPosInGroup = positionList.get(i).posInGroup;

		boolean isMain = currPosInGroup == 0;

		// Deleting a top-level line or group header also removes the following entries with the
		// same pos, i.e. the whole group.
		if (isMain) {
			while (i < positionList.size() && positionList.get(i).pos == currPos) {
				// Start in given element: remove grouped elements and pos needs to be updated
				positionList.remove(i);
			}

			// Every later entry then moves down one pos, whatever its value, e.g. 4 becomes 3.
			while (i < positionList.size()) {
				positionList.get(i).pos -= 1;
				i++;
			}
		} else {
			// Removing a member closes the gap only within its group, e.g. 3.3 becomes 3.2.
			positionList.remove(i);

			while (i < positionList.size() && positionList.get(i).pos == currPos) {
				positionList.get(i).posInGroup -= 1;
				i++;
			}
		}
	}

	/**
	 * Moves a line with the articlePart lines that directly follow it, placing it next to
	 * newSiblingPosition.
	 */
	public static <ORDER extends Order<ORDER, T>, T extends Position<T, ORDER>> void movePosition(List<T> positionList, T position, T newSiblingPosition, boolean isAfter) {
		int i = positionList.indexOf(position);

		// gather all Part position to a temp list
		int j = 0;
		// Collects the run of articlePart entries right after the moved line; j is their count.
		while (i + j < positionList.size() - 1 && positionList.get(i + j + 1).type == PositionType.articlePart) {
			j++;
		}

		List<T> pack = j > 0 ? new ArrayList<>(positionList.subList(i + 1, i + 1 + j)) : List.of();

		// operactions
		deletePosition(positionList, position);
		positionList.removeAll(pack);
		insertPosition(positionList, position, newSiblingPosition, isAfter);
		// The parts go back directly behind the moved line, keeping their order.
		i = positionList.indexOf(position);
		positionList.addAll(i + 1, pack);
	}

	/* View Klassen und Sub-Typen */

	public static class PositionArticle extends Article.ArticleRef {
		public static final PositionArticle $ = Keys.of(PositionArticle.class);

		public ArticleBaseRef articleBase;

		private transient Article article;
		private transient List<ArticleVariationView> variations;

		public PositionArticle() {
		}

		public PositionArticle(Article article) {
			ViewUtils.view(article, this);
			this.article = article;
			this.id = article.id;
		}

		public Article getArticle() {
			if (article == null || !article.id.equals(this.id)) {
				article = Backend.execute(new ReadEntityTransaction<Article>(Article.class, this.id), true);
				variations = null;
			}
			return article;
		}
		
		public BigDecimal getPrice(BigDecimal qty, Order<?, ?> order) {
			return getArticle().getPrice(qty, order);
		}

		/**
		 * Variations are the articles sharing this article's base and name, loaded once per loaded
		 * article.
		 */
		private List<ArticleVariationView> updateVariations() {
			getArticle();
			if (variations == null && article != null) {
				variations = Backend.find(ArticleVariationView.class,
						By.field(Article.$.articleBase, article.articleBase).and(
						By.field(Article.$.name, article.name)));
			}
			return variations;
		}

		public List<ArticleVariationView> getVariations() {
			updateVariations();
			return variations;
		}

		/**
		 * The list also contains this article, so more than one entry is needed to offer a choice.
		 */
		public boolean hasVariations() {
			updateVariations();
			return variations != null && variations.size() > 1; // Article is always part of variations
		}

		/**
		 * Artikel hat eventuell ein ArticlePackage mit einem Subartikel drin.
		 *
		 * @return entweder Subartikel eines ArticlePackage oder dieser Artikel
		 */
		public Article.ArticleRef getUnpackedArticle() {
			// A package article yields its contained part; any other article yields this view
			// itself.
			Article article = getArticle();
			if (article.isPackage()) {
				return article.getPackagePart().part;
			} else {
				return this;
			}
		}

		public static PositionArticle of(Article article) {
			return new PositionArticle(article);
		}
	}

	/**
	 * One selectable variation, shown by its variant text and found again by id.
	 */
	public static class ArticleVariationView implements View<Article>, Rendering {
		public static final ArticleVariationView $ = Keys.of(ArticleVariationView.class);

		public String variant;
		public Integer id;

		@Override
		public CharSequence render() {
			return variant;
		}
	}

	/**
	 * View auf ArticleBase um auf die nötigsten Informationen einfach Zugriff zu haben.
	 */
	public static class ArticleBaseRef implements View<ArticleBase> {
		public static final ArticleBaseRef $ = Keys.of(ArticleBaseRef.class);

		public Integer id;
		public ArticleBase.ArticleType type = ArticleBase.ArticleType.article;
		public ArticleUnit articleUnit;
		public VatType vatType;
		public Vat vat;
		public Account accountRevenue;
		public Account accountExpense;

		/**
		 * Filled on first use from the backend by id and then reused for the life of this view.
		 */
		private transient ArticleBase articleBase;

		public boolean isArticle() {
			return this.type == ArticleBase.ArticleType.article;
		}

		/**
		 * Returns whether prices of article contain vat or not
		 */
		public boolean priceInclVat() {
			// Any vatType other than excluded, null included, counts as a price with VAT.
			return this.vatType != VatType.excluded;
		}

		private ArticleBase getArticleBase() {
			if (articleBase == null) {
				this.articleBase = Backend.execute(new ReadEntityTransaction<ArticleBase>(ArticleBase.class, id), true);
			}
			return articleBase;
		}

		public boolean hasCharges() {
			return getArticleBase().hasCharges();
		}

		public boolean stockable() {
			return getArticleBase().stockable();
		}

		public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
			return getArticleBase().serialNumberHandling;
		}

		public BigDecimal getMinQty() {
			return getArticleBase().minQty;
		}
	}

}
