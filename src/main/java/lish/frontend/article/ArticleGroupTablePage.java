/*
 * Table page for article groups, which form a tree through their parent field. Only visible groups
 * are loaded and offered as parents, and the list is sorted by path with name. The path key and
 * parent key are handed to the base page. Validation checks that the chosen parent chain does not
 * lead back to the group itself.
 */
package lish.frontend.article;

import java.util.Comparator;
import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.article.ArticleGroup;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ArticleGroupTablePage extends CodeTablePage<ArticleGroup> {

	public ArticleGroupTablePage() {
		super(ArticleGroup.$);
	}
	
	@Override
	public int getMaxWidth() {
		return 1400;
	}

	@Override
	protected List<ArticleGroup> load() {
		List<ArticleGroup> items = Backend.find(ArticleGroup.class, ArticleGroup.$.visible());
		items.sort(Comparator.comparing(ArticleGroup::getPathWithName));
		return items;
	}
	
	@Override
	protected Form<ArticleGroup> createForm(boolean editable, boolean newObject) {
		Form<ArticleGroup> form = new Form<>(2);
		form.line(ArticleGroup.$.name);
		
		// The parent field appears only when at least one visible group exists to choose from.
		if (Backend.count(ArticleGroup.class, ArticleGroup.$.visible()) > 0) {
			form.line(new ParentArticleGroupFormElement(ArticleGroup.$.parent));
		}
		
		addStatus(form, newObject);

	    return form;
	}
	
	public static class ParentArticleGroupFormElement extends LookupFormElement<ArticleGroup> implements Frontend.Search<ArticleGroup> {

		public ParentArticleGroupFormElement(ArticleGroup key) {
			// The lookup shows each group by its full path with name.
			super(key, ArticleGroup.$.getPathWithName());
		}

		@Override
		public List<ArticleGroup> search(String searchText) {
			// The search text is combined with the visible filter, so a hidden group cannot be
			// picked as parent.
			return Backend.find(ArticleGroup.class, By.search(searchText).and(ArticleGroup.$.visible()));
		}
		
	}
	
	@Override
	protected Object getPathKey() {
		return ArticleGroup.$.getPath();
	}
	
	@Override
	protected Object getParentKey() {
		return ArticleGroup.$.parent;
	}
	
	@Override
	protected void validate(ArticleGroup articleGroup, boolean newObject, List<ValidationMessage> validationMessages) {
		super.validate(articleGroup, newObject, validationMessages);
		
		validateParent(articleGroup, validationMessages);
	}

	// a group must not be its own ancestor
	private void validateParent(ArticleGroup articleGroup, List<ValidationMessage> validationMessages) {
		// Walks up from the chosen parent and compares ids at each step. A match anywhere up the
		// chain, for example A to B to A, adds one message and stops the walk; a group without a
		// parent passes.
		ArticleGroup parent = articleGroup.parent;
		while (parent != null) {
			if (EqualsHelper.equals(parent.id, articleGroup.id)) {
				validationMessages.add(new ValidationMessage(ArticleGroup.$.parent, Resources.getString("ArticleGroup.parent.invalidHierarchy")));
				break;
			}
			parent = parent.parent;
		}
	}
	
}
