/*
 * Boots and configures the web application: it discovers LisheanePlugin implementations through
 * ServiceLoader and lets them extend or replace nearly every hook. Plugins may add resource
 * bundles, nest the HTTP handler, be notified of completed transactions, answer searches, add
 * navigation entries, supply the repository, print orders and add file imports. Where a plugin
 * answers first (repository, print, search), the built-in behaviour is the fallback. Backend start
 * runs in a fixed order: plugin backend init, creation of the single tenant with its users on
 * first start, data preparation, then plugin data init.
 */
package lish;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import lish.backend.common.CreateTenantTransaction;
import lish.backend.dev.TanzshopDataCreator;
import lish.backend.sync.ArticleImport;
import lish.backend.sync.ArticleXlsxImport;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.PersonImport;
import lish.backend.sync.VcardImport;
import lish.backend.sync.finance.Camt53Import;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.admin.AboutAction;
import lish.frontend.admin.OrderPrintFormatEditor;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.common.CodesTablePage;
import lish.frontend.common.ForgotPasswordAction;
import lish.frontend.finance.AccountTrxTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.frontend.sync.AttachementTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.admin.Department;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.ArticlePriceReduction;
import lish.model.article.Assortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.common.Audit;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Sync;
import lish.model.common.SyncSimple;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxText;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.hr.Employee;
import lish.model.order.Email;
import lish.model.order.OrderBase;
import lish.model.person.Contact;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationType;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.stock.Relocation;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.plugin.LisheaneAuthenticationPlugin;
import lish.plugin.LisheanePlugin;
import lish.report.LisheaneDocumentHttpHandler;
import lish.report.OrderPdfGenerator;
import lish.repository.LisheaneRepository;
import lish.tango.TangoRpcHttpHandler;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.frontend.impl.web.WebApplication;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.security.Authentication;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.MultiResourceBundle;
import org.minimalj.util.resources.Resources;

public class Lisheane extends WebApplication {

	/**
	 * Filled once in the constructor in ServiceLoader discovery order; that order decides which
	 * plugin wins in the first-answer loops and how HTTP handlers nest.
	 */
	protected final List<LisheanePlugin> plugins = new ArrayList<>();
	
	public Lisheane() {
		// Set before the plugins are loaded, so anything they do while being instantiated already
		// sees de_CH as the default locale.
		Locale.setDefault(new Locale("de", "CH"));

		ServiceLoader.load(LisheanePlugin.class).iterator().forEachRemaining(plugins::add);
	}

	@Override
	public ResourceBundle getResourceBundle(Locale locale) {
		// The application's own bundles come first, then each plugin's in plugin order; the list
		// returned here must accept additions because addAll is called on it.
		List<ResourceBundle> resourceBundles = loadResourceBundles(locale, getClass());
		plugins.forEach(plugin -> resourceBundles.addAll(plugin.getResourceBundle(locale)));
		return new MultiResourceBundle(resourceBundles);
	}
	
	@Override
	public InputStream getIcon() {
		return getClass().getResourceAsStream("/lisheane_icon.png");
	}

	@Override
	public Class<?>[] getEntityClasses() {
		return new Class<?>[] { 
				Article.class, BusinessYear.class, 
				// Accounting
				AccountTrx.class, AccountStornoTrx.class, AccountTrxText.class, BankAccount.class, AccountConfiguration.class, 
				Stock.class, StockQty.class, StockTrx.class, Delivery.class, Purchase.class, 
				Offer.class, Relocation.class, 
				// Config
				Settings.class, VatValue.class, VatMethod.class,
				Contact.class, TextTemplate.class, Audit.class, 
				PersonRelation.class, PersonRelationType.class,
				Numbering.class, Assortment.class, 
				ExchangeRate.class, Sync.class, SyncSimple.class, ArticlePriceReduction.class, 
				SupplierAssortmentArticle.class, 

				Intake.class, Relocation.class, 
				Invoice.class, Bill.class, 
				Employee.class, Reminder.class, 
				Salutation.class, Title.class,

				OrderPrintFormat.class,
				Email.class, 
				
				User.Favorite.class
		};
	}

