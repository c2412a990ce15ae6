/*
 * VAT categories as codes with fixed ids per country. Their percentages are kept per year in
 * VatValue and joined through the Codes cache, so every lookup combines both caches. getVats
 * returns active categories carrying the year's percentage for display, and getVatPercent gives
 * one category's rate. guessVatYear infers which year's rates the percentages on an order match.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class Vat implements Code, Rendering {
    public static final Vat $ = Keys.of(Vat.class);

    /**
     * Ids are grouped by country: 0 means exempt, the tens are CH, the twenties DE and the
     * thirties AT. Only categories built with the three-argument constructor get an active flag
     * set from their country.
     */
    public static final Vat
            Befreit = new Vat(0, "Steuerbefreit"),
            CH_Normalsatz = new Vat(10, "Normaler Steuersatz", "CH"),
            CH_Sondersatz = new Vat(11, "Sondersteuersatz", "CH"),
            CH_ReduzierterSatz = new Vat(12, "Reduzierter Steuersatz", "CH"),
            DE_Regulaer = new Vat(20, "Regulärer Steuersatz", "DE"),
            DE_Ermaessigt = new Vat(21, "Ermässigter Steuersatz", "DE"),
            AT_Normal = new Vat(30, "Normaler Steuersatz", "AT"),
            AT_Ermaessigt = new Vat(31, "Ermässigter Steuersatz", "AT"),
            AT_Spezial = new Vat(32, "Spezieller Steuersatz", "AT")
    ;


    @AutoIncrement(false)
    public Integer id;
    @Size(2)
    @Width(50)
    public String country;
    @Size(255)
    @Width(250)
    @NotEmpty
    public String description;

    public Vat() {
    }


    public Vat(Integer id, String description) {
        this.id = id;
        this.description = description;
        this.country = null;
    }

    public Vat(Integer id, String description, String country) {
        this.id = id;
        this.description = description;
        // A country is required here; null throws a NullPointerException.
        this.country = Objects.requireNonNull(country);
        // Field initializers run before the constructor body, so this replaces the default true:
        // only CH categories start active, while Befreit keeps true.
        this.active = "CH".equals(country);
    }


    @NotEmpty
    @Width(value = 50, maxWidth = 50)
    public Boolean active = true;

    /**
     * Set only in getVats on the result of CloneHelper.clone, and read by render().
     */
    @Decimal(2)
    @Comment("Die Prozente sind abhängig vom Datum, daher mit Datumsbereich in VatValue gespeichert und für das Rendering zwischengespeichert")
    private transient BigDecimal percent;

    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

    public static List<Vat> getVats() {
        return getVats(Year.now().getValue());
    }

    /**
     * Keeps active categories that have a VatValue applying to the year, using the first match,
     * and sets that percentage on a clone rather than on the cached instance. Categories without a
     * value for the year are left out.
     */
    public static List<Vat> getVats(int year) {
        List<Vat> vats = new ArrayList<>();
        List<VatValue> vatValues = Codes.get(VatValue.class);
        for (Vat vat : Codes.get(Vat.class)) {
            if (vat.isActive()) {
                Optional<VatValue> vatValueOptional = vatValues.stream().filter(vv -> EqualsHelper.equalsById(vv.vat, vat)).filter(vv -> vv.appliesTo(year)).findFirst();
                if (vatValueOptional.isPresent()) {
                    Vat vatClone = CloneHelper.clone(vat);
                    vatClone.percent = vatValueOptional.get().percent;
                    vats.add(vatClone);
                }
            }
        }
        return vats;
    }

    /**
     * Returns BigDecimal.ZERO when no VatValue applies to the year, so an exempt or unconfigured
     * category yields zero instead of null.
     */
    @NotNull
    public BigDecimal getVatPercent(int year) {
        for (VatValue vatValue : Codes.get(VatValue.class)) {
            if (EqualsHelper.equalsById(this, vatValue.vat) && vatValue.appliesTo(year)) {
                return vatValue.percent;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * With a percentage of 8.1 this renders "8.1 - Normaler Steuersatz"; without one, only the
     * description.
     */
    @Override
    public CharSequence render() {
        StringBuilder s = new StringBuilder();
        if (percent != null) {
            s.append(percent.toPlainString());
            s.append(" - ");
        }
        s.append(description);
        return s;
    }



    /**
     * Gathers the order's own percentage and each position's percentage, then tries the order's
     * year, or the current year when the order has no date. Invoices try the previous year before
     * the next, and other orders try the next year first. If nothing matches, it falls back to the
     * order's year. Example: an invoice dated year Y whose percentages exist only for Y-1 returns
     * Y-1.
     */
    public static int guessVatYear(Order<?, ?> order) {
        ArrayList<BigDecimal> vatPercents = new ArrayList<>();
        if (order.vatPercent != null) vatPercents.add(order.vatPercent);
        for (Position<?, ? extends Order<?,?>> position : order.positions) {
            if (position.vatPercent != null) {
                vatPercents.add(position.vatPercent);
            }
        }
        int orderYear = order.date != null ? order.date.getYear() : LocalDate.now().getYear();
        if (matches(orderYear, vatPercents)) return orderYear;
        boolean pastFirst = order instanceof Invoice;
        if (pastFirst) {
            if (matches(orderYear - 1, vatPercents)) return orderYear - 1;
            if (matches(orderYear + 1, vatPercents)) return orderYear + 1;
        } else {
            if (matches(orderYear + 1, vatPercents)) return orderYear + 1;
            if (matches(orderYear - 1, vatPercents)) return orderYear - 1;
        }
        return orderYear;
    }

    /**
     * Every percentage must equal, by compareTo so 8.1 equals 8.10, the percentage of some
     * VatValue of any category that applies to the year. An empty list matches any year.
     */
    private static boolean matches(int year, List<BigDecimal> vatPercents) {
        if (!vatPercents.isEmpty()) {
            List<VatValue> vatValues = Codes.get(VatValue.class);
            for (BigDecimal vatPercent : vatPercents) {
                boolean match = false;
                for (VatValue vatValue : vatValues) {
                    if (vatValue.appliesTo(year) && vatValue.percent.compareTo(vatPercent) == 0) {
                        match = true;
                        break;
                    }
                }
                if (!match) return false;
            }
        }
        return true;
    }


}
