/*
 * Lists every code table the current user may open, grouped by category, and opens the chosen
 * table page on selection. The list is rebuilt on each load: fixed article, person and sale
 * entries come first. Finance entries follow only when accounting is not external. User and
 * department entries are added only for admins in a single-tenant setup using the application's
 * own authentication. Common entries come next, then whatever each plugin contributes. Every entry
 * carries a freshly created page instance, which action shows.
 */
package lish.frontend.common;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import lish.Lisheane;
import lish.LisheaneAuthentication;
import lish.frontend.admin.DepartmentTablePage;
import lish.frontend.article.ArticleBrandTablePage;
import lish.frontend.article.ArticleGroupTablePage;
import lish.frontend.article.ArticleUnitTablePage;
import lish.frontend.article.DeliveryConditionTablePage;
import lish.frontend.article.SalesCategoryTablePage;
import lish.frontend.article.StockTablePage;
import lish.frontend.article.TariffTablePage;
import lish.frontend.finance.AccountTablePage;
import lish.frontend.finance.BusinessYearTablePage;
import lish.frontend.finance.DiscountTablePage;
import lish.frontend.finance.DunningLevelTablePage;
import lish.frontend.finance.VatMethodTablePage;
import lish.frontend.finance.VatTablePage;
import lish.frontend.finance.VatValueTablePage;
import lish.frontend.person.ContactTagTablePage;
import lish.frontend.person.PersonRelationTypeTablePage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.person.SalutationTablePage;
import lish.frontend.person.TitleTablePage;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleUnit;
import lish.model.article.SalesCategory;
import lish.model.article.Tariff;
import lish.model.common.CodeClass;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.finance.Discount;
import lish.model.finance.DunningLevel;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.person.ContactTag;
import lish.model.person.Person;
import lish.model.person.PersonRelationType;
import lish.model.sale.DeliveryCondition;
import lish.model.stock.Stock;
import lish.plugin.LisheanePlugin;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Code;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class CodesTablePage extends TablePage<CodeClass> {

	private final List<LisheanePlugin> plugins;

	public CodesTablePage() {
		// Assumes the running application is a Lisheane. The plugin list is captured once at
		// construction and reused on every load.
		this.plugins = ((Lisheane) Application.getInstance()).getPlugins();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { CodeClass.$.codeCategory, CodeClass.$.name };
	}

	@Override
	protected List<CodeClass> load() {
		List<CodeClass> codeClasses = new ArrayList<>();

		// Each entry pairs a category, the entity class and a new page instance, so every page
		// constructor runs again on each load.
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.article, ArticleGroup.class, new ArticleGroupTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.article, SalesCategory.class, new SalesCategoryTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.article, ArticleBrand.class, new ArticleBrandTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.article, ArticleUnit.class, new ArticleUnitTablePage()));

		// Entries that are not built from a code class pass the simple class name and a resource
		// title instead.
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.person, Person.class.getSimpleName(), Resources.getString("PersonTablePage"),
				new PersonTablePage(PersonTablePage.PagePersonType.persons)));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.person, Salutation.class, new SalutationTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.person, Title.class, new TitleTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.person, PersonRelationType.class, new PersonRelationTypeTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.person, ContactTag.class, new ContactTagTablePage()));

		codeClasses.add(new CodeClass(CodeClass.CodeCategory.sale, Tariff.class, new TariffTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.sale, DeliveryCondition.class, new DeliveryConditionTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.sale, Discount.class, new DiscountTablePage()));

		// When accounting is external, the finance code tables are left out entirely.
		if (!Settings.get().externalAccounting()) {
			codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, BusinessYear.class, new BusinessYearTablePage()));
			codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, Account.class, new AccountTablePage()));
			codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, Vat.class, new VatTablePage()));
			codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, VatValue.class, new VatValueTablePage()));
			codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, VatMethod.class, new VatMethodTablePage()));
			codeClasses.add(new CodeClass(CodeClass.CodeCategory.finance, DunningLevel.class, new DunningLevelTablePage()));
		}

		// User and department entries need the admin role, a single-tenant repository and
		// LisheaneAuthentication. Other authentication types get neither entry.
		if (Subject.currentHasRole("admin")) {
			if (!LisheaneRepository.isMultiTenant()) {
				if (Backend.getInstance().getAuthentication() instanceof LisheaneAuthentication) {
					Page page = ((LisheaneAuthentication)Backend.getInstance().getAuthentication()).getUserTablePage();
					// The user page is optional, and the department entry is still added when it
					// is null.
					if (page != null) {
						// User.class is cast through a raw Class to fit the constructor's
						// Code-class parameter.
						codeClasses.add(new CodeClass(CodeClass.CodeCategory.common, (Class<? extends Code>) (Class) User.class, page));
					}
					codeClasses.add(new CodeClass(CodeClass.CodeCategory.common, Department.class, new DepartmentTablePage()));
				}
			}
		}
		// Stocks and currencies are listed for every user, regardless of role.
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.common, Stock.class.getSimpleName(), Resources.getString("Stocks"),
				new StockTablePage()));

		codeClasses.add(new CodeClass(CodeClass.CodeCategory.common, Currency.class.getSimpleName(), Resources.getString("currencies"),
				new ExchangeRateTablePage()));

		codeClasses.add(new CodeClass(CodeClass.CodeCategory.common, TextTemplate.class, new TextTemplateTablePage()));
		codeClasses.add(new CodeClass(CodeClass.CodeCategory.common, Numbering.class, new NumberingTablePage()));

		// Plugin entries come last, in plugin order.
		this.plugins.forEach(p -> codeClasses.addAll(p.getCodeClasses()));

		return codeClasses;
	}

	@Override
	public void action(CodeClass codeClass) {
		// Shows the page instance that was created when the list was loaded.
		Frontend.show(codeClass.getPage());
	}

}