	/**
	 * The "auditing" setting defaults to "true", so the full TangoRpcHttpHandler is used unless
	 * the setting is present with another value; anything but exactly "true" selects the No
	 * variant.
	 */
	protected MjHttpHandler createTangoRpcHttpHandler() {
		if ("true".equals(Configuration.get("auditing", "true"))) {
			return new TangoRpcHttpHandler();
		} else {
			return new TangoRpcHttpHandler.NoTangoRpcHttpHandler();
		}
	}
	
	@Override
	protected MjHttpHandler createHttpHandler() {
		// Each plugin receives the handler built so far and returns the handler that takes its
		// place, so the last discovered plugin produces the outermost handler.
		MjHttpHandler httpHandler = new LisheaneDocumentHttpHandler(createTangoRpcHttpHandler());
		for (LisheanePlugin plugin : plugins) {
			httpHandler = plugin.createHttpHandler(httpHandler);
		}
		return httpHandler;
	}

	@Override
	public void transactionCompleted(Transaction<?> transaction) {
		plugins.forEach(p -> p.transactionCompleted(transaction));
	}

	@Override
	public AuthenticatonMode getAuthenticatonMode() {
		return AuthenticatonMode.REQUIRED;
	}

	@Override
	public Authentication createAuthentication() {
		// Startup fails with IllegalStateException when no plugin provides an Authentication,
		// because the mode above is REQUIRED.
		return LisheaneAuthenticationPlugin.getAuthentication(plugins).orElseThrow(() -> new IllegalStateException("Keine Authentication konfiguriert"));
	}

	@Override
	public Page createDefaultPage() {
		return new LisheaneStartPage();
	}

	@Override
	public boolean hasSearch() {
		// Search is offered only while someone is logged in.
		return Subject.getCurrent() != null;
	}

	@Override
	public void search(String query) {
		// The first plugin that returns true consumes the query; only if none does is the generic
		// search page shown.
		for (LisheanePlugin plugin : plugins) {
			if (plugin.search(query)) return;
		}
		
		new LisheaneSearchPage(query).showTableOrDetail(true);
	}

	/**
	 * Declaration order is the order in which the groups appear in the navigation; hr and data get
	 * entries only from plugins.
	 */
	public enum NavigationGroup {
		sale, stock, purchase, accounting, hr, data, admin, user
	}
	
	@Override
	public List<Action> getNavigation() {
		// Top-level group with no name; only its items are returned.
		ActionGroup actions = new ActionGroup(null);
		if (Subject.getCurrent() == null) {
			// In single-tenant mode an anonymous visitor gets an empty navigation.
			if (LisheaneRepository.isMultiTenant()) {
				actions.add(Backend.getInstance().getAuthentication().getLoginAction());
				LisheaneAuthenticationPlugin.getTenantCreator(plugins).ifPresent(actions::add);
				actions.add(new ForgotPasswordAction());
				// Requires the configured authentication to implement LisheaneAuthentication,
				// otherwise this cast throws ClassCastException; the demo entry is optional and
				// sits behind a separator.
				Action demoLoginAction = ((LisheaneAuthentication) Backend.getInstance().getAuthentication()).getDemoLoginAction();
				if (demoLoginAction != null) {
					actions.addSeparator();
					actions.add(demoLoginAction);
				}
			}
		} else {
			actions.add(new PageAction(createDefaultPage(), Resources.getString("Start")));

			actions.add(new ArticleTablePage());
	
			for (NavigationGroup navigationGroup : NavigationGroup.values()) {
				createNavigationGroup(actions, navigationGroup);
			}
		}
		return actions.getItems();
	}

