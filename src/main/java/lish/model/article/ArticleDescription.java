/*
 * One article description text of up to 1023 characters, tagged with a two-letter language.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

public class ArticleDescription {
	
	public static final ArticleDescription $ = Keys.of(ArticleDescription.class);

	@Size(2)
	public String language;
	@Size(1023)
	public String text;
}
