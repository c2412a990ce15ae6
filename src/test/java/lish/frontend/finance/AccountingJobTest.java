/*
 * Runs the accounting jobs in a fixed order on one business year that @BeforeAll opens: opening
 * saldos, manual bookings with storno, account maintenance, reports, a VAT declaration, then
 * closing, reopening and opening the next year. Each @Order test builds on the bookings of the
 * ones before, so the saldos asserted later are sums of earlier steps, and the year is kept in a
 * static field for all of them. Editors, creators, wizard steps and table actions are driven as
 * the user interface would drive them: createObject, set fields, validate, save and, where the
 * flow needs it, finished. Private fields and the form's element map are reached by reflection.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTrxViewLoader;
import lish.backend.finance.BilanzLoader;
import lish.backend.finance.ProfitLossLoader;
import lish.backend.report.LiquidityInOutReportLoader;
import lish.backend.report.LiquidityInOutReportLoader.LiquidityInOutReportItem;
import lish.backend.report.LiquiditySaldoReportLoader;
import lish.backend.sync.FileUtil;
import lish.frontend.common.CodeTablePage;
import lish.frontend.finance.AccountCreator.AccountEditModel;
import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.frontend.finance.BalanceReportPage.AccountReportItem;
import lish.frontend.finance.BalanceReportPage.AccountReportPeriod;
import lish.frontend.finance.BillCreator.BillCreatorType;
import lish.frontend.finance.ManualAccountTransactionEditor.AccountTrxEditModel;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.editor.WizardStep;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;

/**
 * The accounting jobs on one business year (2024, so that the bookings of
 * other tests at today's date do not mix in): opening, manual bookings,
 * journal, reports, VAT declaration, closing and reopening.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AccountingJobTest extends LisheaneTest {

	private static final LocalDate START = LocalDate.of(2024, 1, 1), END = LocalDate.of(2024, 12, 31);
	/**
	 * Static so that every ordered test uses the same year; the last test closes it again.
	 */
	private static BusinessYear businessYear;

	@BeforeAll
	public static void openBusinessYear() throws Exception {
		// Keeps the year from being opened twice if the method runs again while the static field
		// is still set.
		if (businessYear != null) {
			return;
		}
		BusinessYearCreator creator = new BusinessYearCreator();
		// as BusinessYearCreator.run() does
		var field = BusinessYearCreator.class.getDeclaredField("noExistingVatMethod");
		field.setAccessible(true);
		field.set(creator, Codes.get(VatMethod.class).isEmpty());

		BusinessYear year = creator.createObject();
		year.start = START;
		year.end = END;
		year.name = "2024";
		year.vatMethodType = VatMethod.VatMethodType.effectiveReporting;
		year.uid = "CHE123456788";
		// Debit saldos are positive and credit saldos negative; the opening must balance: 1000 +
		// 5000 - 6000 = 0.
		account(year, 1000).saldo = new BigDecimal("1000");
		account(year, 1020).saldo = new BigDecimal("5000");
		account(year, 2800).saldo = new BigDecimal("-6000");
		assertEquals(List.of(), validate(creator, year));
		businessYear = creator.save(year);
		creator.finished(businessYear);
	}

	private static Account account(BusinessYear year, int number) {
		return year.accounts.stream().filter(a -> a.number == number).findFirst().orElseThrow();
	}

	private static BigDecimal saldo(int number, LocalDate date) {
		// Reads the saldo of an account at a date through the backend, so it sees every booking
		// stored so far.
		return Backend.execute(new lish.backend.finance.AccountSaldoTransaction(Account.get(number), date, false));
	}

	/**
	 * Returns the id of the new booking, or null when not saved. Messages are appended to the
	 * caller's list and the booking is saved only if that list is still empty, so once it holds a
	 * message no later call with the same list saves anything.
	 */
	private static Long book(LocalDate date, String amount, int soll, int haben, List<ValidationMessage> messages) {
		ManualAccountTransactionEditor editor = new ManualAccountTransactionEditor();
		AccountTrxEditModel model = editor.createObject();
		model.date = date;
		model.amount = new BigDecimal(amount);
		model.sollAccount = Account.get(soll);
		model.habenAccount = Account.get(haben);
		model.description = "Test " + soll + "/" + haben;
		messages.addAll(Validator.validate(model));
		return messages.isEmpty() ? editor.save(model) : null;
	}

	@Test
	@Order(1)
	public void businessYearCreatorBooksTheOpening() {
		// Each opening saldo is found at START; 9001 holds nothing at that date.
		assertEquals(0, new BigDecimal("1000").compareTo(saldo(1000, START)));
		assertEquals(0, new BigDecimal("5000").compareTo(saldo(1020, START)));
		assertEquals(0, new BigDecimal("-6000").compareTo(saldo(2800, START)));
		assertEquals(0, BigDecimal.ZERO.compareTo(saldo(9001, START)));
		VatMethod vatMethod = VatMethod.get(START, null);
		assertEquals(VatMethod.VatMethodType.effectiveReporting, vatMethod.vatMethodType);
		// a VAT method without start date applies before all others
		VatMethod withoutStart = new VatMethod();
		withoutStart.vatMethodType = VatMethod.VatMethodType.none;
		call(new VatMethodTablePage(), "save", withoutStart);
		assertEquals(VatMethod.VatMethodType.effectiveReporting, VatMethod.get(START, null).vatMethodType);

		// the editor shows the opening saldos again
		BusinessYearEditor editor = new BusinessYearEditor();
		editor.selectionChanged(Codes.get(BusinessYear.class, businessYear.id));
		BusinessYear edited = editor.createObject();
		assertEquals(0, new BigDecimal("5000").compareTo(account(edited, 1020).saldo));
		// a changed opening: Bank 5500, Eigenkapital 6500
		account(edited, 1020).saldo = new BigDecimal("5500");
		account(edited, 2800).saldo = new BigDecimal("-6500");
		assertEquals(List.of(), validate(editor, edited));
		editor.save(edited);
		assertEquals(0, new BigDecimal("5500").compareTo(saldo(1020, START)));
		assertEquals(0, new BigDecimal("-6500").compareTo(saldo(2800, START)));

		// unbalanced opening is refused
		edited = editor.createObject();
		// 1001 + 5500 - 6500 = 1, so the validation reports the difference.
		account(edited, 1000).saldo = new BigDecimal("1001");
		assertFalse(validate(editor, edited).isEmpty());
	}

	@Test
	@Order(2)
	public void manualBookingsAndJournal() {
		List<ValidationMessage> messages = new ArrayList<>();
		// Debit account first, credit second: +2000 on 1020 from 3400, 1200 from 1020 to 6000, 300
		// from 1020 to 1000, and 100 from 1000 to 6500, which is reversed below.
		book(LocalDate.of(2024, 2, 10), "2000", 1020, 3400, messages);
		book(LocalDate.of(2024, 3, 15), "1200", 6000, 1020, messages);
		book(LocalDate.of(2024, 4, 1), "300", 1000, 1020, messages);
		Long wrong = book(LocalDate.of(2024, 5, 1), "100", 6500, 1000, messages);
		assertEquals(List.of(), messages);

		// same account twice is refused
		book(LocalDate.of(2024, 5, 1), "100", 1000, 1000, messages);
		// The list was empty before, so this one call produced both messages.
		assertEquals(2, messages.size());

		// journal shows the booking, storno takes it back
		List<AccountTrxView> journal = Backend.execute(new AccountTrxViewLoader(null, businessYear, false));
		assertTrue(journal.stream().anyMatch(v -> v.id.equals(wrong)));
		Long storno = Backend.execute(new AccountStornoTransaction(wrong, LocalDate.of(2024, 5, 2), "Storno"));
		journal = Backend.execute(new AccountTrxViewLoader(null, businessYear, false));
		assertFalse(journal.stream().anyMatch(v -> v.id.equals(wrong) || v.id.equals(storno)));
		journal = Backend.execute(new AccountTrxViewLoader(null, businessYear, true));
		AccountTrxView stornoView = journal.stream().filter(v -> v.id.equals(storno)).findFirst().orElseThrow();
		assertEquals(LocalDate.of(2024, 5, 2), stornoView.date);
		// The storno carries the negated amount, its own date and the given text.
		assertEquals(0, new BigDecimal("-100").compareTo(stornoView.amount));
		assertEquals("Storno", stornoView.description);
		// The reversed booking points to its storno through the storno field.
		assertEquals(storno, journal.stream().filter(v -> v.id.equals(wrong)).findFirst().orElseThrow().storno);

		// journal of one account: signed amounts and saldo
		List<AccountTrxView> bank = Backend.execute(new AccountTrxViewLoader(Account.get(1020), businessYear, false));
		// The first row of the account's journal is its latest booking: the transfer of -300, with
		// the saldo after it, 5500 + 2000 - 1200 - 300 = 6000.
		assertEquals(0, new BigDecimal("6000").compareTo(bank.get(0).accountSaldo));
		assertEquals(0, new BigDecimal("-300").compareTo(bank.get(0).signedAmount));
	}

	@Test
	@Order(3)
	public void accountTablePageCreatesEditsAndDeactivatesAccounts() {
		AccountCreator creator = new AccountCreator(businessYear);
		AccountEditModel model = creator.createObject();
		model.accountType = AccountType.cash;
		// findFreeAccountNumber supplies a number of the cash type that is not yet used.
		model.account.number = model.findFreeAccountNumber(AccountType.cash);
		model.account.name = "Kasse 2";
		model.openingSaldo = new BigDecimal("50");
		assertEquals(List.of(), validate(creator, model));
		Account created = creator.save(model);
		assertEquals(0, new BigDecimal("50").compareTo(saldo(created.number, START)));
		// The new account's opening of 50 is balanced on 2800, which moves from -6500 to -6550.
		assertEquals(0, new BigDecimal("-6550").compareTo(saldo(2800, START)));

		// an existing number is refused
		model = creator.createObject();
		model.accountType = AccountType.cash;
		model.account.number = 1020;
		model.account.name = "Bank 2";
		assertFalse(validate(creator, model).isEmpty());

		AccountEditor editor = new AccountEditor(businessYear, Account.get(created.number));
		model = editor.createObject();
		model.account.name = "Kasse Filiale";
		editor.save(model);
		assertEquals("Kasse Filiale", Account.get(created.number).name);

		// The action is taken by its index in the table actions, so reordering them breaks this
		// cast; the empty finished listener gives run() somewhere to report.
		CodeTablePage.ActivateTableAction<Account> deactivate = (CodeTablePage.ActivateTableAction<Account>) new AccountTablePage().getTableActions().get(3);
		deactivate.setFinishedListener(accounts -> { });
		deactivate.selectionChanged(List.of(Account.get(2800)));
		// 2800 is expected to be essential, so the action stays disabled for it.
		assertFalse(deactivate.isEnabled(), "essential account");
		deactivate.selectionChanged(List.of(Account.get(created.number)));
		assertTrue(deactivate.isEnabled());
		deactivate.run();
		assertFalse(Account.get(created.number).isActive());
	}

	@Test
	@Order(4)
	public void balanceAndProfitLossReports() {
		// The report is taken at END with START as reference, so reference holds the opening
		// saldo: 5500 for 1020.
		List<AccountReportItem> balance = Backend.execute(new BilanzLoader(END, START));
		// 1000: 1000 + 300 + 100 - 100; 1020: 5500 + 2000 - 1200 - 300
		assertEquals(0, new BigDecimal("1300").compareTo(item(balance, 1000).account.saldo));
		assertEquals(0, new BigDecimal("6000").compareTo(item(balance, 1020).account.saldo));
		assertEquals(0, new BigDecimal("5500").compareTo(item(balance, 1020).reference.saldo));
		// The equity is moved by no booking of the year and stays at the opening value of -6550.
		assertEquals(0, new BigDecimal("-6550").compareTo(item(balance, 2800).account.saldo));

		List<AccountReportItem> profitLoss = Backend.execute(new ProfitLossLoader(END, null, AccountReportPeriod.year));
		// The revenue shows as -2000 because credit is negative, the expense as +1200; 6500 is
		// zero because its 100 was reversed.
		assertEquals(0, new BigDecimal("-2000").compareTo(item(profitLoss, 3400).account.saldo));
		assertEquals(0, new BigDecimal("1200").compareTo(item(profitLoss, 6000).account.saldo));
		assertEquals(0, BigDecimal.ZERO.compareTo(item(profitLoss, 6500).account.saldo));

		// the month up to March 10 begins on February 11: the revenue of February 10 is not in it
		profitLoss = Backend.execute(new ProfitLossLoader(LocalDate.of(2024, 3, 10), null, AccountReportPeriod.month));
		assertEquals(0, BigDecimal.ZERO.compareTo(item(profitLoss, 3400).account.saldo));
	}

	@Test
	@Order(5)
	public void liquidityAndBalanceDash() {
		List<LiquidityInOutReportItem> inOut = Backend.execute(new LiquidityInOutReportLoader(START, LocalDate.of(2024, 5, 31)));
		// One item per month from START to the last day of the fifth month.
		assertEquals(5, inOut.size());
		// opening in January (Kasse 2 is inactive now), 2000 in February
		// 1200 out in March, transfer in April not counted, 100 out and back in May
		assertEquals(0, new BigDecimal("6500").compareTo(inOut.get(0).in));
		assertEquals(0, new BigDecimal("2000").compareTo(inOut.get(1).in));
		assertEquals(0, new BigDecimal("1200").compareTo(inOut.get(2).out));
		assertEquals(0, BigDecimal.ZERO.compareTo(inOut.get(3).in.add(inOut.get(3).out)));

		var saldo = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.of(2024, 3, 14), LocalDate.of(2024, 3, 15)));
		// The day before and the day of the 1200 expense: 1000 + 5500 + 2000 = 8500, then 8500 -
		// 1200 = 7300.
		assertEquals(0, new BigDecimal("8500").compareTo(saldo.get(0).saldo));
		assertEquals(0, new BigDecimal("7300").compareTo(saldo.get(1).saldo));

		// the start page's dash follows a new booking
		BalanceDash dash = new BalanceDash();
		List<Account> before = dash.load();
		List<ValidationMessage> messages = new ArrayList<>();
		book(LocalDate.of(2024, 6, 1), "70", 1020, 3400, messages);
		List<Account> after = dash.load();
		// The dash must show the new booking of 70 on both of its accounts, 1020 and 9200, after
		// loading again.
		assertEquals(0, new BigDecimal("70").compareTo(dashSaldo(after, 1020).subtract(dashSaldo(before, 1020))));
		assertEquals(0, new BigDecimal("70").compareTo(dashSaldo(after, 9200).subtract(dashSaldo(before, 9200))));
	}

	@Test
	@Order(6)
	public void vatDeclarationExportFollowsInvoicesAndBills() throws Exception {
		// a bill of 108.10 incl. 8.1 % VAT on 4400
		class NewBillCreator extends BillCreator {
			NewBillCreator() {
				super(BillCreatorType.niu);
			}

			Bill create() {
				return createObject();
			}
		}
		NewBillCreator billCreator = new NewBillCreator();
		Bill bill = billCreator.create();
		bill.date = LocalDate.of(2024, 6, 10);
		bill.status = Invoice.InvoiceStatus.open;
		bill.totalPositions.get(0).account = Account.get(4400);
		bill.totalPositions.get(0).valueExclVat = new BigDecimal("100.00");
		bill.totalPositions.get(0).valueInclVat = new BigDecimal("108.10");
		bill.totalPositions.get(0).vatPercent = new BigDecimal("8.1");
		// Saving the open bill books 8.10 on 1170 and -108.10 on 2000: 100.00 plus 8.1 % VAT.
		bill = billCreator.save(bill);
		assertEquals(0, new BigDecimal("8.10").compareTo(saldo(1170, END)));
		assertEquals(0, new BigDecimal("-108.10").compareTo(saldo(2000, END)));

		// an invoice of a sale: 2 x 270.25 incl. 8.1 % VAT
		lish.model.sale.Sale sale = new lish.model.sale.Sale();
		sale.init();
		sale.date = LocalDate.of(2024, 7, 1);
		sale.status = lish.model.sale.Sale.SaleStatus.open;
		sale.paymentType = lish.model.person.Person.PaymentType.invoice;
		sale.saleType = lish.model.sale.Sale.SaleType.service;
		lish.model.sale.SalePosition position = new lish.model.sale.SalePosition();
		position.setOrder(sale);
		position.pos = 1;
		// Two of the service article at 270.25 including VAT give 540.50, which is 500.00 net and
		// 40.50 VAT at 8.1 %.
		position.setArticle(serviceArticle(), new BigDecimal("2"));
		sale.positions.add(position);
		Backend.execute(new lish.frontend.sale.SaleCreator.SaleCreatorTransaction(sale));
		assertEquals(0, new BigDecimal("-40.50").compareTo(saldo(2200, END)));
		assertEquals(0, new BigDecimal("540.50").compareTo(saldo(1100, END)));
		assertEquals(0, new BigDecimal("-500.00").compareTo(saldo(3000, END)));

		webFrontend();
		VatDeclarationExport export = new VatDeclarationExport();
		List<Object> finished = new ArrayList<>();
		// The listener collects what save() reports, so the test can count it.
		export.setFinishedListener(finished::add);
		WizardStep<VatDeclaration> periodStep = (WizardStep<VatDeclaration>) export.getFirstStep();
		VatDeclaration declaration = periodStep.createObject();
		declaration.generalInformation.reportingPeriodFrom = START;
		declaration.generalInformation.reportingPeriodTill = END;
		assertEquals(List.of(), Validator.validate(declaration));
		WizardStep<VatDeclaration> valuesStep = (WizardStep<VatDeclaration>) periodStep.getNextStep();
		declaration = valuesStep.createObject();
		// Netto/Brutto is chosen on the first step only
		assertInstanceOf(ComboBoxFormElement.class, element(periodStep.createForm(), VatDeclaration.$.effectiveReportingMethod.grossOrNet));
		assertInstanceOf(TextFormElement.class, element(valuesStep.createForm(), VatDeclaration.$.effectiveReportingMethod.grossOrNet));
		assertEquals(List.of(), Validator.validate(declaration));
		assertEquals(0, new BigDecimal("500.00").compareTo(declaration.turnoverComputation.totalConsideration));
		TurnoverTaxRate rate = declaration.effectiveReportingMethod.suppliesPerTaxRate.get(0);
		assertEquals(0, new BigDecimal("8.1").compareTo(rate.taxRate));
		assertEquals(0, new BigDecimal("500.00").compareTo(rate.turnover));
		assertEquals(0, new BigDecimal("8.10").compareTo(declaration.effectiveReportingMethod.inputTaxMaterialAndServices));
		// Payable tax 32.40 = 40.50 VAT on the sale - 8.10 input tax on the bill.
		assertEquals(0, new BigDecimal("32.40").compareTo(declaration.payableTax));

		export.save();
		assertEquals(1, finished.size());
		File out = FileUtil.FileCategory.out.getDirectory(false).orElseThrow();
		// Exactly one exported file with the year's prefix is expected in the out directory.
		File[] files = out.listFiles((dir, name) -> name.startsWith("vat_2024_"));
		assertEquals(1, files.length);
		String xml = Files.readString(files[0].toPath());
		assertTrue(xml.contains("500.00"), xml);
		assertTrue(xml.contains("8.10"), xml);
		assertTrue(xml.contains("32.40"), xml);

		// a quarter without invoices can be declared too
		periodStep = (WizardStep<VatDeclaration>) export.getFirstStep();
		declaration = periodStep.createObject();
		declaration.generalInformation.reportingPeriodFrom = LocalDate.of(2024, 1, 1);
		declaration.generalInformation.reportingPeriodTill = LocalDate.of(2024, 3, 31);
		declaration = ((WizardStep<VatDeclaration>) periodStep.getNextStep()).createObject();
		assertEquals(List.of(), Validator.validate(declaration));
		// The quarter ends before the bill and the sale, so no tax is payable in it.
		assertEquals(0, BigDecimal.ZERO.compareTo(declaration.payableTax));
	}

	private static lish.model.article.Article serviceArticle() {
		// Creates and saves a service article priced 270.25 including VAT; the stored article is
		// read back by the view's article id.
		class ServiceCreator extends lish.frontend.article.ArticleCreator {
			ServiceCreator() {
				super(lish.model.article.ArticleBase.ArticleType.service);
			}

			lish.model.article.ArticleView create() {
				lish.model.article.ArticleView view = createObject();
				view.articles.get(0).name = "AccountingJobTest Beratung";
				view.articles.get(0).price = new BigDecimal("270.25");
				return save(view);
			}
		}
		lish.model.article.ArticleView view = new ServiceCreator().create();
		return Backend.read(lish.model.article.Article.class, view.articleId);
	}

	@Test
	@Order(7)
	public void closeAndReopenBusinessYear() {
		CloseBusinessYearEditor editor = new CloseBusinessYearEditor();
		editor.selectionChanged(Codes.get(BusinessYear.class, businessYear.id));
		// The year is still open, so the close editor is enabled for it.
		assertTrue(editor.isEnabled());
		BusinessYear closing = editor.createObject();
		// profit: 2000 + 70 + 500 (invoice) - 1200 - 100 (bill) = 1270, shown on the profit/loss account
		assertEquals(0, new BigDecimal("-1270").compareTo(account(closing, 2979).saldo));
		editor.save(closing);
		editor.finished(null);

		BusinessYear closed = Codes.get(BusinessYear.class, businessYear.id);
		assertNotNull(closed.closeTrx);
		// getProfitLoss gives the profit as 1270, while the profit/loss account above held it as
		// the credit -1270.
		assertEquals(0, new BigDecimal("1270").compareTo(closed.getProfitLoss()));
		AccountTrx closeTrx = Backend.read(AccountTrx.class, closed.closeTrx.id);
		assertEquals(AccountTrx.AccountTrxType.closing, closeTrx.type);
		// The closing booking is of type closing and dated on the last day of the year.
		assertEquals(END, closeTrx.date);

		// a booking in the closed year is refused
		List<ValidationMessage> messages = new ArrayList<>();
		book(LocalDate.of(2024, 8, 1), "10", 1000, 3400, messages);
		// The closed year turns the booking into one validation message, so it is not saved.
		assertEquals(1, messages.size());
		AccountTrxEditModel model = new ManualAccountTransactionEditor().createObject();
		model.date = LocalDate.of(2024, 8, 1);
		model.amount = BigDecimal.TEN;
		model.sollAccount = Account.get(1000);
		model.habenAccount = Account.get(3400);
		// Going past the editor's validation, the backend transaction itself refuses the booking
		// with an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Backend.execute(new lish.backend.finance.AccountTransaction(model.getAccountTrx())));

		// the next year opens with the closing saldos, the profit is in the equity
		BusinessYear next = new BusinessYearCreator().createObject();
		// The next year begins the day after END.
		assertEquals(LocalDate.of(2025, 1, 1), next.start);
		assertEquals(0, new BigDecimal("1300").compareTo(account(next, 1000).saldo));
		// The profit goes into the equity: -6550 - 1270 = -7820; 1000 carries its saldo of 1300.
		assertEquals(0, new BigDecimal("-7820").compareTo(account(next, 2800).saldo));

		@SuppressWarnings("unchecked")
		TablePage.AbstractObjectAction<BusinessYear> reopen = (TablePage.AbstractObjectAction<BusinessYear>) new BusinessYearTablePage().getTableActions().get(3);
		reopen.selectionChanged(closed);
		assertTrue(reopen.isEnabled());
		reopen.run();
		assertNull(Codes.get(BusinessYear.class, businessYear.id).closeTrx);
		// Reopening removes the closing booking, so the equity at END is back at -6550.
		assertEquals(0, new BigDecimal("-6550").compareTo(saldo(2800, END)));
		messages.clear();
		book(LocalDate.of(2024, 8, 1), "10", 1000, 3400, messages);
		// The reopened year takes the booking again: 10 more revenue, so the profit becomes 1280.
		assertEquals(List.of(), messages);

		// closed again, the next year opened: its bookings go on from the opening
		editor.selectionChanged(Codes.get(BusinessYear.class, businessYear.id));
		editor.save(editor.createObject());
		editor.finished(null);
		// Closed again with the profit of 1280: -6550 - 1280 = -7830.
		assertEquals(0, new BigDecimal("-7830").compareTo(saldo(2800, END)));
		BusinessYearCreator creator = new BusinessYearCreator();
		next = creator.createObject();
		// the inactive Kasse 2 is not taken over: its 50 leave the equity
		account(next, 2800).saldo = account(next, 2800).saldo.add(new BigDecimal("50"));
		assertEquals(List.of(), validate(creator, next));
		next = creator.save(next);
		creator.finished(next);
		// 1020 opens the new year at 6070: 6000 plus the 70 booked after the dash was first
		// loaded.
		assertEquals(0, new BigDecimal("6070").compareTo(saldo(1020, next.start)));
		messages.clear();
		book(LocalDate.of(2025, 2, 1), "30", 1020, 3400, messages);
		assertEquals(List.of(), messages);
		// With the 30 booked in the new year 1020 stands at 6100, both at the year's end and in
		// the account's own saldo.
		assertEquals(0, new BigDecimal("6100").compareTo(saldo(1020, next.end)));
		assertEquals(0, new BigDecimal("6100").compareTo(Account.get(1020).saldo));

		// a bank account in EUR: the following year opens with its saldo in EUR too
		AccountCreator accountCreator = new AccountCreator(null);
		AccountEditModel eurModel = accountCreator.createObject();
		eurModel.accountType = AccountType.bank;
		eurModel.account.number = eurModel.findFreeAccountNumber(AccountType.bank);
		eurModel.account.name = "Bank EUR";
		eurModel.account.currency = "EUR";
		Account eur = accountCreator.save(eurModel);
		AccountTrxEditModel eurBooking = new ManualAccountTransactionEditor().createObject();
		eurBooking.date = LocalDate.of(2025, 3, 1);
		eurBooking.amount = new BigDecimal("100");
		// The booking is 100 in the base currency and 95 in the account's currency EUR.
		eurBooking.amountOtherCcy = new BigDecimal("95");
		eurBooking.sollAccount = eur;
		eurBooking.habenAccount = Account.get(3400);
		new ManualAccountTransactionEditor().save(eurBooking);
		BusinessYearCreator.setSaldoFrom(List.of(eur), next.end.plusDays(1));
		assertEquals(0, new BigDecimal("100").compareTo(eur.saldo));
		// Reading the saldo from the day after the new year sets both values on the account: 100
		// in the base currency and 95 in EUR.
		assertEquals(0, new BigDecimal("95").compareTo(eur.saldoCcy));

		// and closed, so that other tests can open their own year
		editor.selectionChanged(Codes.get(BusinessYear.class, next.id));
		editor.save(editor.createObject());
		editor.finished(null);
	}

	private static BigDecimal dashSaldo(List<Account> accounts, int number) {
		return accounts.stream().filter(a -> a.number == number).findFirst().orElseThrow().saldo;
	}

	private static AccountReportItem item(List<AccountReportItem> items, int number) {
		// Only the row in the base currency is taken; a row with ccy set for the same account is
		// skipped.
		return items.stream().filter(i -> i.account.number == number && !i.ccy).findFirst().orElseThrow();
	}

	private static Object element(Form<?> form, Object key) throws Exception {
		// Reads the form's private element map by reflection and finds the element whose property
		// path equals the path of the given key, since the map is keyed by Property objects.
		var elements = Form.class.getDeclaredField("elements");
		elements.setAccessible(true);
		String path = Keys.getProperty(key).getPath();
		return ((Map<Property, ?>) elements.get(form)).entrySet().stream().filter(e -> e.getKey().getPath().equals(path)).findFirst().orElseThrow().getValue();
	}
}
