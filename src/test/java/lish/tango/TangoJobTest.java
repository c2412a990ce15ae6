/*
 * Sends Tango app requests to TangoRpcHttpHandler through an in-memory exchange and reads back the
 * status and body. Each test first logs in to obtain a JWT. The Exchange reads that token through
 * its jwt header on every call. request clears the subject so that only the token authenticates
 * the handler call, and as runs the test's own setup and checks as the Dev user, clearing the
 * subject again afterwards. The cases cover login, change polling by audit sequence, stock
 * transactions, picking and intake.
 */
package lish.tango;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.PurchaseTestData;
import lish.SaleTestData;
import lish.backend.dev.TanzshopDataCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.article.Article;
import lish.model.common.Audit;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

/**
 * The Tango requests as the app sends them, through the handler the web server
 * calls (LisheaneDocumentHttpHandler passes /tango/* to it).
 */
public class TangoJobTest extends LisheaneTest {
	private final TangoRpcHttpHandler handler = new TangoRpcHttpHandler();
	private String jwt;

	@BeforeEach
	public void loginTango() {
		Exchange login = request("POST", "login", "{\"user\": \"Admin\", \"password\": \"123456\"}");
		assertEquals(200, login.status, login.body);
		// The login response is JSON with the token under jwt, which every later request sends as
		// a header.
		jwt = (String) ((Map<?, ?>) JsonReader.read(login.body)).get("jwt");
		assertNotNull(jwt);
	}

	@Test
	public void wrongPasswordAndTokenAreRefused() {
		Exchange login = request("POST", "login", "{\"user\": \"Admin\", \"password\": \"654321\"}");
		assertEquals(401, login.status);
		assertTrue(login.body.startsWith("Login failed"));
		// Replacing the last four characters corrupts the token; the handler then sends no
		// response at all, so the status stays 0.
		jwt = jwt.substring(0, jwt.length() - 4) + "AAAA";
		assertFalse(request("GET", "update?sequence=0", null).isResponseSent());
	}

	@Test
	public void updateListsChangedEntities() {
		// The highest audit id so far marks the point from which changes are requested.
		long sequence = lastAudit();
		Article article = as(() -> PurchaseTestData.article("TangoJobTest Update", 5));
		Exchange update = request("GET", "update?sequence=" + sequence, null);
		assertEquals(200, update.status, update.body);
		Map<?, ?> values = (Map<?, ?>) JsonReader.read(update.body);
		// The answer carries a newer sequence and the changed articles, among them the one just
		// created.
		assertTrue(((Number) values.get("sequence")).longValue() > sequence);
		List<?> articles = (List<?>) values.get("articleList");
		assertTrue(articles.stream().anyMatch(a -> "TangoJobTest Update".equals(((Map<?, ?>) a).get("name"))), update.body);
		// Asking from the latest audit id finds nothing new, giving 204; a non-numeric sequence
		// gives 400.
		assertEquals(204, request("GET", "update?sequence=" + lastAudit(), null).status);
		assertEquals(400, request("GET", "update?sequence=x", null).status);
		assertNotNull(article.id);
	}

	@Test
	public void stockTrxWithReferencesById() {
		Article article = as(() -> PurchaseTestData.article("TangoJobTest StockTrx", 5));
		Stock.StockRef from = as(() -> PurchaseTestData.stock("TangoJobTest von")), to = as(() -> PurchaseTestData.stock("TangoJobTest nach"));
		// Articles and stocks are sent as plain ids, and 12 pieces are taken into the source
		// stock.
		Exchange exchange = request("POST", "stockTrx", "{\"type\": \"intake\", \"toArticle\": " + article.id + ", \"toQty\": 12, \"toStock\": " + from.id + "}");
		assertEquals(200, exchange.status, exchange.body);
		exchange = request("POST", "stockTrx", "{\"type\": \"relocation\", \"fromArticle\": " + article.id + ", \"fromQty\": 5, \"fromStock\": " + from.id
				+ ", \"toArticle\": " + article.id + ", \"toQty\": 5, \"toStock\": " + to.id + "}");
		assertEquals(200, exchange.status, exchange.body);
		// 12 - 5 = 7 remain in the source stock and 5 are in the target, while the article total
		// stays 12.
		assertEquals(0, BigDecimal.valueOf(7).compareTo(as(() -> PurchaseTestData.qty(article, from))));
		assertEquals(0, BigDecimal.valueOf(5).compareTo(as(() -> PurchaseTestData.qty(article, to))));
		assertEquals(0, BigDecimal.valueOf(12).compareTo(as(() -> Backend.read(Article.class, article.id)).qty));
		// a transaction that fails its validation is answered with 400
		exchange = request("POST", "stockTrx", "{\"type\": \"relocation\", \"fromArticle\": " + article.id + ", \"fromQty\": 1}");
		assertEquals(400, exchange.status, exchange.body);
		assertEquals(400, request("POST", "unknown", "{}").status);
	}

