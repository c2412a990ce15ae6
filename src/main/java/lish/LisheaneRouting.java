/*
 * Maps URL route names to pages and back for the web frontend. Each order type and each person
 * type gets a plural route for its table page and a singular route whose page is built from a
 * numeric id read from the backend. Articles, codes, accounts, business years, stock quantities
 * and the reports get routes of their own. The plural names are derived by the static plural
 * helper.
 */
package lish;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.common.CodesTablePage;
import lish.frontend.finance.AccountTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.BusinessYearTablePage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.order.OrderBasePage;
import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.article.ArticleView;
import lish.model.order.OrderBase;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;
import lish.report.StockAbcReportPage;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.DashboardPage;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;

public class LisheaneRouting extends Routing {

	/**
	 * Static and shared by all instances: maps each registered order class to its singular route
	 * name, for example Sale to "sale".
	 */
	private static final Map<Class<?>, String> orderClasses = new HashMap<>();
	
	public LisheaneRouting() {
		// The dashboard route resolves to whatever default page the application creates, cast to
		// DashboardPage.
		register("dashboard", DashboardPage.class, s -> (DashboardPage) Application.getInstance().createDefaultPage());
		
		register("files", FileTablePage.class);
		

		registerOrder("sale", Sale.class, SaleTablePage.class);
		registerOrder("purchase", Purchase.class, PurchaseTablePage.class);
		registerOrder("bill", Bill.class, BillTablePage.class);
		registerOrder("delivery", Delivery.class, DeliveryTablePage.class);
		registerOrder("intake", Intake.class, IntakeTablePage.class);
		registerOrder("invoice", Invoice.class, InvoiceTablePage.class);
		registerOrder("offer", Offer.class, OfferTablePage.class);
		registerOrder("reminder", Reminder.class, ReminderTablePage.class);

		registerPerson("person", PersonTablePage.PagePersonType.persons);
		registerPerson("customer", PersonTablePage.PagePersonType.customers);
		registerPerson("supplier", PersonTablePage.PagePersonType.suppliers);

		register("articles", ArticleTablePage.class);
		// Articles are addressed by articleId; a lookup loads the views for that id and opens the
		// first one, or gives null when none is found.
		register("article", ArticlePage.class, page -> page.getArticleView().articleId.toString(), id -> {
			List<ArticleView> articles = (List<ArticleView>) Backend.execute(new ArticleLoader(Integer.parseInt(id)));
			return articles != null && !articles.isEmpty() ? new ArticlePage(articles.get(0), List.of()) : null;
		}, "articles");

		register("codes", CodesTablePage.class);
		// Accounts and business years pass "codes" as the final argument, the same way the
		// singular routes pass their plural route.
		register("accounts", AccountTablePage.class, "codes");
		register("businessYears", BusinessYearTablePage.class, "codes");

		register("quantities", StockQtyTablePage.class);
		
		register("balanceReport", BalanceReportPage.class);
		register("profitLoss", ProfitLossReportPage.class);

		register("saleReportPage", SaleReportPage.class);
		register("saleAbcReportPage", SaleAbcReportPage.class);
		
		register("stockAbcReportPage", StockAbcReportPage.class);
	}

	/**
	 * For "sale" this registers "sales" for the table page and "sale" for the detail page, whose
	 * id comes from getOrderId and is read back with Backend.read; a missing order gives null and
	 * a non-numeric id throws NumberFormatException.
	 */
	public <T, P extends Page> void registerOrder(String base, Class<? extends OrderBase<?, ?>> clazz, Class<? extends TablePage<?>> tablePageClass) {
		String plural = plural(base);
		register(plural, tablePageClass);
		register(base, OrderBasePage.class, page -> page.getOrderId(), id -> {
			OrderBase<?, ?> order = (OrderBase<?, ?>) Backend.read(clazz, Integer.valueOf(id));
			return order != null ? order.createPage(List.of()) : null;
		}, plural);
		// Writing into the static map on each construction overwrites the same keys with the same
		// values.
		orderClasses.put(clazz, base);
	}

	/**
	 * The three person routes share PersonTablePage and PersonPage and differ only in the
	 * PagePersonType handed to them; all three detail routes read the id as a plain Person.
	 */
	public <T, P extends Page> void registerPerson(String base, PersonTablePage.PagePersonType pagePersonType) {
		String plural = plural(base);
		register(plural, PersonTablePage.class, id -> new PersonTablePage(pagePersonType));
		register(base, PersonPage.class, page -> page.getPersonId(pagePersonType), id -> {
			Person person = (Person) Backend.read(Person.class, Integer.valueOf(id));
			return person != null ? new PersonPage(person) : null;
		}, plural);
	}

	/**
	 * Minimal English plural: "delivery" becomes "deliveries", a name already ending in "s" stays
	 * the same, and otherwise "s" is appended, so "sale" becomes "sales". A null argument throws
	 * NullPointerException.
	 */
	public static String plural(String singular) {
		if (singular.endsWith("y")) {
			return singular.substring(0, singular.length() - 1) + "ies";	
		} else if (singular.endsWith("s")) {
			return singular;
		} else {
			return singular + "s";
		}
	}
	
}
