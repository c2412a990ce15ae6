package lish.frontend.article;

import lish.frontend.common.CodeTablePage;
import lish.model.article.SalesCategory;

/**
 * Code table page for sales categories, using CodeTablePage defaults with the SalesCategory key
 * object.
 */
public class SalesCategoryTablePage extends CodeTablePage<SalesCategory> {

	public SalesCategoryTablePage() {
		super(SalesCategory.$);
	}	
}
