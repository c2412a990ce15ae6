/*
 * Creates a new business year in an editor, but only when every existing year is closed. The new
 * year starts the day after the latest year ended, or on 1 January of the current year, and gets
 * opening balances as of the day before it starts. If no VAT method exists yet, the form also asks
 * for the VAT method and UID and validates them. Saving runs OpenBusinessYearTransaction, which
 * inserts the year, books opening entries for balance accounts against the opening account, checks
 * that the opening account is balanced, and stores the first VAT method and the UID.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.UidFormElement;
import lish.model.admin.Settings;
import lish.model.admin.UidUtils;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.SaveTransaction;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class BusinessYearCreator extends BusinessYearEditor {
	/**
	 * Set in run before the editor starts, and read by createObject, buildVat and validate to
	 * decide whether VAT fields are offered and required.
	 */
	private boolean noExistingVatMethod;

	@Override
	public boolean isEnabled() {
		// Enabled only if no business year lacks a closing transaction; with no years at all it is
		// enabled.
		return !Codes.get(BusinessYear.class).stream().anyMatch(b -> b.closeTrx == null);
	}

	@Override
	public void run() {
		if (!isEnabled()) {
			Frontend.showMessage("Es existiert bereits ein laufendes Geschäftsjahr");
			// Refreshes the action's enabled state so it matches the check that just failed.
			setEnabled(isEnabled());
		} else {
			noExistingVatMethod = Codes.get(VatMethod.class).isEmpty();
			super.run();
		}
	}

	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();
		businessYear = new BusinessYear();
		// The start follows the last year without a gap, e.g. a last year ending on 30 June leads
		// to a start on 1 July.
		businessYear.start = lastBusinessYearEnd != null ? lastBusinessYearEnd.plusDays(1) : LocalDate.of(Year.now().getValue(), 1, 1);
		// One year minus a day, so a start on 1 July gives an end on 30 June of the next year.
		businessYear.end = businessYear.start.plusYears(1).minusDays(1);
		businessYear.name = getName(businessYear.start, businessYear.end, "");
		businessYear.currency = Settings.get().currency;
		businessYear.closeTrx = null;
		businessYear.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		init(businessYear);
		// Balances are taken as of the day before the start, so they cover everything booked up to
		// the end of the previous year.
		setSaldoFrom(businessYear.accounts, businessYear.start);
		if (noExistingVatMethod) {
			// Prefills the UID from the settings only when the VAT fields will be shown.
			businessYear.uid = Settings.get().uid;
		}
		return businessYear;
	}

	@Override
	protected void initLastBusinessYearEnd() {
		// Orders by end date descending, so the first result is the year that ends latest.
		BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.all().order(BusinessYear.$.end, false));
		lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
	}

	/**
	 * For each account, saldo is the tenant-currency balance up to the day before the date;
	 * foreign-currency accounts also get saldoCcy in their own currency.
	 */
	public static void setSaldoFrom(List<Account> accounts, LocalDate date) {
		accounts.stream().forEach(a -> {
			a.saldo = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), false));
			if (!a.isTenantCurrency()) {
				a.saldoCcy = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), true));
			}
		});
	}

	private List<AccountTrx> getLastClosingTrxs() {
		BusinessYear lastClosedBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.closeTrx, FieldOperator.notEqual, null).order(BusinessYear.$.end, false).limit(1));
		if (lastClosedBusinessYear != null) {
			LocalDate closingDate = Objects.requireNonNull(lastClosedBusinessYear.closeTrx.date);
			List<AccountTrx> closingTrxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.closing).and(By.field(AccountTrx.$.date, closingDate)));

			// ignore stornieren closingTrxs
			return closingTrxs.stream().filter(trx -> Backend.count(AccountStornoTrx.class, By.field(AccountStornoTrx.$.id, trx.id)) == 0).toList();
		} else {
			return null;
		}
	}

	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = super.createForm();
		// Recomputes the name whenever start or end changes; if the dates are unusable, getName
		// returns the current name unchanged.
		form.addDependency(BusinessYear.$.start, (startValue, businessYearValue) -> {
			LocalDate start = (LocalDate) startValue;
			BusinessYear businessYear = (BusinessYear) businessYearValue;
			return getName(start, businessYear.end, businessYear.name);
		}, BusinessYear.$.name);
		form.addDependency(BusinessYear.$.end, (endValue, businessYearValue) -> {
			LocalDate end = (LocalDate) endValue;
			BusinessYear businessYear = (BusinessYear) businessYearValue;
			return getName(businessYear.start, end, businessYear.name);
		}, BusinessYear.$.name);
		return form;
	}

	/**
	 * The name is the start year, followed by a slash and the last two digits of the end year when
	 * the two years differ. A year within one calendar year keeps the plain year. With no end
	 * date, only the start year is used.
	 */
	private String getName(LocalDate start, LocalDate end, String name) {
		if (start != null && !InvalidValues.isInvalid(start) && !InvalidValues.isInvalid(end)) {
			name = String.valueOf(start.getYear());
			if (end != null) {
				boolean isCalendarYear = start.getYear() == end.getYear();
				if (!isCalendarYear) {
					String year = String.valueOf(end.getYear());
					name += "/" + year.substring(year.length() - 2, year.length());
				}
			}
		}
		return name;
	}

	@Override
	protected void buildVat(Form<BusinessYear> form) {
		// The VAT method and UID line is added only when no VAT method exists yet.
		if (noExistingVatMethod) {
			form.group("vat");

			form.setIgnoreCaption(false);
			FormElementList line = new FormElementList();
			line.add(BusinessYear.$.vatMethodType, 4).add("", 2).add(new UidFormElement(BusinessYear.$.uid), 4).add("", 12);
			form.line(line.toArray());
		}
	}

	@Override
	protected void validate(BusinessYear businessYear, List<ValidationMessage> validationMessages) {
		super.validate(businessYear, validationMessages);
		if (noExistingVatMethod) {
			Validation.validateNotEmpty(businessYear, validationMessages, BusinessYear.$.vatMethodType);
			if (businessYear.hasVatMethod()) {
				Validation.validateNotEmpty(businessYear, validationMessages, BusinessYear.$.uid);
				// The UID format is checked only when a value is present, since the empty case is
				// already reported just above.
				if (!StringUtils.isEmpty(businessYear.uid)) {
					UidUtils.validate(BusinessYear.$.uid, businessYear.uid, true, validationMessages);
				}
			}
		}
	}

	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		return Backend.execute(new OpenBusinessYearTransaction(businessYear));
	}

	@Override
	protected void finished(BusinessYear result) {
		super.finished(result);
		// Notifies listeners after the base handling, so views depending on business years
		// refresh.
		fireChange();
	}

	public static class OpenBusinessYearTransaction extends SaveTransaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		/**
		 * Selects accounts whose number lies from the first non-group account number up to, but
		 * excluding, three times that number; with a start of 1000 this is 1000 to 2999.
		 */
		public static final Criteria BALANCE_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart()).and(By.field(Account.$.number, FieldOperator.less, Account.get().getNonGroupAccountNumberStart() * 3));

		public OpenBusinessYearTransaction(BusinessYear businessYear) {
			super(businessYear);
		}

		@Override
		public BusinessYear execute() {
			// Checked again inside the transaction, because another year could have been opened
			// after the editor was enabled.
			if (repository().count(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null)) > 0) {
				throw new IllegalStateException("Es existiert bereits ein nicht abgeschlossenes Geschäftsjahr");
			}
			BusinessYear businessYear = getUnwrapped();

			businessYear.id = (Integer) insert(businessYear);

			Account openingAccount = Account.get().opening;
			if (businessYear.accounts != null) {
				// Only accounts that are both balance accounts in the repository and present in
				// the new year's list, matched by id, get an opening entry; a first digit of 1
				// marks the account as active.
				for (Account account : repository().find(Account.class, BALANCE_ACCOUNTS)) {
					businessYear.accounts.stream()
							.filter(a -> EqualsHelper.equalsById(account, a))
							.findFirst()
							.ifPresent(a -> createOpening(businessYear, a, openingAccount, a.getFirstDigit() == 1));
				}
			}
			// The opening account's balance over all dates must be zero after every opening entry;
			// otherwise the transaction fails with an exception.
			BigDecimal saldo = new AccountSaldoTransaction(openingAccount, null, false).execute();
			if (saldo.signum() != 0) {
				throw new IllegalStateException("Eröffnungskonto muss nach allen Eröffnungsbuchungen wieder Saldo 0 haben");
			}

			// The first VAT method starts on the year's start date, and existing invoices and
			// bills are updated from that date.
			if (businessYear.hasVatMethod() && count(VatMethod.class, By.ALL) == 0) {
				VatMethod vatMethod = new VatMethod();
				vatMethod.vatMethodType = businessYear.vatMethodType;
				vatMethod.from = businessYear.start;
				insert(vatMethod);
				new VatMethodTablePage.UpdateInvoiceAndBillTransaction(vatMethod.from).execute();
			}
			if (!StringUtils.isEmpty(businessYear.uid)) {
				Settings settings = Settings.get();
				settings.uid = businessYear.uid;
				update(settings);
			}

			new RecalculateSaldosTransaction().execute();
			return businessYear;
		}

		public void createOpening(BusinessYear businessYear, Account account, Account openingAccount, boolean active) {
			// Group accounts and zero balances get no entry. An active account is debited and the
			// opening account credited with the debit amount; other accounts are credited the
			// other way round with the credit amount.
			if (!account.isGroup && account.saldo.signum() != 0) {
				AccountTrx accountTrx = new AccountTrx();
				accountTrx.type = AccountTrx.AccountTrxType.opening;
				accountTrx.date = businessYear.start;
				accountTrx.amount = active ? account.getSoll() : account.getHaben();
				accountTrx.sollAccount = active ? account : openingAccount;
				accountTrx.habenAccount = active ? openingAccount : account;
				new AccountTransaction(accountTrx).execute();
			}
		}
	}

}
