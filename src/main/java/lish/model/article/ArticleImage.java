/*
 * Holds a description and a URL for one article image, each limited to 255 characters.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

public class ArticleImage {
    public static final ArticleImage $ = Keys.of(ArticleImage.class);

    @Size(255)
    public String description;

    @Size(255)
    public String url;
}
