/*
 * Lists and edits the charges of one article that carry a serial number. load finds the charges
 * for the article id whose serial number is set. createObject starts each new entry bound to that
 * article. The form and validate both require the serial number.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.ArticleCharge;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.resources.Resources;

public class SerialNumberTablePage extends SimpleTableEditorPage<ArticleCharge> {
    private final ArticleView articleView;

    public SerialNumberTablePage(ArticleView articleView) {
        this.articleView = articleView;
    }

    @Override
    protected Object[] getNameArguments() {
        // Supplies the "serialNumber" resource text as the argument for the page name.
        return new Object[] {Resources.getString("serialNumber")};
    }

    @Override
    protected ArticleCharge createObject() {
        ArticleCharge articleCharge = new ArticleCharge();
        // The article is read by id and reduced to an ArticleRef view for the new charge.
        Article article = Backend.read(Article.class, articleView.articleId);
        articleCharge.article = ViewUtils.view(article, new Article.ArticleRef());
        return articleCharge;
    }

    @Override
    protected Form<ArticleCharge> createForm(boolean editable, boolean newObject) {
        Form<ArticleCharge> form = new Form<>(2);
        form.line(Form.readonly(ArticleCharge.$.article));
        form.line(ArticleCharge.$.charge);
        form.line(Form.notEmpty(ArticleCharge.$.serialNumber));
        return form;
    }

    @Override
    protected void validate(ArticleCharge charge, boolean newObject, List<ValidationMessage> resultList) {
        // Repeats the serial number rule of the form, so an entry without one gets a validation
        // message.
        Validation.validateNotEmpty(charge, resultList, ArticleCharge.$.serialNumber);
    }

    @Override
    protected Object[] getColumns() {
        return new Object[] { ArticleCharge.$.serialNumber, ArticleCharge.$.charge, ArticleCharge.$.entryDate, ArticleCharge.$.expiryDate };
    }

    @Override
    protected List<ArticleCharge> load() {
        // Both conditions apply: the charge must belong to the article and its serial number must
        // not be null, so charges without a serial number stay out of this table.
        return Backend.find(ArticleCharge.class, By.field(ArticleCharge.$.article.id, articleView.articleId).and(By.field(ArticleCharge.$.serialNumber, FieldOperator.notEqual, null)));
    }
}
