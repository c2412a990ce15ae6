/*
 * Runs the demo-data creator as one backend transaction and checks that it logs nothing and
 * produces the set article, the package article, one supplier purchase and new sales. A handler
 * attached to the creator's logger for the duration of the run collects every record.
 */
package lish.backend.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import lish.LisheaneTest;
import lish.model.article.Article;
import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.stock.StockTrx;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class TanzshopDataCreatorTest extends LisheaneTest {

	@Test
	public void demoData() {
		// Collects each record the handler receives; the test expects none.
		List<LogRecord> warnings = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord logRecord) {
				warnings.add(logRecord);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		TanzshopDataCreator.LOG.addHandler(handler);
		// The sales already in the shared database are counted first, so the final check asserts
		// growth rather than an absolute number.
		long salesBefore = Backend.count(Sale.class, By.ALL);
		TanzshopData data;
		try {
			data = Backend.execute(new TanzshopDataCreator());
		} finally {
			// Removing the handler in finally keeps it off the static logger even when the creator
			// throws.
			TanzshopDataCreator.LOG.removeHandler(handler);
		}
		// Mapping each record to its thrown exception text makes a failure show the causes instead
		// of bare record objects.
		assertEquals(List.of(), warnings.stream().map(r -> String.valueOf(r.getThrown())).toList());

		Article set = Backend.read(Article.class, data.articleSet.id);
		assertEquals(2, set.parts.size());
		assertEquals("C62", set.articleBase.articleUnit.id);
		Article box = Backend.read(Article.class, data.articleHerrenSneaker1_39_Verpackungseinheit.id);
		assertTrue(box.isPackage());
		// compareTo ignores scale, so the box price must equal twenty times the single article's
		// price whether it is written as 10.0 or 10.00.
		assertEquals(0, data.articleHerrenSneaker1_39.price.multiply(BigDecimal.valueOf(20)).compareTo(box.price));

		assertTrue(Backend.count(StockTrx.class, By.ALL) > 0);
		List<Purchase> purchases = Backend.find(Purchase.class, By.field(Purchase.$.supplier, data.supplierAdlerschuhe));
		assertEquals(1, purchases.size());
		assertEquals(3, purchases.get(0).positions.size());
		assertTrue(Backend.count(Sale.class, By.ALL) > salesBefore);
	}
}
