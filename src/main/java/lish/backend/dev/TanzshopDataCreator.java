/*
 * Seeds a repository with demo data for a dance shop: a department, codes, brands, article groups,
 * articles with quantity, serial and charge handling, packages, a set, stocks, discounts, a
 * supplier, a customer, stock intakes and one purchase. It runs as one transaction whose execute
 * calls the create steps in a fixed order, because later steps read objects that earlier steps
 * store on the shared TanzshopData, such as packages needing the sneaker articles and intakes
 * needing the stocks. Most helpers first look up a row by its identifying fields and insert only
 * when none exists, so a rerun mostly reuses rows. The find-based helpers throw when more than one
 * row matches. An exception stops the remaining steps and is logged, and the partly filled data is
 * still returned.
 */
package lish.backend.dev;

import static org.minimalj.model.ViewUtils.view;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.backend.common.NextNumberTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.purchase.PurchaseEditor.PurchaseEditorTransaction;
import lish.model.admin.Department;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.article.ArticleBase.SerialNumberHandling;
import lish.model.article.ArticleBase.StockHandling;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleUnit;
import lish.model.common.Code;
import lish.model.common.Numbering.NumberType;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.finance.DunningLevel;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonRelationType;
import lish.model.person.PersonRelationType.PersonRelationRestriction;
import lish.model.purchase.Purchase;
import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryCondition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

@Isolation(Isolation.Level.NONE)
public class TanzshopDataCreator implements Transaction<TanzshopData> {
	private static final long serialVersionUID = 1L;

	/**
	 * Used by execute to log any exception that ends the run early.
	 */
	public static final Logger LOG = Logger.getLogger(TanzshopDataCreator.class.getName());

	public static final String JOB_KEY = "Generator Tanzshop";

	@Override
	public TanzshopData execute() {
		TanzshopData data = new TanzshopData();

		try {
			createDepartments(data);
			createCodes(data);
			createArticleBrands(data);
			createArticleGroups(data);
			createArticles(data);
			createArticlesWithSerial(data);
			createArticlesWithCharge(data);
			createArticlePackages(data);
			createArticleSet(data);
			createStocks(data);
			createDiscounts(data);
			createServiceArticles(data);
			createSuppliers(data);
			createCustomers(data);
			// Intakes are booked only while no stock transaction exists at all, so running the
			// creator again does not book the same stock a second time.
			if (repository().count(StockTrx.class, By.all()) == 0) {
				createIntakes(data);
			}
			new PersonGeneratorTransaction().execute();
			// Unlike the other steps this one has no lookup guard, so each run adds another
			// purchase.
			createPurchases(data);
		} catch (Exception x) {
			LOG.log(Level.WARNING, "Fehler bei Testdaten", x);
		}
		return data;
	}

	public void createDepartments(TanzshopData data) {
		// The department is created only when none named "Werkstatt" exists; otherwise
		// data.repairCenter stays unset.
		if (count(Department.class, By.field(Department.$.name, "Werkstatt")) == 0) {
			data.repairCenter = new Department();
			data.repairCenter.name = "Werkstatt";
			data.repairCenter.id = (Integer) insert(data.repairCenter);
			
			// Needs a current subject whose user is a User, because the new department is added to
			// that user's departments and the user is saved.
			User user = (User) Subject.getCurrent().getUser();
			user.departments.add(data.repairCenter);
			update(user);
		}
	}

	public void createArticleBrands(TanzshopData data) {
		data.articleBrandBlocks = articleBrand("Blocks");
		data.articleBrandMorinella = articleBrand("Morinella");
		data.articleBrandCanpioza = articleBrand("Canpioza");
		data.articleBrandInterdance = articleBrand("Interdance");
		data.articleBrandWaricard = articleBrand("Waricard");
	}

