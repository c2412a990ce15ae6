/*
 * Builds one read-only form row per position of an order, with the layout chosen by position type:
 * article, article part (left empty), returned article, or any other type. With `createLinks`, an
 * article's number and text become actions that open the article page over all articles of the
 * order. Rows for other types are filled by the parent factory's `fillNonArticleRow`.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.properties.Property;
import org.minimalj.util.resources.Resources;

public class ReadOnlyPositionFormFactory<ORDER extends Order<ORDER, POS>, POS extends Position<POS, ORDER>> extends PositionFormFactory<ORDER, POS> {
	/**
	 * Affects only the number and text of article rows; returned articles always get a text link.
	 */
	private final boolean createLinks;

	public ReadOnlyPositionFormFactory(POS position$, boolean isDirect, boolean createLinks) {
		super(null, position$, isDirect);
		this.createLinks = createLinks;
	}

	@Override
	public Form<POS> create(POS position, int row, boolean editable) {
		Form<POS> form = createForm(editable);
		
		@SuppressWarnings("unchecked")
		ORDER order = (ORDER) position.getOrder();

		if (position.type == Position.PositionType.article) {
			// Whether captions are hidden for this row is decided by
			// `PositionFormFactory.ignoreCaption`.
			form.setIgnoreCaption(PositionFormFactory.ignoreCaption(position, row));
			
			Object articleFormElement = createLinks ? createArticleLink(position, order.positions, position.article, $.number, row, true) : $.number;
			Object textFormElement = createLinks ? createArticleLink(position, order.positions, position.article, $.text, row, false) : $.text;
			
			ArticleRow articleRow = new ArticleRow($.getPositionText(), articleFormElement, textFormElement, form.columns);
			// Variation columns are added only when the order has variations.
			if (order.hasVariations()) {
				articleRow.addVariation(order);
			}
			articleRow.add($.getQtyUnit(), 2);
			// For sale positions the delivered quantity appears only when the sale has a delivery;
			// the invoiced quantity always appears.
			if ($ instanceof SalePosition salePosition$ && position instanceof SalePosition salePosition) {
				if (salePosition.sale.hasDelivery()) {
					articleRow.add($.qtyDelivered, 2);
				}
				articleRow.add(salePosition$.qtyInvoiced, 2);
			}
			Object vatElement = "";
			// A per-row VAT column is filled only when the order has no single VAT percent and
			// uses more than one rate; otherwise the empty string keeps the columns aligned.
			if (order.vatPercent == null && order.hasMoreThanOneVat) {
				vatElement = new TextFormElement($.getVatPercentText());
				LisheaneFrontend.setCssClass(((TextFormElement) vatElement).getComponent(), "textAlignRight");
			}
			articleRow.add(vatElement, LisheaneForm.money($.getDisplayPrice()), LisheaneForm.money($.getDisplayValue()));
			form.line(articleRow.toArray());

			if (position.reductionType != null) {
				// The reduction line shows a percentage for `reductionPercent` and an amount
				// otherwise. Its elements span 17 + 3 + 2 + 2 = 24 columns.
				BigDecimal modificationKey = position.reductionType == Position.ReductionType.reductionPercent ? $.getReductionPercent() : $.reduction;
				TextFormElement modficationPriceFormElement = new TextFormElement(modificationKey);
				form.setIgnoreCaption(true);
				FormElementList lineElements = new FormElementList();
				lineElements.add("", 17);
				lineElements.add($.reductionText, 3);
				lineElements.add(modficationPriceFormElement, 2);
				lineElements.add(LisheaneForm.money($.getReductionValue()), 2);
				form.line(lineElements.toArray());
			}
		} else if (position.type == Position.PositionType.articlePart) {
			// article parts get an empty form
		} else if (position.type == Position.PositionType.articleReturned) {
			form.setIgnoreCaption(true);
			
			Object textFormElement = createArticleLink(position, order.positions, position.article, $.text, row, false);

			// A returned article shows no number, a text link, the quantity, a four-column gap,
			// then the price and value.
			ArticleRow articleRow = new ArticleRow("", "", textFormElement, form.columns);
			articleRow.add($.getQtyUnit(), 2).add("", 4);
			articleRow.add("", LisheaneForm.money($.getDisplayPrice()), LisheaneForm.money($.getDisplayValue()));
			form.line(articleRow.toArray());
		} else {
			fillNonArticleRow(form, $.getPositionText(), position, row, false);
		}
		
		return form;
	}

	/**
	 * Returns an action element labelled with the rendered property value, or a plain text element
	 * when the position has no article. Clicking loads the view of every position that has an
	 * article, in list order, and opens the article page at the clicked row's article.
	 */
	public static Object createArticleLink(PositionBase<?, ?> position, List<? extends PositionBase<?, ?>> positions, Article.ArticleRef articleRef, String key, int i, boolean action) {
		Property property = Keys.getProperty(key);
		String value = Rendering.toString(property.getValue(position));
		if (articleRef != null) {
			// Copied because the loop variable inside `run` shadows `i`.
			int row = i;
			@SuppressWarnings("serial")
			Action action2 = new Action(value) {
				@Override
				public void run() {
					List<ArticleView> views = new ArrayList<>();
					int index = 0;
					for (int i=0; i<positions.size(); i++) {
						Article.ArticleRef positionArticle = positions.get(i).getArticle();
						if (positionArticle == null) {
							continue;
						}
						// The index counts only positions with articles. For example, with
						// positions [article, text, article], clicking row 2 opens index 1.
						if (i == row) {
							index = views.size();
						}
						// Makes one backend call per article position and takes the first result.
						ArticleView articleView = Backend.execute(new ArticleLoader(positionArticle.id)).get(0);
						views.add(articleView);
					}
					Frontend.show(new ArticlePage(views.get(index), views));
				}
			};
			return new ActionFormElement(action2, Resources.getPropertyName(property), action);
		} else {
			return  new TextFormElement(key, 1);
		}
	}

}
