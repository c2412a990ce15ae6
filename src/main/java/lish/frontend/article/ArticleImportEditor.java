/*
 * Takes an uploaded CSV file of articles and imports it within one backend transaction. Each row
 * becomes a new article with its own base record of type article. A row without a number is given
 * the next article number, and the VAT defaults when the base has none. A row with a quantity also
 * gets an initial inventory booking in the root stock.
 */
package lish.frontend.article;

import java.io.ByteArrayInputStream;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.backend.stock.InitialInventoryTrxTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CsvReader;

public class ArticleImportEditor extends Editor.SimpleEditor<ArticleImportEditor.ArticleImportEditModel> {

	public static class ArticleImportEditModel {

		public static final ArticleImportEditModel $ = Keys.of(ArticleImportEditModel.class);
		
		/**
		 * The upload is required and limited to 1,000,000 bytes.
		 */
		@Size(1_000_000)
		@NotEmpty
		public byte[] bytes;
		
	}
	
	@Override
	protected ArticleImportEditModel createObject() {
		return new ArticleImportEditModel();
	}
	
	@Override
	protected Form<ArticleImportEditModel> createForm() {
		Form<ArticleImportEditModel> form = new Form<>();
		// The bytes are taken in through an image form element and then read as CSV in the
		// transaction.
		form.line(new ImageFormElement(ArticleImportEditModel.$.bytes, true));
		return form;
	}
	
	@Override
	public int getWidth() {
		return 400;
	}

	@Override
	protected ArticleImportEditModel save(ArticleImportEditModel model) {
		Backend.execute(new ArticleImportTransaction(model));
		return model;
	}
	
	private record ArticleImportTransaction(ArticleImportEditModel model) implements Transaction<Void> {

		@Override
		public Void execute() {
			CsvReader csvReader = new CsvReader(new ByteArrayInputStream(model.bytes));
			List<Article> articles = csvReader.readValues(Article.class);
			for (Article article : articles) {
				if (article.number == null) {
					// Called directly, within this transaction's execute, instead of through
					// Backend.
					article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
				}
				article.articleBase = new ArticleBase();
				article.articleBase.type = ArticleBase.ArticleType.article;
				// Falls back to Vat.CH_Normalsatz when the base has no VAT.
				if (article.articleBase.vat == null) {
					article.articleBase.vat = Vat.CH_Normalsatz;
				}
				
				// The generated id is stored on the article before the inventory booking, which
				// refers to the article through an ArticleRef view.
				article.id = (Integer) repository().insert(article);
				
				if (!EmptyObjects.isEmpty(article.qty)) {
					InitialInventoryTrxTransaction initialInventoryTrxTransaction = new InitialInventoryTrxTransaction();
					// Runs only for rows with a non-empty quantity, and books that quantity into
					// the root stock from the settings.
					initialInventoryTrxTransaction.article = ViewUtils.view(article, new Article.ArticleRef());
					initialInventoryTrxTransaction.stock = Settings.get().rootStock;
					initialInventoryTrxTransaction.qty = article.qty;
					initialInventoryTrxTransaction.execute();
				}
			}
			return null;
		}
		
	}

}
