/*
 * Holds one supplier price for an article together with the conditions under which it applies: a
 * minimum quantity, an inclusive date range and a currency. matches tests a requested quantity,
 * date and currency against those conditions. compareTo orders candidates so that larger minimum
 * quantities, then later start dates, come first. render joins the criteria text and the price
 * with its currency into one label, and validate rejects an end before the start and requires at
 * least one of minQty, from or to.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

public class SupplierAssortmentArticlePrice implements Validation, Rendering, Comparable<SupplierAssortmentArticlePrice> {
	/**
	 * Key object whose fields name properties, e.g. $.to in validation messages and $.minQty when
	 * looking up how to render the quantity.
	 */
	public static final SupplierAssortmentArticlePrice $ = Keys.of(SupplierAssortmentArticlePrice.class);
	
	// Preis wird gueltig ab Quantity (>=)
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
	public BigDecimal minQty;

	// Preis wird gueltig von Datum (>=) (leer: immer)
	@Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
	public LocalDate from;

	// Preis ist gueltig bis Datum (leer: immer)
	@Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
	public LocalDate to;
	
	@Size(3)
	@NotEmpty
	@Comment("Falls nicht Basiswährung: nur anwendbar wenn der Auftrag in dieser Währung gestellt wird")
	public String currency;

	@Decimal(2)
	@NotEmpty
	public BigDecimal price;

	public SupplierAssortmentArticlePrice() {
	}
	
	public String getCriteriaText() {
		// On the key object the text is exposed as a derived property depending on minQty, from
		// and to instead of being computed.
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "criteriaText", minQty, from, to);
		}
		
		List<String> parts = new ArrayList<>();
		// A minimum of exactly one is left out, compared by value so 1.000 counts too; e.g. minQty
		// 10 with from set gives "Min. 10, Von: …".
		if (minQty != null && minQty.compareTo(BigDecimal.ONE) != 0)
			parts.add("Min. " + Rendering.render(minQty, Keys.getProperty($.minQty)));
		
		if (from != null )
			parts.add("Von: " + Rendering.render(from));

		if (to != null)
			parts.add("Bis: " + Rendering.render(to));
		
		// Empty when no criterion is shown, which render relies on to drop the ": " separator.
		return String.join(", ", parts);
	}
	
	public String getPriceCcy() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "priceCcy", price, currency);
		}
		
		return Rendering.render(price, Keys.getProperty($.price)) + " " + currency;
	}

	@Override
	public List<ValidationMessage> validate() {
		// Values marked by InvalidValues are skipped, so the order check only runs on real dates.
		if (to != null && from != null && !InvalidValues.isInvalid(from) && !InvalidValues.isInvalid(to)) {
			if (to.isBefore(from))
				return List.of(Validation.createInvalidValidationMessage($.to));
		}

		// At least one criterion must be set; the message is attached to minQty.
		if (minQty == null && to == null && from == null) {
			return List.of(Validation.createEmptyValidationMessage($.minQty));
		}

		return null;
	}

	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		s.append(getCriteriaText());
		if (!s.isEmpty())
			s.append(": ");
		s.append(getPriceCcy());
		return s;
	}
	
	/**
	 * Each null argument skips its check, and tariff is not consulted. Bounds are inclusive: with
	 * minQty 10, qty 10 matches and 9.5 does not; with from and to on the same day, only that day
	 * matches.
	 */
	public boolean matches(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
		if (qty != null) {
			if (minQty != null && qty.compareTo(minQty) < 0) {
				return false;
			}
		}

		if (date != null) {
			if (this.from == null || date.compareTo(this.from) >= 0) {
				if ((this.to == null || date.compareTo(this.to) <= 0)) {
					// in range
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		if (currency != null) {
			// When a currency is requested it must equal this price's currency exactly.
			if (!StringUtils.equals(this.currency, currency)) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public int compareTo(SupplierAssortmentArticlePrice articlePrice) {
		// Descending by minQty with null treated as zero, so minQty 100 sorts before 10, and null
		// ties with 0.
		int result = -nullAsZero(this.minQty).compareTo(nullAsZero(articlePrice.minQty));
		if (result != 0)
			return result;
		
		// On equal quantities the later from sorts first; a price without from sorts after one
		// with from, and two without from tie.
		if (articlePrice.from != null) {
			return this.from == null ? +1 : -this.from.compareTo(articlePrice.from);
		} else {
			return this.from != null ? -1 : 0;
		}
	}
	
	private BigDecimal nullAsZero(BigDecimal bigDecimal) {
		return bigDecimal != null ? bigDecimal : BigDecimal.ZERO;
	}
}