	private void createNavigationGroup(ActionGroup navigation, NavigationGroup navigationGroup) {
		// The group label is the localized text of the enum constant.
		String actionGroupName = EnumUtils.getText(navigationGroup);
		ActionGroup actions = new ActionGroup(actionGroupName);
		
		switch (navigationGroup) {
		case sale -> addNavigationSaleActions(actions);
		case stock -> addNavigationStockActions(actions);
		case purchase -> addNavigationPurchaseActions(actions);
		case accounting -> addNavigationAccountingActions(actions);
		case admin -> addNavigationAdminActions(actions);
		case user -> addNavigationUserActions(actions);
		default -> {
			// do nothing
		}
		}
		// A plugin may return a different group than it received; the returned one is passed to
		// the next plugin and is what gets added.
		for (LisheanePlugin plugin : plugins) {
			actions = plugin.addNavigationActions(navigationGroup, actions);
		}
		// Groups that stay empty, for example because the user lacks the role, are left out of the
		// menu entirely.
		if (!actions.getItems().isEmpty()) {
			navigation.add(actions);
		}
	}

	protected void addNavigationSaleActions(ActionGroup actions) {
		if (Subject.currentHasRole("sale")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.customers));
			actions.add(new OfferTablePage());
			actions.add(new SaleTablePage());
		}
	}
	
	protected void addNavigationStockActions(ActionGroup actions) {
		if (Subject.currentHasRole("stock")) {
			actions.add(new StockQtyTablePage());
			actions.add(new DeliveryTablePage());
			actions.add(new IntakeTablePage());
		}
	}
	
	protected void addNavigationPurchaseActions(ActionGroup actions) {
		if (Subject.currentHasRole("purchase")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.suppliers));
			actions.add(new PurchaseTablePage());
		}
	}
	
	protected void addNavigationAccountingActions(ActionGroup actions) {
		if (Subject.currentHasRole("accounting")) {
			actions.add(new InvoiceTablePage());
			// Reminders are listed only in dev mode.
			if (Configuration.isDevModeActive()) {
				actions.add(new ReminderTablePage());
			}
			// Uses the text under the key "BillTablePage.action" as the entry label instead of the
			// page's own title.
			actions.add(new BillTablePage(), Resources.getString(BillTablePage.class.getSimpleName() + ".action"));
			// Both reports are wrapped so they are only shown when a business year is available.
			actions.add(new BalanceReportPage.BusinessYearMandatoryAction(new BalanceReportPage()));
			actions.add(new BalanceReportPage.BusinessYearMandatoryAction(new ProfitLossReportPage()));
			actions.add(new AccountTrxTablePage());
		}
	}

	protected void addNavigationAdminActions(ActionGroup actions) {
		actions.add(new SettingsEditor());
		actions.add(new OrderPrintFormatEditor());
		
		actions.add(new CodesTablePage());

		actions.add(new AttachementTablePage());
		actions.add(new FileTablePage());
		
		actions.add(new AboutAction());

		// The demo data action runs the TanzshopDataCreator as a backend transaction and exists
		// only in dev mode.
		if (Configuration.isDevModeActive()) {
			actions.add(new Action("Demo Daten") {
				@Override
				public void run() {
					Backend.execute(new TanzshopDataCreator());
				}
			});
		}
	}
	
	/**
	 * Empty hook; the user group is filled only by plugins or by subclasses overriding this
	 * method.
	 */
	protected void addNavigationUserActions(ActionGroup actions) {}

	@Override
	public Routing createRouting() {
		return new LisheaneRouting();
	}

	@Override
	public void initFrontend() {
		// Applied before the plugins' frontend init so they see this setting.
		Configuration.set("MjDateLocale", "DE");
		
		plugins.forEach(LisheanePlugin::initFrontend);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Repository createRepository() {
		// The first plugin that returns a non-null repository is used as is and the defaults below
		// are skipped.
		for (LisheanePlugin plugin : plugins) {
			Repository repository = plugin.createRepository(this);
			if (repository != null) {
				return repository;
			}
		}
		
		// The in-memory repository is loaded by reflection so it is used only when its class is on
		// the classpath; when it is missing, a ClassNotFoundException selects the
		// LisheaneRepository instead.
		try {
			Class<? extends DataSource> clazz = (Class<? extends DataSource>) Class.forName("org.minimalj.repository.memory.InMemoryRepository");
			return (Repository) clazz.getConstructor(Model.class).newInstance(this);
		} catch (ClassNotFoundException e) {
			return new LisheaneRepository(this);
		} catch (Exception e) {
			// Any other reflective failure (constructor missing, instantiation error) aborts
			// startup.
			throw new RuntimeException("Memory DB konnte nicht erzeugt werden", e);
		}
	}

	@Override
	public void initBackend() {
		if (!LisheaneRepository.isMultiTenant() && Configuration.isDevModeActive()) {
		}

		// Plugins initialize their backend before any tenant or data is created.
		plugins.forEach(LisheanePlugin::initBackend);

		if (!LisheaneRepository.isMultiTenant()) {
			// The intersection cast makes the method reference a Transaction that is also
			// Serializable.
			Backend.execute((Transaction<Void> & Serializable) this::createTheTenant);
		}
		
		// Data preparation runs after tenant creation in both single- and multi-tenant mode, and
		// plugins get initData only after that.
		Backend.execute(new LisheaneRepository.PrepareDataTransaction());
		plugins.forEach(LisheanePlugin::initData);
	}

	private Void createTheTenant() {
		// An empty Settings table marks the first start; on every later start nothing is created
		// again.
		if (Backend.getInstance().getRepository().count(Settings.class, By.ALL) == 0) {
			// The id of the newly created tenant is what the users below are stored under.
			int tenant = new CreateTenantTransaction(100, "Firma").execute();
			((LisheaneRepository) Backend.getInstance().getRepository()).executeAsTenant(() -> {
				// Both users are inserted while executing as the new tenant, so they belong to it.
				createTheUser();
				createDevUser();
			}, tenant);
		}
		return null;
	}

	/**
	 * Creates the administrator login with only the admin role, every Department code and
	 * passwordChanged already set; the id returned by insert is written back into the object.
	 */
	protected void createTheUser() {
		User user = new User();
		user.login = LisheaneAuthentication.ADMIN_LOGIN;
		user.password.setPassword("123456".toCharArray());
		user.roles.add(new UserRole(LisheaneAuthentication.ROLE_ADMIN));
		user.departments = Codes.get(Department.class);
		user.passwordChanged = true;
		user.id = (Integer) Backend.getInstance().getRepository().insert(user);
	}

	protected void createDevUser() {
		// Only in dev mode: a second login holding every role from ALL_USER_ROLES and every
		// department.
		if (Configuration.isDevModeActive()) {
			User user = new User();
			user.login = "Dev";
			user.password.setPassword("1234".toCharArray());
			user.roles = LisheaneAuthentication.ALL_USER_ROLES;
			user.departments = Codes.get(Department.class);
			user.passwordChanged = true;
			user.id = (Integer) Backend.getInstance().getRepository().insert(user);
		}
	}
	
	public byte[] print(OrderBase<?, ?> order) {
		// The first plugin that returns non-null bytes supplies the document; otherwise the
		// built-in PDF generator is used.
		for (LisheanePlugin plugin : plugins) {
			byte[] print = plugin.print(order);
			if (print != null) {
				return print;
			}
		}
		return new OrderPdfGenerator().print(order);
	}
	
	public List<FileImport> getFileImports() {
		// A new list is built on each call: built-in person, vCard, article, CAMT.053 and expense
		// imports first, then those of each plugin in order.
		ArrayList<FileImport> fileImports = new ArrayList<>();
		fileImports.add(new PersonImport());
		fileImports.add(new VcardImport());
		fileImports.add(new ArticleXlsxImport());
		fileImports.add(new ArticleImport());
		
		fileImports.add(new Camt53Import());
		fileImports.add(new ExpenseImport());

		plugins.forEach(plugin -> fileImports.addAll(plugin.getFileImports()));
		return fileImports;
	}
	
	public List<LisheanePlugin> getPlugins() {
		// Read-only view; callers cannot add or remove plugins.
		return Collections.unmodifiableList(plugins);
	}
	
	public static void main(String[] args) {
		WebServer.start(new Lisheane());
	}
}
