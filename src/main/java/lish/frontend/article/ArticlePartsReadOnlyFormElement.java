/*
 * Displays an article's parts read-only as a row of links, one per part, separated by commas.
 * setValue loads a full article view for each part. Each link opens an ArticlePage whose wheel
 * list holds all the part views, so the user can step between the parts from there. getValue
 * returns null, so nothing is written back.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.page.PageAction;

public class ArticlePartsReadOnlyFormElement extends AbstractFormElement<List<ArticlePart>> {
	private final Frontend.SwitchComponent component;
	
	protected ArticlePartsReadOnlyFormElement(List<ArticlePart> key) {
		super(key);
		this.component = Frontend.getInstance().createSwitchComponent();
		LisheaneFrontend.setCssClass(component, "articlePartsReadOnlyFormElement");
	}

	@Override
	public void setValue(List<ArticlePart> value) {
		// n parts need 2n-1 slots: for three parts, links go at 0, 2 and 4 and separators at 1 and
		// 3.
		if (value != null && !value.isEmpty()) {
			Frontend.IComponent[] components = new Frontend.IComponent[value.size() * 2 - 1];
			
			List<ArticleView> articles = new ArrayList<>();
			for (int i = 0; i<value.size(); i++) {
				Article.ArticleRef articleRef = value.get(i).part;
				// Every part is loaded with its own backend call before any link is built, because
				// every page needs the complete list.
				articles.add(Backend.execute(new ArticleLoader(articleRef.id)).get(0));
			}
			
			for (int i = 0; i<value.size(); i++) {
				Action action = new PageAction(new ArticlePage(articles.get(i), articles), value.get(i).renderNumber().toString());
				components[i * 2] = Frontend.getInstance().createText(action);
			}
			for (int i = 0; i<value.size()-1; i++) {
				components[i*2 +1] = Frontend.getInstance().createText(",  ");
			}
			component.show(Frontend.getInstance().createHorizontalGroup(components));
		} else {
			// A null or empty list clears the shown content.
			component.show(null);
		}
	}

	@Override
	public List<ArticlePart> getValue() {
		return null;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

}
