/*
 * Checks the sale and stock reports against data this test creates itself. A brand, two articles,
 * a stock intake, a customer and a delivery sale are all named with a nanoTime suffix, so they can
 * be told apart from other data in the shared database. The report pages' private filter is set
 * through reflection before each load, and the results are matched by name, id or date.
 */
package lish.report;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.LisheaneTest;
import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.article.ArticleCreator;
import lish.frontend.person.PersonTablePage;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class ReportJobTest extends LisheaneTest {

	private static Article article(ArticleBrand brand, String name, String price, String purchasePrice) {
		// The article goes through the article creator's model and the variant-saving transaction,
		// then is read back as a stored Article by the id the transaction returns.
		ArticleView articleView = call(new ArticleCreator(ArticleBase.ArticleType.article), "createObject");
		articleView.articleBase.stockHandling = ArticleBase.StockHandling.qty;
		articleView.articleBase.articleBrand = brand;
		Article article = articleView.articles.get(0);
		article.name = name;
		article.price = new BigDecimal(price);
		article.purchasePrice = new BigDecimal(purchasePrice);
		ArticleView saved = Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
		return Backend.read(Article.class, saved.articleId);
	}

	private static void setFilter(Object page, String field, Object value) throws Exception {
		// getDeclaredField looks only at the page's own class, so the filter field has to be
		// declared there; the value is then set on a public field of the filter object.
		Field filterField = page.getClass().getDeclaredField("filter");
		filterField.setAccessible(true);
		Object filter = filterField.get(page);
		filter.getClass().getField(field).set(filter, value);
	}

	@Test
	public void saleAndStockReports() throws Exception {
		String suffix = " " + System.nanoTime();
		ArticleBrand newBrand = new ArticleBrand();
		newBrand.name = "Marke" + suffix;
		ArticleBrand brand = Backend.read(ArticleBrand.class, Backend.insert(newBrand));
		Article shoe = article(brand, "Schuh" + suffix, "100", "60");
		Article shirt = article(brand, "Shirt" + suffix, "20", "8");

		StockTrxTransaction intake = new StockTrxTransaction();
		intake.type = StockTrxType.intake;
		intake.toArticle = Article.ArticleRef.of(shoe);
		intake.toQty = new BigDecimal(7);
		// 7 shoes are taken into the first stock found; no shirts are taken in.
		intake.toStock = Stock.StockRef.of(Backend.find(Stock.class, By.ALL).get(0));
		Backend.execute(intake);

		PersonTablePage personPage = new PersonTablePage(PersonTablePage.PagePersonType.customers);
		Person person = call(personPage, "createObject");
		person.name = "Kunde" + suffix;
		person.address.names = person.name;
		Person customer = call(personPage, "save", person);

		Sale sale = new Sale();
		sale.init();
		sale.status = Sale.SaleStatus.open;
		sale.rounding = Settings.Rounding.halfUp;
		// The sale is built directly rather than through the editor, and the creator's transaction
		// stores it.
		sale.setPerson(customer);
		sale.address = customer.address.toLine();
		sale.saleType = Sale.SaleType.delivery;
		sale.paymentType = null;
		for (Object[] articleAndQty : new Object[][] { { shoe, 2 }, { shirt, 5 } }) {
			SalePosition position = new SalePosition();
			position.setOrder(sale);
			// The two-element rows pair each article with its quantity: 2 shoes and 5 shirts.
			position.setArticle((Article) articleAndQty[0], BigDecimal.valueOf((Integer) articleAndQty[1]));
			Position.addPosition(sale.positions, position);
		}
		Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));

		SaleAbcReportPage saleAbcReportPage = new SaleAbcReportPage();
		// Without a grouping, the report loads nothing.
		assertEquals(List.of(), saleAbcReportPage.load(), "no grouping chosen yet");
		setFilter(saleAbcReportPage, "grouping", SaleAbcReportPage.AbcReportGrouping.articleBrand);
		SaleAbcReportPage.AbcReportItem brandItem = saleAbcReportPage.load().stream().filter(i -> brand.name.equals(i.text)).findFirst().orElseThrow();
		// Brand value: 2 × 100 + 5 × 20 = 300.
		assertEquals(0, new BigDecimal("300").compareTo(brandItem.value));
		setFilter(saleAbcReportPage, "grouping", SaleAbcReportPage.AbcReportGrouping.customer);
		List<SaleAbcReportPage.AbcReportItem> customerItems = saleAbcReportPage.load();
		SaleAbcReportPage.AbcReportItem customerItem = customerItems.stream().filter(i -> customer.id.equals(i.groupId)).findFirst().orElseThrow();
		assertEquals(0, new BigDecimal("300").compareTo(customerItem.value));
		// The running percentage reaches 100 on the last customer.
		assertEquals(0, new BigDecimal("100").compareTo(customerItems.get(customerItems.size() - 1).sumPercent));
		// With the period ending yesterday, today's sale falls outside the report.
		setFilter(saleAbcReportPage, "to", LocalDate.now().minusDays(1));
		assertTrue(saleAbcReportPage.load().stream().noneMatch(i -> customer.id.equals(i.groupId)));

		SaleReportPage.SaleReportItem today = new SaleReportPage().load().stream().filter(i -> LocalDate.now().equals(i.date)).findFirst().orElseThrow();
		// At least 2 + 5 = 7 pieces and a value of 300 today; other sales of the same day may add
		// to both, hence the lower bounds.
		assertTrue(today.qty.compareTo(new BigDecimal(7)) >= 0);
		assertTrue(today.value.compareTo(new BigDecimal(300)) >= 0);

		StockAbcReportPage stockAbcReportPage = new StockAbcReportPage();
		assertEquals(List.of(), stockAbcReportPage.load());
		setFilter(stockAbcReportPage, "grouping", StockAbcReportPage.AbcReportGrouping.article);
		List<StockAbcReportPage.AbcReportItem> stockItems = stockAbcReportPage.load();
		StockAbcReportPage.AbcReportItem shoeItem = stockItems.stream().filter(i -> shoe.name.equals(i.name)).findFirst().orElseThrow();
		// Stock ABC lists the 7 shoes taken in, with a total of 700 = 7 × the price of 100. The
		// shirt has no stock, so it is either missing or has a cost of zero.
		assertEquals(0, new BigDecimal(7).compareTo(shoeItem.qty));
		assertEquals(0, new BigDecimal(700).compareTo(shoeItem.totalCost));
		assertTrue(stockItems.stream().noneMatch(i -> shirt.name.equals(i.name)) || stockItems.stream().filter(i -> shirt.name.equals(i.name)).allMatch(i -> i.totalCost.signum() == 0));
		assertEquals(shoe.id, ((ArticleView) shoeItem.group).articleId);
	}
}
