/*
 * Edits one article base together with its list of articles, variants and packages in a single
 * form, built with a full layout for the article type and a reduced one otherwise. Rows of the
 * articles table are built by a row factory whose layout depends on how many articles exist and
 * whether the row is a package. Single articles are added or changed through a modal editor that
 * works on a copy, writes it back on save, re-sorts the shared list and rebuilds the table. The
 * list in the current view is shared state read by every inner class, so setObject must run before
 * any row, editor or change event touches it. A wrapping change listener refreshes the prototype
 * and part references held inside each article before every change is passed on.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.order.ArticleFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.PriceShortCaption;
import lish.frontend.util.WeightFormElement;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleDimensions;
import lish.model.article.ArticleImage;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.SmallListFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ArticleForm extends LisheaneForm<ArticleView> {
	private static final Logger logger = Logger.getLogger(ArticleForm.class.getName());

	/**
	 * Width of one column; the wide single-article row form uses twice this value as its column
	 * count and the compact row forms use it directly, giving eighteen columns.
	 */
	private static final int COLUMN_WIDTH = 18;

	/**
	 * Kept as a field so the editors and the delete action can clear its cached row forms and
	 * reload the list after they change it.
	 */
	private TableFormElement<Article> articlesFormElement;
	/**
	 * Reference to the object last passed to setObject; every inner class reads and changes its
	 * articles list directly.
	 */
	private ArticleView articleView;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArticleForm(ArticleBase.ArticleType articleType) {
		super(true, 24, COLUMN_WIDTH);

		group("description");
		List<Vat> vats = Vat.getVats();
		ComboBoxFormElement<Vat> vatFormElement = new ComboBoxFormElement<>(ArticleView.$.articleBase.vat, vats, ComboBoxFormElement.NO_NULL_STRING);

		group("base");

		// Only the article type gets the add-article and add-package buttons in the table footer,
		// the account choices and the wider base section; other types get a footer with no
		// actions.
		if (articleType == ArticleBase.ArticleType.article) {
			group("articles");
			articlesFormElement = new VariantTableFormElement(ArticleView.$.articles, new VariantFormFactory(List.of(new AddArticleAction(), new AddPackageAction())), true);
			LisheaneFrontend.setCssClass(articlesFormElement.getComponent(), "articlesFormElement");
			line(articlesFormElement);
			group("base");

			ComboBoxFormElement<Account> accountRevenue = new ComboBoxFormElement<>(Keys.getProperty(ArticleView.$.articleBase.accountRevenue), Account.get().revenue(), ComboBoxFormElement.NO_NULL_STRING);
			ComboBoxFormElement<Account> accountExpense = new ComboBoxFormElement<>(Keys.getProperty(ArticleView.$.articleBase.accountExpense), Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING);
			line(ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.countryOfOrigin, ArticleView.$.articleBase.countryOfOrigin, ArticleView.$.articleBase.releaseDate, ArticleView.$.articleBase.releaseDate, accountRevenue, accountExpense);
			line(Form.noNull(ArticleView.$.articleBase.articleUnit), ArticleView.$.articleBase.minQty, new EnumFormElement<>(ArticleView.$.articleBase.stockHandling, false), new EnumFormElement<>(ArticleView.$.articleBase.serialNumberHandling, false), new EnumFormElement<>(ArticleView.$.articleBase.vatType, false), vatFormElement);
			group("description");
			line(new StringFormElement(ArticleView.$.articleBase.description, 5), new ArticleImagesFormElement(ArticleView.$.images));		
		} else {
			articlesFormElement = new VariantTableFormElement(ArticleView.$.articles, new VariantFormFactory(List.of()), true);
			line(articlesFormElement);
			line(new StringFormElement(ArticleView.$.articleBase.description, 10), new ArticleImagesFormElement(ArticleView.$.images));
			line(ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, "", "", "", "");
			line(Form.noNull(ArticleView.$.articleBase.articleUnit), ArticleView.$.articleBase.minQty, "", "", ArticleView.$.articleBase.vatType, vatFormElement);
		}
		// When the base unit changes, the rendered unit text is pushed into the stock quantity of
		// each article, and the list is returned so the articles table is refreshed with it.
		addDependency(ArticleView.$.articleBase.articleUnit, (ArticleUnit unit, ArticleView a) -> {
             String unitText = Rendering.toString(unit);
             a.articles.forEach(e -> e.stockQty.unit = unitText);
			 return a.articles;
        }, ArticleView.$.articles);

		LisheaneFrontend.setCssClass(this.getContent(), "ArticleForm");
	}

	@Override
	public void setObject(ArticleView articleView) {
		// Stored before calling super so the view is already available if setting the object fires
		// changes or builds rows.
		this.articleView = articleView;
		super.setObject(articleView);
	}

	@Override
	public void setChangeListener(ChangeListener<Form<?>> changeListener) {
		// Wrapped so references inside the articles are brought up to date before the outer
		// listener validates or reacts.
		super.setChangeListener(new PreValidationChangeListener(changeListener));
	}

	/**
	 * Linear search by id; throws IllegalArgumentException if no article in the list has that id,
	 * so callers must pass an id known to be present.
	 */
	private static Article find(List<Article> list, Integer id) {
		for (Article a : list) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		throw new IllegalArgumentException("Not found: " + id);
	}

	// Orders the articles so that each variant directly follows its prototype
	public static void sortArticles(List<Article> articles) {
		List<Article> orderedList = new ArrayList<>(articles.size());

		// Sorting on isPackage puts every non-package before every package, since false orders
		// before true; within each kind articles are ordered by number.
		Comparator<Article> comparator = Comparator.comparing(a -> a.isPackage());
		articles.sort(comparator.thenComparing(a -> a.number));

		// Each article without a prototype is added, followed by all articles naming it as
		// prototype, in the sorted order; with A1, variant A2 of A1 and package P1 the result is
		// A1, A2, P1.
		for (Article article : articles) {
			if (!article.hasPrototype()) {
				orderedList.add(article);
				for (Article a : articles) {
					if (a.hasPrototype() && a.prototype.id.equals(article.id)) {
						orderedList.add(a);
					}
				}
			}
		}

		// A variant whose prototype is missing from the list, or is itself a variant, is never
		// added, so the sizes differ and the list is left unchanged; this is why the editor never
		// offers a variant or a prototype as a new prototype.
		if (articles.size() != orderedList.size()) {
			throw new IllegalStateException(articles.size() + " / " + orderedList.size());
		}
		// The list is refilled in place so that the caller's list, such as the one held by the
		// view, takes the new order.
		articles.clear();
		articles.addAll(orderedList);
	}

	// Refreshes the prototype and package part views from the current articles before passing on the change
	private class PreValidationChangeListener implements ChangeListener<Form<?>> {
		private final ChangeListener<Form<?>> next;

		public PreValidationChangeListener(ChangeListener<Form<?>> next) {
			this.next = next;
		}

		@Override
		public void changed(Form<?> source) {
			// Each prototype reference, and the first part of each package, is a separate view
			// object; it is overwritten with the current state of the referenced article in the
			// list, so edits made in other rows show up. findFirst().get() throws
			// NoSuchElementException if a referenced id is no longer in the list.
			articleView.articles.forEach(a -> {
				if (!a.isPackage()) {
					if (a.prototype != null) {
						Article prototypeArticle = articleView.articles.stream().filter(article -> article.id.equals(a.prototype.id)).findFirst().get();
						ViewUtils.view(prototypeArticle, a.prototype);
					}
				} else {
					if (a.prototype != null) {
						Article prototypePackage = articleView.articles.stream().filter(article -> article.id.equals(a.prototype.id)).findFirst().get();
						ViewUtils.view(prototypePackage, a.prototype);
					}

					if (!a.parts.isEmpty()) {
						// Only the first part of a package is refreshed, matching the editor,
						// which stores a package's article in its first part.
						Article packageArticle = articleView.articles.stream().filter(article -> article.id.equals(a.parts.get(0).part.id)).findFirst().get();
						ViewUtils.view(packageArticle, a.parts.get(0).part);
					}
				}
			});
			// Passed on only after all references are refreshed, so the next listener sees the
			// updated state.
			next.changed(source);
		}
	}

	private static class VariantTableFormElement extends TableFormElement<Article> {
		public VariantTableFormElement(List<Article> key, TableRowFormFactory<Article> formFactory, boolean editable) {
			super(key, formFactory, editable);
		}

		/**
		 * After a row changes, every other row whose prototype is that article takes the
		 * prototype's values again and is redrawn.
		 */
		@Override
		protected void fireChange(int index, Article article, Form<Article> form) {
			super.fireChange(index, article, form);

			// The index counts all rows, not only matches, so updateValues receives the table
			// position of the variant.
			int i = 0;
			for (Article a : getValue()) {
				if (a != article && a.prototype != null && EqualsHelper.equals(a.prototype.id, article.id)) {
					a.copyFromPrototype();
					updateValues(i);
				}
				i++;
			}
		}
	}

	private class VariantFormFactory implements TableFormElement.TableRowFormFactory<Article> {

		private final List<Action> actions;

		public VariantFormFactory(List<Action> actions) {
			this.actions = actions;
		}

		@Override
		public Form<Article> create(Article article, int row, boolean editable) {
			// The barcode is required only when the settings flag is set; the same choice is made
			// again in the editor form.
			Object barcode = Settings.get().barcodeNotEmpty.booleanValue() ? Form.notEmpty(Article.$.barcode) : Article.$.barcode;
			SupplierArticlesFormElement supplierArticles = new SupplierArticlesFormElement(Article.$.supplierArticles);
			if (!article.isPackage()) {
				// With at most one article the row uses a wide 36-column layout with every field;
				// once there are several, each row shrinks to a compact 18-column line. Since the
				// choice depends on the list size, cached row forms must be cleared whenever the
				// count changes.
				if (articleView.articles.size() <= 1) {
					Form<Article> form = new Form<>(editable, COLUMN_WIDTH * 2, 6);
					if (article.articleBase.type == ArticleBase.ArticleType.article) {
						ArticleDimensionsFormElement dimensions = new ArticleDimensionsFormElement(Article.$.articleDimensions, editable);
						ArticlePartListFormElement parts = new ArticlePartListFormElement(Article.$.parts, editable);

						FormElementList line = new FormElementList();
						// The spans on this line add up to 36, the column count passed to the
						// constructor above.
						line.add(Article.$.number, 3).add(Article.$.name, 9).add(barcode, 3).add(Article.$.manufacturerKey, 3);
						line.add(supplierArticles, 6).add(Article.$.purchasePrice, 3);
						line.add(Article.$.costPrice, 3).add(Article.$.uvp, 3).add(Article.$.price, 3);
						form.line(line.toArray());
						line = new FormElementList();
						line.add(dimensions, 6).add(new WeightFormElement(Article.$.weight, editable), 3).add(Article.$.volume, 3).add(Article.$.minimalQty, 3);
						line.add(new ArticleStockQtyFormElement(Article.$.stockQty), 3).add(parts, 12);
						form.line(line.toArray());
					} else {
						form.line(Article.$.number, Article.$.name, Article.$.name, Article.$.name, Article.$.name, barcode, "", "");
					}
					return form;
				} else {
					ArticleNumberFormElement articleNumberFormElement = new ArticleNumberFormElement(Article.$.number, article);
					Form<Article> form = new Form<>(editable, COLUMN_WIDTH, 13);
					// Captions are ignored on rows that have a prototype.
					form.setIgnoreCaption(article.hasPrototype());

					// The eighteen entries fill the eighteen columns of this form; an element
					// repeated next to itself occupies the adjacent columns.
					form.line(articleNumberFormElement, articleNumberFormElement, Article.$.name, Article.$.name, Article.$.name, Article.$.name, Article.$.variant, Article.$.variant,
							barcode, barcode, Article.$.manufacturerKey, Article.$.manufacturerKey, supplierArticles, supplierArticles, new ArticleStockQtyFormElement(Article.$.stockQty), PriceShortCaption.shrt(Article.$.purchasePrice), PriceShortCaption.shrt(Article.$.uvp), PriceShortCaption.shrt(Article.$.price));
					return form;
				}
			} else {
				Form<Article> form = new Form<>(editable, COLUMN_WIDTH, 13);
				form.setIgnoreCaption(article.hasPrototype());
				
				ArticleNumberFormElement articleNumberFormElement = new ArticleNumberFormElement(Article.$.getPackageNumber(), article);
				String packageName = Article.$.getPackageName();
				// The part number is shown read-only here; the package's article can only be
				// changed through the editor.
				Object partNumber = Form.readonly(Article.$.getPackagePart().part.number);
				form.line(articleNumberFormElement, articleNumberFormElement, packageName, packageName, packageName, packageName, Article.$.getPackagePart().qty, partNumber,
						barcode, barcode, Article.$.manufacturerKey, Article.$.manufacturerKey, supplierArticles, supplierArticles, new ArticleStockQtyFormElement(Article.$.stockQty), PriceShortCaption.shrt(Article.$.purchasePrice), PriceShortCaption.shrt(Article.$.uvp), PriceShortCaption.shrt(Article.$.price));
				return form;
			}
		}

		public Frontend.IComponent createFooter() {
			// Footer showing this factory's actions, which are empty for types other than article.
			return TableFormElement.TableRowFormFactory.createFooter(actions, 4, 100);
		}

	}

	/**
	 * Number field whose lookup button opens the article editor; it is also the Runnable handed to
	 * the lookup for stored articles.
	 */
	private class ArticleNumberFormElement extends StringFormElement implements Runnable {
		private final Frontend.IComponent component;
		private final Article article;

		public ArticleNumberFormElement(String number, Article article) {
			super(number, 1);
			this.article = article;
			// The component built by the superclass is the input that the lookup wraps;
			// getComponent is overridden below to return the lookup instead.
			Frontend.Input<String> input = (Frontend.Input<String>) super.getComponent();
			// Articles with an id above zero only get the edit action; those with an id of zero or
			// below also get a delete action.
			if (article.id.intValue() > 0) {
				component = Frontend.getInstance().createLookup(input, this);
			} else {
				Action editAction = new Action(MessageFormat.format(Resources.getString("ListEntryEditor"), Resources.getString(Article.class))) {
					@Override
					public void run() {
						ArticleNumberFormElement.this.run();
					}
				};
				Action deleteAction = new Action(MessageFormat.format(Resources.getString("RemoveObjectAction"), Resources.getString(Article.class))) {
					@Override
					public void run() {
						// Deletion is refused while any article in the list contains this article
						// as a part.
						List<Article> derivedArticles = articleView.articles.stream().filter(a -> a.containsPart(article)).toList();
						if (derivedArticles.isEmpty()) {
							articleView.articles.remove(article);
							// The cache is cleared before reloading because the row layout depends
							// on the number of articles.
							articlesFormElement.clearFormCache();
							articlesFormElement.setValue(articleView.articles);
						} else {
							StringBuilder msg = new StringBuilder("Artikel kann nicht verwendet werden, da er bereits verwendet wird für:\n");
							// At most three numbers are listed; with two derived articles A and B
							// the text ends with "A, B, ", and the trailing separator is cut off
							// below, while with four or more "..." follows the third number
							// instead.
							for (int i = 0; i < derivedArticles.size() && i < 3; i++) {
								msg.append(derivedArticles.get(i).number).append(", ");
							}
							if (derivedArticles.size() > 3) {
								msg.append("...");
							} else {
								msg.delete(msg.length() - 2, msg.length());
							}
							Frontend.showError(msg.toString());
						}
					}
				};
				ActionGroup actionGroup = new ActionGroup("");
				actionGroup.add(editAction);
				actionGroup.add(deleteAction);
				component = Frontend.getInstance().createLookup(input, actionGroup);
			}
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}

		@Override
		public void run() {
			new ArticleObjectEditor(article).run();
		}
	}

	/**
	 * Part list shown in a single cell as comma-joined part numbers, edited through a one-column
	 * form of part and quantity.
	 */
	private static class ArticlePartListFormElement extends SmallListFormElement<ArticlePart> {

		public ArticlePartListFormElement(List<ArticlePart> key, boolean editable) {
			super(key, editable);
		}

		@Override
		protected String render(List<ArticlePart> value) {
			// A null list renders as null; an empty list renders as an empty string.
			return value != null ? value.stream().map(part -> part.renderNumber()).collect(Collectors.joining(", ")) : null;
		}

		protected int getColumnWidth() {
			return 200;
		}

		protected Form<ArticlePart> createForm() {
			Form<ArticlePart> form = new Form<>(true, 1, 200);
			form.line(new ArticleFormElement<>(ArticlePart.$.part));
			form.line(ArticlePart.$.qty);
			return form;
		}

		@Override
		public void lookup() {
			// An empty list uses the default lookup; a filled one opens the editor below.
			if (getValue() == null || getValue().isEmpty()) {
				super.lookup();
			} else {
				new ArticlePartsEditor().run();
			}
		}

		// Minimal-J's own editor of a filled list asks its list element for a description its property can't give
		private class ArticlePartsEditor extends Editor.SimpleEditor<List<ArticlePart>> {

			public ArticlePartsEditor() {
				super(Resources.getPropertyName(getProperty()));
			}

			@Override
			protected Form<List<ArticlePart>> createForm() {
				Form<List<ArticlePart>> form = new Form<>(Form.EDITABLE, 1, getColumnWidth());
				form.line(new InnerSmallListFormElement() {
					@Override
					public String getDescription() {
						return null;
					}
				});
				return form;
			}

			@Override
			protected List<ArticlePart> createObject() {
				// The editor works on a copy, so the table value changes only when save stores the
				// edited list.
				return new ArrayList<>(getValue());
			}

			@Override
			protected List<ArticlePart> save(List<ArticlePart> parts) {
				// Stores the edited list as the element's value.
				setValueInternal(parts);
				return parts;
			}
		}
	}

	private class AddArticleAction extends Action {
		@Override
		public void run() {
			new ArticleObjectEditor(false).run();
		}
	}

	/**
	 * Shows only the first image of the list, loaded as HTML content from its URL; an empty or
	 * null list shows nothing and a malformed URL shows the text with an error prefix.
	 */
	public static class ArticleImagesFormElement extends AbstractFormElement<List<ArticleImage>> {
		private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
		private List<ArticleImage> images;

		public ArticleImagesFormElement(List<ArticleImage> key) {
			super(key);
			LisheaneFrontend.setCssClass(component, "ArticleImage");
		}

		@Override
		public void setValue(List<ArticleImage> images) {
			// The list is kept as given so getValue returns it unchanged, even though only the
			// first entry is displayed.
			this.images = images;
			if (images == null || images.isEmpty()) {
				component.show(null);
			} else {
				try {
					URL url = new URL(images.get(0).url);
					Frontend.IComponent imageComponent = (Frontend.IComponent) Frontend.getInstance().createHtmlContent(url);
					component.show(imageComponent);
				} catch (MalformedURLException e) {
					component.show(Frontend.getInstance().createText("Invalid: " + images.get(0).url));
				}
			}
		}

		@Override
		public List<ArticleImage> getValue() {
			return images;
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
	}

	/**
	 * Edits one article on a clone or a new object and writes it back into the shared list on
	 * save. The constructor works out which prototypes are allowed, so that prototypes stay one
	 * level deep, as sortArticles requires.
	 */
	private class ArticleObjectEditor extends Editor.SimpleEditor<Article> {

		private final Article article;
		private final boolean isNew;
		private final boolean isPackage;
		private final boolean canHavePrototype;
		private final boolean isPrototype;
		private final List<Article> list;
		private final List<Article> possiblePrototypes;

		public ArticleObjectEditor(boolean isPackage) {
			this(null, isPackage);
		}

		public ArticleObjectEditor(Article article) {
			this(article, article.isPackage());
		}

		private ArticleObjectEditor(Article article, boolean isPackage) {
			this.article = article;
			this.isPackage = isPackage;
			// A null article means a new one is being created; createArticle then builds it.
			this.isNew = article == null;
			list = articleView.articles;

			// Candidates are of the same kind (package or not), have no prototype themselves and
			// are not the edited article.
			possiblePrototypes = list.stream().filter(a -> a.isPackage() == isPackage && !a.hasPrototype() && a != article).toList();
			// An article that other articles already use as prototype may not get a prototype
			// itself, otherwise a variant of a variant would arise.
			isPrototype = !isNew && list.stream().anyMatch(a -> a.prototype != null && Objects.equals(a.prototype.id, article.id));
			canHavePrototype = !possiblePrototypes.isEmpty() && !isPrototype;
		}

		@Override
		protected Article createObject() {
			// Existing articles are cloned so that cancelling the editor leaves the row untouched;
			// save copies the clone back.
			Article article = isNew ? createArticle() : CloneHelper.clone(this.article);

			if (canHavePrototype) {
				article.hasPrototype = article.prototype != null;
				// Without a current prototype the last candidate in list order is preselected, so
				// turning on the checkbox shows a choice at once.
				Article prototypeArticle = article.prototype != null ? find(possiblePrototypes, article.prototype.id) : possiblePrototypes.get(possiblePrototypes.size() - 1);
				article.prototypeSelection  = new Selection(prototypeArticle, possiblePrototypes);
			}

			if (isPackage) {
				// A package may contain only non-package articles; when there is exactly one, it
				// is preselected.
				List<Article> articles = articleView.articles.stream().filter(a -> !a.isPackage()).toList();
				if (!article.parts.isEmpty()) {
					article.packageQty = article.parts.get(0).qty;
					Article packageArticle = find(articleView.articles, article.parts.get(0).part.id);
					article.packageArticleSelection = new Selection(packageArticle, articles);
				} else {
					article.packageArticleSelection = new Selection(articles.size() == 1 ? articles.get(0) : null, articles);
				}
			}

			// Stock quantity is replaced by a fresh object carrying the base unit's rendered text.
			article.stockQty = new Article.ArticleStockQty();
			article.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);

			return article;
		}

		private Article createArticle() {
			Article article = new Article();
			// New articles get an id from the temporary counter, which counts down, so they stay
			// apart from stored ids and fall on the edit-and-delete branch of the number lookup.
			article.id = Article.NEXT_TEMP_ID.getAndDecrement();
			// The number is fetched from the backend at once for each new article.
			article.number = (String) Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
			article.articleBase = articleView.articleBase;
			// When a prototype is possible, the new article starts as a variant of the last
			// candidate and takes its prices, volume, weight, dimensions and minimal quantity.
			if (canHavePrototype && !possiblePrototypes.isEmpty()) {
				Article prototype = possiblePrototypes.get(possiblePrototypes.size() - 1);
				article.prototype = (Article.ArticlePrototype) ViewUtils.view(prototype, new Article.ArticlePrototype());
				article.purchasePrice = prototype.purchasePrice;
				article.uvp = prototype.uvp;
				article.price = prototype.price;
				article.costPrice = prototype.costPrice;
				article.volume = prototype.volume;
				article.weight = prototype.weight;
				CloneHelper.deepCopy(prototype.articleDimensions, article.articleDimensions);
				article.minimalQty = prototype.minimalQty;
			}
			return article;
		}

		protected Form<Article> createForm() {
			Form<Article> form = new Form<>(true, 4, 110);

			if (isPackage) {
				Object articleSelection = Form.notEmpty(Article.$.packageArticleSelection);
				// Package quantity and article are required fields; the empty string fills the
				// fourth column.
				form.line(Form.notEmpty(Article.$.packageQty), articleSelection, articleSelection, "");
			}
			Object barcode = Settings.get().barcodeNotEmpty.booleanValue() ? Form.notEmpty(Article.$.barcode) : Article.$.barcode;
			ArticleStockQtyFormElement stockQty = new ArticleStockQtyFormElement(Article.$.stockQty);
			if (!isPackage) {
				form.line(Article.$.number, Article.$.name, Article.$.name, Article.$.variant);
				form.line(barcode, stockQty, "", "");
				form.line(new ArticlePartListFormElement(Article.$.parts, ArticleForm.this.editable));
			} else {
				form.line(Article.$.number, Article.$.name, barcode, stockQty);
			}

			if (canHavePrototype) {
				form.line(Article.$.hasPrototype, Article.$.prototypeSelection);
			}
			form.line(new ArticleDimensionsFormElement(Article.$.articleDimensions, ArticleForm.this.editable), new WeightFormElement(Article.$.weight), Article.$.volume, Article.$.minimalQty);
			form.line(Article.$.purchasePrice, Article.$.costPrice, Article.$.uvp, Article.$.price);
			if (canHavePrototype) {
				// Switching the checkbox on selects the last candidate; switching it off clears
				// the selection.
				form.addDependency(Article.$.hasPrototype, (Boolean hasPrototypeValue, Article a) -> hasPrototypeValue.booleanValue() ? new Selection(possiblePrototypes.get(possiblePrototypes.size() - 1), possiblePrototypes) : new Selection(), Article.$.prototypeSelection);	
			}
			// Each dependency below copies one value from the newly selected prototype; when the
			// selection is cleared the article keeps its own value.
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).purchasePrice : a.purchasePrice, Article.$.purchasePrice);
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).uvp : a.uvp, Article.$.uvp);
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).price : a.price, Article.$.price);
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).costPrice : a.costPrice, Article.$.costPrice);
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).volume : a.volume, Article.$.volume);
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).weight : a.weight, Article.$.weight);
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).articleDimensions : a.articleDimensions, Article.$.articleDimensions);
			form.addDependency(Article.$.prototypeSelection, (Selection selection, Article a) -> selection.selectedValue != null ? ((Article)selection.selectedValue).minimalQty : a.minimalQty, Article.$.minimalQty);
			return form;
		}

		@Override
		protected void validate(Article article, List<ValidationMessage> validationMessages) {
			super.validate(article, validationMessages);
			// Packages additionally need a quantity and a chosen article, matching the required
			// fields of the form.
			if (isPackage) {
				Validation.validateNotEmpty(article, validationMessages, Article.$.packageQty);
				Validation.validateNotEmpty(article, validationMessages, Article.$.packageArticleSelection);
			}
		}

		@Override
		protected Article save(Article article) {
			if (canHavePrototype) {
				// The prototype reference is taken from the selection only while the checkbox is
				// set; otherwise it is cleared.
				article.setPrototype(article.hasPrototype.booleanValue() ? (Article) article.prototypeSelection.selectedValue : null);
			}
			if (isPrototype) {
				// When the edited article is itself a prototype, every variant's prototype
				// reference is rebuilt from the saved values.
				list.stream().filter(a -> a.prototype != null && Objects.equals(a.prototype.id, article.id)).forEach(a -> a.setPrototype(article));
			}
			if (isPackage) {
				// A package with no part yet gets one flagged as package part; its first part
				// always holds the chosen article and quantity.
				if (article.parts.isEmpty()) {
					ArticlePart articlePart = new ArticlePart();
					articlePart.isPackage = true;
					article.parts.add(articlePart);
				}
				ArticlePart articlePart = article.parts.get(0);
				articlePart.qty = article.packageQty;
				articlePart.part = (Article.ArticleRef) ViewUtils.view(article.packageArticleSelection.selectedValue, new Article.ArticleRef());
			}

			// New articles are appended; existing ones are overwritten in place so other
			// references to the same object see the change.
			if (isNew) {
				list.add(article);
			} else {
				CloneHelper.deepCopy(article, this.article);
			}
			// Sorted after every save so that variants stay directly behind their prototype,
			// whatever was changed.
			sortArticles(list);
			return this.article;
		}

		@Override
		protected void finished(Article result) {
			// Cached row forms are dropped because adding or removing a row can switch between the
			// wide single-article layout and the compact rows.
			articlesFormElement.clearFormCache();
			articlesFormElement.setValue(list);
		}
	}

	private class AddPackageAction extends Action {
		@Override
		public void run() {
			new ArticleObjectEditor(true).run();
		}
	}

}
