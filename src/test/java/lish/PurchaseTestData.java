/*
 * Static helpers for tests that insert articles, suppliers and stocks through the Backend and read
 * them back, so callers get the stored objects with their ids. The stock helper reads the booked
 * quantity of one article in one stock. The position helper builds a purchase position that is not
 * saved. An article is built in two inserts: first its ArticleBase, then the Article that points
 * to the base as read back from the repository.
 */
package lish;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

/**
 * Data and editor calls of the purchase and stock tests: stock articles,
 * suppliers and stocks with unique names.
 */
public class PurchaseTestData {

	/**
	 * Stores an ArticleBase with piece unit, included normal-rate VAT and the standard article
	 * accounts, then an Article on top of it. The sale price is twice the purchase price, so 30
	 * gives a purchase price of 30 and a price of 60.
	 */
	public static Article article(String name, int purchasePrice) {
		ArticleBase articleBase = new ArticleBase();
		articleBase.type = ArticleBase.ArticleType.article;
		articleBase.stockHandling = ArticleBase.StockHandling.qty;
		articleBase.description = name;
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.vatType = VatType.included;
		articleBase.vat = Vat.CH_Normalsatz;
		articleBase.accountRevenue = Account.get().revenueArticle;
		articleBase.accountExpense = Account.get().expenseArticle;
		// The id returned by the insert is kept so the base can be read back and attached to the
		// article.
		articleBase.id = (Integer) Backend.insert(articleBase);
		Article article = new Article();
		// Each call takes the next article number from the numbering, so articles created in a row
		// get distinct numbers.
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.articleBase = Backend.read(ArticleBase.class, articleBase.id);
		article.name = name;
		article.purchasePrice = BigDecimal.valueOf(purchasePrice);
		article.price = BigDecimal.valueOf(purchasePrice * 2);
		// The article is read back so the caller holds the stored version with its id and resolved
		// base.
		return Backend.read(Article.class, Backend.insert(article));
	}

	/**
	 * A company flagged as supplier. fromLine splits one comma-separated line into the address
	 * fields, starting with the name.
	 */
	public static PersonView supplier(String name) {
		Person person = new Person();
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		person.isCompany = true;
		person.name = name;
		person.isSupplier = true;
		person.address.fromLine(name + ",Industriestrasse 23,CH,8732,Eschenbach");
		return Backend.read(PersonView.class, Backend.insert(person));
	}

	/**
	 * Only the reference view of the new stock is returned, which is the form other model objects
	 * point to.
	 */
	public static Stock.StockRef stock(String name) {
		Stock stock = new Stock();
		stock.name = name;
		stock.type = Stock.StockType.stock;
		return Backend.read(Stock.StockRef.class, Backend.insert(stock));
	}

	/**
	 * Matches the rows for both this article and this stock. With no row the result is zero, so an
	 * article never booked into the stock reads as 0; otherwise the first row's quantity is used.
	 */
	public static BigDecimal qty(Article article, Stock.StockRef stock) {
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article, article).and(By.field(StockQty.$.stock, stock)));
		return stockQtys.isEmpty() ? BigDecimal.ZERO : stockQtys.get(0).qty;
	}

	/**
	 * The position is linked to the purchase but not added to its positions list. Its pos is the
	 * list size plus one, so a purchase with 2 positions gets pos 3, and two calls without adding
	 * in between both get the same pos.
	 */
	public static PurchasePosition position(Purchase purchase, Article article, int qty, int price) {
		PurchasePosition position = new PurchasePosition();
		position.type = Position.PositionType.article;
		position.setOrder(purchase);
		position.pos = purchase.positions.size() + 1;
		position.setArticle(article, BigDecimal.valueOf(qty));
		position.price = BigDecimal.valueOf(price);
		return position;
	}
}
