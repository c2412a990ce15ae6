/*
 * Profit and loss report, one table row per account, driven by the account report filter from
 * BalanceReportPage with its profit and loss flag set. The filter form is built once, in
 * getOverview, which also sets the default reference date. load and getColumns read that same
 * filter object. Selecting a row shows that account's transactions in a detail page.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.ProfitLossLoader;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;

public class ProfitLossReportPage extends TableDetailPage<BalanceReportPage.AccountReportItem> {

	private BalanceReportPage.AccountReportFilter filter = new BalanceReportPage.AccountReportFilter();
	private AccountTrxTablePage detailPage;
	
	@Override
	protected Frontend.FormContent getOverview() {
		Form<BalanceReportPage.AccountReportFilter> form = new Form<>(true, 4, 50);
		form.line(BalanceReportPage.AccountReportFilter.$.date, BalanceReportPage.AccountReportFilter.$.referenceDate, BalanceReportPage.AccountReportFilter.$.changeType, BalanceReportPage.AccountReportFilter.createSaldoDisplayFormElement());
		// A no-op listener, so editing the filter triggers nothing here.
		form.setChangeListener(f -> {});
		
		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		// The reference date defaults to the start of the business year containing today, or to 1
		// January of this year if no such year exists.
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);
		filter.isProfitLoss = true;
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected boolean immediateRefresh() {
		// Returning false means filter changes do not reload the table by themselves.
		return false;
	}

	@Override
	protected Object[] getColumns() {
		return filter.getColumns();
	}

	@Override
	protected List<BalanceReportPage.AccountReportItem> load() {
		// Loads rows for the filter's date, reference date and period.
		return Backend.execute(new ProfitLossLoader(filter.date, filter.referenceDate, filter.period));
	}
	
	@Override
	protected Page getDetailPage(BalanceReportPage.AccountReportItem item) {
		// The detail page is created on first use and reused for every later selection, each time
		// with only the selected account.
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		
		detailPage.setObjects(List.of(item.account));
		return detailPage;
	}
	
}
