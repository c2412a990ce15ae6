/*
 * Builds an HTML chart page of money flowing in and out per month. getHtml loads a template
 * resource and runs the in/out report through the backend for the last five months. It then
 * replaces three placeholders with JavaScript array literals made by the static helpers. All three
 * arrays come from the same list in the same order, so label i lines up with in value i and out
 * value i.
 */
package lish.frontend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.report.LiquidityInOutReportLoader;
import lish.backend.report.LiquidityInOutReportLoader.LiquidityInOutReportItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.resources.Resources;

public class LiquidityInOutPage extends HtmlPage {

	public LiquidityInOutPage() {
		super(null);
		title(Resources.getString("LiquidityInOutPage"));
	}

	@Override
	protected String getHtml() {
		try (InputStream inputStream = LiquidityInOutPage.class.getResourceAsStream("liquidityInOut.html")) {
			String html = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
			
			// The range starts five months before today and ends today; the order of the returned
			// items becomes the order of the chart columns.
			List<LiquidityInOutReportItem> liquidityInOut = Backend.execute(new LiquidityInOutReportLoader(LocalDate.now().minusMonths(5), LocalDate.now()));
			
			// String.replace swaps every occurrence, so any other LABELS, DATA_IN or DATA_OUT text
			// in the template would be replaced too.
			html = html.replace("LABELS", labels(liquidityInOut));
			html = html.replace("DATA_IN", in(liquidityInOut));
			html = html.replace("DATA_OUT", out(liquidityInOut));

			return html;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Renders each date as a quoted, unpadded month/year string; for example, month 3 gives '3/'
	 * followed by the year. The strings are joined into a JavaScript array, and an empty list
	 * yields [].
	 */
	private static String labels(List<LiquidityInOutReportItem> liquidityInOut) {
		return liquidityInOut.stream()
				.map(i -> "'" + i.date.getMonthValue() + "/" + i.date.getYear() + "'")
				.collect(Collectors.joining(",", "[", "]"));
	}

	/**
	 * toPlainString avoids exponent notation, so a value such as 1E+3 prints as 1000, which
	 * JavaScript reads as a plain number.
	 */
	private static String in(List<LiquidityInOutReportItem> liquidityInOut) {
		return liquidityInOut.stream()
				.map(i -> i.in.toPlainString())
				.collect(Collectors.joining(",", "[", "]"));
	}

	private static String out(List<LiquidityInOutReportItem> liquidityInOut) {
		return liquidityInOut.stream()
				.map(i -> i.out.toPlainString())
				.collect(Collectors.joining(",", "[", "]"));
	}

}
