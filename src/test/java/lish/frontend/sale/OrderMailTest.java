/*
 * Sends order documents by mail to a local GreenMail SMTP server that is started once for the
 * class and stopped after it. Each test creates an order, sets the mail address through the
 * matching creator or editor, checks the address validation and saves. It then finds the received
 * message by recipient and extracts the text of its PDF attachment with PDFBox. The tests also
 * check that an Email record is stored for the order and listed among its related orders, and
 * emailFormat tests the address check on its own.
 */
package lish.frontend.sale;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import lish.LisheaneTest;
import lish.SaleTestData;
import lish.frontend.util.EmailFormat;
import lish.model.order.Email;
import lish.model.order.OrderView;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class OrderMailTest extends LisheaneTest {
	/**
	 * Shared by all tests in the class, so received messages pile up. The tests tell their mails
	 * apart by recipients that contain the order number.
	 */
	private static GreenMail greenMail;

	@BeforeAll
	public static void startSmtp() {
		// Listens on SMTP_PORT on the loopback address only, with one user registered for the shop
		// address.
		greenMail = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser("shop@lisheane.test", "shop@lisheane.test", "secret");
		greenMail.start();
	}

	@AfterAll
	public static void stopSmtp() {
		greenMail.stop();
	}

	/**
	 * Returns the first received message whose first recipient contains the given text, or null
	 * when none matches. Only the first recipient of each message is checked.
	 */
	private static MimeMessage receivedFor(String recipient) throws Exception {
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			if (message.getAllRecipients()[0].toString().contains(recipient)) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Expects a two-part multipart message whose second part is a PDF with the given file name.
	 * The attachment is read fully into memory, loaded and stripped to plain text, and
	 * try-with-resources closes the document.
	 */
	private static String attachedPdfText(MimeMessage message, String fileName) throws Exception {
		Multipart multipart = (Multipart) message.getContent();
		assertEquals(2, multipart.getCount());
		BodyPart attachment = multipart.getBodyPart(1);
		assertEquals(fileName, attachment.getFileName());
		assertTrue(attachment.getContentType().startsWith("application/pdf"), attachment.getContentType());
		try (PDDocument document = PDDocument.load(attachment.getInputStream().readAllBytes())) {
			return new PDFTextStripper().getText(document);
		}
	}

	/**
	 * Saves a delivery sale of two and three units through SaleCreator, using the object that
	 * createObject returns.
	 */
	private static Sale createSale(SaleTestData data) {
		SaleCreator creator = new SaleCreator(data.newSale(Sale.SaleType.delivery, 2, 3));
		return call(creator, "save", (Sale) call(creator, "createObject"));
	}

	@Test
	public void invoiceMail() throws Exception {
		SaleTestData data = new SaleTestData();
		NewSaleMenu.NewSaleEditModel model = data.newSale(Sale.SaleType.direct, 2, 3);
		// Invoice payment with the delivery closed makes saving the direct sale create an invoice,
		// which is then looked up by the sale's customer.
		model.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice;
		model.deliveryClosed = true;
		DirectSaleCreator directSaleCreator = new DirectSaleCreator(model);
		Sale sale = call(directSaleCreator, "save", (Sale) call(directSaleCreator, "createObject"));
		Invoice invoice = Backend.find(Invoice.class, By.field(Invoice.$.customer, sale.customer)).get(0);

		InvoiceMailCreator creator = new InvoiceMailCreator();
		creator.selectionChanged(invoice);
		assertTrue(creator.isEnabled());
		Invoice edited = call(creator, "createObject");
		// The invoice number in the address keeps this recipient apart from the mails of other
		// tests.
		String recipient = "rechnung-" + invoice.number + "@kunde.ch";
		// A doubled @ has to fail validation on the email field before the real recipient is set.
		edited.email = "rechnung@@kunde.ch";
		assertTrue(validate(creator, edited).stream().anyMatch(m -> m.getFormattedText().contains("Invoice.email")));
		edited.email = recipient;
		assertEquals(List.of(), validate(creator, edited));
		call(creator, "save", edited);

		MimeMessage message = receivedFor(recipient);
		assertNotNull(message, "mail reached the SMTP server");
		// The subject ends with a space followed by the invoice number.
		assertTrue(message.getSubject().endsWith(" " + invoice.number), message.getSubject());
		// The file name is the quoted type name, an underscore and the invoice number.
		String pdfText = attachedPdfText(message, "'Invoice'_" + invoice.number + ".pdf");
		assertTrue(pdfText.contains(invoice.number) && pdfText.contains("310.00"), pdfText);
		// the changed address is kept on the invoice
		assertEquals(recipient, Backend.read(Invoice.class, invoice.id).email);

		List<Email> emails = Backend.find(Email.class, By.field(Email.$.orderType, OrderView.OrderType.Invoice).and(By.field(Email.$.orderId, invoice.id)));
		assertEquals(1, emails.size());
		assertEquals(recipient, emails.get(0).recipient);
		assertEquals(new BigDecimal("310.00"), emails.get(0).value);
		// The Email record counts one attachment and carries the invoice value.
		assertEquals(1, emails.get(0).attachments);
		String subject = message.getSubject();
		List<OrderView> related = Backend.read(Invoice.class, invoice.id).getRelatedOrders();
		// The invoice's related orders include a RelatedEmail whose note is the mail subject.
		assertTrue(related.stream().anyMatch(o -> o instanceof OrderView.RelatedEmail && subject.equals(o.note)), related::toString);
	}

	@Test
	public void saleConfirmationOnlyWithSendMail() throws Exception {
		SaleTestData data = new SaleTestData();
		Sale sale = createSale(data);
		String recipient = "auftrag-" + sale.number + "@kunde.ch";

		SaleConfirmationCreator creator = new SaleConfirmationCreator();
		creator.selectionChanged(sale);
		Sale edited = call(creator, "createObject");
		// With sendMail false, even an address without an @ is accepted. Switching sendMail on
		// makes the same check fail on the email field.
		edited.email = "kein mail";
		edited.sendMail = false;
		assertEquals(List.of(), validate(creator, edited), "no address needed without mail");
		edited.sendMail = true;
		assertTrue(validate(creator, edited).stream().anyMatch(m -> m.getFormattedText().contains("Sale.email")));
		edited.email = recipient;
		assertEquals(List.of(), validate(creator, edited));
		call(creator, "save", edited);

		MimeMessage message = receivedFor(recipient);
		assertNotNull(message);
		assertTrue(attachedPdfText(message, "'Sale'_" + sale.number + ".pdf").contains(sale.number));
		String subject = message.getSubject();
		List<OrderView> related = Backend.read(Sale.class, sale.id).getRelatedOrders();
		assertTrue(related.stream().anyMatch(o -> o instanceof OrderView.RelatedEmail && subject.equals(o.note)), related::toString);

		Sale other = createSale(data);
		SaleConfirmationCreator notSending = new SaleConfirmationCreator();
		notSending.selectionChanged(other);
		Sale otherEdited = call(notSending, "createObject");
		otherEdited.email = "auftrag-" + other.number + "@kunde.ch";
		// sendMail is left as createObject sets it. The checks below find neither a received mail
		// nor an Email record, so this save sends nothing.
		call(notSending, "save", otherEdited);
		assertNull(receivedFor(otherEdited.email));
		assertTrue(Backend.find(Email.class, By.field(Email.$.orderType, OrderView.OrderType.Sale).and(By.field(Email.$.orderId, other.id))).isEmpty());
	}

	@Test
	public void offerSend() throws Exception {
		SaleTestData data = new SaleTestData();
		OfferEditor editor = (OfferEditor) new NewOfferMenu().createEditor(new NewSaleMenu.NewSaleEditModel());
		Offer offer = data.newOffer(editor);
		offer.setPerson(data.customerView());
		offer.address = data.customer.address.toLine();
		offer = call(editor, "save", offer);
		assertEquals(Offer.OfferStatus.draft, offer.status);

		OfferSendEditor sendEditor = new OfferSendEditor();
		sendEditor.selectionChanged(offer);
		Offer edited = call(sendEditor, "createObject");
		String recipient = "offerte-" + offer.number + "@kunde.ch";
		edited.email = recipient;
		assertEquals(List.of(), validate(sendEditor, edited));
		Offer sent = call(sendEditor, "save", edited);

		// Sending moves the draft offer to open.
		assertEquals(Offer.OfferStatus.open, sent.status);
		MimeMessage message = receivedFor(recipient);
		assertNotNull(message);
		String pdfText = attachedPdfText(message, "'Offer'_" + offer.number + ".pdf");
		assertTrue(pdfText.contains(offer.number) && pdfText.contains("310.00"), pdfText);
		assertEquals(1, Backend.find(Email.class, By.field(Email.$.orderType, OrderView.OrderType.Offer).and(By.field(Email.$.orderId, offer.id))).size());
	}

	@Test
	public void emailFormat() {
		assertTrue(EmailFormat.isValid("kunde@tanz-shop.ch", false));
		// An empty address passes, because the callers decide whether one is required.
		assertTrue(EmailFormat.isValid("", false), "empty is checked by the callers");
		for (String malformed : List.of("kunde", "kunde@", "@tanz.ch", "kunde@@tanz.ch", "kunde@tanz", "ku nde@tanz.ch", "kunde@tanz..ch", "kunde@-tanz.ch")) {
			assertFalse(EmailFormat.isValid(malformed, false), malformed);
		}
		// The second argument allows a comma-separated list, with or without a space after each
		// comma. A trailing comma is rejected, and so is a list when only one address is allowed.
		assertTrue(EmailFormat.isValid("a@tanz.ch, b@tanz.ch,c@tanz.ch", true));
		assertFalse(EmailFormat.isValid("a@tanz.ch, b@tanz.ch", false));
		assertFalse(EmailFormat.isValid("a@tanz.ch,", true));
	}
}
