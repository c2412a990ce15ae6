/*
 * Tests the article screens end to end against the backend: articles with variants and a package,
 * a service, editing, the parts list editor, and the article page with charges and the activate
 * and deactivate actions. Each test builds its objects through the same creators and editors the
 * frontend uses, saves them, and checks the stored result by reading it back with Backend.read or
 * ArticleLoader. createArticle is shared by the tests and returns the saved view. The parts test
 * also switches to the web frontend and takes the opened editor from the inherited dialogs stack.
 */
package lish.frontend.article;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTest;
import lish.backend.article.ArticleLoader;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;
import lish.model.stock.ArticleCharge;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.element.SmallListFormElement;
import org.minimalj.model.ViewUtils;

public class ArticleJobTest extends LisheaneTest {

	/**
	 * Creates and saves one plain article through ArticleCreator, with a fixed purchase price of
	 * 10. The price is parsed from a decimal string, so a malformed string throws
	 * NumberFormatException before anything is saved. Callers use the articleId of the returned
	 * view to read the stored article.
	 */
	static ArticleView createArticle(ArticleBase.StockHandling stockHandling, String name, String price) {
		ArticleCreator creator = new ArticleCreator(ArticleBase.ArticleType.article);
		ArticleView articleView = creator.createObject();
		articleView.articleBase.stockHandling = stockHandling;
		// The creator starts the view with one article, and only that article gets the name and
		// prices.
		Article article = articleView.articles.get(0);
		article.name = name;
		article.price = new BigDecimal(price);
		article.purchasePrice = new BigDecimal("10");
		return creator.save(articleView);
	}

	@Test
	public void createArticleWithVariantAndPackage() {
		ArticleCreator creator = new ArticleCreator(ArticleBase.ArticleType.article);
		ArticleView articleView = creator.createObject();
		articleView.articleBase.stockHandling = ArticleBase.StockHandling.qty;
		articleView.articleBase.description = "Tanzschuh";
		Article small = articleView.articles.get(0);
		small.name = "Tanzschuh 38";
		small.variant = "38";
		small.price = new BigDecimal("120");
		small.purchasePrice = new BigDecimal("60");

		// A second variant is added by hand; getAndDecrement on the shared counter gives it a
		// temporary id different from any other unsaved article.
		Article large = new Article();
		large.id = Article.NEXT_TEMP_ID.getAndDecrement();
		large.number = small.number + "-40";
		large.articleBase = articleView.articleBase;
		large.name = "Tanzschuh 40";
		large.variant = "40";
		// The large variant sets no price of its own; setPrototype links it to the small one, and
		// the read-back below shows it stored with the small one's 120.00.
		large.setPrototype(small);
		articleView.articles.add(large);

		// The box is a package article holding 10 of the small shoe, which it references through
		// an ArticleRef view rather than the full article.
		Article box = new Article();
		box.id = Article.NEXT_TEMP_ID.getAndDecrement();
		box.number = small.number + "-VE";
		box.articleBase = articleView.articleBase;
		box.name = "Tanzschuh 38 (VE)";
		ArticlePart part = new ArticlePart();
		part.isPackage = true;
		part.qty = new BigDecimal(10);
		part.part = ViewUtils.view(small, new Article.ArticleRef());
		box.parts.add(part);
		articleView.articles.add(box);
		// All three articles of the view must pass validation before the save.
		assertEquals(List.of(), Validator.validate(articleView));

		ArticleView saved = creator.save(articleView);
		assertEquals("Tanzschuh 38", saved.name);
		// The large article was only known by its temporary id, so its saved id is found by
		// loading by number.
		Article readLarge = Backend.read(Article.class, Backend.execute(new ArticleLoader(large.number)).get(0).articleId);
		assertEquals(new BigDecimal("120.00"), readLarge.price);
		// The prototype link now points at the saved small article, whose id is the view's
		// articleId.
		assertEquals(saved.articleId, readLarge.prototype.id);
		Article readBox = Backend.read(Article.class, Backend.execute(new ArticleLoader(box.number)).get(0).articleId);
		assertEquals(saved.articleId, readBox.parts.get(0).part.id);
		assertTrue(readBox.isPackage());
		assertEquals("C62", readBox.articleBase.articleUnit.id);

		// the same number, name and variant twice is refused
		ArticleView twice = new ArticleEditor(saved).createObject();
		// A new article with the same number, name and variant as the existing one gives exactly
		// one validation message.
		Article copy = new Article();
		copy.number = twice.articles.get(0).number;
		copy.name = twice.articles.get(0).name;
		copy.variant = twice.articles.get(0).variant;
		twice.articles.add(copy);
		assertEquals(1, Validator.validate(twice).size());
	}

	@Test
	public void createService() {
		// A service is created as a single Article, not a view; the read-back shows the creator
		// sets type service and no stock handling.
		ServiceEditor.ServiceCreator creator = new ServiceEditor.ServiceCreator();
		Article service = creator.createObject();
		service.name = "Schuhe weiten";
		service.price = new BigDecimal("35");
		Article saved = creator.save(service);

		Article read = Backend.read(Article.class, saved.id);
		assertEquals(ArticleBase.ArticleType.service, read.articleBase.type);
		assertEquals(ArticleBase.StockHandling.none, read.articleBase.stockHandling);
		// setScale(2) makes the comparison independent of the scale the stored price comes back
		// with.
		assertEquals(new BigDecimal("35.00"), read.price.setScale(2));
	}

