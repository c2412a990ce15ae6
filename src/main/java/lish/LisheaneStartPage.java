/*
 * Builds the start dashboard. Each time its content is requested, it refreshes the search page and
 * rebuilds the dash list from current data and the user's roles, then lets DashboardPage render
 * it. The inner action page puts role-dependent actions into a two-column form. Its business-year
 * and manual-transaction actions call back into the outer page to rebuild the dashes or to refresh
 * the balance dash. The reports page offers three report pages as actions.
 */
package lish;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lish.frontend.LiquidityInOutPage;
import lish.frontend.LiquiditySaldoPage;
import lish.frontend.LisheaneBeginnerPage;
import lish.frontend.LisheaneHintPage;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.NewArticleMenu;
import lish.frontend.finance.BalanceDash;
import lish.frontend.finance.BillCreator;
import lish.frontend.finance.BillCreator.BillCreatorType;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewOfferMenu;
import lish.frontend.sale.NewSaleMenu;
import lish.model.article.ArticleBase;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;
import lish.report.StockAbcReportPage;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.Frontend.NamedFile;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.DashboardPage;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.util.Codes;

public class LisheaneStartPage extends DashboardPage {

	private final LisheaneSearchPage searchPage;
	private final BalanceDash balanceDash;
	private final Page liquidityInOutPage;
	private final Page liquiditySaldoPage;
	private final Page inboxPage;

	/**
	 * No inbox dash is shown, because a null inboxPage makes updateDashes skip it.
	 */
	public LisheaneStartPage() {
		this(new LisheaneSearchPage(), null, new BalanceDash(), new LiquidityInOutPage(), new LiquiditySaldoPage());
	}

	public LisheaneStartPage(LisheaneSearchPage searchPage, Page inboxPage, BalanceDash balanceDash, Page liquidityInOutPage, Page liquiditySaldoPage) {
		this.searchPage = searchPage;
		this.inboxPage = inboxPage;
		this.balanceDash = balanceDash;
		this.liquidityInOutPage = liquidityInOutPage;
		this.liquiditySaldoPage = liquiditySaldoPage;
	}
	
	/**
	 * Dashes appear in the order they are added, with the action page first and the hint page
	 * last. The balance and liquidity in/out dashes appear only once any account transaction
	 * exists. The saldo dash appears only once a business year code exists. Reports appear only
	 * for users with the sale role, and only when at least one article base exists.
	 */
	private void updateDashes() {
		boolean hasBusinessYear = !Codes.get(BusinessYear.class).isEmpty();
		
		List<Page> dashes = new ArrayList<>();

		dashes.add(new LisheaneActionPage());
		if (LisheaneBeginnerPage.showBeginnerPage()) {
			dashes.add(new LisheaneBeginnerPage());
		}
		if (inboxPage != null) {
			dashes.add(inboxPage);
		}
		dashes.add(searchPage);
		if (Backend.count(AccountTrx.class, By.ALL) > 0) {
			dashes.add(balanceDash);
			dashes.add(liquidityInOutPage);
		}
		if (hasBusinessYear) {
			dashes.add(liquiditySaldoPage);
		}
		if (Subject.currentHasRole("sale") && Backend.count(ArticleBase.class, By.ALL) > 0) {
			dashes.add(new LisheaneReportsPage());
		}
		dashes.add(new LisheaneHintPage());
		
		setDashes(dashes);
	}

	/**
	 * The dashes are rebuilt on every call, so that data created since the last visit, such as the
	 * first account transaction, is reflected. updateDashes runs before super.getContent so that
	 * the base content is built from the fresh list.
	 */
	@Override
	public IContent getContent() {
		searchPage.refresh();
		updateDashes();
		return super.getContent();
	}

	/**
	 * This is an inner class so that its listeners can reach the outer page's updateDashes and
	 * balanceDash.
	 */
	public class LisheaneActionPage implements Page {
		private final LisheaneActionPageEditModel editModel = new LisheaneActionPageEditModel();
		
		@Override
		public IContent getContent() {
			Form<LisheaneActionPageEditModel> form = new Form<>(2);
			
			form.group("actions");

			// Each form line holds up to two actions, one for each column of the two-column form.
			if (Subject.currentHasRole("accounting")) {
				form.line(new ActionFormElement(new DirectSaleCreator.ReceiptCreator()), new ActionFormElement(new DirectSaleCreator.InvoiceCreator()));
			}
			
			// NewCustomerStartAction comes from lish.frontend.LisheaneStartPage, not from this
			// class. After a new article is created, the article table is shown.
			form.line(new ActionFormElement(new lish.frontend.LisheaneStartPage.NewCustomerStartAction()), new ActionFormElement(new NewArticleMenu(articleBase -> {
				Frontend.show(new ArticleTablePage());
			})));
			if (Subject.currentHasRole("sale")) {
				form.line(new ActionFormElement(new NewSaleMenu()), new ActionFormElement(new NewOfferMenu()));
			}
			if (Subject.currentHasRole("purchase")) {
				form.line(new ActionFormElement(new BillCreator(BillCreatorType.niu)));
			}
			
			if (Subject.currentHasRole("accounting")) {
				BusinessYearCreator businessYearCreator = new BusinessYearCreator();
				// While a business year can still be created, that action is offered, and
				// finishing it rebuilds the dashes so the saldo dash can appear. Otherwise a
				// manual account transaction is offered, and finishing it only refreshes the
				// balance dash.
				if (businessYearCreator.isEnabled()) {
					businessYearCreator.setFinishedListener(result -> LisheaneStartPage.this.updateDashes());
					form.line(new ActionFormElement(businessYearCreator));
				} else {
					Consumer<Long> finishedListener = result -> {
						LisheaneStartPage.this.balanceDash.refresh();
					};
					ManualAccountTransactionEditor accountTransactionEditor = new ManualAccountTransactionEditor();
					accountTransactionEditor.setFinishedListener(finishedListener);
					form.line(new ActionFormElement(accountTransactionEditor));
				}
			}
			
			return form.getContent();
		}
	}
	
	public static class LisheaneActionPageEditModel {
		public static final LisheaneActionPageEditModel $ = Keys.of(LisheaneActionPageEditModel.class);
		
		public NamedFile file;
	}
	
	public class LisheaneReportsPage implements Page {
		@Override
		public IContent getContent() {
			Form<Object> form = new Form<>(2);
			
			// The empty string fills the second column, so each report action sits alone on its
			// line.
			form.line(new ActionFormElement(new PageAction(new SaleReportPage())), "");
			form.line(new ActionFormElement(new PageAction(new SaleAbcReportPage())), "");
			form.line(new ActionFormElement(new PageAction(new StockAbcReportPage())), "");
			
			return form.getContent();
		}
	}
}
