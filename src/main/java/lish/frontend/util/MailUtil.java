/*
 * Sends order documents and initial passwords over SMTP from a single enum instance whose session
 * is built once from the configuration, with authentication and STARTTLS. A session exists only
 * when a password is configured, which ready() reports. send attaches the generated PDF and, after
 * the transport succeeds, stores an Email record for the order. Both send methods log failures
 * instead of throwing, and only the password method reports success as a boolean.
 */
package lish.frontend.util;

import java.util.Properties;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import lish.model.order.Email;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.report.OrderPdfGenerator;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public enum MailUtil {
	instance;

	private static final Logger LOG = Logger.getLogger(MailUtil.class.getName());

	private final Properties properties = new Properties();
	private final String user;
	private final String from;
	private final String fromName;
	private final String password;
	
	private final Session session;

	MailUtil() {
		properties.put("mail.smtp.host", Configuration.get("mail.smtp.host", ""));
		properties.put("mail.smtp.port", Configuration.get("mail.smtp.port", ""));
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		from = Configuration.get("mail.smtp.from", null);
		fromName = Configuration.get("mail.smtp.fromName", null);
		password = Configuration.get("mail.smtp.password", null);
		// The login user defaults to the sender address when no separate user is configured.
		user = Configuration.get("mail.smtp.user", from);

		if (!StringUtils.isEmpty(password)) {
			session = Session.getInstance(properties, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});
		} else {
			// Without a password no session is created, so ready() returns false.
			Logger logger = Logger.getLogger(MailUtil.class.getName());
			logger.warning("mail.smtp nicht konfiguriert, kein Mailversand möglich");
			session = null;
		}
	}

	public boolean ready() {
		return session != null;
	}

	public void send(OrderBase<?, ?> order) {
		Message msg = new MimeMessage(session);
		try {
			// The subject and the file name both start with the resource text for the order's
			// class; text X and number 42 give subject "X 42" and file "X_42.pdf".
			String orderString = Resources.getString(order.getClass());
			msg.setFrom(new InternetAddress(from, fromName));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(order.email, order.getPerson().getName()));
			msg.setSubject(orderString + " " + order.number);
			Multipart multipart = new MimeMultipart();

            MimeBodyPart textBodyPart = new MimeBodyPart();
            textBodyPart.setText("Siehe Anhang");
            multipart.addBodyPart(textBodyPart);

			byte[] pdf = new OrderPdfGenerator().print(order);
			// A null or empty PDF leaves the mail with the text part only.
			if (pdf != null && pdf.length != 0) {
				MimeBodyPart attachmentBodyPart = new MimeBodyPart();
	            DataSource source = new ByteArrayDataSource(pdf, "application/pdf");
	            attachmentBodyPart.setDataHandler(new DataHandler(source));
	            attachmentBodyPart.setFileName(orderString + "_" + order.number + ".pdf");
	            multipart.addBodyPart(attachmentBodyPart);
			}
			msg.setContent(multipart);

			Transport.send(msg);

			// The record is written only after Transport.send returns, so a failed send stores
			// nothing; a failing insert is logged the same way after the mail has gone.
			Email email = new Email();
			email.orderType = OrderView.OrderType.valueOf(order.getClass());
			email.orderId = order.id;
			email.subject = msg.getSubject();
			email.recipient = order.email;
			// Only Order subtypes carry a value; other OrderBase types leave it unset.
			if (order instanceof Order<?, ?> orderWithValue) {
				email.value = orderWithValue.value;
			}
			// the first body part is the text, the rest are attachments
			email.attachments = multipart.getCount() - 1;
			Backend.insert(email);
		} catch (Exception e) {
			LOG.severe(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns false on any exception so the caller can react, unlike send.
	 */
	public boolean sendIntialPassword(String email, String name, char[] password) {
		Message msg = new MimeMessage(session);
		try {
			msg.setFrom(new InternetAddress(from, fromName));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email, name));
			msg.setSubject("Lisheane Initiales Passwort");
			msg.setContent("Ihr initiales Passwort: " + new String(password), "text/plain");
			Transport.send(msg);
			return true;
		} catch (Exception e) {
			LOG.severe(e.getLocalizedMessage());
			return false;
		}
	}

}
