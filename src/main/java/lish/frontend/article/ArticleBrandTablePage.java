/*
 * Table page for article brands, built on the shared code table page.
 */
package lish.frontend.article;

import lish.frontend.common.CodeTablePage;
import lish.model.article.ArticleBrand;

public class ArticleBrandTablePage extends CodeTablePage<ArticleBrand> {

	public ArticleBrandTablePage() {
		super(ArticleBrand.$);
	}
	
}
