/*
 * Links an article reference to an Agreement, together with a price kept to two decimals.
 */
package lish.model.person;

import java.math.BigDecimal;

import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class ResellerArticle {
	public static final ResellerArticle $ = Keys.of(ResellerArticle.class);
	
	public Integer id;
	
	@NotEmpty
	public Article.ArticleRef article;
	
	@NotEmpty
	public Agreement agreement;

	@Decimal(2)
	public BigDecimal price;
}
