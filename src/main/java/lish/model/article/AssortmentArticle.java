/*
 * One entry of an assortment: a required article reference with an optional two-decimal price and
 * a transient included flag.
 */
package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class AssortmentArticle {
    public static final AssortmentArticle $ = Keys.of(AssortmentArticle.class);

    @NotEmpty
    public Article.ArticleRef article;

    @Decimal(2)
    public BigDecimal price;

    public transient Boolean included; // when update from assortment.allArticles
}