	/**
	 * Find-or-create by name: returns the single match, inserts a new brand when there is none,
	 * and throws when the name occurs more than once.
	 */
	public ArticleBrand articleBrand(String name) {
		List<ArticleBrand> articleBrands = find(ArticleBrand.class, By.field(ArticleBrand.$.name, name));
		if (articleBrands.isEmpty()) {
			ArticleBrand articleBrand = new ArticleBrand();
			articleBrand.name = name;
			articleBrand.id = (Integer) insert(articleBrand);
			return articleBrand;
		} else if (articleBrands.size() == 1) {
			return articleBrands.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + articleBrands.size());
		}
	}

	public void createArticleGroups(TanzshopData data) {
		// Top-level groups pass a null parent; each child is created after its parent so the
		// parent reference already has an id.
		data.articleGroupHerren = articleGroup(null, "Herren");
		data.articleGroupTanzkleiderHerren = articleGroup(data.articleGroupHerren, "Tanzkleider Herren");
		data.articleGroupTanzschuheHerren = articleGroup(data.articleGroupHerren, "Tanzschuhe Herren");
		data.articleGroupDamen = articleGroup(null, "Damen");
		data.articleGroupTanzkleiderDamen = articleGroup(data.articleGroupDamen, "Tanzkleider Damen");
		data.articleGroupTanzschuheDamen = articleGroup(data.articleGroupDamen, "Tanzschuhe Damen");
	}

	/**
	 * The parent is part of the lookup key, so the same name under different parents yields
	 * separate groups.
	 */
	public ArticleGroup articleGroup(ArticleGroup parent, String name) {
		List<ArticleGroup> articleGroups = find(ArticleGroup.class,
				By.field(ArticleGroup.$.name, name).and(By.field(ArticleGroup.$.parent, parent)));
		if (articleGroups.isEmpty()) {
			ArticleGroup articleGroup = new ArticleGroup();
			articleGroup.parent = parent;
			articleGroup.name = name;
			articleGroup.id = (Integer) insert(articleGroup);
			return articleGroup;
		} else if (articleGroups.size() == 1) {
			return articleGroups.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + articleGroups.size());
		}
	}

	public void createArticles(TanzshopData data) {
		// One base shared by four size variants; its group and brand are set afterwards and saved,
		// which also happens when the base already existed.
		data.articleBaseHerrenSneaker1 = articleBase(ArticleType.article, "Ultra bequemer Tanzschuh Sneaker Herren mit VarioTurn Sohle schwarz hart für aussen/innen, Keilabsatz 1.4cm, Weite H bequem für breite Füsse");
		data.articleBaseHerrenSneaker1.articleGroup = data.articleGroupHerren;
		data.articleBaseHerrenSneaker1.articleBrand = data.articleBrandMorinella;
		update(data.articleBaseHerrenSneaker1);

		data.articleHerrenSneaker1_39 = article(data.articleBaseHerrenSneaker1, "Emerald VarioTurn Herren Sneaker (Grösse 39)", "39", 65, 110);
		data.articleHerrenSneaker1_40 = article(data.articleBaseHerrenSneaker1, "Emerald VarioTurn Herren Sneaker (Grösse 40)", "40", 65, 110);
		// Sizes 40 and 41 use size 39 as prototype; the update is needed because article has
		// already inserted the row.
		data.articleHerrenSneaker1_40.setPrototype(data.articleHerrenSneaker1_39);
		update(data.articleHerrenSneaker1_40);

		data.articleHerrenSneaker1_41 = article(data.articleBaseHerrenSneaker1, "Emerald VarioTurn Herren Sneaker (Grösse 41)", "41", 65, 110);
		data.articleHerrenSneaker1_41.setPrototype(data.articleHerrenSneaker1_39);
		update(data.articleHerrenSneaker1_41);

		// Size 42 has its own prices, 70 and 120, and gets no prototype.
		data.articleHerrenSneaker1_42 = article(data.articleBaseHerrenSneaker1, "Emerald VarioTurn Herren Sneaker (Grösse 42)", "42", 70, 120);
	}

	public void createArticlesWithCharge(TanzshopData data) {
		data.articleBaseHerrenShirt = articleBase(ArticleType.article, "Herren Shirt");
		data.articleBaseHerrenShirt.articleGroup = data.articleGroupHerren;
		// Replaces the qty default that articleBase gives every article-type base, so these shirts
		// are handled by quantity and charge.
		data.articleBaseHerrenShirt.stockHandling = StockHandling.qtyAndCharge;
		update(data.articleBaseHerrenShirt);

		data.articleHerrenShirtS = article(data.articleBaseHerrenShirt, "Herren Shirt Small", "S", 21, 30);
		data.articleHerrenShirtM = article(data.articleBaseHerrenShirt, "Herren Shirt Medium", "M", 21, 30);
		data.articleHerrenShirtL = article(data.articleBaseHerrenShirt, "Herren Shirt Large", "L", 22, 30);
	}

	public void createArticlesWithSerial(TanzshopData data) {
		data.articleBaseShoeLimitedEdition = articleBase(ArticleType.article, "Limited Eition");
		data.articleBaseShoeLimitedEdition.articleGroup = data.articleGroupHerren;
		data.articleBaseShoeLimitedEdition.articleBrand = data.articleBrandMorinella;
		// Serial numbers are tracked in stock for this base, which createIntakeSerials relies on
		// by booking one unit per serial.
		data.articleBaseShoeLimitedEdition.serialNumberHandling = SerialNumberHandling.inStock;
		update(data.articleBaseShoeLimitedEdition);

		data.articleShoeLimitedEdition = article(data.articleBaseShoeLimitedEdition, "Limited Edition (Grösse 39)", "39", 65, 110);
		update(data.articleShoeLimitedEdition);
	}

	public void createServiceArticles(TanzshopData data) {
		// The empty description does not clash with the set base below, because the lookup also
		// matches on type and this one is a service.
		data.articleBaseShoeService = articleBase(ArticleType.service, "");
		// A null size stores the article without a variant, and the lookup then matches on a null
		// variant.
		data.articleShoeService = article(data.articleBaseShoeService, "Schuhe Reparaturservice", null, 0, 90);
	}

	public void createArticleSet(TanzshopData data) {
		data.articleBaseSet = articleBase(ArticleType.article, "");
		// The set must be created after createArticles and createArticlesWithCharge, because its
		// parts reference the size 39 sneaker and the small shirt.
		data.articleSet = article(data.articleBaseSet, "Mini Set", null, 0, 120);

		// TODO purchasePrice des Set soll eine Summe berechnen
		
		ArticlePart part1 = new ArticlePart();
		part1.part = ArticleRef.of(data.articleHerrenSneaker1_39);
		part1.qty = BigDecimal.ONE;
		data.articleSet.parts.add(part1);
		
		ArticlePart part2 = new ArticlePart();
		part2.part = ArticleRef.of(data.articleHerrenShirtS);
		// The set holds one sneaker and three shirts.
		part2.qty = new BigDecimal(3);
		data.articleSet.parts.add(part2);

		update(data.articleSet);
	}

	/**
	 * Lookup key is description plus type. New bases get piece unit, included VAT at the normal
	 * rate, and type-dependent defaults: article type gets qty stock handling and the article
	 * accounts, any other type gets no stock handling and the service accounts.
	 */
	public ArticleBase articleBase(ArticleType type, String description) {
		List<ArticleBase> articleBases = find(ArticleBase.class,
				By.field(ArticleBase.$.description, description).and(By.field(ArticleBase.$.type, type)));
		if (articleBases.isEmpty()) {
			ArticleBase articleBase = new ArticleBase();
			articleBase.type = type;
			articleBase.stockHandling = type == ArticleType.article ? StockHandling.qty : StockHandling.none;
			articleBase.description = description;
			articleBase.articleUnit = ArticleUnit.piece();
			articleBase.vatType = VatType.included;
			articleBase.vat = Vat.CH_Normalsatz;
			articleBase.accountRevenue = type == ArticleType.article ? Account.get().revenueArticle : Account.get().revenueService;
			articleBase.accountExpense = type == ArticleType.article ? Account.get().expenseArticle : Account.get().expenseService;
			articleBase.id = (Integer) insert(articleBase);
			return articleBase;
		} else if (articleBases.size() == 1) {
			return articleBases.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + articleBases.size());
		}
	}

	/**
	 * Lookup key is base, name and variant; an article number is drawn only when a new article is
	 * inserted. The int prices become BigDecimal values, e.g. 65 and 110.
	 */
	public Article article(ArticleBase articleBase, String name, String size, int purchasePrice, int price) {
		List<Article> articles = find(Article.class,
				By.field(Article.$.articleBase, articleBase).and(By.field(Article.$.name, name))
						.and(By.field(Article.$.variant, size)));
		if (articles.isEmpty()) {
			Article article = new Article();
			// Numbers come from the article number sequence, the same one articlePackage uses.
			article.number = new NextNumberTransaction(NumberType.article).execute();
			article.articleBase = articleBase;
			article.name = name;
			article.variant = size;
			article.purchasePrice = BigDecimal.valueOf(purchasePrice);
			article.price = BigDecimal.valueOf(price);
			article.id = (Integer) insert(article);
			return article;
		} else if (articles.size() == 1) {
			return articles.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + articles.size());
		}
	}

	/**
	 * A package is a separate article named after the single article plus " (VE)", on the same
	 * base and variant, looked up by base and name only.
	 */
	public Article articlePackage(Article article, int quantity) {
		String articleName = article.name + " (VE)"; // VERPACKUNGSEINHEIT
		List<Article> articles = find(Article.class,
				By.field(Article.$.articleBase, article.articleBase).and(By.field(Article.$.name, articleName)));
		if (articles.isEmpty()) {
			Article articlePackage = new Article();
			articlePackage.number = new NextNumberTransaction(NumberType.article).execute();
			articlePackage.articleBase = article.articleBase;
			articlePackage.name = articleName;
			articlePackage.variant = article.variant;
			// Prices scale with the pack size, e.g. the size 39 sneaker at 65 and 110 with 20 per
			// pack gives 1300 and 2200.
			articlePackage.purchasePrice = article.purchasePrice.multiply(BigDecimal.valueOf(quantity));
			articlePackage.price = article.price.multiply(BigDecimal.valueOf(quantity));
			ArticlePart articlePart = new ArticlePart();
			articlePart.qty = BigDecimal.valueOf(quantity);
			// The single part points back to the original article with the pack quantity and is
			// flagged as a package, which distinguishes it from the set parts.
			articlePart.part = ViewUtils.view(article, new ArticleRef());
			articlePart.isPackage = true;
			articlePackage.parts.add(articlePart);
			articlePackage.id = (Integer) insert(articlePackage);
			return articlePackage;
		} else if (articles.size() == 1) {
			return articles.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + articles.size());
		}
	}

	public void createArticlePackages(TanzshopData data) {
		// Packs of 20 for each sneaker size; as with the single articles, sizes 40 and 41 take the
		// size 39 pack as prototype.
		data.articleHerrenSneaker1_39_Verpackungseinheit = articlePackage(data.articleHerrenSneaker1_39, 20);
		data.articleHerrenSneaker1_40_Verpackungseinheit = articlePackage(data.articleHerrenSneaker1_40, 20);
		data.articleHerrenSneaker1_40_Verpackungseinheit.setPrototype(data.articleHerrenSneaker1_39_Verpackungseinheit);
		update(data.articleHerrenSneaker1_40_Verpackungseinheit);
		data.articleHerrenSneaker1_41_Verpackungseinheit = articlePackage(data.articleHerrenSneaker1_41, 20);
		data.articleHerrenSneaker1_41_Verpackungseinheit.setPrototype(data.articleHerrenSneaker1_39_Verpackungseinheit);
		update(data.articleHerrenSneaker1_41_Verpackungseinheit);
		data.articleHerrenSneaker1_42_Verpackungseinheit = articlePackage(data.articleHerrenSneaker1_42, 20);
	}

	public void createStocks(TanzshopData data) {
		// When exactly one stock exists, it is renamed and reused as the internal stock instead of
		// creating a second one next to it.
		if (count(Stock.class, By.ALL) == 1) {
			data.stockIntern = find(Stock.class, By.ALL).get(0);
			data.stockIntern.name = "Internes Lager";
			update(data.stockIntern);
		} else {
			data.stockIntern = stock("Internes Lager", StockType.stock, null);
		}
		// Each intake stock hangs under its main stock; the two places and two picking stocks all
		// hang under the internal stock.
		data.stockInternIntake = stock("Anlieferung Intern", StockType.intake, data.stockIntern);

		data.stockExtern = stock("Externes Lager", StockType.stock, null);
		data.stockExternIntake = stock("Anlieferung Extern", StockType.intake, data.stockExtern);

		data.stockInternPlace1 = stock("00.01", StockType.place, data.stockIntern);
		data.stockInternPlace2 = stock("00.02", StockType.place, data.stockIntern);
		data.pickStock1 = stock("Rüstplatz 1", StockType.picking, data.stockIntern);
		data.pickStock2 = stock("Rüstplatz 2", StockType.picking, data.stockIntern);
	}

	/**
	 * Lookup key is name, type and parent, so equally named stocks under different parents stay
	 * separate.
	 */
	public Stock stock(String name, StockType type, Stock parent) {
		List<Stock> stocks = find(Stock.class,
				By.field(Stock.$.name, name).and(By.field(Stock.$.type, type)).and(By.field(Stock.$.parent, parent)));
		if (stocks.isEmpty()) {
			Stock stock = new Stock();
			stock.type = type;
			stock.name = name;
			// Both parent and stock get the same reference view of the parent.
			stock.parent = stock.stock = ViewUtils.view(parent, new StockRef());
			stock.id = (Integer) insert(stock);
			return stock;
		} else if (stocks.size() == 1) {
			return stocks.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + stocks.size());
		}
	}

	public void createSuppliers(TanzshopData data) {
		data.supplierAdlerschuhe = createSupplier("Adlerschuhe", "Adlerschuhe,Industriestrasse 23,CH,8732,Eschenbach");
	}

	/**
	 * Matches on name only, so an existing person with this name is returned as it is, even if not
	 * marked as supplier.
	 */
	public Person createSupplier(String name, String address) {
		List<Person> persons = find(Person.class, By.field(Person.$.name, name));
		if (persons.isEmpty()) {
			Person person = new Person();
			person.number = new NextNumberTransaction(NumberType.person).execute();
			person.isCompany = true;
			person.name = name;
			person.isSupplier = true;
			// The comma-separated line is parsed into the address fields by fromLine.
			person.address.fromLine(address);
			person.id = (Integer) insert(person);
			return person;
		} else if (persons.size() == 1) {
			return persons.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + persons.size());
		}
	}

	public void createCustomers(TanzshopData data) {
		data.customer1 = createCustomer("Test Tester", "Test Tester,Unitstrasse 42,CH,8042,Zürich");
	}

	/**
	 * Same name-only lookup as createSupplier; new customers are private persons with 30 days to
	 * pay.
	 */
	public Person createCustomer(String name, String address) {
		List<Person> persons = find(Person.class, By.field(Person.$.name, name));
		if (persons.isEmpty()) {
			Person person = new Person();
			person.number = new NextNumberTransaction(NumberType.person).execute();
			person.isCompany = false;
			person.name = name;
			person.isCustomer = true;
			person.address.fromLine(address);
			person.setPaymentInDays(30);
			person.id = (Integer) insert(person);
			return person;
		} else if (persons.size() == 1) {
			return persons.get(0);
		} else {
			throw new IllegalArgumentException("Zu viele Werte: " + persons.size());
		}
	}

	/**
	 * Quantity intakes for the single sneakers and their packages, ten serial units, then charge
	 * intakes spread over two places.
	 */
	public void createIntakes(TanzshopData data) {
		// Stuckartikel (Qty)
		createIntake(data, data.articleHerrenSneaker1_39, 2000);
		createIntake(data, data.articleHerrenSneaker1_40, 2500);
		createIntake(data, data.articleHerrenSneaker1_41, 3000);
		createIntake(data, data.articleHerrenSneaker1_42, 3500);
		createIntake(data, data.articleHerrenSneaker1_39_Verpackungseinheit, 100);
		createIntake(data, data.articleHerrenSneaker1_40_Verpackungseinheit, 110);
		createIntake(data, data.articleHerrenSneaker1_41_Verpackungseinheit, 120);
		createIntake(data, data.articleHerrenSneaker1_42_Verpackungseinheit, 130);

		// SerialNumber
		createIntakeSerials(data, data.articleShoeLimitedEdition, 10);

		// ChargeNumber
		createIntakeCharges(data, data.articleHerrenShirtS, data.stockInternPlace1, 5);
		// A second call for the same article and place still books a separate charge, because each
		// call draws a new random charge number.
		createIntakeCharges(data, data.articleHerrenShirtS, data.stockInternPlace1, 3);
		createIntakeCharges(data, data.articleHerrenShirtM, data.stockInternPlace1, 5);
		createIntakeCharges(data, data.articleHerrenShirtM, data.stockInternPlace2, 3);
		createIntakeCharges(data, data.articleHerrenShirtL, data.stockInternPlace1, 1);
		createIntakeCharges(data, data.articleHerrenShirtL, data.stockInternPlace1, 2);
		createIntakeCharges(data, data.articleHerrenShirtL, data.stockInternPlace2, 3);
	}

	/**
	 * Books a plain quantity intake without charge, always onto the first internal place.
	 */
	public void createIntake(TanzshopData data, Article article, int qty) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.intake;
		stockTrxTransaction.toArticle = view(article, new ArticleRef());
		stockTrxTransaction.toQty = BigDecimal.valueOf(qty);
		// data.stockInternPlace1 must already be set, so createStocks has to run before this.
		stockTrxTransaction.toStock = StockRef.of(data.stockInternPlace1);
		stockTrxTransaction.execute();
	}

	public void createIntakeCharges(TanzshopData data, Article article, Stock stock, int qty) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.intake;
		stockTrxTransaction.toArticle = view(article, new ArticleRef());
		stockTrxTransaction.toQty = BigDecimal.valueOf(qty);
		stockTrxTransaction.toStock = StockRef.of(stock);
		stockTrxTransaction.articleCharge = new ArticleCharge();
		stockTrxTransaction.articleCharge.article = stockTrxTransaction.toArticle;
		// The charge is the first 7 characters of a random UUID string, all lowercase hex digits.
		stockTrxTransaction.articleCharge.charge = UUID.randomUUID().toString().substring(0,7);
		stockTrxTransaction.execute();
	}

	/**
	 * Serial articles are booked one transaction per unit with quantity one, since each unit
	 * carries its own serial number.
	 */
	public void createIntakeSerials(TanzshopData data, Article article, int qty) {
		for (int i = 0; i < qty; i++) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.intake;
			stockTrxTransaction.toArticle = view(article, new ArticleRef());
			stockTrxTransaction.toQty = BigDecimal.ONE;
			stockTrxTransaction.toStock = StockRef.of(data.stockInternPlace1);
			stockTrxTransaction.articleCharge = new ArticleCharge();
			stockTrxTransaction.articleCharge.article = stockTrxTransaction.toArticle;
			// A UUID string starts with 8 hex digits before the first hyphen, so each serial is 8
			// uppercase hex characters.
			stockTrxTransaction.articleCharge.serialNumber = UUID.randomUUID().toString().toUpperCase().substring(0,8);
			stockTrxTransaction.execute();
		}
	}

	/**
	 * Builds one open purchase for the supplier from createSuppliers, copies its address as a
	 * single line, adds three positions and saves it through the purchase editor transaction.
	 */
	public void createPurchases(TanzshopData data) {
		Purchase purchase = new Purchase();
		purchase.init();
		purchase.status = PurchaseStatus.open;
		purchase.setPerson(data.supplierAdlerschuhe);
		purchase.address = data.supplierAdlerschuhe.address.toLine();

		addPurchasePosition(data, purchase, data.articleHerrenSneaker1_39, 2);
		addPurchasePosition(data, purchase, data.articleHerrenShirtS, 3);
		addPurchasePosition(data, purchase, data.articleShoeLimitedEdition, 2); // TODO eine Überschreitung, dann nicht
																				// buchbar

		new PurchaseEditorTransaction(purchase).execute();
	}

	/**
	 * The position gets its back-reference to the purchase before the article and quantity are
	 * set, and is then added to the purchase's positions.
	 */
	protected void addPurchasePosition(TanzshopData data, Purchase purchase, Article article, int qty) {
		PurchasePosition purchasePosition = new PurchasePosition();
		purchasePosition.purchase = purchase;
		purchasePosition.setArticle(article, BigDecimal.valueOf(qty));
		Position.addPosition(purchase.positions, purchasePosition);
	}

	public void createCodes(TanzshopData data) {
		// Same-named delivery conditions differ only in price and weight.
		createDeliveryCondition("Post Economy", 10, 2);
		createDeliveryCondition("Post Economy", 15, 10);
		createDeliveryCondition("Post Economy", 25, 30);
		createDeliveryCondition("Post Priority", 20, 2);
		createDeliveryCondition("Post Priority", 25, 10);
		createDeliveryCondition("Post Priority", 35, 30);

		// Overdue days grow with each level: 20, 50, 80, 100.
		createDunningLevel("Zahlungserinnerung", 20);
		createDunningLevel("1. Mahnung", 50);
		createDunningLevel("2. Mahnung", 80);
		createDunningLevel("3. Mahnung", 100);
		
		// The two restrictions give which kind of party each side of the relation must be, a
		// person or a company; all types here are created with forbidden false.
		createPersonRelationType("Inhaber", PersonRelationRestriction.person, PersonRelationRestriction.company, false);
		createPersonRelationType("Geschäftsführer", PersonRelationRestriction.person, PersonRelationRestriction.company, false);
		createPersonRelationType("Verkäufer", PersonRelationRestriction.person, PersonRelationRestriction.company, false);
		createPersonRelationType("Einkäufer", PersonRelationRestriction.person, PersonRelationRestriction.company, false);
		createPersonRelationType("Verwandte", PersonRelationRestriction.person, PersonRelationRestriction.person, false);
		createPersonRelationType("Verwandter", PersonRelationRestriction.person, PersonRelationRestriction.person, false);
		createPersonRelationType("Tochtergesellschaft", PersonRelationRestriction.company, PersonRelationRestriction.company, false);
	}

	/**
	 * Fills a delivery condition whose position text is "Versand " plus the name, then stores it
	 * through createCode.
	 */
	public DeliveryCondition createDeliveryCondition(String name, int price, int maxWeight) {
		DeliveryCondition deliveryCondition = new DeliveryCondition();
		deliveryCondition.name = name;
		deliveryCondition.positionText = "Versand " + name;
		deliveryCondition.price = BigDecimal.valueOf(price);
		// The weight argument is scaled by 1000, e.g. 30 is stored as 30000.
		deliveryCondition.maxWeight = maxWeight * 1000;
		return createCode(deliveryCondition);
	}

	public DunningLevel createDunningLevel(String name, int overdueDays) {
		DunningLevel dunningLevel = new DunningLevel();
		dunningLevel.name = name;
		dunningLevel.overdueDays = overdueDays;
		return createCode(dunningLevel);
	}
	
	/**
	 * Creates two payment discounts through createCode, so a name that already exists is not
	 * inserted again.
	 */
	private void createDiscounts(TanzshopData data) {
		Discount discount = new Discount();
		discount.discount1Days = 14;
		discount.discount1 = BigDecimal.valueOf(3);
		discount.name = "Skonto 3% innerhalb 14 Tagen";
		discount.text = "Abzüglich 3 % Skonto bei Zahlungseingang innerhalb von 14 Tagen ab Rechnungsdatum. Danach Zahlung netto.";
		// The first discount is stored inactive.
		discount.active = false;
		createCode(discount);
		
		discount = new Discount();
		discount.discount1Days = 14;
		discount.discount1 = BigDecimal.valueOf(3);
		discount.discount1Days = 30;
		discount.discount1 = BigDecimal.valueOf(1.5);
		discount.name = "Skonto 2 stufig";
		discount.text = "Abzüglich 3 % Skonto bei Zahlungseingang innerhalb von 14 Tagen ab Rechnungsdatum. Bei Zahlungseingang innerhalb 30 Tage ab Rechnungsdatum beträgt der Skontosatz 1,5 %. Danach Zahlung netto.";
		createCode(discount);
	} 

	public PersonRelationType createPersonRelationType(String name, PersonRelationRestriction restrictionFrom, PersonRelationRestriction restrictionTo, Boolean forbidden) {
		PersonRelationType personRelationType = new PersonRelationType();
		personRelationType.name = name;
		personRelationType.restrictionFrom = restrictionFrom;
		personRelationType.restrictionTo = restrictionTo;
		personRelationType.forbidden = forbidden;
		return createCode(personRelationType);
	}
	
	/**
	 * Loads every code of the argument's runtime class and returns the first whose name equals the
	 * argument's name, ignoring all other fields. Only when no name matches is the argument
	 * inserted, its id set from the insert result, and the argument itself returned.
	 */
	public <T extends Code> T createCode(T code) {
		List<T> codes = new ArrayList<T>(repository().find((Class<T>) code.getClass(), By.ALL));
		for (T c : codes) {
			if (StringUtils.equals(c.name, code.name)) {
				return c;
			}
		}
		IdUtils.setId(code, insert(code));
		return code;
	}
}
