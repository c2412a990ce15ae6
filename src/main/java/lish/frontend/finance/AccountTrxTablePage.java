/*
 * Shows the transactions of one account, or of all accounts when none is selected, and serves as
 * the detail page of an account table. setObjects takes the account from either an Account or a
 * BalanceReportPage.AccountReportItem and reloads. The overview form edits the business year and
 * storno flag held in `overview`, and each change reloads the table. load passes the account, year
 * and flag to an AccountTrxViewLoader run through Backend, and getColumns picks the column set by
 * whether the account is null or a group. The order and person columns open the matching page when
 * clicked.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.finance.AccountTrxViewLoader;
import lish.frontend.order.OrderBasePage;
import lish.frontend.person.PersonPage;
import lish.model.finance.Account;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class AccountTrxTablePage extends TablePage<AccountTrxView> implements TableDetailPage.ChangeableDetailPage<Account> {

	private Account account;
	/**
	 * Filter state shared by the form and load; the form edits this object in place, so the chosen
	 * year and storno flag persist across reloads.
	 */
	private AccountTrxOverview overview = new AccountTrxOverview();

	public static class AccountTrxOverview {
		public static final AccountTrxOverview $ = Keys.of(AccountTrxOverview.class);
		/**
		 * Defaults to the business year that contains today's date.
		 */
		public BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		public Boolean showStorno = false;
	}
	
	public AccountTrxTablePage() {
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountTrxOverview> form = new Form<>(true, 2, 100);
		form.line(AccountTrxOverview.$.businessYear, AccountTrxOverview.$.showStorno);
		// Every edit in the form reloads the table at once with the edited values.
		form.setChangeListener(changedForm -> refresh());
		form.setObject(overview);
		return form.getContent();
	}

	@Override
	public Integer getHeightBasis() {
		return 120;
	}
	
	@Override
	public float getHeightGrow() {
		return .35f;
	}

	@Override
	public void setObjects(List objects) {
		// An empty selection clears the account and gives the all-accounts view; an object of any
		// other type keeps the previous account but still reloads.
		if (objects.isEmpty()) {
			account = null;
		} else if (objects.get(0) instanceof Account) {
			account = (Account) objects.get(0);
		} else if (objects.get(0) instanceof BalanceReportPage.AccountReportItem) {
			account = ((BalanceReportPage.AccountReportItem) objects.get(0)).account;
		}
		refresh();
	}

	@Override
	protected Object[] getColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.add(dateColumn);
		columns.add(AccountTrxView.$.type);
		// With no account or a group account, both booking sides and both side saldos are shown;
		// for a single account the rows show the other account, a signed amount and that account's
		// running saldo instead.
		if (account == null || account.isGroup) {
			columns.add(AccountTrxView.$.sollAccount);
			columns.add(AccountTrxView.$.habenAccount);
			columns.add(linkColumn);
		} else {
			columns.add(AccountTrxView.$.getOtherAccount());
			columns.add(linkColumn);
			columns.add(linkContact);
		}
		columns.add(AccountTrxView.$.currency);
		if (account == null || account.isGroup) {
			columns.add(AccountTrxView.$.amount);
			columns.add(AccountTrxView.$.sollAccountSaldo);
			columns.add(AccountTrxView.$.habenAccountSaldo);
		} else {
			columns.add(AccountTrxView.$.signedAmount);
			columns.add(AccountTrxView.$.accountSaldo);
		}
		columns.add(AccountTrxView.$.storno);
		columns.add(AccountTrxView.$.getVatPercent());
		columns.add(AccountTrxView.$.id);
		columns.add(AccountTrxView.$.createDate);
		columns.add(AccountTrxView.$.createUser);
		return columns.toArray();
	}

	@Override
	protected List<AccountTrxView> load() {
		return Backend.execute(new AccountTrxViewLoader(account, overview.businessYear, overview.showStorno));
	}

	@Override
	public List<Action> getTableActions() {
		// Manual booking and the account list are offered only in the all-accounts view; a
		// selected account gets the inherited actions.
		if (account == null) {
			return List.of(new ManualAccountTransactionEditor(), new PageAction(new AccountTablePage()));
		}
		
		return super.getTableActions();
	}
	
	private static final Column<AccountTrxView, LocalDate> dateColumn = new Column<AccountTrxView, LocalDate>(AccountTrxView.$.date) {
		@Override
		public String getHeader() {
			return Resources.getString("date");
		}

        @Override
		public ColumnAlignment getAlignment() {
        	return ColumnAlignment.center;
		}
		
		@Override
		public CharSequence render(AccountTrxView rowObject, LocalDate value) {
			return value != null ? DateUtils.format(value) : null;
		}
	};

	/**
	 * Shows the order number as a link when the row has an order, otherwise the description
	 * shortened to 20 characters, with no link.
	 */
	private final Column<AccountTrxView, String> linkColumn = new Column<AccountTrxView, String>(AccountTrxView.$.getOrderNumber()) {

		@Override
		public boolean isLink(AccountTrxView accountTrx, String value) {
			return accountTrx.hasOrder();
		}
		
		@Override
		public void run(AccountTrxView accountTrx) {
			// Rows without an order render as plain text, so a click on them does nothing.
			if (accountTrx.hasOrder()) {
				OrderBase<? extends OrderBase<?,? extends PositionBase<?,?>>, ? extends PositionBase<?,? extends OrderBase<?,?>>> order = accountTrx.getOrder();
				Frontend.show(new OrderBasePage(order, null));
			} 
		}
		
		@Override
		public CharSequence render(AccountTrxView accountTrx, String value) {
			if (accountTrx.hasOrder()) {
				return accountTrx.getOrderNumber();
			}
			return StringUtils.take(accountTrx.description, 20, true);
		}
	};

	private static final Column<AccountTrxView, String> linkContact = new Column<AccountTrxView, String>(AccountTrxView.$.getPerson()) {

		@Override
		public String getHeader() {
			return Resources.getString(Person.class);
		}
		
		@Override
		public boolean isLink(AccountTrxView accountTrx, String value) {
			// The cell is a link whenever the rendered person value is non-empty, but run opens a
			// page only when the row's order and its person both exist.
			return !StringUtils.isEmpty(value);
		}
		
		@Override
		public void run(AccountTrxView accountTrx) {
			if (accountTrx.getOrder() != null && accountTrx.getOrder().getPerson() != null) {
				Frontend.show(new PersonPage(accountTrx.getOrder().getPerson()));
			}
		}
	};
}
