/*
 * Pairs a stock with a quantity held there and renders it as "stock name: quantity". The nested
 * View classes narrow Article and Stock to the id, and for stocks the name, that this needs.
 */
package lish.model.article;

import java.math.BigDecimal;

import lish.model.stock.Stock;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class ArticleQtyView implements Rendering {
    public static final ArticleQtyView $ = Keys.of(ArticleQtyView.class);

    @NotEmpty
    public ArticleQtyStockView stock;

    @Decimal(value=3, minDecimals=0)
    public BigDecimal qty;

    public static class ArticleQtyArticleView implements View<Article> {
        public Integer id;
    }

    public static class ArticleQtyStockView implements View<Stock> {
        public Integer id;
        @Size(255)
        public String name;
    }

    @Override
    public CharSequence render() {
        // The qty property is passed so its three-decimal setting with no forced decimals governs
        // the text.
        return stock.name + ": " + Rendering.toString(qty, Keys.getProperty($.qty));
    }

}
