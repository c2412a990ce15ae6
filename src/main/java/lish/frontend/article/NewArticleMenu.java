/*
 * Works as the first step of creating an article or service. A small editor asks for the type and
 * shows a description text for the chosen type. Its save returns the model unchanged, so nothing
 * is stored at this step. finished then opens the matching creator editor and hands it the stored
 * listener, so that listener hears when the second editor is done rather than this one.
 */
package lish.frontend.article;

import java.util.function.Consumer;

import lish.frontend.util.LisheaneFrontend;
import lish.model.article.ArticleBase;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

public class NewArticleMenu extends Editor.NewObjectEditor<NewArticleMenu.NewArticleEditModel> {
	
	/**
	 * Listener passed on to the follow-up editor in finished; it has a wildcard type because that
	 * editor works on a different object type.
	 */
	private Consumer<?> finishedEditorListener;

	public NewArticleMenu() {
		this(null);
	}
	
	public NewArticleMenu(Consumer<?> finishedEditorListener) {
		this.finishedEditorListener = finishedEditorListener;
	}

	@Override
	public void setFinishedListener(Consumer<NewArticleEditModel> finishedListener) {
		this.finishedEditorListener = finishedListener;
	}
	
	@Override
	public String getTitle() {
		return Resources.getString("NewArticleMenu.title");
	}

	@Override
	public int getHeight() {
		return 500;
	}

	@Override
	protected Form<NewArticleEditModel> createForm() {
		Form<NewArticleEditModel> form = new Form<>(3);
		RadioButtonsFormElement<ArticleBase.ArticleType> comboBoxFormElement = new RadioButtonsFormElement<>(NewArticleEditModel.$.newArticleType);
		form.line(comboBoxFormElement);
		form.group("description");
		// The element is bound to the computed description property, so its text follows the
		// selected type.
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewArticleEditModel.$.getDescription()), 5);
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);
		return form;
	}
	
	public static class NewArticleEditModel {
		public static final NewArticleEditModel $ = Keys.of(NewArticleEditModel.class);
		
		public ArticleBase.ArticleType newArticleType = ArticleBase.ArticleType.article;
		
		public String getDescription() {
			// Called on the key object $, it returns a method key that depends on newArticleType
			// so the form can treat it as a property. On a real model it reads the resource
			// "ArticleType.<name>.description", for example "ArticleType.service.description". A
			// null type gives null.
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "description", new Object[] {newArticleType});
			} else {
				return newArticleType != null ? Resources.getString(ArticleBase.ArticleType.class.getSimpleName() + "." + newArticleType.name() + ".description") : null;	
			}
		}
	}

	@Override
	protected NewArticleEditModel save(NewArticleEditModel newArticle) {
		return newArticle;
	}

	@Override
	protected void finished(NewArticleEditModel newArticle) {
		// Service gets a ServiceCreator; every other value, null included, gets an ArticleCreator
		// for that type.
		Editor<?, ?> editor = 
				newArticle.newArticleType != ArticleBase.ArticleType.service ? new ArticleCreator(newArticle.newArticleType) :
				new ServiceEditor.ServiceCreator();
		editor.run((Consumer) finishedEditorListener);
	}
}
