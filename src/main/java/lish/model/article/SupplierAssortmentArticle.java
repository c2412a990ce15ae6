/*
 * Stores one article of an imported supplier catalog, with searchable identifiers and text,
 * physical data, a price and a list of further prices. The price is in the currency of the owning
 * SupplierAssortment, and render shows the article as "number - name".
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

@Comment("Artikel von importierten Katalogen von Lieferanten. Diese Artikel können zu SupplierArticle aktiviert werden.")
public class SupplierAssortmentArticle extends DboBase implements Rendering {
    public static final SupplierAssortmentArticle $ = Keys.of(SupplierAssortmentArticle.class);

    public Integer id;

    @NotEmpty
    public SupplierAssortment supplierAssortment;
    
    @Size(32)
    @NotEmpty
    @Searched
    public String number;

    @Size(255)
    @NotEmpty
    @Searched
    public String name;

    @Size(64000)
    @Comment("In bmecat: Format: The following HTML tags are supported: <b> for bold, <i> for italic, <p> for paragraphs, <br> for line break and <ul>/<li> for lists. In order to transfer these, the characters '>‘ and '<‘ must be enclosed in quotation marks, or the BMEcat DTD will not be accepted by the XML parser")
    @Searched
    public String description;

    @Size(255)
    @Searched
    @Comment("Id vergeben vom Hersteller")
    public String manufacturerKey;

    @Size(255)
    @Searched
    @Comment("Id vergeben vom Lieferanten")
    public String supplierKey;

    @Size(255)
    @Searched
    public String barcode;

    /**
     * The dimensions object is final and created with the record, so callers fill it in place
     * rather than replacing it.
     */
    public final ArticleDimensions articleDimensions = new ArticleDimensions();

	@Comment("Gewicht in Gramm. Anzeige erfolgt eventuell in kg")
    public Integer weight;
    
	@Comment("Benötigter Platz (im Lager) in ml (Kubikzentimer). Anzeige erfolgt eventuell in Liter (1000) oder Kubikmeter (1000000)")
    public Integer volume;
    
    @Size(255)
    public String size;
    
    @Size(255)
    public String color;

    @Comment("In Währung zum Katalog (SupplierAssortment) zu dem dieser SupplierAssortmentArticle gehört")
    @Decimal(2)
    public BigDecimal price;

    /**
     * The prices list is final and created empty, so entries are added to it rather than assigned.
     */
    public final List<SupplierAssortmentArticlePrice> prices = new ArrayList<>();

    @Override
    public CharSequence render() {
        // An empty name falls back to the number alone; number 123 with name N renders as "123 -
        // N".
        if (StringUtils.isEmpty(name)) {
            return number;
        } else {
            StringBuilder s = new StringBuilder();
            s.append(number).append(" - ").append(name);
            return s;
        }
    }

}
