/*
 * Builds an HTML chart of the liquidity balance over the last month. getHtml reads a template
 * resource and fetches balance items through the backend. It then replaces the placeholders with a
 * quoted label array and a numeric data array, both built from the same list in the same order so
 * each label matches its value.
 */
package lish.frontend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.report.LiquiditySaldoReportLoader;
import lish.backend.report.LiquiditySaldoReportLoader.LiquiditySaldoReportItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.DateUtils;
import org.minimalj.util.resources.Resources;

public class LiquiditySaldoPage extends HtmlPage {

	public LiquiditySaldoPage() {
		super(null);
		title(Resources.getString("LiquiditySaldoPage"));
	}

	@Override
	protected String getHtml() {
		try (InputStream inputStream = LiquiditySaldoPage.class.getResourceAsStream("liquiditySaldo.html")) {
			String html = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
			
			// Covers the span from one month before today through today.
			List<LiquiditySaldoReportItem> liquiditySaldo = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.now().minusMonths(1), LocalDate.now()));
			
			html = html.replace("LABELS", labels(liquiditySaldo));
			// Replaces every occurrence of DATA, so that text may appear in the template only
			// where the balance array belongs.
			html = html.replace("DATA", saldo(liquiditySaldo));
			
			return html;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each date is formatted with DateUtils.format and wrapped in single quotes, making the output
	 * a JavaScript string array; an empty list gives [].
	 */
	private static String labels(List<LiquiditySaldoReportItem> liquiditySaldo) {
		return liquiditySaldo.stream()
				.map(i -> "'" + DateUtils.format(i.date) + "'")
				.collect(Collectors.joining(",", "[", "]"));
	}

	/**
	 * toPlainString keeps balances out of exponent notation so the chart receives ordinary numeric
	 * literals.
	 */
	private static String saldo(List<LiquiditySaldoReportItem> liquiditySaldo) {
		return liquiditySaldo.stream()
				.map(i -> i.saldo.toPlainString())
				.collect(Collectors.joining(",", "[", "]"));
	}

}
