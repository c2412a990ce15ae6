/*
 * Flat record of an article base with classification, stock quantities and prices, plus transient
 * holders for the loaded ArticleBase, its Article variants, images and details. getUnit and
 * isStockable derive display text and stock behaviour from the fields, copyValuesFromPrototypes
 * pushes prototype values into variants that have one, and validate rejects variants repeating the
 * same number, name and variant.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

public class ArticleView {
    public static final ArticleView $ = Keys.of(ArticleView.class);

    public Integer articleBaseId; // von articleBase
    public Integer articleId;     // ID von erstem Article

    public Boolean deleted;

    public Boolean active;

    public ArticleBase.ArticleType type;

    @Width(70)
    @Size(255)
    public String number;

    @Size(255)
    public String barcode;

    @Width(250)
    @Size(255)
    public String name;

	public ArticleGroup articleGroup;

    public SalesCategory salesCategory;
    
    public Boolean b2c = false;
    public Boolean b2b = false;
    public Boolean hasCharges = false;
    public ArticleBase.StockHandling stockHandling = ArticleBase.StockHandling.none;
    public ArticleBase.SerialNumberHandling serialNumberHandling = ArticleBase.SerialNumberHandling.none;
    public BigDecimal minimalQty;

    public final ArticleDimensions articleDimensions = new ArticleDimensions();

    public Integer weight;
    
    public Integer volume;
    
    @Size(255)
    public String variant;
	
	public ArticleUnit articleUnit;
	
	public BigDecimal partQty;

	@Width(50)
    public BigDecimal qty;
	@Width(50)
    public BigDecimal qtyReserved;
	@Width(50)
	public BigDecimal qtyPurchaseOpen;
	@Width(50)
	public BigDecimal qtySum;

    @Decimal(2)
    public BigDecimal uvp;

    @Decimal(2)
    public BigDecimal price;

    @Decimal(2)
    public BigDecimal purchasePrice;

    @Decimal(2)
    public BigDecimal costPrice;

    public LocalDateTime lastUpdate;

    public transient ArticleBase articleBase;

    /**
     * A null active counts as inactive.
     */
    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

	@Width(50)
	public String getUnit() {
		// On the $ key object, returns the key from Keys.methodOf instead of building text.
		if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "unit");
        }
		StringBuilder s = new StringBuilder();
		// A part quantity of one is not shown: partQty 6 with unit text U gives "6 U", while
		// partQty 1 or null gives " U" with a leading space.
		if (partQty != null && partQty.compareTo(BigDecimal.ONE) != 0) {
			s.append(Rendering.render(partQty, Keys.getProperty($.partQty)));
		}
		if (articleUnit != null) {
			s.append(" ").append(articleUnit.render());
		}
		return s.toString();
	}

	public boolean isStockable() {
        // Only type article with stock handling qty or qtyAndCharge is stockable; none and any
        // other handling are not.
        return type == ArticleBase.ArticleType.article && (stockHandling == ArticleBase.StockHandling.qty || stockHandling == ArticleBase.StockHandling.qtyAndCharge);
    }

    public final transient List<Article> articles = new ArrayList<>();
    
    public transient List<ArticleImage> images;

    public transient Article article;

    public transient ArticleDetailView detail;

    /**
     * Works on the transient articles list, so that list must be filled first; an empty list does
     * nothing.
     */
    public void copyValuesFromPrototypes() {
        copyValuesFromPrototypes(articles);
    }

    private void copyValuesFromPrototypes(List<Article> articles) {
        for (Article article : articles) {
            // Variants without a prototype keep their own values.
            if (article.hasPrototype()) {
                article.copyFromPrototype();
            }
        }
    }

    public List<ValidationMessage> validate() {
        // With zero or one variant there is nothing to compare, and null is returned.
        if (articles.size() > 1) {
            ArrayList<ValidationMessage> messages = new ArrayList<>();
            // Every ordered pair is checked, so both members of a duplicate pair get a message:
            // equal variants 0 and 2 yield one for index 0 and one for index 2, and three equal
            // variants give each index two.
            for (int i = 0; i < articles.size(); i++) {
                for (int j = 0; j < articles.size(); j++) {
                    if (i!=j) {
                        if (StringUtils.equals(articles.get(i).number, articles.get(j).number)) {
                            if (StringUtils.equals(articles.get(i).name, articles.get(j).name)) {
                                if (StringUtils.equals(articles.get(i).variant, articles.get(j).variant)) {
                                    // The message targets the i-th element of articles through a
                                    // chained index property.
                                    messages.add(Validation.createInvalidValidationMessage(new ChainedProperty(Keys.getProperty($.articles), new Validator.IndexProperty(i))));
                                }
                            }
                        }
                    }
                }
            }
            // When several variants are all distinct this is an empty list, not null.
            return messages;
        } else {
            return null;
        }

    }

}
