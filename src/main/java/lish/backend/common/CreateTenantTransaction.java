/*
 * Creates a tenant and its starting data. execute passes the tenant id through every plugin,
 * falling back to one above the highest Settings id or to 1001. Then, running as that tenant, it
 * stops if Settings with that id already exist. Otherwise it fills missing postal fields, inserts
 * the settings and calls createBaseData. createBaseData inserts the root stock, main department,
 * exchange rates, salutations, titles, print format, preset discount, numbering and accounts, in
 * that order.
 */
package lish.backend.common;

import com.formdev.flatlaf.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import lish.Lisheane;
import lish.backend.dev.DevDataCreator;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.backend.sync.common.ImportExampleExchangeRatesTransaction;
import lish.model.admin.Department;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.finance.Discount;
import lish.model.stock.Stock;
import lish.plugin.LisheanePlugin;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public record CreateTenantTransaction(Settings settings) implements Transaction<Integer> {
	private static final Logger LOG = Logger.getLogger(CreateTenantTransaction.class.getName());

	public CreateTenantTransaction {
		Objects.requireNonNull(settings);
	}

	/**
	 * Builds settings with no id, so the id is chosen in execute.
	 */
	public CreateTenantTransaction(String name) {
		this(settings(null, name));
	}

	public CreateTenantTransaction(int id, String name) {
		this(settings(id, name));
	}

	private static Settings settings(Integer id, String name) {
		Settings settings = new Settings();
		settings.id = id;
		settings.name = name;
		// In dev mode a sample street, zip and city are filled in.
		if (Configuration.isDevModeActive()) {
			settings.postal.street = "Strasse 10";
			settings.postal.zip = "8000";
			settings.postal.city = "Zürich";
		}
		return settings;
	}

	@Override
	public Integer execute() {
		Integer id = settings.id;
		for (LisheanePlugin plugin : ((Lisheane) Application.getInstance()).getPlugins()) {
			// Each plugin receives the id returned by the previous one, so the last plugin's
			// result wins; if the id is still null, the fallback below picks it.
			id = plugin.createTenant(id);
		}
		if (id == null) {
			// With existing ids 1001 and 1005 this yields 1006; on an empty table MAX is null, so
			// the first tenant gets 1001.
			id = sqlRepository().execute(Integer.class, "SELECT MAX(id) + 1 FROM " + $(Settings.class));
			if (id == null) {
				id = 1001;
			}
		}
		final int tenant = id; // inside Lambda has to be final

		// the settings may already exist
		((LisheaneRepository) repository()).executeAsTenant(() -> {
			Settings result = read(Settings.class, tenant);
			// An existing tenant is left unchanged, yet its id is still returned by execute.
			if (result != null) {
				LOG.finest("Settings schon vorhanden: " + result.id + ", Name: " + result.name);
				return;
			}
			LOG.fine("Erstelle Settings: " + tenant + ", Name: " + settings.name);
			settings.id = tenant;
			initSettings();
			if (LisheaneRepository.isMultiTenant()) {
				repository().insert(settings);
				createBaseData();
			} else {
				repository().insert(settings);
				createBaseData();
			}
		}, tenant);

		return tenant;
	}

	private void initSettings() {
		// When the postal names or the postal country are empty, both are overwritten from the
		// settings name and country.
		if (StringUtils.isEmpty(settings.postal.names)) {
			settings.postal.names = settings.name;
			settings.postal.country = settings.country;
		}
		if (StringUtils.isEmpty(settings.postal.country)) {
			settings.postal.names = settings.name;
			settings.postal.country = settings.country;
		}
	}

	/*
	 * Creates the base data needed inside the new tenant
	 */
	private Void createBaseData() {
		LOG.finest("Erstelle Lagerplatz");
		// The stock is inserted first so the reference carries its id; update then stores it on
		// the settings row inserted just before createBaseData.
		settings.rootStock = Stock.StockRef.of(createStock());
		update(settings);

		LOG.finest("Erstelle Departmentent");
		createDepartment();

		LOG.finest("Erstelle Wechselkurse");
		new ImportExampleExchangeRatesTransaction().execute();

		createSalutations();
		createTitles();

		LOG.finest("Erstelle OrderPrintFormat");
		OrderPrintFormat orderPrintFormat = new OrderPrintFormat();
		// The print format takes the tenant's id, and its first footer line is the postal address
		// rendered as one line.
		orderPrintFormat.id = settings.id;
		orderPrintFormat.footerType = OrderPrintFormat.FooterType.centered;
		orderPrintFormat.footerLine1 = orderPrintFormat.footerLine1 = settings.postal.renderAsLine(settings);

		if (Configuration.isDevModeActive()) {
			// In dev mode a logo image is read from the classpath; a read failure aborts tenant
			// creation as a RuntimeException.
			try (InputStream is = DevDataCreator.class.getClassLoader().getResourceAsStream("logo_mj.png")) {
				orderPrintFormat.logo = is.readAllBytes();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		repository().insert(orderPrintFormat);

		createDiscount();

		LOG.fine("Erstelle NumberPrefixes");
		createNumbers();
		// createNumbers makes twelve entries, one per call; if NumberType has a different number
		// of constants, tenant creation fails here with IllegalStateException.
		if (repository().count(Numbering.class, By.ALL) != Numbering.NumberType.values().length) {
			// safety check
			throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt");
		}
		long numberingCount = repository().count(Numbering.class, By.ALL);
		if (numberingCount != Numbering.NumberType.values().length) {
			throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt (" + numberingCount
					+ " anstatt " + Numbering.NumberType.values().length + ")");
		}

		LOG.fine("Importiere Basis-Konten");
		// The base accounts are set up last, for the tenant id.
		new InitializeAccountsTransaction(settings.id).execute();

		return null;
	}

	private Department createDepartment() {
		Department department = new Department();
		department.name = "Hauptsitz";
		department.main = true;
		department.id = (Integer) repository().insert(department);
		return department;
	}

	private Stock createStock() {
		Stock stock = new Stock();
		stock.name = Resources.getString("stock");
		stock.type = Stock.StockType.stock;
		stock.id = (Integer) repository().insert(stock);
		return stock;
	}

	private void createSalutations() {
		createSalutation(Salutation.SalutationType.male);
		createSalutation(Salutation.SalutationType.female);
		// The combined salutation has its own resource key and carries both the male and female
		// types.
		createSalutation("Salutation.maleAndFemale", Set.of(Salutation.SalutationType.male, Salutation.SalutationType.female));
		createSalutation(Salutation.SalutationType.familiy);
	}

	private void createSalutation(Salutation.SalutationType salutationType) {
		// The resource key is built from the enum name, for example Salutation.male.
		createSalutation("Salutation." + salutationType.name(), Set.of(salutationType));
	}

	private void createSalutation(String resourceName, Set<Salutation.SalutationType> salutationTypes) {
		Salutation salutation = new Salutation();
		salutation.name = Resources.getString(resourceName);
		salutation.salutationTypes.addAll(salutationTypes);
		repository().insert(salutation);
	}

	private void createTitles() {
		// Titles come from one comma-separated resource; a value like "Dr., Prof." yields the
		// titles "Dr." and "Prof." after trimming.
		for (String title : Resources.getString("Title.values").split(",")) {
			createTitle(title.trim());
		}
	}

	private void createTitle(String name) {
		Title title = new Title();
		title.name = name;
		repository().insert(title);
	}

	private void createDiscount() {
		Backend.execute(new Discount.CreatePresetDiscountTransaction(), true);
	}

	private void createNumbers() {
		// Only article numbering allows custom numbers; person and employee numbers get no prefix.
		createNumber(Numbering.NumberType.article, "ART-", true);
		createNumber(Numbering.NumberType.delivery, "LI-", false);
		createNumber(Numbering.NumberType.invoice, "RG-", false);
		createNumber(Numbering.NumberType.offer, "OF-", false);
		createNumber(Numbering.NumberType.person, "", false);
		createNumber(Numbering.NumberType.purchase, "EK-", false);
		createNumber(Numbering.NumberType.sale, "AT-", false);
		createNumber(Numbering.NumberType.intake, "AN-", false);
		createNumber(Numbering.NumberType.reminder, "MN-", false);
		createNumber(Numbering.NumberType.relocation, "RL-", false);
		createNumber(Numbering.NumberType.bill, "LR-", false);
		createNumber(Numbering.NumberType.employee, "", false);
	}

	private Numbering createNumber(Numbering.NumberType type, String prefix, boolean customNumbers) {
		Numbering numberPrefix = new Numbering();
		numberPrefix.type = type;
		numberPrefix.prefix = prefix;
		numberPrefix.customNumbers = customNumbers;
		numberPrefix.id = (Integer) repository().insert(numberPrefix);
		return numberPrefix;
	}

}
