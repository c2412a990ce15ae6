/*
 * Edits an article's list of supplier articles through a read-only summary field with a lookup
 * that opens an editor. The editor copies the current list into an edit model and shows one table
 * row per entry, with supplier, key, minimum quantity, currency and price. Saving writes the list
 * back through setValue, and finished then fires a change on this element. When the list is empty,
 * opening the editor first asks for a supplier. Add and delete actions change the edit model and
 * rebuild the table.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.article.ArticleSupplier.SupplierView;
import lish.model.article.SupplierArticle;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.Search;
import org.minimalj.frontend.Frontend.TableActionListener;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.editor.SearchDialog;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class SupplierArticlesFormElement extends AbstractFormElement<List<SupplierArticle>> {
	private final Input<String> input;
	private final Input<String> lookup;
	private List<SupplierArticle> suppliers;
		
	public SupplierArticlesFormElement(List<SupplierArticle> key) {
		super(key);
		input = Frontend.getInstance().createReadOnlyTextField();
		input.setEditable(false);
		lookup = Frontend.getInstance().createLookup(input, new SupplierArticlesEditor());
	}

	@Override
	public void setValue(List<SupplierArticle> suppliers) {
		// Null becomes an empty list, so getValue and the editor get a list; the parameter is
		// reassigned too, so the lines below use that same list.
		this.suppliers = suppliers = suppliers != null ? suppliers : new ArrayList<>();
		if (this.suppliers.isEmpty()) {
			input.setValue(null);
		} else {
			// Counts entries that differ by equals. A count of one shows the first entry's
			// rendered supplier, and three distinct entries show "3 Lieferanten".
			long distinctSuppliers = suppliers.stream().distinct().count();
			if (distinctSuppliers == 1) {
				input.setValue("" + suppliers.get(0).supplier.render());
			} else {
				input.setValue(distinctSuppliers + " Lieferanten");
			}
		}
	}
	
	@Override
	public List<SupplierArticle> getValue() {
		return suppliers;
	}

	@Override
	public IComponent getComponent() {
		return lookup;
	}
	
	public static class ArticlesSuppliersEditModel {
	    public static final ArticlesSuppliersEditModel $ = Keys.of(ArticlesSuppliersEditModel.class);
		
		public final List<SupplierArticle> supplierArticles = new ArrayList<>();
	}
	
	public class SupplierArticlesEditor extends SimpleEditor<ArticlesSuppliersEditModel> {
		private TableFormElement<SupplierArticle> tableFormElement;
		/**
		 * A supplier article picked before the editor opens; createObject adds it once and then
		 * clears it.
		 */
		private SupplierArticle selected;
		
		
		@Override
		public void run() {
			// super.run is called only from the listener, so the editor opens only after a
			// supplier is picked in the search dialog.
			if (suppliers == null || suppliers.isEmpty()) {
				// no supplier yet: let the user pick one before opening the editor
				new AddSupplierArticleAction(supplier -> {
					selected = supplier;
					super.run();
				}).run(); 
			} else {
				super.run();
			}
		}

		@Override
		protected ArticlesSuppliersEditModel createObject() {
			ArticlesSuppliersEditModel editModel = new ArticlesSuppliersEditModel();
			// Entries are cloned, so table edits stay in the edit model until save writes the list
			// back.
			suppliers.forEach(s -> editModel.supplierArticles.add(CloneHelper.clone(s)));
			if (selected != null) {
				editModel.supplierArticles.add(selected);
				selected = null;
			}
			return editModel;
		}
		
		@Override
		protected Form<ArticlesSuppliersEditModel> createForm() {
			Form<ArticlesSuppliersEditModel> form = new Form<>(true, 1, 400);
			// The footer's add action has no listener, so a supplier picked there is appended to
			// the edit model directly.
			tableFormElement = new TableFormElement<>(ArticlesSuppliersEditModel.$.supplierArticles, new SupplierArticlesFormFactory(new AddSupplierArticleAction()), true);
			form.line(tableFormElement);
			return form;
		}
		
		@Override
		public int getHeight() {
			return 250;
		}

		protected class SupplierArticlesFormFactory implements TableRowFormFactory<SupplierArticle> {
			private final Action action;

			public SupplierArticlesFormFactory(Action action) {
				this.action = action;
			}
			
			@Override
			public Form<SupplierArticle> create(SupplierArticle supplierArticle, int row, boolean editable) {
				ActionGroup actionGroup = null;
				// Delete is offered only when there is more than one row, so the last supplier
				// cannot be removed; without an action group the supplier element shows its plain
				// text field.
				if (getObject().supplierArticles.size() > 1) {
					actionGroup = new ActionGroup("");
					actionGroup.add(new DeleteSupplierArticleAction(row));
				}
				SupplierFormElement supplierFormElement = new SupplierFormElement(SupplierArticle.$.supplier, actionGroup);
				FormElementList elements = new FormElementList();
				elements
					.add(supplierFormElement, 6)
					.add(SupplierArticle.$.supplierKey, 3)
					.add(SupplierArticle.$.minQty, 2)
					.add(new CurrencyFormElement(SupplierArticle.$.currency), 2)
					.add(SupplierArticle.$.price, 3);

				// Column width is 200 divided by the element count using integer division; the
				// five elements here give 40 each.
				Form<SupplierArticle> form = new Form<>(true, elements.size(), 200 / elements.size());
				// Only the first row shows captions.
				form.setIgnoreCaption(row > 0);
				form.line(elements.toArray());
				return form;
			}

			@Override
			public IComponent createFooter() {
				return Frontend.getInstance().createText(action);
			}
		}
		
		private static class SupplierFormElement extends AbstractFormElement<SupplierView> {
			private final Input<String> input;
			private final Input<String> lookup;
			private SupplierView supplier;

			public SupplierFormElement(SupplierView supplier, ActionGroup actionGroup) {
				super(supplier);
				// The field shows the rendered supplier and stays read-only; the lookup wrapping
				// it carries the delete action when one is given.
				input = Frontend.getInstance().createTextField(2000, null, null, listener());
				input.setEditable(false);
				if (actionGroup != null) {
					lookup = Frontend.getInstance().createLookup(input, actionGroup);
				} else {
					lookup = null;
				}
			}

			@Override
			public String getCaption() {
				return Resources.getString("Supplier");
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
				return lookup != null ? lookup : input;
			}
		}

		/**
		 * Writes the edited list back through the outer element's setValue, which also recomputes
		 * the summary text.
		 */
		@Override
		protected ArticlesSuppliersEditModel save(ArticlesSuppliersEditModel editModel) {
			SupplierArticlesFormElement.this.setValue(editModel.supplierArticles);
			return editModel;
		}
		
		/**
		 * Fires the outer element's change so the enclosing form picks up the new list.
		 */
		@Override
		protected void finished(ArticlesSuppliersEditModel result) {
			SupplierArticlesFormElement.this.fireChange();
		}
		
    	public class AddSupplierArticleAction extends Action implements TableActionListener<SupplierView>, Search<SupplierView> {
    		private SearchDialog<SupplierView> dialog;
    		private final Consumer<SupplierArticle> finishedListener;
		    
		    public AddSupplierArticleAction() {
		    	this.finishedListener = null;
			}
		    
		    public AddSupplierArticleAction(Consumer<SupplierArticle> finishedListener) {
		    	this.finishedListener = finishedListener;
		    }
			
			@Override
			public void run() {
				// The search dialog shows a single column with each supplier's display name.
				dialog = new SearchDialog<>(this, Resources.getString("supplier"), new Object[] { SupplierView.$.getDisplayName() }, false, this, List.of());
				Frontend.showDialog(dialog);
			}

			@Override
			public List<SupplierView> search(String searchText) {
		
				// Only active persons flagged as suppliers are matched against the search text.
				return Backend.find(SupplierView.class, By.search(searchText).and(By.field(Person.$.isSupplier, true).and(Person.$.active())));
			}

			@Override
			public void action(SupplierView supplier) {
				Frontend.closeDialog(dialog);
				SupplierArticle supplierArticle = new SupplierArticle();
				supplierArticle.supplier = supplier;
				// A new entry takes its currency from the settings.
				supplierArticle.currency = Settings.get().currency;
				// The footer action has no listener, so it appends to the open edit model and
				// rebuilds the table. The action built in run instead hands the new entry to its
				// listener, which stores it before the editor opens.
				if (finishedListener == null) {
					getObject().supplierArticles.add(supplierArticle);
					updateSuppliers();
				} else {
					finishedListener.accept(supplierArticle);
				}
			}
		}

		public class DeleteSupplierArticleAction extends Action {
		    private final int row;
		    
		    public DeleteSupplierArticleAction(int row) {
		    	this.row = row;
			}
		    
		    @Override
		    protected String getResourceName() {
		    	return "DeleteObjectAction";
		    }

			@Override
			public void run() {
				// Removes by the row index given to the factory when the row form was built.
				getObject().supplierArticles.remove(row);
 				updateSuppliers();
			}
		}
		
		private void updateSuppliers() {
        	// Clearing the form cache makes rows be recreated, so their row indexes and delete
        	// availability match the changed list before the value is set and the change fired.
        	tableFormElement.clearFormCache();
        	tableFormElement.setValueAndFireChange(getObject().supplierArticles);
		}
	}

}
