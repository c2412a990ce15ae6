/*
 * Builds a balance report of AccountReportItems loaded by a BilanzLoader for a filter date and an
 * optional reference date, with an AccountTrxTablePage as the detail page. On a JSON frontend it
 * splits the rows into two side-by-side tables: accounts whose first digit is 1 go left and higher
 * ones go right. Other frontends get the inherited single table. AccountReportFilter holds the
 * form state and decides the columns, and reloading happens only on request, never on a form edit.
 * A nested action shows a page only once a business year exists, creating one first if needed.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.BilanzLoader;
import lish.frontend.order.Calculation;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonTable;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.Resources;

public class BalanceReportPage extends TableDetailPage<BalanceReportPage.AccountReportItem> {

	private AccountReportFilter filter;
	private AccountTrxTablePage detailPage;
	private JsonTable<AccountReportItem> aktivTable;
	private JsonTable<AccountReportItem> passivTable;
	
	public BalanceReportPage() {
		filter = new AccountReportFilter();
		// Overrides the field default SOLL_HABEN, so this page starts with a single saldo column
		// per account.
		filter.saldoDisplay = AccountReportFilter.SaldoDisplay.PLUS_MINUS;
	}

	@Override
	public Frontend.IContent getContent() {
		if (Frontend.getInstance() instanceof JsonFrontend) {
			JsonFrontend jsonFrontend = (JsonFrontend) Frontend.getInstance();
			Object[] columns = getColumns();
			// Both tables get the same columns and this page as listener, so a selection in either
			// opens the detail page.
			aktivTable = (JsonTable<AccountReportItem>) Frontend.getInstance().createTable(columns, false, this);
			aktivTable.setFilterVisible(false);
			passivTable = (JsonTable<AccountReportItem>) Frontend.getInstance().createTable(columns, false, this);
			passivTable.setFilterVisible(false);
			Frontend.IComponent bothTable = Frontend.getInstance().createHorizontalGroup(aktivTable, passivTable);
			Action refreshAction = new Action(Resources.getString("RefreshAction")) {
				@Override
				public void run() {
					BalanceReportPage.this.refresh();
				}
			};
	
			// Runs after both tables are assigned, so refresh takes the two-table branch and fills
			// them before the content is returned.
			refresh();
			
			return jsonFrontend.createFilteredTable(getOverview(), bothTable, refreshAction, null);
		} else {
			return super.getContent();
		}
	}
	
	@Override
	public void refresh() {
		// aktivTable is set only by the JSON branch of getContent; every other case falls back to
		// the inherited refresh.
		if (aktivTable != null) {
			// Columns are rebuilt on each refresh because the filter's change type and saldo
			// display alter the column set.
			Object[] newColumns = getColumns();
			aktivTable.setColumns(newColumns);
			passivTable.setColumns(newColumns);
			
			List<AccountReportItem> items = load();
			aktivTable.setObjects(items.stream().filter(item -> item.account.getFirstDigit() == 1).toList());
			// Items whose first digit is 0 or below appear in neither table.
			passivTable.setObjects(items.stream().filter(item -> item.account.getFirstDigit() > 1).toList());
		} else {
			super.refresh();
		}
	}

	
	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountReportFilter> form = new Form<>(true, 4, 50);
		form.line(AccountReportFilter.$.date, AccountReportFilter.$.changeType, 
				AccountReportFilter.$.referenceDate, AccountReportFilter.createSaldoDisplayFormElement());
		// The empty listener means filter edits do not reload; the user must use the refresh
		// action.
		form.setChangeListener(changedForm -> {
		});
		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		// Each call resets the reference date to the start of the current business year, or to the
		// first day of the year if there is none, overwriting any earlier entry.
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected boolean immediateRefresh() {
		return false;
	}
	
	@Override
	protected Object[] getColumns() {
		return filter.getColumns();
	}

	public static enum AccountReportPeriod {
	    week,
	    month,
	    year;

	    /**
	     * Returns the first day of a period that includes endDate; for week, an end on a Sunday
	     * gives the Monday six days before, so seven days in all.
	     */
	    public LocalDate startDate(LocalDate endDate) {
	        return switch (this) {
	            case week -> endDate.minusWeeks(1).plusDays(1);
	            case month -> endDate.minusMonths(1).plusDays(1);
	            case year -> endDate.minusYears(1).plusDays(1);
	            default -> throw new IncompatibleClassChangeError();
	        };
	    }
	}

	public static class AccountReportFilter {
		public static final AccountReportFilter $ = Keys.of(AccountReportFilter.class);
		
		public static enum SaldoDisplay {
			SOLL_HABEN, PLUS_MINUS;
		}
		
		public boolean isProfitLoss;
		public static enum AccountReportChangeType { absolute, relative, absoluteAndRelative }
		@NotEmpty
		public AccountReportPeriod period = AccountReportPeriod.year;
		@NotEmpty
		public LocalDate date = LocalDate.now();
		public AccountReportChangeType changeType;
		@Visible("referenceDateVisible")
		public LocalDate referenceDate;
		public SaldoDisplay saldoDisplay = SaldoDisplay.SOLL_HABEN;
		
		/**
		 * Order is number, name and currency, then the reference saldo with any change columns,
		 * then the current saldo last.
		 */
		protected Object[] getColumns() {
			List<Object> columnList = new ArrayList<>();
			columnList.add(AccountReportItem.$.account.getNumberString());
			columnList.add(AccountReportItem.$.account.name);
			columnList.add(AccountReportItem.$.account.currency);
			// Change columns need both a change type and a valid reference date; otherwise only
			// the current saldo is shown.
			if (changeType != null && referenceDate != null && !InvalidValues.isInvalid(referenceDate)) {
				addSaldoColum(columnList, AccountReportItem.$.reference);
				if (changeType == AccountReportChangeType.absolute || changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getAbsoluteChange());
				}
				if (changeType == AccountReportChangeType.relative || changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getRelativeChange());
				}
			}
			addSaldoColum(columnList, AccountReportItem.$.account);
			return columnList.toArray();
		}
		
		/**
		 * `account` is a key path, not data; SOLL_HABEN adds two columns for it and PLUS_MINUS
		 * adds one.
		 */
		private void addSaldoColum(List<Object> columnList, Account account) {
			if (saldoDisplay == SaldoDisplay.SOLL_HABEN) {
				columnList.add(account.getSoll());
				columnList.add(account.getHaben());
			} else {
				columnList.add(account.saldo);
			}
		}

		public boolean referenceDateVisible() {
			// The reference date field shows for profit/loss filters or once a change type is
			// chosen.
			return isProfitLoss || changeType != null;
		}
		
		public static FormElement<SaldoDisplay> createSaldoDisplayFormElement() {
			return Form.noNull($.saldoDisplay);
		}
		
	}
	
	public static class AccountReportItem implements Rendering {
		public static final AccountReportItem $ = Keys.of(AccountReportItem.class);

		/**
		 * Both are key paths reached through $ for columns; the change getters compare the account
		 * saldo with the reference saldo.
		 */
		public final Account account = new Account();
		public final Account reference = new Account();
		@NotEmpty
		@Comment("true -> Das ist die Zusatzzeile, die bei Konten in Fremdwährung mit dem Betrag in Kontowährung angezeigt wird")
		public Boolean ccy = false;
		
		@Decimal(2)
		public BigDecimal getAbsoluteChange() {
			// Called on the key object $, this returns the method key so getColumns can use the
			// getter as a column.
			if (Keys.isKeyObject(this)) return (BigDecimal) Keys.methodOf(this, "absoluteChange");
			
			// Null if either saldo is missing; 150 against a reference of 100 gives 50.
			return account.saldo != null && reference.saldo != null ? account.saldo.subtract(reference.saldo) : null;
		}
		
		@Decimal(1)
		public BigDecimal getRelativeChange() {
			if (Keys.isKeyObject(this)) return (BigDecimal) Keys.methodOf(this, "relativeChange");
			
			// A null or zero reference saldo yields null instead of dividing by zero; a change of
			// 50 on 200 gives 5000 / 200 = 25.000000, rounded half up and shown with one decimal.
			if (reference.saldo != null && reference.saldo.signum() != 0) {
				return Calculation.multiply(getAbsoluteChange(), Calculation.HUNDRED).divide(reference.saldo, 6, RoundingMode.HALF_UP);
			} else {
				return null;
			}
		}

		@Override
		public CharSequence render() {
			return "";
		}
		
		@Override 
		public Collection<FontStyle> getFontStyles() {
			// Group accounts render bold.
			return Boolean.TRUE.equals(account.isGroup) ? BOLD : null;
		}
		
		@Override
		public ColorName getColor() {
			// The extra foreign-currency rows render gray.
			return ccy ? ColorName.GRAY : null;
		}
	}

	@Override
	protected List<AccountReportItem> load() {
		// The reference date is passed only when a change type is chosen and the date is valid;
		// otherwise the loader gets null.
		LocalDate referenceDate = filter.changeType != null && !InvalidValues.isInvalid(filter.referenceDate) ? filter.referenceDate : null;
		return Backend.execute(new BilanzLoader(filter.date, referenceDate));
	}
	
	@Override
	protected Page getDetailPage(AccountReportItem item) {
		// The detail page is created once and reused; each selection only swaps its account.
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(item.account));
		return detailPage;
	}
	
	// helper classes
	
	public static class BusinessYearMandatoryAction extends Action implements Routing.Routable {
		
		private final Page page;
		
		public BusinessYearMandatoryAction(Page page) {
			super(page.getTitle());
			this.page = page;
		}

		@Override
		public void run() {
			// An empty code list means no business year has been defined yet.
			boolean hasBusinessYear = !Codes.get(BusinessYear.class).isEmpty();
			if (!hasBusinessYear) {
				Frontend.showMessage(Resources.getString("BusinessYearMandatoryAction.noBusinessYear"));
				BusinessYearCreator businessYearCreator = new BusinessYearCreator();
				// The page is shown only from the creator's callback, after the year has been
				// created; the callback value is ignored.
				businessYearCreator.run(value -> {
					Frontend.show(page);
				});
			} else {
				Frontend.show(page);
			}
		}
		
		@Override
		public String getRoute() {
			// Routes to the wrapped page, so the action can be reached directly by its route.
			return Routing.getRouteSafe(page);
		}
	}

}
