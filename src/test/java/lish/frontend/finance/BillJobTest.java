/*
 * Runs supplier bills through the creators and editors that a user would drive, then checks stored
 * status, open amount, stock quantities and the ledger postings. `newBill` saves a bill with two
 * total lines through a `BillCreator`, and `bookings` reads its postings back as a balance per
 * account number. The tests cover four paths: paying a bill in two parts and cancelling a second
 * bill, a bill with purchase positions whose goods are taken into stock, a bill built from a saved
 * purchase, and a bill imported from an image file that is already paid. Each test creates its own
 * supplier and articles under distinct names.
 */
package lish.frontend.finance;

import static lish.PurchaseTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lish.LisheaneTest;
import lish.frontend.purchase.BillCancellationCreator;
import lish.model.article.Article;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.order.OrderStatus;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.stock.Stock;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;

public class BillJobTest extends LisheaneTest {

	/**
	 * Builds a total line with exclusive value, VAT rate and inclusive value given as decimal
	 * strings. Nothing here checks that the three agree, so callers pass consistent numbers, such
	 * as 100.00 at 8.1 giving 108.10.
	 */
	static BillTotalPosition total(Bill bill, Account account, String exclVat, String vatPercent, String inclVat) {
		BillTotalPosition position = new BillTotalPosition();
		position.bill = bill;
		position.account = account;
		position.valueExclVat = new BigDecimal(exclVat);
		position.vatPercent = new BigDecimal(vatPercent);
		position.valueInclVat = new BigDecimal(inclVat);
		return position;
	}

