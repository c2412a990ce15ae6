/*
 * Shows the articles of the one supplier assortment passed to the constructor, in number,
 * description, barcode and price columns. load asks the backend for articles whose assortment
 * field equals that assortment, and getTableActions returns an empty list.
 */
package lish.frontend.person;

import static lish.model.article.SupplierAssortmentArticle.$;

import java.util.ArrayList;
import java.util.List;

import lish.model.article.SupplierArticle;
import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

public class SupplierArticleTablePage extends TablePage<SupplierAssortmentArticle> {
	
	/**
	 * Fixed at construction and used as the filter of every load.
	 */
	private final SupplierAssortment supplierAssortment;

	public SupplierArticleTablePage(SupplierAssortment supplierAssortment) {
		this.supplierAssortment = supplierAssortment;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { $.number, $.description, $.barcode, $.price };
	}

	@Override
	protected List<SupplierAssortmentArticle> load() {
		return Backend.find(SupplierAssortmentArticle.class, By.field($.supplierAssortment, supplierAssortment));
	}
	
	@Override
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		return actions;
	}

	private static class AddSupplierArticleAction extends AbstractObjectAction<SupplierArticle> {
		@Override
		public void run() {
		}
	}
	
}
