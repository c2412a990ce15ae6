/*
 * Shows the liquidity balance of the past week as a line chart. getContent asks the backend for
 * one balance item per date from one week ago to today. It puts each item into a single-series
 * category dataset and wraps a chart panel in a border-layout panel that the frontend can display.
 */
package lish.frontend.swing;

import java.awt.BorderLayout;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lish.backend.report.LiquiditySaldoReportLoader;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;

/**
 * @startuml
 * frontend -> "backend": LiquiditySaldoReportLoader(lastWeek, today)
 * "backend" --> "frontend": List<LiquiditySaldoReportItem>
 * @enduml
 *
 */
public class LiquiditySaldoPage implements Page {

    @Override
    public Frontend.IContent getContent() {
    	List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> liquiditySaldo = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.now().minusWeeks(1), LocalDate.now()));
    	
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String liquidity = "Liquidität";
		
		// Each date is a column key; a repeated date replaces the earlier value instead of adding
		// a second point.
		for (LiquiditySaldoReportLoader.LiquiditySaldoReportItem item : liquiditySaldo) {
			dataset.addValue(item.saldo, liquidity, item.date);
		}
		
		// The null title and axis labels leave the chart without a heading or axis captions.
		JFreeChart chart = ChartFactory.createLineChart(null, null, null, dataset);
		
		return new SwingContainer(new ChartPanel(chart));
    }

    private static class SwingContainer extends JPanel implements Frontend.IContent {
		public SwingContainer(JComponent content) {
			super(new BorderLayout());
			add(content, BorderLayout.CENTER);
		}
    	
    }
    
}
