/*
 * Describes one component of an article: a required quantity of another referenced article,
 * optionally marked as a package. It rejects negative quantities and renders the line either with
 * the part's full rendering or with its number only.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class ArticlePart implements Validation, Rendering {
    public static final ArticlePart $ = Keys.of(ArticlePart.class);

    @NotEmpty
    public Boolean isPackage = false;

    @NotEmpty
    @Decimal(value=3, minDecimals=0)
    public BigDecimal qty;

    @NotEmpty
    public Article.ArticleRef part;

    @Override
    public List<ValidationMessage> validate() {
        // A null quantity passes here and is left to @NotEmpty; only a negative value marks qty as
        // invalid.
        if (qty != null && qty.signum() < 0) {
            return List.of(Validation.createInvalidValidationMessage($.qty));
        }
        return null;
    }

    @Override
    public CharSequence render() {
        StringBuilder s = new StringBuilder();
        s.append(Rendering.render(qty, Keys.getProperty($.qty)));
        if (part != null) {
            s.append(" x ");
            s.append(part.render());
        }
        return s;
    }

    /**
     * Same layout as render, such as "2 x 4711", but with part.number in place of the full
     * rendering.
     */
    public CharSequence renderNumber() {
        StringBuilder s = new StringBuilder();
        s.append(Rendering.render(qty, Keys.getProperty($.qty)));
        if (part != null) {
            s.append(" x ");
            s.append(part.number);
        }
        return s;
    }
}
