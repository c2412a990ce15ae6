/*
 * Desktop entry point: main starts the Lisheane application in the Swing frontend, and its default
 * page is a start page built from search, inbox, balance dashboard and the Swing liquidity pages.
 */
package lish;

import lish.frontend.InboxPage;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.finance.BalanceDash;
import lish.frontend.swing.SwingLiquidityInOutPage;
import lish.frontend.swing.SwingLiquiditySaldoPage;

import org.minimalj.frontend.impl.swing.Swing;
import org.minimalj.frontend.page.Page;

/**
 * Lisheane als Desktop (Swing) Anwendung.
 */
public class Lish extends Lisheane {

	@Override
	public Page createDefaultPage() {
		// A new set of page instances is built on each call, so no page state is shared between
		// start pages.
		return new LisheaneStartPage(new LisheaneSearchPage(), new InboxPage(), new BalanceDash(), new SwingLiquidityInOutPage(), new SwingLiquiditySaldoPage());
	}

	public static void main(String[] args) {
		Swing.start(new Lish());
	}
}
