/*
 * Deprecated element showing an article's supplier list as read-only text behind a lookup that
 * opens an editor dialog with a table of suppliers and their minimum quantities. With an empty
 * list, the editor first opens a supplier search and starts only after a supplier is picked,
 * seeding the table with it. The editor edits clones, writes the result back through setValue on
 * save and fires the outer change in finished. Rows are added through a search limited to active
 * suppliers and removed by row index, and both rebuild the table through updateSuppliers.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lish.model.article.ArticleSupplier;
import lish.model.article.ArticleSupplier.SupplierView;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.Search;
import org.minimalj.frontend.Frontend.TableActionListener;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.SearchDialog;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

@Deprecated
public class ArticleSuppliersFormElement extends AbstractFormElement<List<ArticleSupplier>> {

	private final Input<String> input;
	private final Input<String> lookup;
	private List<ArticleSupplier> suppliers;
	
	public ArticleSuppliersFormElement(List<ArticleSupplier> key) {
		super(key);
		this.input = Frontend.getInstance().createTextField(2000, null, null, listener());
		// The text only displays the list; changes come solely from the editor.
		input.setEditable(false);
		this.lookup = Frontend.getInstance().createLookup(input, new ArticleSuppliersEditor());
	}

	@Override
	public void setValue(List<ArticleSupplier> suppliers) {
		this.suppliers = suppliers;
		if (suppliers == null || suppliers.isEmpty()) {
			input.setValue(null);
		} else if (suppliers.size() == 1) {
			// Concatenation turns the rendered value into a String.
			input.setValue(""+suppliers.get(0).render());
		} else {
 			// Example: three suppliers display "3 Lieferanten".
 			input.setValue(suppliers.size() + " Lieferanten");
		}
	}

	@Override
	public List<ArticleSupplier> getValue() {
		return suppliers;
	}

	@Override
	public IComponent getComponent() {
		return lookup;
	}
	
	/**
	 * Wraps the list so it can be edited as a keyed property in a table.
	 */
	public static class ArticlesSuppliersEditModel {
		public static final ArticlesSuppliersEditModel $ = Keys.of(ArticlesSuppliersEditModel.class);
		public final List<ArticleSupplier> suppliers = new ArrayList<>();
	}

	public class ArticleSuppliersEditor extends Editor.SimpleEditor<ArticlesSuppliersEditModel> {
		private TableFormElement<ArticleSupplier> suppliersFormElement;
		/**
		 * Supplier picked before the editor opens; createObject consumes it once and clears it, so
		 * a later run does not add it again.
		 */
		private ArticleSupplier selected;

		@Override
		public void run() {
			// super.run must wait for the pick so createObject sees it; if the search closes
			// without a choice, the editor never opens.
			if (suppliers == null || suppliers.isEmpty()) {
				new AddArticleSupplierAction(supplier -> {
					this.selected = supplier;
					super.run();
				}).run();
			} else {				
				super.run();
			}
		}

		@Override
		protected ArticlesSuppliersEditModel createObject() {
			ArticlesSuppliersEditModel object = new ArticlesSuppliersEditModel();
			if (suppliers != null) {
				// Clones keep a cancelled edit from changing the element's list.
				suppliers.forEach(s -> object.suppliers.add(CloneHelper.clone(s)));
			}
			if (selected != null) {
				object.suppliers.add(selected);
				selected = null;
			}
			return object;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Form<ArticlesSuppliersEditModel> createForm() {
			Form<ArticlesSuppliersEditModel> form = new Form<>(3);
			suppliersFormElement = new TableFormElement<>(ArticlesSuppliersEditModel.$.suppliers, new ArticleSuppliersFormFactory(new AddArticleSupplierAction()), true);
			form.line(suppliersFormElement);
			return form;
		}

		protected class ArticleSuppliersFormFactory implements TableRowFormFactory<ArticleSupplier> {
			private final Action action;

			public ArticleSuppliersFormFactory(Action action) {
				this.action = action;
			}

			@Override
			public Form<ArticleSupplier> create(ArticleSupplier articleSupplier, int row, boolean editable) {
				// Each row's lookup offers a delete action bound to that row's index.
				ActionGroup actionGroup = new ActionGroup("");
				actionGroup.add(new DeleteArticleSupplierAction(row));

				ArticleSupplierFormElement supplierFormElement = new ArticleSupplierFormElement(ArticleSupplier.$.supplier, actionGroup);
				
				Form<ArticleSupplier> form = new Form<>(true, 4, 50);
				form.setIgnoreCaption(row > 0);
				// The supplier element is given three times so it fills three of the four columns,
				// with the minimum quantity in the last.
				form.line(supplierFormElement, supplierFormElement, supplierFormElement, ArticleSupplier.$.minQty);
				return form;
			}

			public IComponent createFooter() {
				// Footer is a clickable text that runs the add action.
				return Frontend.getInstance().createText(action);
			}
		}

		private static class ArticleSupplierFormElement extends AbstractFormElement<SupplierView> {

			private final Input<String> input;
			private final Input<String> lookup;
			private SupplierView supplier;

			public ArticleSupplierFormElement(SupplierView supplier, ActionGroup actionGroup) {
				super(supplier);
				this.input = Frontend.getInstance().createTextField(2000, null, null, listener());
				input.setEditable(false);
				this.lookup = Frontend.getInstance().createLookup(input, actionGroup);
			}

			@Override
			public void setValue(SupplierView supplier) {
				this.supplier = supplier;
				input.setValue(supplier != null ? supplier.render().toString() : null);
			}

			@Override
			public SupplierView getValue() {
				return supplier;
			}

			@Override
			public IComponent getComponent() {
				return lookup;
			}
		}

		@Override
		protected ArticlesSuppliersEditModel save(ArticlesSuppliersEditModel editModel) {
			// Hands the edited list to the outer element; the change event follows in finished.
			ArticleSuppliersFormElement.this.setValue(editModel.suppliers);
			return editModel;
		}
		
		@Override
		protected void finished(ArticlesSuppliersEditModel result) {
			ArticleSuppliersFormElement.this.fireChange();
		}

		public class AddArticleSupplierAction extends Action implements TableActionListener<SupplierView>, Search<SupplierView> {
			private SearchDialog<SupplierView> dialog;
			private final Consumer<ArticleSupplier> finishedListener;

			public AddArticleSupplierAction() {
				this.finishedListener = null;
			}
			
			public AddArticleSupplierAction(Consumer<ArticleSupplier> finishedListener) {
				this.finishedListener = finishedListener;
			}

			@Override
			public void run() {
				// This action serves as both the search source and the row listener of the dialog.
				dialog = new SearchDialog<>(this, "Auswahl Lieferant", new Object[] { SupplierView.$.name, SupplierView.$.firstName }, false, this, List.of());
				Frontend.showDialog(dialog);
			}

			@Override
			public List<SupplierView> search(String searchText) {
				// Matches the search text among persons flagged as suppliers and active.
				return Backend.find(SupplierView.class, By.search(searchText).and(By.field(Person.$.isSupplier, true).and(Person.$.active())));
			}

			@Override
			public void action(SupplierView supplier) {
				Frontend.closeDialog(dialog);
				ArticleSupplier articleSupplier = new ArticleSupplier();
				articleSupplier.supplier = supplier;
				// Without a listener the supplier joins the open editor's table; with one it goes
				// back to run to seed a new editor.
				if (finishedListener == null) {
					getObject().suppliers.add(articleSupplier);
					updateSuppliers();
				} else {
					finishedListener.accept(articleSupplier);
				}
			}
		}

		public class DeleteArticleSupplierAction extends Action {
			private final int row;

			public DeleteArticleSupplierAction(int row) {
				this.row = row;
			}

			@Override
			public void run() {
				// The index is the one the row form was built with, so rows must be rebuilt after
				// each removal.
				getObject().suppliers.remove(row);
				updateSuppliers();
			}
		}

		private void updateSuppliers() {
			// Clearing the cache forces new row forms, so each delete action gets its current row
			// number.
			suppliersFormElement.clearFormCache();
			suppliersFormElement.setValueAndFireChange(getObject().suppliers);
		}
	}

}
