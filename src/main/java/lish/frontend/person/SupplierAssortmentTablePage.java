/*
 * Lists the supplier assortments of one person, which it finds with a backend query on the
 * assortment's supplier field. Each row shows date, name, currency and catalog version, and
 * picking a row opens an article table page for that assortment.
 */
package lish.frontend.person;

import java.util.List;

import lish.model.article.SupplierAssortment;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.repository.query.By;

public class SupplierAssortmentTablePage extends TableDetailPage<SupplierAssortment> {
	final private Person person;
	
	public SupplierAssortmentTablePage(Person person) {
		this.person = person;
	}
	
	@Override
	protected Page getDetailPage(SupplierAssortment object) {
		return new SupplierArticleTablePage(object);
	}

	protected Object[] getColumns() {
		return new Object[] { SupplierAssortment.$.dateTime, SupplierAssortment.$.name, SupplierAssortment.$.currency, SupplierAssortment.$.catalogVersion };
	}

	protected List<SupplierAssortment> load() {
		// The person given to the constructor is the filter value, so only assortments whose
		// supplier matches it are loaded.
		return Backend.find(SupplierAssortment.class, By.field(SupplierAssortment.$.supplier, person));
	}

}
