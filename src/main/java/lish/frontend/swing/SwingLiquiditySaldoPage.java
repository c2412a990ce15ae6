/*
 * Draws the daily liquidity balance of the last eight days as a thick blue line. getContent loads
 * one balance item per date from the backend and labels each point with the formatted date. The
 * x-axis labels are tilted so they fit, and the chart is returned as frontend content. The page
 * title comes from the resource key of LiquiditySaldoPage.
 */
package lish.frontend.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.time.LocalDate;
import java.util.List;

import lish.backend.report.LiquiditySaldoReportLoader;
import lish.model.admin.Settings;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.DateUtils;
import org.minimalj.util.resources.Resources;

public class SwingLiquiditySaldoPage implements Page {

    @Override
    public String getTitle() {
    	// Looking up the title by the other page class lets both balance pages share one resource
    	// entry.
    	return Resources.getString(LiquiditySaldoPage.class);
    }
    
    @Override
    public Frontend.IContent getContent() {
    	// Eight days back plus today gives up to nine points.
    	List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> liquiditySaldo = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.now().minusDays(8), LocalDate.now()));
    	
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String series = "Saldo";
		
		for (LiquiditySaldoReportLoader.LiquiditySaldoReportItem item : liquiditySaldo) {
			// The formatted string becomes the category key, so two items with the same formatted
			// date collapse into one point.
			String date = DateUtils.format(item.date);
			dataset.addValue(item.saldo, series, date);
		}
		
		JFreeChart chart = ChartFactory.createLineChart("", "", Settings.get().currency, dataset);
		
		// Index 0 is the only series, "Saldo", so this colour and the stroke below style the whole
		// line.
		chart.getCategoryPlot().getRenderer().setSeriesPaint(0, new Color(70, 80, 255));
		chart.getCategoryPlot().getRenderer().setSeriesStroke(0, new BasicStroke( 2.0f ));
		
		// The cast holds because the line-chart factory builds a category plot.
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		CategoryAxis xAxis = plot.getDomainAxis();
		// Tilting the labels 45 degrees keeps full date strings from overlapping when they are
		// placed side by side.
		xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);

		return new ChartContent(chart);
    }

    private class ChartContent extends ChartPanel implements Frontend.IContent {
    	private static final long serialVersionUID = 1L;

    	public ChartContent(JFreeChart chart) {
			super(chart);
		}
    }

}
