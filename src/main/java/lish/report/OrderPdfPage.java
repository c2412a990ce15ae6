/*
 * Page that shows one stored file of an order in a full-size iframe, titled with the file name.
 */
package lish.report;

import lish.model.order.OrderBase;

import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.StringUtils;

/**
 * Zeigt ein abgelegtes PDF (oder eine andere Datei) eines Auftrags im Browser.
 */
public class OrderPdfPage extends HtmlPage {

	private final OrderBase<?, ?> order;
	private final String fileName;

	public OrderPdfPage(OrderBase<?, ?> order, String fileName) {
		super(null);
		this.order = order;
		this.fileName = fileName;
		title(fileName);
	}

	@Override
	protected String getHtml() {
		// The URL comes from OrderPdfGenerator for the order's class and number, and is
		// HTML-escaped before it goes into the src attribute.
		String src = OrderPdfGenerator.getSrc(order.getClass(), order.number, fileName);
		return "<html><head><style>html, body, iframe { margin: 0; width: 100%; height: 100%; border: none; }</style></head>" //
				+ "<body><iframe src=\"" + StringUtils.escapeHTML(src) + "\"></iframe></body></html>";
	}

}