	@Test
	public void picking() {
		SaleTestData data = as(SaleTestData::new);
		Stock pickingStock = as(() -> Backend.execute(() -> new TanzshopDataCreator().stock("Rüstplatz TangoJobTest", Stock.StockType.picking, data.stock)));
		Sale sale = as(() -> data.createSale(Sale.SaleType.delivery, 2, 3));
		Delivery open = as(() -> Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0));
		assertEquals(Delivery.DeliveryStatus.open, open.status);
		Object id = open.id;

		// The picking stock here is an ordinary stock, which beginPicking refuses.
		Exchange exchange = request("POST", "beginPicking", "{\"delivery\": " + id + ", \"fromStock\": " + data.stock.id + ", \"pickingStock\": " + data.stock.id + "}");
		assertEquals(400, exchange.status, "the picking stock must be of type picking");
		exchange = request("POST", "beginPicking", "{\"delivery\": " + id + ", \"fromStock\": " + data.stock.id + ", \"pickingStock\": " + pickingStock.id + "}");
		assertEquals(200, exchange.status, exchange.body);
		Delivery delivery = as(() -> Backend.read(Delivery.class, id));
		// Beginning to pick moves both the delivery and its sale to processing.
		assertEquals(Delivery.DeliveryStatus.processing, delivery.status);
		assertEquals(Sale.SaleStatus.processing, as(() -> Backend.read(Sale.class, sale.id)).status);

		for (var position : delivery.positions) {
			exchange = request("POST", "picking", "{\"deliveryPosition\": " + position.id + ", \"pickArticle\": " + position.salePosition.article.id
					+ ", \"pickQty\": " + (position.qty.intValue() - (position == delivery.positions.get(1) ? 1 : 0)) + ", \"fromStock\": " + data.stock.id + "}");
			assertEquals(200, exchange.status, exchange.body);
		}
		// one piece is missing
		exchange = request("POST", "endPicking", "{\"delivery\": " + id + ", \"closeDelivery\": false}");
		assertEquals(400, exchange.status, exchange.body);
		exchange = request("POST", "endPicking", "{\"delivery\": " + id + ", \"closeDelivery\": true}");
		assertEquals(200, exchange.status, exchange.body);

