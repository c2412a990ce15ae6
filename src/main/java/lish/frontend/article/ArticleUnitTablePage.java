/*
 * Lists every article unit with its id, both texts and the discret flag rendered as yes/no, and it
 * offers no table actions.
 */
package lish.frontend.article;

import java.util.List;

import lish.frontend.util.YesNoBooleanColumn;
import lish.model.article.ArticleUnit;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

public class ArticleUnitTablePage extends TablePage<ArticleUnit> {

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				ArticleUnit.$.id,
				ArticleUnit.$.text,
				ArticleUnit.$.textEn,
				new YesNoBooleanColumn(ArticleUnit.$.discret)
		};
	}
	
	@Override
	public List<Action> getTableActions() {
		return List.of();
	}

	@Override
	protected List<ArticleUnit> load() {
		return Backend.find(ArticleUnit.class, By.ALL);
	}

}
