/*
 * Compares income and expenses per month as a green and red bar chart covering roughly the last
 * five months. getContent loads monthly report items from the backend and turns each one into two
 * bars under a month/year label. It scales the value axis in the configured currency and returns
 * the chart as displayable content.
 */
package lish.frontend.swing;

import java.awt.Color;
import java.time.LocalDate;
import java.util.List;

import lish.backend.report.LiquidityInOutReportLoader;
import lish.model.admin.Settings;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.resources.Resources;

public class SwingLiquidityInOutPage implements Page {

	@Override
	public String getTitle() {
		return Resources.getString("LiquidityInOutPage");
	}

	@Override
	public Frontend.IContent getContent() {
		// The range runs from five months before today through today, so the current month is
		// included.
		List<LiquidityInOutReportLoader.LiquidityInOutReportItem> liquidityInOut = Backend.execute(new LiquidityInOutReportLoader(LocalDate.now().minusMonths(5), LocalDate.now()));

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String series1 = "Einnahmen";
		String series2 = "Ausgaben";
		for (LiquidityInOutReportLoader.LiquidityInOutReportItem item : liquidityInOut) {
			// The label is the unpadded month number, a slash and the year, so month 3 gives "3/"
			// followed by the year. Two items in the same month share one label, and the later
			// item overwrites the earlier one.
			String date = item.date.getMonthValue() + "/" + item.date.getYear();
			// Income is added before expenses, so income becomes series index 0 and expenses
			// series index 1; the colours set below depend on this order.
			dataset.addValue(item.in, series1, date);
			dataset.addValue(item.out, series2, date);
		}

		JFreeChart chart = ChartFactory.createBarChart("", "", Settings.get().currency, dataset);
		// The cast to BarRenderer holds because the bar-chart factory installs a bar renderer.
		CategoryPlot categoryPlot = chart.getCategoryPlot();

		((BarRenderer) categoryPlot.getRenderer()).setSeriesPaint(0, new Color(80, 255, 90));
		((BarRenderer) categoryPlot.getRenderer()).setSeriesPaint(1, new Color(255, 100, 110));
		
		return new ChartContent(chart);
	}

	
	/**
	 * The chart panel itself implements the content interface, so the page needs no extra wrapper
	 * panel.
	 */
	private class ChartContent extends ChartPanel implements Frontend.IContent {
		private static final long serialVersionUID = 1L;

		public ChartContent(JFreeChart chart) {
			super(chart);
		}
	}
	
}
