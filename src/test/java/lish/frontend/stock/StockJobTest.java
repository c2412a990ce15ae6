/*
 * Exercises the stock editors (inventory, relocation and package extraction) against the test
 * backend. The helper produce books stock in through a production transaction, and rows loads the
 * stock-quantity view the page would show, which serves as the editors' selection. Each test fills
 * stock, runs an editor's createObject, validate and save, and compares quantities for each stock
 * and the article's total through qty and Backend.read. The article, stock and qty helpers come
 * from PurchaseTestData.
 */
package lish.frontend.stock;

import static lish.PurchaseTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.backend.stock.StockQtyViewLoader;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.article.StockQtyTablePage;
import lish.model.article.Article;
import lish.model.article.ArticlePart;
import lish.model.order.Position;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

public class StockJobTest extends LisheaneTest {

	/**
	 * Books qty units of the article into the stock through a production transaction, which has
	 * only a target side and no source article or stock.
	 */
	static void produce(Article article, Stock.StockRef stock, int qty) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.production;
		trx.toArticle = ViewUtils.view(article, new Article.ArticleRef());
		trx.toQty = BigDecimal.valueOf(qty);
		trx.toStock = stock;
		Backend.execute(trx);
	}

	/** @return the rows of the stock quantity page for the article, as the page loads them */
	static List<StockQtyView> rows(Article article) {
		StockQtyTablePage.StockQtyFilter filter = new StockQtyTablePage.StockQtyFilter();
		filter.article = article.number;
		// The loader filters by article number, and the result is further narrowed to rows whose
		// articleId equals this article's id.
		return Backend.execute(new StockQtyViewLoader(filter)).stream().filter(v -> v.articleId.equals(article.id)).toList();
	}

	@Test
	public void inventory() {
		Article a1 = article("StockJobTest Inventur A1", 10), a2 = article("StockJobTest Inventur A2", 20);
		Stock.StockRef stock = stock("StockJobTest Inventurlager");
		produce(a1, stock, 5);

		InventoryEditor editor = new InventoryEditor();
		// With a stock-quantity row selected, createObject prefills oldQty from it: 5 after the
		// production.
		editor.selectionChanged(rows(a1).get(0));
		InventoryEditor.InventoryModel model = call(editor, "createObject");
		assertEquals(0, new BigDecimal(5).compareTo(model.oldQty));
		model.qty = new BigDecimal(3);
		// Saving sets the counted quantity to 3, replacing the 5 rather than adding to it.
		call(editor, "save", model);

		// Without a selection the editor starts empty, and article, stock and quantity are filled
		// in by hand, here for an article with no stock yet.
		editor = new InventoryEditor();
		model = call(editor, "createObject");
		model.article = ViewUtils.view(a2, new Article.ArticleRef());
		model.stock = stock;
		model.qty = new BigDecimal(4);
		call(editor, "save", model);
		assertEquals(0, new BigDecimal(3).compareTo(qty(a1, stock)));
		assertEquals(0, new BigDecimal(4).compareTo(qty(a2, stock)));
		// The article's total follows the inventory count, 3 rather than 5.
		assertEquals(0, new BigDecimal(3).compareTo(Backend.read(Article.class, a1.id).qty));

		// a later production adds to the inventory, earlier movements no longer count
		produce(a1, stock, 2);
		// 3 + 2 = 5, for both the stock and the article total.
		assertEquals(0, new BigDecimal(5).compareTo(qty(a1, stock)));
		assertEquals(0, new BigDecimal(5).compareTo(Backend.read(Article.class, a1.id).qty));

		StockQtyTablePage.StockStockTrxPage trxPage = new StockQtyTablePage.StockStockTrxPage();
		trxPage.setObjects(rows(a1));
		List<StockTrx> trxs = call(trxPage, "load");
		// The transaction page lists the movements in order: the first production, the inventory,
		// then the later production.
		assertEquals(List.of(StockTrxType.production, StockTrxType.inventory, StockTrxType.production), trxs.stream().map(t -> t.type).toList());
	}

	@Test
	public void relocation() {
		Article a1 = article("StockJobTest Umlagerung A1", 10), a2 = article("StockJobTest Umlagerung A2", 20);
		Stock.StockRef from = stock("StockJobTest Lager von"), to = stock("StockJobTest Lager nach");
		produce(a1, from, 5);
		produce(a2, from, 3);

		// as the relocation action of the stock quantity page prepares it
		Relocation relocation = new Relocation();
		// The relocation is created already closed, so saving books the movement at once.
		relocation.init();
		relocation.status = Relocation.RelocationStatus.closed;
		relocation.fromStock = from;
		for (Article article : List.of(a1, a2)) {
			RelocationPosition position = new RelocationPosition();
			position.relocation = relocation;
			// Positions are numbered from 1 in the order they are added, giving 1 and 2.
			position.pos = relocation.positions.size() + 1;
			position.article = ViewUtils.view(article, new Position.PositionArticle());
			List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.stock.id, from.id).and(By.field(StockQty.$.article.id, article.id)));
			position.stockQtySelection = new StockQtySelection(stockQtys.get(0), stockQtys);
			// Each position proposes the article's whole quantity in the source stock: 5 of a1 and
			// 3 of a2.
			position.qty = stockQtys.get(0).qty;
			position.fromStock = from;
			relocation.positions.add(position);
		}
		RelocationEditor editor = new RelocationEditor(relocation);
		Relocation edited = call(editor, "createObject");
		edited.toStock = to;
		edited.positions.forEach(p -> p.toStock = to);
		// more than in stock is refused
		edited.positions.get(0).qty = new BigDecimal(6);
		// a1 has only 5 in the source stock, so 6 gives exactly one message, on qty.
		assertEquals(List.of("qty"), validate(editor, edited).stream().map(m -> m.getProperty().getName()).toList());
		edited.positions.get(0).qty = new BigDecimal(4);
		assertEquals(List.of(), validate(editor, edited));
		Relocation saved = call(editor, "save", edited);
		assertEquals(Relocation.RelocationStatus.closed, saved.status);
		// Moving 4 of a1 leaves 5 - 4 = 1 behind, and all 3 of a2 move. The article total stays 5,
		// since a relocation only changes the stock.
		assertEquals(0, new BigDecimal(1).compareTo(qty(a1, from)));
		assertEquals(0, new BigDecimal(4).compareTo(qty(a1, to)));
		assertEquals(0, BigDecimal.ZERO.compareTo(qty(a2, from)));
		assertEquals(0, new BigDecimal(3).compareTo(qty(a2, to)));
		assertEquals(0, new BigDecimal(5).compareTo(Backend.read(Article.class, a1.id).qty));
	}

	@Test
	public void extractPackage() {
		Article piece = article("StockJobTest Stück", 2);
		Article box = article("StockJobTest Karton", 20);
		// A package part: one box holds 10 pieces.
		ArticlePart part = new ArticlePart();
		part.isPackage = true;
		part.qty = new BigDecimal(10);
		part.part = ViewUtils.view(piece, new Article.ArticleRef());
		box.parts.add(part);
		Backend.update(box);
		Stock.StockRef stock = stock("StockJobTest Verpackungslager");
		produce(box, stock, 3);

		StockQtyView row = rows(box).get(0);
		// The row for the box carries the part quantity 10 from its package part.
		assertEquals(0, new BigDecimal(10).compareTo(row.partQty));
		ExtractPackageEditor editor = new ExtractPackageEditor(row);
		ExtractPackageEditor.ExtractPackageEditModel model = call(editor, "createObject");
		model.fromQty = new BigDecimal(4);
		// more packages than in stock are refused
		assertEquals(List.of("fromQty"), validate(editor, model).stream().map(m -> m.getProperty().getName()).toList());
		model.fromQty = new BigDecimal(2);
		// Unpacking 2 boxes yields 2 × 10 = 20 pieces.
		model.toQty = model.fromQty.multiply(model.partQty);
		assertEquals(List.of(), validate(editor, model));
		call(editor, "save", model);
		// 3 - 2 = 1 box remains, and 20 pieces are added to the stock and to the piece article's
		// total.
		assertEquals(0, new BigDecimal(1).compareTo(qty(box, stock)));
		assertEquals(0, new BigDecimal(20).compareTo(qty(piece, stock)));
		assertEquals(0, new BigDecimal(20).compareTo(Backend.read(Article.class, piece.id).qty));
	}
}
