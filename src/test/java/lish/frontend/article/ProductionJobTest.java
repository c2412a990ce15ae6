/*
 * Tests production and consumption of stock in one sequence: two articles are produced together
 * through ProductionsEditor, one of them once more alone through ProductionEditor, and then partly
 * consumed through ConsumationEditor. article, stock and qty come from PurchaseTestData. Each step
 * checks the quantity on the stock and on the article, and every step starts from the quantities
 * the step before left.
 */
package lish.frontend.article;

import static lish.PurchaseTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.backend.article.ArticleLoader;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.order.Position;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;

public class ProductionJobTest extends LisheaneTest {

	@Test
	public void produceAndConsume() {
		Article a1 = article("ProductionJobTest A1", 10), a2 = article("ProductionJobTest A2", 20);
		Stock.StockRef stock = stock("ProductionJobTest Lager");
		List<ArticleView> selected = List.of(Backend.execute(new ArticleLoader(a1.id)).get(0), Backend.execute(new ArticleLoader(a2.id)).get(0));
		// The produce action must accept a selection of exactly these two articles.
		assertTrue(new ArticleTablePage.ProduceArticlesTableAction(StockTrxType.production).accept(selected));

		// createObject and save are called by reflection through call; the model holds one
		// position per selected article.
		ProductionsEditor productions = new ProductionsEditor(selected, StockTrxType.production);
		ProductionsEditor.ProductionEditModel model = call(productions, "createObject");
		assertEquals(2, model.positions.size());
		model.positions.get(0).qty = new BigDecimal(5);
		model.positions.get(1).qty = new BigDecimal(7);
		model.positions.forEach(p -> p.stock = stock);
		call(productions, "save", model);
		assertEquals(0, new BigDecimal(5).compareTo(qty(a1, stock)));
		assertEquals(0, new BigDecimal(7).compareTo(qty(a2, stock)));
		// The article's own qty follows the stock quantity.
		assertEquals(0, new BigDecimal(7).compareTo(Backend.read(Article.class, a2.id).qty));

		ProductionEditor production = new ProductionEditor(Backend.read(Article.class, a1.id), StockTrxType.production);
		ProductionEditor.ProductionEditModel single = call(production, "createObject");
		single.qty = new BigDecimal(3);
		single.stock = stock;
		call(production, "save", single);
		// The 5 produced before plus these 3 give 8.
		assertEquals(0, new BigDecimal(8).compareTo(qty(a1, stock)));

		// Consumption starts from a PositionArticle view of the article; the preselected stock
		// quantity shows the 8 available.
		ConsumationEditor consumation = new ConsumationEditor(ViewUtils.view(Backend.read(Article.class, a1.id), new Position.PositionArticle()), StockTrxType.consumation);
		ConsumationEditor.ConsumationEditModel consume = call(consumation, "createObject");
		assertEquals(0, new BigDecimal(8).compareTo(consume.stockQtySelection.selectedValue.qty));
		// more than in stock is refused
		consume.qty = new BigDecimal(9);
		assertEquals(List.of("qty"), validate(consumation, consume).stream().map(m -> m.getProperty().getName()).toList());
		// 6 of the 8 pass validation; save returns the stock transaction of type consumation,
		// leaving 2 on the stock and on the article.
		consume.qty = new BigDecimal(6);
		assertEquals(List.of(), validate(consumation, consume));
		StockTrx trx = call(consumation, "save", consume);
		assertEquals(StockTrxType.consumation, trx.type);
		assertEquals(0, new BigDecimal(2).compareTo(qty(a1, stock)));
		assertEquals(0, new BigDecimal(2).compareTo(Backend.read(Article.class, a1.id).qty));
	}
}
