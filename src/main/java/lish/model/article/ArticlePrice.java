/*
 * Defines one conditional sales price: an amount in a currency that applies only when the
 * quantity, date, tariff and currency criteria set on it are met. matches tests these criteria for
 * a position, compareTo orders candidates with the most specific first, and getCriteriaText and
 * getPriceCcy build the rendered text.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class ArticlePrice implements Validation, Rendering, Comparable<ArticlePrice> {
    public static final ArticlePrice $ = Keys.of(ArticlePrice.class);

    @Decimal(value=3, minDecimals = 0)
    @Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
    public BigDecimal minQty;

    @Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
    public LocalDate from;

    @Comment("Nur anwendbar in diesem Zeitbereich (jeweils inklusive der spez. Daten)")
    public LocalDate to;

    @Comment("Gilt nur für diesen Tarif")
    public Tariff tariff;

    @Size(3)
    @NotEmpty
    @Comment("Falls nicht Basiswährung: nur anwendbar wenn der Auftrag in dieser Währung gestellt wird")
    public String currency;

    @Decimal(2)
    @NotEmpty
    public BigDecimal price;

    @NotEmpty
    @Comment("Gilt dieser Preis auch für alle Varianten die den Artikel als Prototyp haben?")
    public Boolean prototype = Boolean.TRUE;

    public String getCriteriaText() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "criteriaText", minQty, from, to, tariff);
        } else {
            List<String> s = new ArrayList<>();
            // A minimum of exactly one restricts nothing worth showing, so it is left out; a
            // minimum of 5 adds a "Min. " entry.
            if (minQty != null && minQty.compareTo(BigDecimal.ONE) != 0) {
                s.add("Min. " + Rendering.render(minQty, Keys.getProperty($.minQty)));
            }
            if (from != null) {
                s.add("Von: " + Rendering.render(from));
            }
            if (to != null) {
                s.add("Bis: " + Rendering.render(to));
            }
            if (tariff != null) {
                s.add("Tarif: " + tariff.render());
            }
            // With no criteria set the result is an empty string, which render uses to skip the ":
            // " separator.
            return String.join(", ", s);
        }
    }

    public String getPriceCcy() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "priceCcy", price, currency);
        } else {
            return Rendering.render(price, Keys.getProperty($.price)) + " " + currency;
        }
    }

    @Override
    public List<ValidationMessage> validate() {
        // Dates flagged by InvalidValues are skipped, so only a real reversed range, from after
        // to, marks to as invalid.
        if (to != null && from != null && !InvalidValues.isInvalid(from) && !InvalidValues.isInvalid(to) && to.isBefore(from)) {
            return List.of(Validation.createInvalidValidationMessage($.to));
        }
        // At least one of minQty, from and to must be set; a tariff alone does not pass this
        // check, and the message goes to minQty.
        if (minQty == null && to == null && from == null) {
            return List.of(Validation.createEmptyValidationMessage($.minQty));
        }
        return null;
    }

    @Override
    public CharSequence render() {
        StringBuilder s = new StringBuilder();
        s.append(getCriteriaText());
        if (!s.isEmpty()) {
            s.append(": ");
        }
        s.append(getPriceCcy());
        return s;
    }

    public boolean matches(BigDecimal qty, LocalDate date, Tariff tariff, String currency) {
        // Each criterion restricts only when both sides are set; a null argument or null field
        // lets it pass. Example: minQty 10 rejects qty 5 but accepts qty 10.
        if (qty != null && minQty != null && qty.compareTo(minQty) < 0) {
            return false;
        }
        if (date != null) {
            // Both bounds are inclusive: a date equal to from or to still matches.
            if ((from != null && date.compareTo(from) < 0) || (to != null && date.compareTo(to) > 0)) {
                return false;
            }
        }
        // Tariffs are compared by id, not by object identity.
        if (tariff != null && this.tariff != null && !EqualsHelper.equalsById(tariff, this.tariff)) {
            return false;
        }
        // A null currency argument accepts a price in any currency.
        return currency == null || StringUtils.equals(this.currency, currency);
    }

    @Override
    public int compareTo(ArticlePrice articlePrice) {
        // Negated so larger minimums sort first; null counts as zero, so minimums 12, 3 and null
        // order as 12, 3, null.
        int result = -Calculation.nullAsZero(minQty).compareTo(Calculation.nullAsZero(articlePrice.minQty));
        if (result != 0) {
            return result;
        }
        // nulls last
        if (articlePrice.from != null) {
            // Among equal minimums the later start date comes first.
            return from == null ? 1 : - from.compareTo(articlePrice.from);
        } else if (from != null) {
            return -1;
        } else {
            return 0;
        }
    }

}