	/** @return sum of the bookings of the bill, by account number (soll positive, haben negative) */
	static Map<Integer, BigDecimal> bookings(Bill bill) {
		// The bill's postings are found through their order reference, which holds the bill id.
		List<AccountTrx> trxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, bill.id));
		// Keeps only postings whose type belongs to bills. Each posting adds its amount to the
		// soll account and subtracts it from the haben account, and the sums are grouped by
		// account number. For example, a 100 posting from expense to creditors yields expense +100
		// and creditors −100. An account with no posting has no key, so `get` on it returns null.
		return trxs.stream().filter(t -> t.type.getOrderClass() == Bill.class)
				.flatMap(t -> Stream.of(Map.entry(t.sollAccount.number, t.amount), Map.entry(t.habenAccount.number, t.amount.negate())))
				.collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.reducing(BigDecimal.ZERO, Map.Entry::getValue, BigDecimal::add)));
	}

	static Bill newBill(PersonView supplier) {
		// The `niu` creator type is the one used here for a bill that has only total lines.
		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.niu);
		Bill bill = call(creator, "createObject");
		bill.setPerson(supplier);
		// The default total lines are cleared so that the bill holds exactly these two: 108.10
		// including 8.1% VAT plus 50.00 without VAT, together 158.10.
		bill.totalPositions.clear();
		bill.totalPositions.add(total(bill, Account.get().expenseArticle, "100.00", "8.1", "108.10"));
		bill.totalPositions.add(total(bill, Account.get().expenseService, "50.00", "0", "50.00"));
		// The bill is checked for validation messages before it is saved, so an invalid setup
		// fails here and not inside the save.
		assertEquals(List.of(), validate(creator, bill));
		return call(creator, "save", bill);
	}

	@Test
	public void billPaymentCancellation() {
		PersonView supplier = supplier("BillJobTest Lieferant");
		Bill bill = newBill(supplier);
		assertEquals(Invoice.InvoiceStatus.open, bill.status);
		// `compareTo` is used so that 158.1 and 158.10 count as equal regardless of scale.
		assertEquals(0, new BigDecimal("158.10").compareTo(bill.value));
		Map<Integer, BigDecimal> bookings = bookings(bill);
		// The whole gross amount, 108.10 + 50.00 = 158.10, is owed to the supplier and lands on
		// the creditors account as a haben balance.
		assertEquals(0, new BigDecimal("-158.10").compareTo(bookings.get(Account.get().creditoren.number)), bookings.toString());
		// with effective VAT reporting the input tax is booked apart, else the expenses carry it
		boolean effective = VatMethod.get(bill.date, null).vatMethodType == VatMethod.VatMethodType.effectiveReporting;
		// Both expense accounts must carry postings, or the null from `bookings` makes this
		// addition throw.
		BigDecimal expenses = bookings.get(Account.get().expenseArticle.number).add(bookings.get(Account.get().expenseService.number));
		assertEquals(0, new BigDecimal(effective ? "150.00" : "158.10").compareTo(expenses), bookings.toString());

		PaymentEditor paymentEditor = new PaymentEditor();
		paymentEditor.selectionChanged(bill);
		assertTrue(paymentEditor.isEnabled());
		PaymentEditor.PaymentEditModel payment = paymentEditor.createObject();
		// The first payment is proposed for the full open amount of the bill.
		assertEquals(0, new BigDecimal("158.10").compareTo(payment.amount));
		payment.account = Account.get().liquide().get(0);
		// A payment of 200 exceeds the open 158.10, so the amount field is the only one that fails
		// validation.
		payment.amount = new BigDecimal("200");
		assertEquals(List.of("amount"), validate(paymentEditor, payment).stream().map(m -> m.getProperty().getName()).toList());
		// Paying 58.10 leaves 158.10 − 58.10 = 100.00 open and moves the bill to the partly paid
		// state.
		payment.amount = new BigDecimal("58.10");
		paymentEditor.save(payment);
		bill = Backend.read(Bill.class, bill.id);
		assertEquals(OrderStatus.partly, bill.getOrderStatus());
		assertEquals(0, new BigDecimal("100.00").compareTo(bill.getValueOpen()));
		paymentEditor = new PaymentEditor();
		paymentEditor.selectionChanged(bill);
		// A fresh editor is built from the reread bill, and the amount is left at its proposal,
		// the remaining 100.00.
		payment = paymentEditor.createObject();
		payment.account = Account.get().liquide().get(0);
		paymentEditor.save(payment);
		bill = Backend.read(Bill.class, bill.id);
		assertEquals(Invoice.InvoiceStatus.paid, bill.status);
		// The two payments, 58.10 + 100.00, offset the −158.10 on creditors, which brings that
		// balance to zero.
		assertEquals(0, BigDecimal.ZERO.compareTo(bookings(bill).get(Account.get().creditoren.number)));

		Bill bill2 = newBill(supplier);
		BillCancellationCreator cancellation = new BillCancellationCreator();
		cancellation.selectionChanged(bill2);
		assertTrue(cancellation.isEnabled());
		// The created cancellation is cast to Object so that it goes into `call` as one argument.
		bill2 = call(cancellation, "save", (Object) call(cancellation, "createObject"));
		assertEquals(Invoice.InvoiceStatus.cancelled, bill2.status);
		// Every account touched by the second bill nets to zero, so the cancellation reverses each
		// of the bill's postings.
		bookings(bill2).values().forEach(v -> assertEquals(0, v.signum()));
	}

	@Test
	public void billWithPositionsAndIntake() {
		PersonView supplier = supplier("BillJobTest Lieferant Positionen");
		Article a1 = article("BillJobTest A1", 10), a2 = article("BillJobTest A2", 20);
		Stock.StockRef stock = stock("BillJobTest Lager");
		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.niuWithPositions);
		Bill bill = call(creator, "createObject");
		bill.setPerson(supplier);
		Purchase purchase = bill.purchases.get(0).purchase;
		purchase.positions.clear();
		purchase.positions.add(position(purchase, a1, 4, 10));
		purchase.positions.add(position(purchase, a2, 2, 20));
		// Setting the intake quantity equal to the ordered quantity takes in all goods, so a
		// target stock becomes required.
		purchase.positions.forEach(p -> p.qtyIntake = p.qty);
		bill.totalPositions.clear();
		// The positions come to 4 × 10 + 2 × 20 = 80.00, which matches this single total without
		// VAT.
		bill.totalPositions.add(total(bill, Account.get().expenseArticle, "80.00", "0", "80.00"));
		// the stock for the intake is missing
		assertEquals(List.of("toStock"), validate(creator, bill).stream().map(m -> m.getProperty().getName()).toList());
		bill.toStock = stock;
		assertEquals(List.of(), validate(creator, bill));
		bill = call(creator, "save", bill);
		assertEquals(0, new BigDecimal("80.00").compareTo(bill.value));
		assertEquals(0, new BigDecimal("-80.00").compareTo(bookings(bill).get(Account.get().creditoren.number)));
		// Saving the bill also books the intake, so the stock holds the full quantities 4 and 2.
		assertEquals(0, new BigDecimal(4).compareTo(qty(a1, stock)));
		assertEquals(0, new BigDecimal(2).compareTo(qty(a2, stock)));
		Purchase savedPurchase = Backend.read(Purchase.class, bill.purchases.get(0).purchase.id);
		assertEquals(2, savedPurchase.positions.size());
		// Once everything has been taken in, the purchase is closed.
		assertEquals(Purchase.PurchaseStatus.closed, savedPurchase.status);
	}

	@Test
	public void billBasedOnPurchase() {
		PersonView supplier = supplier("BillJobTest Lieferant Einkauf");
		Article a1 = article("BillJobTest B1", 10), a2 = article("BillJobTest B2", 20);
		lish.frontend.purchase.PurchaseEditor purchaseEditor = new lish.frontend.purchase.PurchaseEditor(supplier);
		Purchase purchase = call(purchaseEditor, "createObject");
		purchase.status = Purchase.PurchaseStatus.open;
		purchase.positions.clear();
		purchase.positions.add(position(purchase, a1, 3, 10));
		purchase.positions.add(position(purchase, a2, 1, 20));
		// The purchase amounts to 3 × 10 + 1 × 20 = 50.00 and is open, which lets
		// `basedOnPurchase` use it.
		purchase = call(purchaseEditor, "save", purchase);

		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.basedOnPurchase);
		// The creator is enabled only once a purchase is selected, and it takes the supplier from
		// that purchase.
		creator.selectionChanged(purchase);
		assertTrue(creator.isEnabled());
		Bill bill = call(creator, "createObject");
		assertEquals(supplier.id, bill.supplier.id);
		assertEquals(1, bill.totalPositions.size());
		// The purchase is collapsed into one total line of 50.00 whose account is still empty,
		// which is why validation flags `account`.
		assertEquals(0, new BigDecimal("50.00").compareTo(bill.totalPositions.get(0).valueInclVat));
		// the account of the total is to be chosen
		assertEquals(List.of("account"), validate(creator, bill).stream().map(m -> m.getProperty().getName()).toList());
		bill.totalPositions.get(0).account = Account.get().expenseArticle;
		bill = call(creator, "save", bill);
		assertEquals(0, new BigDecimal("50.00").compareTo(bill.value));
		assertEquals(0, new BigDecimal("-50.00").compareTo(bookings(bill).get(Account.get().creditoren.number)));
		// The saved bill keeps a link to the purchase it was created from.
		assertEquals(purchase.id, Backend.read(Bill.class, bill.id).purchases.get(0).purchase.id);
	}

	@Test
	public void importBillFile() throws Exception {
		PersonView supplier = supplier("BillJobTest Lieferant Import");
		// An empty 600 × 400 PNG stands in for a scanned receipt, and the import turns it into the
		// bill's preview.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(600, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		Frontend.NamedFile file = new Frontend.NamedFile();
		file.name = "quittung.png";
		file.content = png.toByteArray();
		BillImportCreator creator = new BillImportCreator(file, null);
		Bill bill = call(creator, "createObject");
		assertNotNull(bill.preview);
		bill.setPerson(supplier);
		bill.totalPositions.get(0).account = Account.get().expenseService;
		bill.totalPositions.get(0).valueExclVat = bill.totalPositions.get(0).valueInclVat = new BigDecimal("42.00");
		bill.totalPositions.get(0).vatPercent = BigDecimal.ZERO;
		// Marking the bill as paid on import means no payment step follows.
		bill.status = Invoice.InvoiceStatus.paid;
		// a paid bill needs the account it was paid from
		assertEquals(List.of("account"), validate(creator, bill).stream().map(m -> m.getProperty().getName()).toList());
		// A paid bill needs the liquid account it was paid from; validation rejects it until this
		// account is set.
		bill.account = Account.get().liquide().get(0);
		bill = call(creator, "save", bill);
		assertEquals(Invoice.InvoiceStatus.paid, bill.status);
		assertEquals(0, new BigDecimal("42.00").compareTo(bill.valuePaid));
		// With no VAT and paid from a liquid account, the 42.00 expense is offset directly on that
		// account, which is the −42.00 on the next line.
		assertEquals(0, new BigDecimal("42.00").compareTo(bookings(bill).get(Account.get().expenseService.number)));
		assertEquals(0, new BigDecimal("-42.00").compareTo(bookings(bill).get(Account.get().liquide().get(0).number)));
		// The uploaded file stays attached to the bill under its original name.
		assertTrue(List.of(bill.getFiles()).stream().anyMatch(f -> f.getName().equals("quittung.png")));
	}
}
