/*
 * Tests how order documents are stored and served by LisheaneDocumentHttpHandler, without a real
 * web server. The in-memory Exchange records whatever status, body and content type the handler
 * sends, and get() runs one URL through a handler whose fallback answers 299. The first test
 * attaches a file to a saved sale through AttachFileAction and reads it back from the backend. It
 * then downloads the file through the src link that OrderPdfPage embeds and finds it in
 * AttachementTablePage. The second test writes a file into the out folder and checks which URLs
 * the handler serves and which it refuses.
 */
package lish.frontend.order;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.backend.sync.FileUtil;
import lish.frontend.sale.SaleCreator;
import lish.frontend.sync.AttachementTablePage;
import lish.frontend.sync.FileTablePage;
import lish.frontend.sync.FileTablePage.FileInfo;
import lish.model.admin.User;
import lish.model.order.OrderBase.RelatedFile;
import lish.model.order.OrderView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.report.LisheaneDocumentHttpHandler;
import lish.report.OrderPdfPage;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.security.Subject;

public class StoredDocumentsTest extends LisheaneTest {

	/** what the web server hands to the handler: the decoded path and the parameters of the request */
	private static class Exchange extends MjHttpExchange {
		/**
		 * The path comes from URI.getPath, so percent escapes in the URL, such as those for spaces
		 * or umlauts in a file name, reach the handler decoded.
		 */
		private final String path;
		/**
		 * The parameters are taken from the still-encoded query, so decoding them is left to
		 * decodeParameters.
		 */
		private final Map<String, Collection<String>> parameters;
		int status;
		/**
		 * This stays null until sendResponse runs, and isResponseSent depends on that.
		 */
		byte[] body;
		String contentType;

		Exchange(String url) {
			this.path = URI.create(url).getPath();
			this.parameters = decodeParameters(URI.create(url).getRawQuery());
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public InputStream getRequest() {
			// Only GET-style requests are simulated, so the handler always sees an empty request
			// body.
			return InputStream.nullInputStream();
		}

		@Override
		public Map<String, ? extends Collection<String>> getParameters() {
			return parameters;
		}

		@Override
		public void sendResponse(int statusCode, byte[] bytes, String contentType) {
			this.status = statusCode;
			this.body = bytes;
			this.contentType = contentType;
		}

		@Override
		public void sendResponse(int statusCode, String body, String contentType) {
			// String bodies are stored as UTF-8 bytes, so the tests can turn them back with new
			// String(body, UTF_8).
			sendResponse(statusCode, body.getBytes(StandardCharsets.UTF_8), contentType);
		}

		@Override
		public boolean isResponseSent() {
			return body != null;
		}
	}

	private static Exchange get(String url) {
		Exchange exchange = new Exchange(url);
		// 299 is a status the document handler itself does not send, so a test can tell a request
		// that fell through from one that was handled.
		new LisheaneDocumentHttpHandler(e -> e.sendResponse(299, "other", "text/plain")).handle(exchange);
		return exchange;
	}

	private static String src(OrderPdfPage page) {
		String html = call(page, "getHtml");
		// The 5 is the length of the src=" marker, so the result is the text between the opening
		// quote and #zoom, which is the download URL that the page embeds.
		return html.substring(html.indexOf("src=\"") + 5, html.indexOf("#zoom"));
	}

	@Test
	public void attachFileToOrder() throws Exception {
		SaleTestData data = new SaleTestData();
		SaleCreator creator = new SaleCreator(data.newSale(Sale.SaleType.delivery, 2, 3));
		Sale sale = call(creator, "save", (Sale) call(creator, "createObject"));

		OrderBasePage<Sale, SalePosition> page = new OrderBasePage<>(sale, null);
		OrderBasePage<Sale, SalePosition>.AttachFileAction action = page.new AttachFileAction();
		OrderBasePage.AttachFileModel upload = call(action, "createObject");
		// A fresh upload model without files must fail validation.
		assertFalse(validate(action, upload).isEmpty(), "a file is needed");

		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++) {
			// Multiplying by 31 and casting to byte wraps around, for example i = 9 gives 279,
			// which becomes 23. The bytes therefore vary, and the later assertArrayEquals checks
			// every one of them.
			content[i] = (byte) (i * 31);
		}
		Frontend.NamedFile file = new Frontend.NamedFile();
		// The space and the umlaut have to survive the encoding in the link and the decoding in
		// Exchange.
		file.name = "Lieferschein Kunde ä.pdf";
		file.content = content;
		upload.files = new Frontend.NamedFile[] { file };
		assertEquals(List.of(), validate(action, upload));
		Sale saved = call(action, "save", upload);

		// The sale is read again from the backend, so the check covers what was actually
		// persisted.
		List<RelatedFile> files = Backend.read(Sale.class, saved.id).getRelatedFiles();
		assertEquals(1, files.size());
		assertEquals(file.name, files.get(0).name);
		assertEquals(3000L, files.get(0).size);

		// the link of RelatedFilesTableFormFactory opens the OrderPdfPage
		Exchange download = get(src(new OrderPdfPage(saved, file.name)));
		assertEquals(200, download.status);
		assertEquals("application/pdf", download.contentType);
		assertArrayEquals(content, download.body);

		// Admin: AttachementTablePage lists it with the same link
		List<FileInfo> attachements = call(new AttachementTablePage(), "load");
		// The filter by order type and sale number picks out this test's attachment among others,
		// and orElseThrow fails the test if it is missing.
		FileInfo info = attachements.stream().filter(f -> f.orderType == OrderView.OrderType.Sale && f.orderNumber.equals(sale.number)).findFirst().orElseThrow();
		assertEquals(file.name, info.name);
	}

	@Test
	public void documentHandlerServesOnlyFilesFolder() throws Exception {
		User user = (User) Subject.getCurrent().getUser();
		java.io.File out = FileUtil.FileCategory.out.getDirectory(true).get();
		// nanoTime makes the name unique, so files left in the out folder by earlier runs cannot
		// match.
		String name = "vat_docs_" + System.nanoTime() + ".xml";
		Files.writeString(out.toPath().resolve(name), "<vat/>");

		List<FileInfo> files = call(new FileTablePage(), "load");
		assertTrue(files.stream().anyMatch(f -> f.name.equals(name)));
		String url = LisheaneDocumentHttpHandler.filePath(user, name);
		Exchange download = get(url);
		assertEquals(200, download.status);
		assertEquals("<vat/>", new String(download.body, StandardCharsets.UTF_8));
		// Cutting the URL at '?' drops the token, and the handler must then answer 403.
		assertEquals(403, get(url.substring(0, url.indexOf('?'))).status, "only with the token of a logged in user");
		// The same URL with the tenant id increased by one must be refused.
		assertEquals(403, get(url.replace("/document/" + user.tenant + "/", "/document/" + (user.tenant + 1) + "/")).status, "of the same tenant");

		// The token includes the leading '?', and the prefix ends just before the file name. The
		// next requests therefore keep a valid tenant and token and change only the file part.
		String token = url.substring(url.indexOf('?'));
		String prefix = url.substring(0, url.indexOf(name));
		assertEquals(404, get(prefix + "missing.xml" + token).status);
		// A path that climbs out of the folder gets 404, just like a missing file.
		assertEquals(404, get(prefix + "../../../../etc/passwd" + token).status, "no file outside the files folder");
		// A path outside /document/ reaches the wrapped handler and gets its 299.
		assertEquals(299, get("/tango/rpc").status, "other requests go to the wrapped handler");
	}
}
