package lish;

import static lish.LisheaneTest.call;
import static org.minimalj.model.ViewUtils.view;

import java.math.BigDecimal;
import java.util.UUID;

import lish.backend.dev.TanzshopDataCreator;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.sale.NewSaleMenu;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.article.ArticleBase;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * Data of the sale tests: a customer, two stock articles (110.00 and 30.00,
 * VAT normal rate included) with 10 pieces in stock each.
 */
public class SaleTestData {
	public final Person customer;
	public final Article article1, article2;
	public final Stock stock;

	public SaleTestData() {
		// Eight characters of a random UUID keep the names unique, because all test classes share
		// one database.
		String key = UUID.randomUUID().toString().substring(0, 8);
		TanzshopDataCreator creator = new TanzshopDataCreator();
		// Each creator call runs as a backend transaction of its own.
		customer = Backend.execute(() -> creator.createCustomer("Kunde " + key, "Kunde " + key + ",Unitstrasse 42,CH,8042,Zürich"));
		ArticleBase articleBase = Backend.execute(() -> creator.articleBase(ArticleBase.ArticleType.article, "Schuh " + key));
		article1 = Backend.execute(() -> creator.article(articleBase, "Schuh " + key + " 40", "40", 65, 110));
		article2 = Backend.execute(() -> creator.article(articleBase, "Schuh " + key + " 41", "41", 20, 30));
		// Takes the first stock of type stock; both intakes below go into it.
		stock = Backend.find(Stock.class, By.field(Stock.$.type, Stock.StockType.stock)).get(0);
		intake(article1, 10);
		intake(article2, 10);
	}

	/**
	 * Books qty pieces of the article into the stock as an intake.
	 */
	public void intake(Article article, int qty) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.intake;
		trx.toArticle = view(article, new ArticleRef());
		trx.toQty = BigDecimal.valueOf(qty);
		trx.toStock = Stock.StockRef.of(stock);
		Backend.execute(trx);
	}

	/**
	 * Switches VAT on (effective reporting) for the tests of a class; the tests
	 * of other classes share the database and expect no VAT method.
	 */
	public static void vatOn() {
		VatMethod vatMethod = new VatMethod();
		vatMethod.vatMethodType = VatMethod.VatMethodType.effectiveReporting;
		// A start date far back, so the method applies to every date a test uses.
		vatMethod.from = java.time.LocalDate.of(2000, 1, 1);
		Backend.insert(vatMethod);
		// The cache is cleared so code reading VatMethod through the code cache sees the new
		// entry.
		org.minimalj.util.Codes.invalidateCodeCache(VatMethod.class);
	}

	/**
	 * @return the bookings of an order as "type soll/haben amount", e.g.
	 *         "invoice 1100/3000 286.77"
	 */
	public static java.util.List<String> bookings(Integer orderId) {
		// Sorted so the list compares in a fixed order. setScale(2) prints 286.8 as 286.80, but it
		// throws ArithmeticException for an amount with more than two non-zero decimals.
		return Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, orderId)).stream()
				.map(t -> t.type + " " + t.sollAccount.number + "/" + t.habenAccount.number + " " + t.amount.setScale(2)).sorted().toList();
	}

	public static BigDecimal stockQty(Article article) {
		// The sum over all stocks; zero when the article has no StockQty row.
		return Backend.find(lish.model.stock.StockQty.class, By.field(lish.model.stock.StockQty.$.article, article)).stream().map(sq -> sq.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * @return a sale with the two articles, created by the SaleCreator as the
	 *         menu 'new sale' does, status open, paid by invoice
	 */
	public Sale createSale(Sale.SaleType saleType, int qty1, int qty2) {
		return createSale(saleType, qty1, qty2, Person.PaymentType.invoice);
	}

	public Sale createSale(Sale.SaleType saleType, int qty1, int qty2, Person.PaymentType paymentType) {
		lish.frontend.sale.SaleCreator creator = new lish.frontend.sale.SaleCreator(newSale(saleType, qty1, qty2));
		// createObject builds the sale from the model. Status and payment type are then set before
		// save, as the user does in the form.
		Sale sale = call(creator, "createObject");
		sale.status = Sale.SaleStatus.open;
		sale.paymentType = paymentType;
		// Returns what the creator's save returns.
		return call(creator, "save", sale);
	}

	public static java.util.List<lish.model.sale.Invoice> invoices(Sale sale) {
		// Reads every invoice and keeps those whose sales contain this sale's id.
		return Backend.find(lish.model.sale.Invoice.class, By.ALL).stream().filter(i -> i.sales.stream().anyMatch(s -> sale.id.equals(s.sale.id))).toList();
	}

	/**
	 * @return a new offer of the editor with both articles (2 and 3 pieces), the
	 *         second position added as the form's add action does. Without customer.
	 */
	public lish.model.sale.Offer newOffer(lish.frontend.sale.OfferEditor editor) {
		// Assumes the editor's new offer already has a first position, which gets article1.
		lish.model.sale.Offer offer = call(editor, "createObject");
		offer.positions.get(0).setArticle(article1, BigDecimal.valueOf(2));
		lish.model.sale.OfferPosition position = new lish.model.sale.OfferPosition();
		position.setOrder(offer);
		position.setArticle(article2, BigDecimal.valueOf(3));
		Position.addPosition(offer.positions, position);
		return offer;
	}

	/**
	 * @return the delivery of the sale, closed with all quantities as the
	 *         process delivery editor does
	 */
	public static lish.model.sale.Delivery deliverAll(Sale sale) {
		lish.frontend.stock.ProcessSaleDeliveryEditor editor = new lish.frontend.stock.ProcessSaleDeliveryEditor(sale);
		lish.model.sale.Delivery delivery = call(editor, "createObject");
		// Every quantity is selected, so the delivery is complete when it is closed.
		delivery.positions.forEach(p -> p.selectedQty = p.qty);
		delivery.closingAction = lish.model.sale.Delivery.ClosingAction.close;
		return call(editor, "save", delivery);
	}

	public PersonView customerView() {
		return view(customer, new PersonView());
	}

	public NewSaleMenu.NewSaleEditModel newSale(Sale.SaleType saleType, int qty1, int qty2) {
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		model.newSaleType = saleType;
		model.customer = customerView();
		// List.of gives an immutable list of the two positions.
		model.positions = java.util.List.of(new NewSaleMenu.NewSalePosition(Position.PositionArticle.of(article1), BigDecimal.valueOf(qty1)),
				new NewSaleMenu.NewSalePosition(Position.PositionArticle.of(article2), BigDecimal.valueOf(qty2)));
		return model;
	}
}
