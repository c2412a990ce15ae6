/*
 * Edits and saves a manual booking between two accounts, with an optional second currency. The
 * form binds to the AccountTrxEditModel key instance $. Its dependencies rebuild the currency
 * choice when either account changes, the exchange rate when the currency changes, and the
 * other-currency amount when the amount or rate changes. The model's derived getters show each
 * account's balance before and after the booking, in the main currency and in the account's own
 * currency. On save the model becomes an AccountTrx, with an AccountTrxCcy attached when a second
 * currency is involved, and runs as an AccountTransaction on the Backend.
 */
package lish.frontend.finance;

import static lish.frontend.finance.ManualAccountTransactionEditor.AccountTrxEditModel.$;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.finance.AccountTransaction;
import lish.frontend.order.Calculation;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class ManualAccountTransactionEditor extends Editor<ManualAccountTransactionEditor.AccountTrxEditModel, Long> {

	@Override
	protected AccountTrxEditModel createObject() {
		return new AccountTrxEditModel();
	}

	@Override
	protected Form<AccountTrxEditModel> createForm() {
		// The rows below are laid out in width units. The amount row (1+2+2+1+1+2+2), the account
		// row (5+1+5) and each saldo row (1+2+2+1+1+2+2) all sum to 11, the same figure passed
		// here.
		Form<AccountTrxEditModel> form = new Form<>(true, 11, 33);

		form.group("date");
		// The date key fills three of the eleven entries and empty strings pad the rest.
		form.line($.date, $.date, $.date, "", "", "", "", "", "", "", "");


		form.group("amount");

		FormElementList line = new FormElementList();
		// The other currency is shown read-only next to its amount. The rate, the other currency
		// and amountOtherCcy are visible only while hasOtherCurrency is true.
		line.add(new CurrencyFormElement.CurrencySelectionFormElement($.currency), 1)
				.add($.amount, 2)
				.add($.exchangeRate, 2)
				.add("", 1)
				.add(Form.readonly($.getOtherCurrency()), 1)
				.add($.amountOtherCcy, 2)
				.add("", 2);
		form.line(line.toArray());

		form.group("accounts");

		// Loaded once per form, and both combo boxes share this list: only active, non-group
		// accounts, ordered by number.
		List<Account> accounts = Backend.find(Account.class,
				Account.$.active().and(By.field(Account.$.isGroup, false)).order(Account.$.number));

		ComboBoxFormElement<Account> sollAccountFormElement = new ComboBoxFormElement<Account>($.sollAccount,
				accounts);
		ComboBoxFormElement<Account> habenAccountFormElement = new ComboBoxFormElement<Account>($.habenAccount,
				accounts);

		Action swapAccountAction = new Action(
				Resources.getString(AccountTrxEditModel.class.getSimpleName() + ".swapAccounts")) {
					@Override
					public void run() {
						AccountTrxEditModel exchange = getObject();
						// Swaps the two account fields on the edited object in place;
						// objectChanged afterwards lets the editor take up the changed object.
						FieldUtils.swap(exchange, $.sollAccount, $.habenAccount);
						objectChanged();
					}
				};

		line = new FormElementList();
		line.add(sollAccountFormElement, 5)
				.add(new ActionFormElement(swapAccountAction), 1)
				.add(habenAccountFormElement, 5);
		form.line(line.toArray());

		form.group("saldo");
		line = new FormElementList();
		// Main-currency balances of both accounts, before and after the booking.
		line.add(new String(Settings.get().currency), 1)
				.add($.getSaldoSollAccountBefore(), 2)
				.add($.getSaldoSollAccountAfter(), 2)
				.add("", 1);
		line.add(new String(Settings.get().currency), 1)
				.add($.getSaldoHabenAccountBefore(), 2)
				.add($.getSaldoHabenAccountAfter(), 2);
		form.line(line.toArray());
		line = new FormElementList();
		// Captions are dropped for the account-currency balance row only and switched back on
		// before the description group.
		form.setIgnoreCaption(true);
		line.add(Form.readonly($.getSaldoSollAccountCcy()), 1)
				.add($.getSaldoSollAccountCcyBefore(), 2)
				.add($.getSaldoSollAccountCcyAfter(), 2)
				.add("", 1);
		line.add(Form.readonly($.getSaldoHabenAccountCcy()), 1)
				.add($.getSaldoHabenAccountCcyBefore(), 2)
				.add($.getSaldoHabenAccountCcyAfter(), 2);
		form.line(line.toArray());

		form.group("description");
		form.setIgnoreCaption(false);
		form.line($.description);

		// Changing either account rebuilds the currency selection from the main currency and both
		// account currencies, keeping the chosen currency if it is still listed.
		form.addDependency($.sollAccount, (value, exchange) ->
				getCurrencies(((AccountTrxEditModel) exchange).currency.selectedValue, (Account) value,
						((AccountTrxEditModel) exchange).habenAccount),
				$.currency);
		form.addDependency($.habenAccount, (value, exchange) ->
				getCurrencies(((AccountTrxEditModel) exchange).currency.selectedValue,
						(Account) value, ((AccountTrxEditModel) exchange).sollAccount),
				$.currency);
		// A new currency selection yields a new exchange rate, and a new rate or amount yields a
		// new amountOtherCcy. Each lambda reads the other operand from the current object.
		form.addDependency($.currency, (value, exchange) ->
				getExchangeRate((Selection<String>) value),
				$.exchangeRate);
		form.addDependency($.exchangeRate,
				(value, exchange) ->
				((AccountTrxEditModel) exchange).calculateAmountOtherCcy(((AccountTrxEditModel) exchange).amount,
						(BigDecimal) value),
				$.amountOtherCcy);
		form.addDependency($.amount,
				(value, exchange) ->
				((AccountTrxEditModel) exchange).calculateAmountOtherCcy((BigDecimal) value,
						((AccountTrxEditModel) exchange).exchangeRate),
				$.amountOtherCcy);
		return form;
	}

	/**
	 * Only a list of exactly two currencies gives a looked-up rate, always for the second entry
	 * whichever one is selected. With [CHF, EUR] the EUR rate is returned whether CHF or EUR is
	 * chosen. One or three entries, or no selection, give ONE.
	 */
	public BigDecimal getExchangeRate(Selection<String> currencySelection) {
		List<String> currencies = currencySelection.values;
		if (currencies.size() == 2 && currencySelection.selectedValue != null) {
			return ExchangeRate.get(currencySelection.values.get(1));
		} else {
			return BigDecimal.ONE;
		}
	}

	/**
	 * Puts the main currency first, then each distinct non-main account currency, so the list has
	 * one to three entries. Example: main CHF, account1 EUR, account2 CHF gives [CHF, EUR]. A
	 * previous selection of USD or null is not listed and falls back to CHF.
	 */
	public Selection<String> getCurrencies(String selectedCurrency, Account account1, Account account2) {
		ArrayList<String> currencies = new ArrayList<>();
		String mainCurrency = Settings.get().currency;
		currencies.add(mainCurrency);
		if (account1 != null && !mainCurrency.equals(account1.currency)) {
			currencies.add(account1.currency);
		}
		if (account2 != null && !mainCurrency.equals(account2.currency) && !currencies.contains(account2.currency)) {
			currencies.add(account2.currency);
		}
		if (!currencies.contains(selectedCurrency)) {
			selectedCurrency = currencies.get(0);
		}
		return new Selection<String>(selectedCurrency, currencies);
	}

	public int getHeight() {
		return 430;
	}

	@Override
	protected Long save(AccountTrxEditModel accountTrxCcyEditModel) {
		AccountTrx accountTrx = accountTrxCcyEditModel.getAccountTrx();
		return Backend.execute(new AccountTransaction(accountTrx, accountTrx.accountTrxCcy));
	}

	/**
	 * Form model: fields hold the user's input, getters derive the other currency, converted
	 * amounts and balances from it, and validate enforces the cross-field rules.
	 */
	public static class AccountTrxEditModel implements Validation {

		@NotEmpty
		public LocalDate date = LocalDate.now();

		/**
		 * Taken from the settings when the model is created; the selection below starts with it as
		 * the only choice.
		 */
		@Size(3)
		@Visible("!isMainCurrency")
		public final String mainCurrency = Settings.get().currency;

		@Size(3)
		@NotEmpty
		public Selection<String> currency = new Selection<String>(mainCurrency, List.of(mainCurrency));

		@NotEmpty
		@Decimal(2)
		public BigDecimal amount;

		/**
		 * A rate of ONE makes calculateAmountOtherCcy return the amount unchanged.
		 */
		@NotEmpty
		@Decimal(6)
		@Visible("hasOtherCurrency")
		public BigDecimal exchangeRate = BigDecimal.ONE;

		@Decimal(2)
		@Visible("hasOtherCurrency")
		public BigDecimal amountOtherCcy;

		@NotEmpty
		public Account sollAccount;

		@NotEmpty
		public Account habenAccount;

		@Size(255)
		public String description;

		/**
		 * Returns ZERO when either operand is null or zero, so a zero rate never reaches the
		 * division. With the main currency selected the amount is divided by the rate, otherwise
		 * multiplied. For example, 100 in a foreign currency at rate 0.95 gives 95, and 95 in the
		 * main currency at that rate gives 100.
		 */
		public BigDecimal calculateAmountOtherCcy(BigDecimal amount, BigDecimal exchangeRate) {
			if (amount == null || exchangeRate == null || amount.signum() == 0 || exchangeRate.signum() == 0) {
				return BigDecimal.ZERO;
			} else {
				if (isMainCurrency()) {
					return Calculation.divide(amount, exchangeRate);
				} else {
					return Calculation.multiply(amount, exchangeRate);
				}
			}
		}

		@Size(3)
		@Visible("hasOtherCurrency")
		public String getOtherCurrency() {
			// On the $ key instance, this and the other getters with this check return a method
			// key naming the fields the value depends on, instead of computing a value.
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "otherCurrency", currency, sollAccount, habenAccount);
			}

			// With a foreign currency selected, the other side is always the main currency.
			if (!isMainCurrency()) {
				return mainCurrency;
			}

			// With the main currency selected, the first account whose currency differs supplies
			// the other currency, soll before haben. The result is null when neither differs.
			if (hasOtherCurrency()) {
				if (sollAccount != null && !currency.selectedValue.equals(sollAccount.currency)) {
					return sollAccount.currency;
				}
				if (habenAccount != null && !currency.selectedValue.equals(habenAccount.currency)) {
					return habenAccount.currency;
				}
			}

			return null;
		}

		/**
		 * True when a foreign currency is selected or either set account is held in a non-main
		 * currency; a null selection gives false.
		 */
		public boolean hasOtherCurrency() {
			if (currency != null) {
				if (!isMainCurrency()) {
					return true;
				} else if ((sollAccount != null && !mainCurrency.equals(sollAccount.currency))
						|| (habenAccount != null && !mainCurrency.equals(habenAccount.currency))) {
					return true;
				}
			}
			return false;
		}

		@Size(3)
		@Visible("!isSollAccountMainOrTrxCurrency")
		public String getSollAccountCcy() {
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "sollAccountCcy", $.sollAccount);
			}

			return sollAccount != null ? sollAccount.currency : null;
		}

		@Decimal(2)
		@Visible("!isSollAccountMainCurrency")
		public BigDecimal getAmountSollCcy() {
			// Amount in the soll account's own currency, or ZERO while no account is chosen.
			if (sollAccount != null) {
				return getAmount(sollAccount.currency);
			} else {
				return BigDecimal.ZERO;
			}
		}

		@Decimal(2)
		@Visible("!isHabenAccountMainCurrency")
		public BigDecimal getAmountHabenCcy() {
			if (habenAccount != null) {
				return getAmount(habenAccount.currency);
			} else {
				return BigDecimal.ZERO;
			}
		}

		/**
		 * Maps a currency to the field holding the booking amount in it: the selected currency
		 * gives amount, the other currency gives amountOtherCcy, and anything else or null gives
		 * ZERO. With EUR selected and CHF as main, getAmount("CHF") returns amountOtherCcy.
		 */
		private BigDecimal getAmount(String currency) {
			if (currency != null) {
				if (StringUtils.equals(this.currency.selectedValue, currency)) {
					return amount;
				} else if (StringUtils.equals(getOtherCurrency(), currency)) {
					return amountOtherCcy;
				}
			}
			return BigDecimal.ZERO;
		}

		@Decimal(2)
		public BigDecimal getSaldoSollAccountBefore() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoSollAccountBefore", $.sollAccount);
			}

			// May be null when the account has no saldo, whereas the account-currency variants
			// substitute ZERO for a missing saldoCcy.
			return sollAccount != null ? sollAccount.saldo : null;
		}

		@Decimal(2)
		public BigDecimal getSaldoSollAccountAfter() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoSollAccountAfter", $.sollAccount, $.amount,
						$.amountOtherCcy);
			}

			// Adds the main-currency amount to the soll balance. The haben side subtracts the same
			// amount, so the two changes cancel out.
			return sollAccount != null ? Calculation.add(sollAccount.saldo, getAmount(mainCurrency)) : null;
		}

		@Size(3)
		@Visible("!isSollAccountMainCurrency")
		public String getSaldoSollAccountCcy() {
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "saldoSollAccountCcy", $.sollAccount);
			}

			return sollAccount != null ? sollAccount.currency : null;
		}

		@Visible("!isSollAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoSollAccountCcyBefore() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoSollAccountCcyBefore", $.sollAccount);
			}

			return sollAccount != null ? (sollAccount.saldoCcy != null ? sollAccount.saldoCcy : BigDecimal.ZERO)
					: BigDecimal.ZERO;
		}

		@Visible("!isSollAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoSollAccountCcyAfter() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoSollAccountCcyAfter", $.sollAccount, $.amount,
						$.amountOtherCcy);
			}

			// Uses the amount in the soll account's own currency, which is amount or
			// amountOtherCcy depending on the selected currency.
			return sollAccount != null ? Calculation.add(sollAccount.saldoCcy, getAmount(sollAccount.currency)) : null;
		}

		@Decimal(2)
		public BigDecimal getSaldoHabenAccountBefore() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoHabenAccountBefore", $.habenAccount);
			}

			return habenAccount != null ? habenAccount.saldo : null;
		}

		@Decimal(2)
		public BigDecimal getSaldoHabenAccountAfter() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoHabenAccountAfter", $.habenAccount, $.amount,
						$.amountOtherCcy);
			}

			return habenAccount != null ? Calculation.subtract(habenAccount.saldo, getAmount(mainCurrency)) : null;
		}

		@Size(3)
		@Visible("!isHabenAccountMainCurrency")
		public String getSaldoHabenAccountCcy() {
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "saldoHabenAccountCcy", $.habenAccount);
			}

			return habenAccount != null ? habenAccount.currency : null;
		}

		@Visible("!isHabenAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoHabenAccountCcyBefore() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoHabenAccountCcyBefore", $.habenAccount);
			}

			return habenAccount != null ? (habenAccount.saldoCcy != null ? habenAccount.saldoCcy : BigDecimal.ZERO)
					: BigDecimal.ZERO;
		}

		@Visible("!isHabenAccountMainCurrency")
		@Decimal(2)
		public BigDecimal getSaldoHabenAccountCcyAfter() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "saldoHabenAccountCcyAfter", $.habenAccount, $.amount,
						$.amountOtherCcy);
			}

			return habenAccount != null ? Calculation.subtract(habenAccount.saldoCcy, getAmount(habenAccount.currency))
					: null;
		}

		/**
		 * Reads currency.selectedValue directly, so the selection must be set when this is called.
		 */
		public boolean isMainCurrency() {
			return StringUtils.equals(currency.selectedValue, mainCurrency);
		}

		/**
		 * A missing account counts as main currency, which keeps its account-currency fields
		 * hidden until one is chosen.
		 */
		public boolean isSollAccountMainCurrency() {
			return sollAccount == null || StringUtils.equals(sollAccount.currency, mainCurrency);
		}

		public boolean isHabenAccountMainCurrency() {
			return habenAccount == null || StringUtils.equals(habenAccount.currency, mainCurrency);
		}

		public AccountTrx getAccountTrx() {
			// trx.amount is the main-currency amount, whichever currency was typed.
			AccountTrx trx = new AccountTrx();
			trx.date = this.date;
			trx.sollAccount = this.sollAccount;
			trx.habenAccount = this.habenAccount;
			trx.description = this.description;
			trx.amount = getAmount(mainCurrency);

			// Reads both accounts' currencies, so both must be set. An account in the main
			// currency gets the main amount, and a foreign one the amount entered or converted for
			// its currency.
			if (hasOtherCurrency()) {
				trx.accountTrxCcy = new AccountTrxCcy();
				trx.accountTrxCcy.amountSollAccountCcy = getAmount(trx.sollAccount.currency);
				trx.accountTrxCcy.amountHabenAccountCcy = getAmount(trx.habenAccount.currency);
			}
			return trx;
		}

		@Override
		public List<ValidationMessage> validate() {
			ArrayList<ValidationMessage> validationMessages = new ArrayList<>();

			if (date == null) {
				validationMessages.add(Validation.createEmptyValidationMessage($.date));
			} else {
				// A date in a business year that already has a closing transaction is rejected;
				// the message names the year, its close date and the booking date.
				BusinessYear businessYear = BusinessYear.getAt(this.date);
				if (businessYear != null && businessYear.closeTrx != null) {
					String message = MessageFormat.format(
							Resources.getString("AccountTrxEditModel.invalid.closedBusinessYear"),
							businessYear.name, DateUtils.format(businessYear.closeTrx.date),
							DateUtils.format(this.date));
					validationMessages.add(new ValidationMessage($.date, message));
				}
			}

			// The same account on both sides marks both fields.
			if (EqualsHelper.equalsById(sollAccount, habenAccount)) {
				String message = Resources.getString("AccountTrxEditModel.invalid.sollEqualsHabenAccount");
				validationMessages.add(new ValidationMessage($.sollAccount, message));
				validationMessages.add(new ValidationMessage($.habenAccount, message));
			} else if (sollAccount != null && habenAccount != null &&
					(!StringUtils.equals(mainCurrency, sollAccount.currency) &&
					!StringUtils.equals(mainCurrency, habenAccount.currency)) &&
					!StringUtils.equals(sollAccount.currency, habenAccount.currency)) {
				// Reached when both accounts are set and hold two different non-main currencies,
				// which one amountOtherCcy cannot cover. Both in the same foreign currency, or
				// either in the main currency, pass.
				String message = Resources.getString("AccountTrxEditModel.invalid.ccy");
				validationMessages.add(new ValidationMessage($.sollAccount, message));
				validationMessages.add(new ValidationMessage($.habenAccount, message));
			}

			return validationMessages;
		}

		/**
		 * Key instance behind the form's property references; the Keys.isKeyObject checks in the
		 * getters detect calls made on it.
		 */
		public static final AccountTrxEditModel $ = Keys.of(AccountTrxEditModel.class);
	}
}