		assertEquals(Delivery.DeliveryStatus.closed, as(() -> Backend.read(Delivery.class, id)).status);
		assertEquals(Sale.SaleStatus.closed, as(() -> Backend.read(Sale.class, sale.id)).status);
		// Stock holds what was picked: article1 10 - 2 = 8 and article2 10 - 2 = 8.
		assertEquals("8", as(() -> SaleTestData.stockQty(data.article1)).stripTrailingZeros().toPlainString());
		assertEquals(0, BigDecimal.valueOf(8).compareTo(as(() -> PurchaseTestData.qty(data.article2, Stock.StockRef.of(data.stock)))));
	}

	@Test
	public void intaking() {
		Article article = as(() -> PurchaseTestData.article("TangoJobTest Intaking", 8));
		Stock.StockRef stock = as(() -> PurchaseTestData.stock("TangoJobTest Anlieferung"));
		Intake intake = as(() -> {
			PurchaseEditor editor = new PurchaseEditor(PurchaseTestData.supplier("TangoJobTest Lieferant"));
			Purchase purchase = call(editor, "createObject");
			purchase.status = Purchase.PurchaseStatus.open;
			purchase.toStock = stock;
			purchase.positions.clear();
			purchase.positions.add(PurchaseTestData.position(purchase, article, 4, 8));
			purchase = call(editor, "save", purchase);
			// Saving the open purchase creates its intake, which is found through the purchase.
			return Backend.find(Intake.class, By.field(Intake.$.purchase, purchase)).get(0);
		});
		Object positionId = intake.positions.get(0).id;

		Exchange exchange = request("POST", "intaking", "{\"intakePosition\": " + positionId + ", \"intakeArticle\": " + article.id + ", \"qty\": 4, \"toStock\": " + stock.id
				+ ", \"chargeNumber\": \"CH-TANGO-1\"}");
		assertEquals(200, exchange.status, exchange.body);
		assertEquals(0, BigDecimal.valueOf(4).compareTo(as(() -> PurchaseTestData.qty(article, stock))));
		List<StockTrx> trxs = as(() -> Backend.find(StockTrx.class, By.field(StockTrx.$.orderPosition, positionId).and(By.field(StockTrx.$.type, StockTrxType.intake))));
		// Exactly one intake transaction is linked to the position, and it carries the charge.
		assertEquals(1, trxs.size());
		assertEquals("CH-TANGO-1", trxs.get(0).articleCharge.charge);
	}

	private long lastAudit() {
		// Returns 0 when there is no audit record yet.
		return as(() -> Backend.find(Audit.class, By.ALL).stream().mapToLong(a -> a.id).max().orElse(0));
	}

	/** the handler leaves no subject behind: the test's own reads and writes run as Dev */
	private <T> T as(java.util.function.Supplier<T> supplier) {
		// Logs in as Dev for the supplier only, and the finally block clears the subject even when
		// the supplier throws.
		Subject.setCurrent(login("Dev", "1234"));
		try {
			return supplier.get();
		} finally {
			Subject.setCurrent(null);
		}
	}

	private Exchange request(String method, String path, String body) {
		// No subject is current during the call, so the handler can rely only on the jwt header.
		Subject.setCurrent(null);
		Exchange exchange = new Exchange(method, path, body);
		handler.handle(exchange);
		return exchange;
	}

	private class Exchange extends MjHttpExchange {
		private final String method, path, request;
		private int status;
		private String body;

		public Exchange(String method, String path, String request) {
			this.method = method;
			this.path = "/tango/" + path;
			this.request = request;
		}

		@Override
		public String getPath() {
			// The path without its query string, which is kept for getParameters.
			return path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
		}

		@Override
		public String getMethod() {
			return method;
		}

		@Override
		public InputStream getRequest() {
			// A request without a body reads as an empty stream.
			return new ByteArrayInputStream(request != null ? request.getBytes(StandardCharsets.UTF_8) : new byte[0]);
		}

		@Override
		public Map<String, ? extends Collection<String>> getParameters() {
			// Decodes the query after the question mark, or passes null when there is none.
			return decodeParameters(path.contains("?") ? path.substring(path.indexOf('?') + 1) : null);
		}

		@Override
		public String getHeader(String name) {
			// Reads the test's jwt field at call time, so a token changed before the request is
			// the one sent.
			return "jwt".equals(name) ? jwt : null;
		}

		@Override
		public void sendResponse(int statusCode, byte[] bytes, String contentType) {
			// Byte responses are decoded as UTF-8 and stored like string responses.
			sendResponse(statusCode, new String(bytes, StandardCharsets.UTF_8), contentType);
		}

		@Override
		public void sendResponse(int statusCode, String body, String contentType) {
			this.status = statusCode;
			this.body = body;
		}

		@Override
		public boolean isResponseSent() {
			// status stays 0 until a response is sent, so any positive status counts as sent.
			return status > 0;
		}
	}
}
