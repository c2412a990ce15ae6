/*
 * Stores a percentage price reduction for an article or an article group, with an optional date
 * range and a prototype flag defaulting to true.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class ArticlePriceReduction extends Dbo {

    public static final ArticlePriceReduction $ = Keys.of(ArticlePriceReduction.class);

    public Integer id;

    public Article.ArticleRef article;

    public ArticleGroup articleGroup;

    public LocalDate from;
    public LocalDate to;

    @Size(3)
    @Decimal(value=1, minDecimals=0)
    @NotEmpty
    public BigDecimal reductionPercent;

    @NotEmpty
    public Boolean prototype = Boolean.TRUE;

}
