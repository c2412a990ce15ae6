/*
 * Payment terms (Skonto) with up to two discount tiers, each a day count and a percentage, plus
 * free text. validate() enforces the order of days and the range of percentages, and createName
 * builds a readable name from the tiers. getPresetDiscount returns the active preset from the code
 * cache and, if there is none, falls back to a transaction that reuses or inserts a "Netto"
 * preset.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.common.Code;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

@Comment("Skonto")
public class Discount extends Code implements Validation {
    public static final Discount $ = Keys.of(Discount.class);

    public Integer id;
    public Integer discount1Days;
    public Integer discount2Days;
    @Size(3)
    @Decimal(1)
    public BigDecimal discount1;
    @Size(3)
    @Decimal(1)
    public BigDecimal discount2;
    @Size(400)
    @NotEmpty
    public String text;
    @NotEmpty
    public Boolean preset = false;

    /**
     * On the key object this declares text as the dependency; otherwise it returns the text
     * unchanged.
     */
    public String getTextWithoutCaption() {
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "textWithoutCaption", $.text);
        else
            return text;
    }

    /**
     * Text longer than 100 characters is cut to its first 100 characters followed by "...", 103 in
     * all; null stays null.
     */
    public String getDisplayText() {
        if (Keys.isKeyObject(this))
            return Keys.methodOf(this, "displayText", $.text);
        else
            return text != null && text.length() > 100 ? text.substring(0, 100) + "..." : text;
    }

    /**
     * With no first day count the result is "Netto" whatever the percentages are. Otherwise, for
     * example, 10 days at 2 percent gives "Innerhalb 10 Tagen " plus the rendered percentage and
     * "%", and a second tier is appended after a comma.
     */
    public String createName() {
        if (discount1Days == null) return "Netto";

        String s = "Innerhalb " + discount1Days + getTag(discount1Days) + Rendering.render(discount1, Keys.getProperty($.discount1)) + "%";
        if (discount2Days != null) {
            s += ", innerhalb " + discount2Days + getTag(discount2Days) + Rendering.render(discount2, Keys.getProperty($.discount2)) + "%";
        }
        return s;
    }

    /**
     * Only exactly 1 day takes the singular "Tag".
     */
    private String getTag(Integer i) {
        return i != null && i == 1 ? " Tag " : " Tagen ";
    }

    @Override
    public List<ValidationMessage> validate() {
        final ArrayList<ValidationMessage> messages = new ArrayList<>();

        // Each day count must be at least 1, and the second must be strictly greater than the
        // first.
        if (discount1Days != null && discount1Days < 1)
            messages.add(Validation.createInvalidValidationMessage($.discount1Days));
        if (discount2Days != null && (discount2Days < 1 || discount1Days != null && discount1Days >= discount2Days)) {
            messages.add(Validation.createInvalidValidationMessage($.discount2Days));
        }

        // A second percentage requires its day count and a first percentage and must lie in [0,
        // 100). Otherwise a first percentage requires its day count and is checked against the
        // same range.
        if (!EmptyObjects.isEmpty(discount2)) {
            Validation.validateNotEmpty(this, messages, $.discount2Days, $.discount1);
            if (discount2.compareTo(Calculation.HUNDRED) >= 0 || discount2.signum() < 0)
                messages.add(Validation.createInvalidValidationMessage($.discount2));
        } else if (!EmptyObjects.isEmpty(discount1)) {
            Validation.validateNotEmpty(this, messages, $.discount1Days);
            if (discount1.compareTo(Calculation.HUNDRED) >= 0 || discount1.signum() < 0)
                messages.add(Validation.createInvalidValidationMessage($.discount1));
        }

        return messages;
    }

    /**
     * Takes the first preset that is active in the code cache; only when none is found does it run
     * the creating transaction on the backend.
     */
    public static Discount getPresetDiscount() {
        return Codes.get(Discount.class).stream().filter(d -> Boolean.TRUE.equals(d.preset) && d.isActive()).findFirst().orElseGet(() -> Backend.execute(new CreatePresetDiscountTransaction(), true));
    }

    public static class CreatePresetDiscountTransaction implements Transaction<Discount> {
        private static final long serialVersionUID = 1L;

        @Override
        public Discount execute() {
            // Looks in the repository again first, so an existing active preset is returned rather
            // than a second one being inserted.
            List<Discount> existingDiscount = repository().find(Discount.class, By.field(Discount.$.active, true).and(By.field(Discount.$.preset, true)));
            if (!existingDiscount.isEmpty()) return existingDiscount.get(0);

            Discount discount = createNoDiscount();
            // The repository returns the new id as an Object, which is cast to the Integer type of
            // id.
            discount.id = (Integer) repository().insert(discount);
            return discount;
        }

        private static Discount createNoDiscount() {
            Discount discount = new Discount();
            // The day count stays null, so createName for this preset also yields "Netto".
            discount.discount1 = BigDecimal.valueOf(0);
            discount.name = "Netto";
            discount.text = "Zahlbar rein netto";
            discount.preset = true;
            return discount;
        }
    }
}
