/*
 * Represents an article as offered by one supplier, with the supplier's key, a minimum quantity
 * and a price in a currency, optionally tied to an activated catalog article. validate requires a
 * currency once a price is given and rejects negative prices; matches picks entries for a
 * quantity, supplier and currency, and compareTo orders them by minimum quantity.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

public class SupplierArticle implements Validation, Comparable<SupplierArticle> {
    public static final SupplierArticle $ = Keys.of(SupplierArticle.class);

    @NotEmpty
    public ArticleSupplier.SupplierView supplier;

    // Wenn != null, so gilt dieser Lieferantenartikel 'genau so' wie der
    // Artikel von SupplierAssortmentArticle den man aktiviert hat
    public SupplierAssortmentArticleView supplierAssortmentArticle;

    @Comment("Id vergeben vom Lieferanten")
    @Size(255)
    @Searched
    public String supplierKey;

    @Decimal(value = 3, minDecimals = 0)
    @Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
    public BigDecimal minQty;

    @Size(3)
    public String currency;

    @Decimal(2)
    public BigDecimal price;

	@Override
	public List<ValidationMessage> validate() {
		// Unlike ArticlePrice, returns an empty list rather than null when all checks pass.
		ArrayList<ValidationMessage> messages = new ArrayList<>();
		if (!EmptyObjects.isEmpty(price)) {
			Validation.validateNotEmpty(this, messages, $.currency);
		}
		if (price != null && price.signum() < 0) {
			messages.add(Validation.createInvalidValidationMessage($.price));
		}
		return messages;
	}

    public boolean matches(BigDecimal qty, PersonView supplier, String currency) {
        if (qty != null && minQty != null && qty.compareTo(minQty) < 0) {
            return false;
        }

        // Unlike the other criteria the supplier is mandatory: a null supplier, one without id, or
        // an entry without supplier never matches. Ids are compared with equals, not identity.
        if (supplier != null && supplier.id != null && this.supplier != null) {
            if (!supplier.id.equals(this.supplier.id)) {
                return false;
            }
        } else {
            return false;
        }

        // A null currency argument accepts any currency.
        return currency == null || StringUtils.equals(this.currency, currency);
    }

    @Override
    public int compareTo(SupplierArticle supplierArticle) {
        // Larger minimums sort first and null counts as zero, so 10, 5 and null order as 10, 5,
        // null; equal minimums compare as equal.
        int result = -Calculation.nullAsZero(minQty).compareTo(Calculation.nullAsZero(supplierArticle.minQty));
        if (result != 0) {
            return result;
        }
        return 0;
    }

    /**
     * Narrowed view carrying only the id of the linked SupplierAssortmentArticle.
     */
    public static class SupplierAssortmentArticleView implements View<SupplierAssortmentArticle> {

        public Integer id;

    }

}
