/*
 * Layout settings of printed order documents, one row per tenant, covering fonts, margins in mm,
 * header, recipient placement, logo and footer. The field initialisers give a new row usable
 * defaults.
 */
package lish.model.admin;

import lish.report.OrderPdfGenerator;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Das Layout der gedruckten Belege (Offerte, Auftrag, Lieferschein, Rechnung ...). Pro Tenant gibt es genau eine Zeile.")
public class OrderPrintFormat {
	public static final OrderPrintFormat $ = Keys.of(OrderPrintFormat.class);

	/**
	 * The id is not generated; the caller sets it to the tenant id.
	 */
	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;

	// font

	@Size(2)
	public Integer fontSize = 9;

	@Size(2)
	public Integer fontSizeHeaders = 9;

	@Size(2)
	public Integer fontSizeRecipient = 9;

	@Size(2)
	public Integer fontSizeSender = 9;

	// margin (in mm)

	@NotEmpty(zeroAllowed = true)
	@Size(3)
	public Integer marginTop = OrderPdfGenerator.DEFAULT_MARGIN;

	/**
	 * All four margins are in mm and start from OrderPdfGenerator.DEFAULT_MARGIN. zeroAllowed lets
	 * 0 pass the NotEmpty check.
	 */
	@NotEmpty(zeroAllowed = true)
	@Size(3)
	public Integer marginBottom = OrderPdfGenerator.DEFAULT_MARGIN;

	@NotEmpty(zeroAllowed = true)
	@Size(3)
	public Integer marginLeft = OrderPdfGenerator.DEFAULT_MARGIN;

	@NotEmpty(zeroAllowed = true)
	@Size(3)
	public Integer marginRight = OrderPdfGenerator.DEFAULT_MARGIN;

	@NotEmpty
	@Size(3)
	@Comment("Höhe in mm des Kopfes der ersten Seite (Logo, Absender, Empfänger). Darunter beginnt der Betreff.")
	public Integer headerHeight = 100;

	// recipient

	@NotEmpty
	@Comment("Empfänger rechts (für Couverts mit Fenster rechts), Logo und Absender dann links")
	public Boolean recipientRight = true;

	@NotEmpty
	@Comment("Die eigene Adresse in einer Zeile über dem Empfänger")
	public Boolean senderOverRecipient = false;

	// logo

	public byte[] logo;

	@NotEmpty
	@Size(3)
	@Comment("in mm")
	public Integer logoHeight = 20;

	/**
	 * The default addressBelow shows both logo and address.
	 */
	@NotEmpty
	public LogoAddressLayout logoAddressLayout = LogoAddressLayout.addressBelow;

	// footer

	@NotEmpty
	public FooterType footerType = FooterType.lines;

	@NotEmpty(zeroAllowed = true)
	@Size(3)
	@Comment("Abstand in mm zwischen Text und Fusszeile")
	public Integer footerMargin = 5;

	@Size(1023)
	@Comment("Mehrere Zeilen möglich")
	public String footerLine1;

	/**
	 * hasLogo is true for logo, addressBelow and addressBeside. hasAddress is true for address,
	 * addressBelow and addressBeside. So empty shows neither, the two combined layouts show both,
	 * and each of the single variants shows one.
	 */
	public static enum LogoAddressLayout {
		empty, logo, address, addressBelow, addressBeside;

		public boolean hasLogo() {
			return this == logo || this == addressBelow || this == addressBeside;
		}

		public boolean hasAddress() {
			return this == address || this == addressBelow || this == addressBeside;
		}
	}

	public static enum FooterType {
		lines, centered;
	}

	// bean
	public OrderPrintFormat() {
	}
}