	@Test
	public void editArticle() {
		ArticleView view = createArticle(ArticleBase.StockHandling.qty, "Tanzrock", "80");
		// Editing starts from the saved view; createObject returns the object to edit, which holds
		// the one article.
		ArticleEditor editor = new ArticleEditor(view);
		ArticleView edited = editor.createObject();
		assertEquals(1, edited.articles.size());
		edited.articles.get(0).price = new BigDecimal("85");
		edited.articleBase.description = "Rock für Standard";
		ArticleView saved = editor.save(edited);

		// compareTo ignores scale, so 85 matches however many decimals the saved price carries.
		assertEquals(0, new BigDecimal("85").compareTo(saved.price));
		// The description lives on ArticleBase, so it is checked by reading the base record.
		assertEquals("Rock für Standard", Backend.read(ArticleBase.class, saved.articleBaseId).description);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void partsAreAddedChangedAndRemovedInTheirListEditor() throws Exception {
		// The list form element and its editor dialog are used with the web frontend.
		webFrontend();
		Article shoe = Backend.read(Article.class, createArticle(ArticleBase.StockHandling.qty, "Schuh im Set", "100").articleId);
		Article shirt = Backend.read(Article.class, createArticle(ArticleBase.StockHandling.qty, "Shirt im Set", "30").articleId);
		// ArticlePartListFormElement is a nested class of ArticleForm reached by reflection; its
		// constructor takes the parts property and a boolean.
		var constructor = Class.forName(ArticleForm.class.getName() + "$ArticlePartListFormElement").getDeclaredConstructor(List.class, boolean.class);
		constructor.setAccessible(true);
		SmallListFormElement<ArticlePart> parts = (SmallListFormElement<ArticlePart>) constructor.newInstance(Article.$.parts, true);
		// The value starts as a mutable list holding 2 of the shoe.
		parts.setValue(new ArrayList<>(List.of(part(2, shoe))));

		// a filled list opens the editor of its entries
		parts.lookup();
		Editor<?, ?> editor = (Editor<?, ?>) dialogs.pop();
		// Here the shoe's quantity changes from 2 to 4 and 3 shirts are added; after the save
		// action the rendered value lists both with their quantities in that order.
		List<ArticlePart> entries = call(editor, "getObject");
		entries.add(part(3, shirt));
		entries.get(0).qty = BigDecimal.valueOf(4);
		editor.getSaveAction().run();
		assertEquals("4 x " + shoe.number + ", 3 x " + shirt.number, call(parts, "render", parts.getValue()));

		// A second lookup opens a new editor on the current value; removing the first entry leaves
		// only the shirt.
		parts.lookup();
		editor = (Editor<?, ?>) dialogs.pop();
		((List<ArticlePart>) call(editor, "getObject")).remove(0);
		editor.getSaveAction().run();
		assertEquals("3 x " + shirt.number, call(parts, "render", parts.getValue()));
	}

	private static ArticlePart part(int qty, Article article) {
		ArticlePart part = new ArticlePart();
		part.qty = BigDecimal.valueOf(qty);
		part.part = ViewUtils.view(article, new Article.ArticleRef());
		return part;
	}

	@Test
	public void articlePageWithChargesAndActivation() {
		// Stock handling qtyAndCharge enables the charge table action but not the serial number
		// one.
		ArticleView view = createArticle(ArticleBase.StockHandling.qtyAndCharge, "Tanzshirt", "30");
		ArticlePage page = new ArticlePage(view, null);
		assertNotNull(page.getArticleView().detail);
		assertTrue(action(page, "ChargeTableAction").isEnabled());
		assertFalse(action(page, "SerialNumberTableAction").isEnabled());

		ChargeTablePage chargePage = new ChargeTablePage(page.getArticleView());
		// createObject gives a new charge for the page's article; save is called by reflection,
		// and load then lists exactly that one charge.
		ArticleCharge charge = chargePage.createObject();
		charge.charge = "L-2026-1";
		call(chargePage, "save", charge);
		assertEquals(List.of("L-2026-1"), chargePage.load().stream().map(c -> c.charge).toList());

		// The finished listener collects one entry per run, so deactivating and activating once
		// each must give two entries.
		ArticleTablePage.DeactivateTableAction deactivate = new ArticleTablePage.DeactivateTableAction();
		deactivate.selectionChanged(List.of(view));
		assertTrue(deactivate.isEnabled());
		List<Object> finished = new ArrayList<>();
		deactivate.setFinishedListener(finished::add);
		deactivate.run();
		assertFalse(Backend.read(Article.class, view.articleId).active);
		// The view is loaded again because the original view object still says active.
		ArticleView inactive = Backend.execute(new ArticleLoader(view.articleId)).get(0);
		assertFalse(inactive.active);

		ArticleTablePage.ActivateTableAction activate = new ArticleTablePage.ActivateTableAction();
		activate.selectionChanged(List.of(view));
		assertFalse(activate.isEnabled(), "the selected view is still active");
		activate.selectionChanged(List.of(inactive));
		activate.setFinishedListener(finished::add);
		activate.run();
		assertTrue(Backend.read(Article.class, view.articleId).active);
		assertEquals(2, finished.size());
	}

	/**
	 * Finds a page action by its simple class name; orElseThrow throws NoSuchElementException when
	 * no action has that name.
	 */
	private static Action action(ArticlePage page, String name) {
		return page.getActions().stream().filter(a -> a.getClass().getSimpleName().equals(name)).findFirst().orElseThrow();
	}
}
