/*
 * Brand code for articles, extending the shared Code with an integer id.
 */
package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

public class ArticleBrand extends Code {
	
	public static final ArticleBrand $ = Keys.of(ArticleBrand.class);
	
	public Integer id;

}
