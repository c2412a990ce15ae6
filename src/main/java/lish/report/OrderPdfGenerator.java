/*
 * Builds a PDF for an order, invoice or delivery in memory with OpenPDF and returns its bytes.
 * print reads the print format stored under the current settings id, measures the page footer,
 * sets the margins and then writes in a fixed order: the sender block and the recipient block
 * placed at fixed positions, a subject row, a grid of base data, optional header text, the
 * positions table, totals for orders, a discount text for unpaid invoices and the footer text. The
 * top margin is reduced after the first blocks so that later pages start higher. For open invoices
 * with a customer and a bank account, a QR part is added to the finished bytes; if that fails, the
 * PDF without it is returned.
 */
package lish.report;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.model.address.Address;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.OrderPrintFormat.FooterType;
import lish.model.admin.OrderPrintFormat.LogoAddressLayout;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.finance.BankAccount;
import lish.model.finance.Discount;
import lish.model.order.Order;
import lish.model.order.Order.OrderValues;
import lish.model.order.Order.ValueAndVat;
import lish.model.order.OrderBase;
import lish.model.order.OrderBase.OrderWithTexts;
import lish.model.order.Position;
import lish.model.order.Position.PositionType;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.security.Subject;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OrderPdfGenerator {
	private static final Logger LOG = Logger.getLogger(OrderPdfGenerator.class.getName());

	public static final int DEFAULT_MARGIN = 20;

	/**
	 * Helvetica 9 point fonts shared by every document this class builds; font is for normal text
	 * and headFont for bold labels and totals.
	 */
	private static final Font font = FontFactory.getFont(BaseFont.HELVETICA, 9);
	private static final Font headFont = FontFactory.getFont(BaseFont.HELVETICA_BOLD, 9);
	
	/**
	 * Builds the attachment path for the current subject's user, which must be a User. It appends
	 * the #zoom=FitV fragment so that PDF viewers fit the page height.
	 */
	public static String getSrc(Class<?> clazz, String number, String fileName) {
		return LisheaneDocumentHttpHandler.attachementPath((User) Subject.getCurrent().getUser(), clazz, number, fileName) + "#zoom=FitV";
	}

	/**
	 * Converts millimetres to PDF points at 72 points per 25.4 mm; for example, mm(20) = 1440 /
	 * 25.4 ≈ 56.69 points.
	 */
	public static float mm(int mm) {
		return mm * 72.0f / 25.4f;
	}

    public byte[] print(OrderBase<?, ?> order) {
    	Settings settings = Settings.get();
		// The print format is read with the same id as the settings; without one, nothing is
		// written and an IllegalStateException is thrown.
		OrderPrintFormat format = Backend.read(OrderPrintFormat.class, settings.id);
		if (format == null) throw new IllegalStateException();
		
        try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
            try (Document document = new Document(PageSize.A4)) {
            	// The footer is built before the margins are set because its height feeds the
            	// bottom margin. Its width comes from the margins the Document was constructed
            	// with.
            	OrderFooter footer = new OrderFooter(format, document);
            	
            	float footerHeight = footer.getHeight();
            	if (footerHeight > 0) {
            		// The gap is added only when there is a footer; for example, a 30 point footer
            		// with footerMargin 5 gives 30 + 14.17 = 44.17 points.
            		footerHeight += mm(format.footerMargin); // margin between text and footer
            	}
            	
            	// On the first page, the top margin is headerHeight minus marginTop; for example,
            	// 100 − 10 = 90 mm ≈ 255.1 points. This leaves room for the sender and recipient
            	// blocks drawn at fixed positions. The bottom margin includes the footer so that
            	// flowing content stops above it.
            	document.setMargins(mm(format.marginLeft), mm(format.marginRight), mm(format.headerHeight - format.marginTop), mm(format.marginBottom) + footerHeight);
                PdfWriter writer = PdfWriter.getInstance(document, bout);

            	// The page event is registered only when the footer table exists;
            	// OrderFooter.onEndPage uses the table without a null check and relies on this.
            	if (footerHeight > 0) {
            		writer.setPageEvent(footer);
            	}

                // The document must be open before addtenant and addRecipient can draw on the
                // writer's direct content.
                document.open();
                
                addtenant(document, writer, format, settings);
                addRecipient(document, writer, format, settings, order);
                addSubject(document, order);
                
                // Margins set here take effect from the next page, so pages after the first use
                // the smaller marginTop instead of the header height.
                document.setMargins(mm(format.marginLeft), mm(format.marginRight), mm(format.marginTop), mm(format.marginBottom) + footerHeight);

                addBaseData(document, order);
                
                boolean hasHeader = addHeader(document, order);
                // The gap in points before the positions table: 20 after a header paragraph, 50
                // when there is none.
                int spacingBeforeLines = hasHeader ? 20 : 50;
                
                // addPositions may sort the order's positions or update bundles, so the order
                // object is changed by printing.
                PdfPTable linesTable = addPositions(order, format);
                linesTable.setSpacingBefore(spacingBeforeLines);
                
                document.add(linesTable);

                // Only Order instances get a totals table; a Delivery has none.
                if (order instanceof Order) {
                    document.add(addTotal((Order<?, ?>) order));
                }

                // The discount text is printed only for invoices that are not yet paid, and only
                // when the text is not empty.
                Discount discount = null;
                if (order instanceof Invoice) {
                	Invoice invoice = (Invoice) order;
                	if (invoice.status != InvoiceStatus.paid) {
                		discount = invoice.discount;
                	}
                }
                if (discount != null && !StringUtils.isEmpty(discount.text)) {
                		Paragraph paragraph = new Paragraph(discount.text, font);
                		paragraph.setAlignment(Element.ALIGN_RIGHT);
                		paragraph.setSpacingBefore(10);
                		paragraph.setIndentationRight(2);
                		document.add(paragraph);
                }

                // This is the order's own closing text; the repeating page footer comes from
                // OrderFooter.
                addFooter(document, order);
                
            } catch (DocumentException ex) {
                Logger.getLogger(OrderPdfGenerator.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The buffer is read after the inner try-with-resources has closed the Document, which
            // writes the end of the PDF into bout.
            byte[] pdf = bout.toByteArray();
            
            if (order instanceof Invoice) {
            	Invoice invoice = (Invoice) order;
            	// qr-rechnung nur wenn noch offen und Kunde und Bankverbindung angegeben
            	if (invoice.status == InvoiceStatus.open && invoice.customer != null && invoice.account != null) {
            		// The bank account is looked up by id in the cached codes; if it is not found,
            		// the invoice is returned without a QR part.
            		BankAccount bankAccount = Codes.get(BankAccount.class, invoice.account.id);
            		if (bankAccount != null) {
                        try {
                        	// The QR adapter receives the finished bytes and returns a new byte
                        	// array that replaces them.
                        	pdf = QrBillAdapter.addQr(pdf, invoice, bankAccount, format);
                        } catch (Exception x) {
                        	// ein Fehler beim QR-Teil verhindert das pdf ohne QR nicht
                        	LOG.info("QR Rechnung konnte nicht hinzugefügt werden: " + x.getMessage());
                        }
            		}
            	}
            }

            return pdf;
        } catch (IOException e) {
			// An IOException from closing the byte stream is rethrown unchecked.
			throw new RuntimeException(e);
		}
    }

	/**
	 * Draws the sender's logo and/or address on the first page through ColumnText on the direct
	 * content, so the flowing text position does not move. The block goes on the side opposite the
	 * recipient.
	 */
	private void addtenant(Document document, PdfWriter writer, OrderPrintFormat format, Settings settings) throws IOException {
		if (format.logoAddressLayout == LogoAddressLayout.empty) return;
		
        Rectangle pageSize = document.getPageSize();
        
		boolean isRight = !format.recipientRight;

        boolean isBeside = format.logoAddressLayout == LogoAddressLayout.addressBeside;
        
        ColumnText ct = new ColumnText(writer.getDirectContent());
        
		float imageWidth = 0;
        PdfPCell logoCell = null;
        // A logo is used only when the layout includes one and logo bytes are present.
        // scalePercent makes its height equal logoHeight in mm; for example, 20 mm = 56.69 points
        // on a 200 point image gives 28.35 percent.
        if (format.logoAddressLayout.hasLogo() && format.logo != null) {
        	Image image = Image.getInstance(format.logo);
        	float percentHeight = mm(format.logoHeight) * 100 / image.getHeight();
			image.scalePercent(percentHeight);
			image.setAlignment(isRight ? Image.ALIGN_RIGHT : Image.ALIGN_LEFT);
			logoCell = new PdfPCell(image);
			logoCell.setBorder(Rectangle.NO_BORDER);
			// This is the same scale as a fraction, used to predict the scaled width; for example,
			// a 400 point wide image × 0.2835 ≈ 113.4 points.
			float percent = mm(format.logoHeight) / image.getHeight();
			imageWidth = image.getWidth() * percent;
        }
        
		float addressWidth = 0;
		PdfPCell addressCell = null;
		if (format.logoAddressLayout.hasAddress()) {
			addressCell = new PdfPCell();
			addressCell.setBorder(Rectangle.NO_BORDER);
			addressCell.setHorizontalAlignment(isRight ? Rectangle.ALIGN_RIGHT : Rectangle.ALIGN_LEFT);
			addressCell.addElement(new Phrase(settings.name, headFont));
			if (!StringUtils.isBlank(settings.postal.street)) addressCell.addElement(new Phrase(settings.postal.street, font));
			if (!StringUtils.isBlank(settings.postal.getZipCity())) addressCell.addElement(new Phrase(settings.postal.getZipCity(), font));
			// The address column is at least 70 mm (≈ 198.4 points) wide and grows to the widest
			// of name, street and zip/city plus 10 points; blank lines count as zero.
			addressWidth = maxWidth(mm(70), settings.name, headFont);
			addressWidth = maxWidth(addressWidth, settings.postal.street, font);
			addressWidth = maxWidth(addressWidth, settings.postal.getZipCity(), font);
		}
		
		float top = pageSize.getHeight() - format.marginTop - format.marginBottom;
		// On the right side, the column ends at the document's right edge and reaches left by
		// address plus logo width; on the left side it starts at the left edge.
		float left = isRight ? document.right() - addressWidth - imageWidth : document.left();
		float right = isRight ? document.right() : document.left() + addressWidth + imageWidth;
		
		ct.setSimpleColumn(left, document.bottom(), right, top, 0f, Element.ALIGN_TOP);

		// Two columns are used only for the addressBeside layout with both logo and address;
		// otherwise logo and address are stacked in one column.
		int columnCount = (isBeside && logoCell != null && addressCell != null) ? 2 : 1;
		PdfPTable table = new PdfPTable(columnCount);
		table.setWidthPercentage(100);
		if (columnCount == 2) {
			// Widths follow the cell order, so the logo sits on the outer edge: last when on the
			// right, first when on the left.
			table.setTotalWidth(isRight ? new float[] { addressWidth, imageWidth} : new float[] { imageWidth, addressWidth});
			if (isRight) {
				table.addCell(addressCell);
				table.addCell(logoCell);
			} else {
				table.addCell(logoCell);
				table.addCell(addressCell);
			}
		} else {
			// A single column is as wide as the wider of logo and address.
			table.setTotalWidth(new float[] { Math.max(addressWidth, imageWidth)});
			if (logoCell != null) table.addCell(logoCell);
			if (addressCell != null) table.addCell(addressCell);
		}
				
		ct.addElement(table);
		// go() draws the column immediately, so the block appears only on the current, first page.
		ct.go();
	}
	
	/**
	 * Writes the optional sender line and the recipient address into a column starting 40 mm below
	 * marginTop, drawn at a fixed position like the sender block.
	 */
	private void addRecipient(Document document, PdfWriter writer, OrderPrintFormat format, Settings settings, OrderBase<?, ?> order) throws IOException {
        Rectangle pageSize = document.getPageSize();
		
		Boolean isRight = format.recipientRight;
        
        ColumnText ct = new ColumnText(writer.getDirectContent());
        float top = pageSize.getHeight() - format.marginTop - mm(40);
		// A recipient on the right starts at 55 percent of the content width; for example, a 500
		// point content width gives 275 points plus the left margin.
		float left = isRight ? (document.right() - document.left()) * 0.55f : 0;
		left += document.leftMargin();
		float right = document.right();
		ct.setSimpleColumn(left, top, right, document.bottom(), 0f, Element.ALIGN_TOP);

        // The one-line sender address appears only when the own address is complete and the format
        // asks for it; it is underlined 0.4 points thick, 3 points below the baseline.
        if (Settings.get().isOwnAddressComplete() && format.senderOverRecipient) {
            String s = Settings.get().postal.renderAsLine();
        	Chunk text = new Chunk(s, font);
        	text.setUnderline(0.4f, -3f);
        	ct.addElement(text);
		}
		
		if (order.getAddressDisplay() != null) {
			Address address = Address.of(order.getAddressDisplay());
			// extra space below the sender line, only for the first name line
			float leading = format.senderOverRecipient ? mm(7) : Float.NaN;
            // The names field may hold several lines separated by \n, and each becomes its own
            // phrase.
            String[] nameLines = address.names.split("\n");
            for (String nameLine : nameLines) {
                add(ct, nameLine, leading);
                leading = Float.NaN;
            }
			// Blank street or zip/city lines are skipped by add.
			add(ct, address.street);
			add(ct, address.getZipCity());
		}
        
        ct.go();
	}
	
    /**
     * Writes a two-column row with a bottom border. A subject text spans both columns; without
     * one, the left cell shows the type name and number.
     */
    private void addSubject(Document document, OrderBase<?, ?> order) {
    	PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100f);
		table.setWidths(new int[]{1, 1});

		String subjectText = order instanceof OrderWithTexts ? ((OrderWithTexts) order).getOrderTexts().subject : null;
		
		if (!StringUtils.isBlank(subjectText)) {
			PdfPCell subject = subjectCell(subjectText);
			subject.setColspan(2);
			table.addCell(subject);
		} else {
			String orderClassName = getOrderClassName(order);

			table.addCell(subjectCell(orderClassName + " " + order.number)); 
			// The empty right cell completes the two-column row, because PdfPTable renders only
			// complete rows.
			PdfPCell pageNumber = right(subjectCell(""));
			table.addCell(pageNumber);
		}

    	document.add(table);
	}

	private String getOrderClassName(OrderBase<?, ?> order) {
		String orderClassName = Resources.getString(order.getClass());
		// A paid invoice is titled with the Receipt resource instead of its class name.
		if (order instanceof Invoice invoice && invoice.status == InvoiceStatus.paid) {
			orderClassName = Resources.getString("Receipt");
		}
		return orderClassName;
	}

	/**
	 * Returns whether a header paragraph was written; print uses the result to choose the spacing
	 * before the positions.
	 */
	private boolean addHeader(Document document, OrderBase<?, ?> orderBase) {
		if (orderBase instanceof OrderWithTexts order && !StringUtils.isBlank(order.getOrderTexts().header)) {
            addParagraph(document, order.getOrderTexts().header);
            return true;
        }
        return false;
    }

    private void addFooter(Document document, OrderBase<?, ?> orderBase) {
        if (orderBase instanceof OrderWithTexts order && !StringUtils.isBlank(order.getOrderTexts().footer)) {
            addParagraph(document, order.getOrderTexts().footer);
        }
    }

    private void addParagraph(Document document, String text) {
        Paragraph paragraph = new Paragraph(text, font);
        paragraph.setSpacingBefore(20);
        paragraph.setIndentationLeft(2);
        document.add(paragraph);
    }
	
    /**
     * A bold cell with only a bottom border; null text becomes an empty phrase.
     */
    private PdfPCell subjectCell(CharSequence text) {
    	PdfPCell cell = new PdfPCell(new Phrase(text != null ? text.toString() : "", headFont));
        cell.setPaddingBottom(mm(3));
		cell.disableBorderSide(PdfPCell.LEFT | PdfPCell.TOP | PdfPCell.RIGHT);
		cell.setPaddingTop(mm(2));
		return cell;
    }
    
    /**
     * Collects label/value pairs in insertion order and lays them out two pairs per row, in four
     * columns weighted 20/30/20/30. Keys are the labels themselves, so a repeated label would
     * replace the earlier value and keep its position.
     */
    private void addBaseData(Document document, OrderBase<?, ?> order) {
        PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100f);
		table.setWidths(new int[]{20, 30, 20, 30});
		
		LinkedHashMap<String, String> labelValues = new LinkedHashMap<String, String>();
		
		labelValues.put("Datum", DateUtils.format(order.date));
		labelValues.put("Kundennummer", order.getPerson() != null ? order.getPerson().number : "-");
		if (order instanceof Order) {
			Order<?, ?> orderWithTexts = (Order<?, ?>) order;
			// The order number is listed here only when there is a subject, because addSubject
			// then shows the subject instead of the number.
			if (!StringUtils.isEmpty(orderWithTexts.getOrderTexts().subject)) {
				labelValues.put(Resources.getString(order.getClass()), order.number);
			}
			labelValues.put("Währung", orderWithTexts.currency);
			if (!StringUtils.isEmpty(orderWithTexts.yourReference)) {
				labelValues.put("Ihre Ref.", orderWithTexts.yourReference);
			}
			if (!StringUtils.isEmpty(orderWithTexts.ourReference)) {
				labelValues.put("Unsere Ref.", orderWithTexts.ourReference);
			}
			
		}
		if (order instanceof Invoice) {
			Invoice invoice = (Invoice) order;
			if (invoice.dueDate != null) {
				labelValues.put("Zahlbar bis", DateUtils.format(invoice.dueDate));
			}
		}
		if (order instanceof Delivery) {
			Delivery delivery = (Delivery) order;
			// For a delivery, the related sale supplies the order number and date, so
			// delivery.sale must not be null.
			labelValues.put("Auftrag", delivery.sale.number);
			labelValues.put("Auftrag Datum", DateUtils.format(delivery.sale.date));
		}
		
		for (Entry<String, String> entry : labelValues.entrySet()) {
			table.addCell(cell(entry.getKey() + ":"));
			table.addCell(cell(entry.getValue()));	
		}
			
		// für ungerade Anzahl an Feldern die letzte Zeile mit leeren Cells auffüllen
		if (labelValues.size() % 2 == 1) {
			table.addCell(cell(""));
			table.addCell(cell(""));
		}
		
		bottomBorder(table);
		document.add(table);
	}

    private void add(ColumnText columnText, String line) {
    	add(columnText, line, Float.NaN);
    }
    
	/**
	 * Blank lines add nothing, so empty address fields leave no gap.
	 */
	private void add(ColumnText columnText, String line, float leading) {
		if (!StringUtils.isBlank(line)) {
			columnText.addElement(new Phrase(leading, line, font));
		}
	}    

	/**
	 * Returns the larger of the current width and the text's rendered width plus 10 points of
	 * padding; blank text counts as 0.
	 */
	private static float maxWidth(float maxWidth, String text, Font font) {
		return Math.max(maxWidth, !StringUtils.isBlank(text) ? ColumnText.getWidth(new Phrase(text, font)) + 10 : 0 );
	}
	
	/**
	 * One table column: a header title, a relative width, a function that renders a position as
	 * text, and an alignment. cellTitle gives a bold header with a bottom border, and cell gives a
	 * borderless body cell.
	 */
	private static record PositionColumn<P extends PositionBase>(String title, int width, Function<P, String> string, int alignment) {
		public PositionColumn(String title, int width, Function<P, String> string) {
			this(title, width, string, Rectangle.ALIGN_LEFT);
		}
		
		private PdfPCell cellTitle() {
			PdfPCell cell = new PdfPCell(new Phrase(title, headFont));
			cell.setPaddingBottom(mm(2));
			cell.disableBorderSide(PdfPCell.LEFT | PdfPCell.TOP | PdfPCell.RIGHT);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}
		
		private PdfPCell cell(P position) {
			PdfPCell cell = new PdfPCell(new Phrase(string.apply(position), font));
			cell.disableBorderSide(PdfPCell.LEFT | PdfPCell.TOP | PdfPCell.RIGHT | PdfPCell.BOTTOM);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}
	}
    
	/**
	 * Raw types let one list hold columns for either Position or DeliveryPosition, and each cell
	 * is applied to the matching position type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private PdfPTable addPositions(OrderBase<?, ?> orderBase, OrderPrintFormat format) throws DocumentException {
		List<PositionColumn> columns = List.of();

		if (orderBase instanceof Order order) {
			// Positions are sorted in the order object itself before printing.
			order.sortPositions();
			columns = createPositionColumns(order, format);
		} else if (orderBase instanceof Delivery delivery) {
			// Bundle and part data of the delivery are refreshed before its positions are read.
			delivery.updateBundleAndParts();
			columns = createPositionColumns(delivery, format);
		}

		PdfPTable table = new PdfPTable(columns.size());
		table.setWidthPercentage(100f);
		table.setWidths(columns.stream().mapToInt(c -> c.width).toArray());

		for(PositionColumn column : columns) {
			table.addCell(column.cellTitle());
		}
		
		for (PositionBase<?, ? extends OrderBase<?, ?>> position : orderBase.positions) {
	    		if (position instanceof Position) {
					Position p = (Position) position;
	        		// Article parts are left out; only Position instances are checked, so delivery
	        		// positions are never skipped here.
	        		if (p.type == PositionType.articlePart) {
	        			continue;
	        		}
	    		}
	        	for (PositionColumn column : columns) {
	        		table.addCell(column.cell(position));
	        	}
	        	
	    		// Each Position may be followed by a reduction row; see afterPosition.
	    		if (position instanceof Position postionWithReduction) {
	    			afterPosition(table, postionWithReduction, columns);
	    		}
	        }
		bottomBorder(table);
		return table;
	}

	/**
	 * The relative widths sum to 100 in both cases: 5+14+50+7+12+12, or 5+14+38+12+7+12+12 with a
	 * variant column.
	 */
	protected List<PositionColumn> createPositionColumns(Order<?, ?> order, OrderPrintFormat format) {
		ArrayList<PositionColumn> columns = new ArrayList<>();
		columns.add(new PositionColumn<Position>("Pos", 5, p -> p.getPositionText()));
		columns.add(new PositionColumn<Position>("Artikelnr", 14, p -> p.number));
		columns.add(new PositionColumn<Position>("Beschreibung", order.hasVariations() ? 38 : 50, p -> p.text));
		if (order.hasVariations()) {
			columns.add(new PositionColumn<Position>( "Variante", 12, p -> p.article != null ? p.article.variant : null));
		}
		columns.add(new PositionColumn<Position>("Menge", 7, p -> Rendering.toString(p.qty, Keys.getProperty(p.getKeys().qty)), Rectangle.ALIGN_RIGHT));
		columns.add(new PositionColumn<Position>("Preis", 12, p -> Rendering.toString(p.price, Keys.getProperty(p.getKeys().price)), Rectangle.ALIGN_RIGHT));
		columns.add(new PositionColumn<Position>("Betrag", 12, p -> Rendering.toString(p.getDisplayValue(), Keys.getProperty(p.getKeys().getDisplayValue())), Rectangle.ALIGN_RIGHT));
		
		return columns;
	}

	/**
	 * The widths also sum to 100: 5+14+45+12+12+12, or 5+14+33+12+12+12+12 with a variant column.
	 */
	protected List<PositionColumn> createPositionColumns(Delivery delivery, OrderPrintFormat format) {
		ArrayList<PositionColumn> columns = new ArrayList<>();
		columns.add(new PositionColumn<DeliveryPosition>("Pos", 5, p -> p.salePosition.getPositionText()));
		columns.add(new PositionColumn<DeliveryPosition>("Artikelnr", 14, p -> p.salePosition.number));
		columns.add(new PositionColumn<DeliveryPosition>("Beschreibung", delivery.hasVariations() ? 33 : 45, p -> p.salePosition.text));
		if (delivery.hasVariations()) {
			columns.add(new PositionColumn<DeliveryPosition>("Variante", 12, p -> p.salePosition.article != null ? p.salePosition.article.variant : null));
		}
		columns.add(new PositionColumn<DeliveryPosition>("Bestellt", 12, DeliveryPosition::getQtyOrderedText, Rectangle.ALIGN_RIGHT));
		columns.add(new PositionColumn<DeliveryPosition>("Offen", 12, DeliveryPosition::getQtyOpenText, Rectangle.ALIGN_RIGHT));
		columns.add(new PositionColumn<DeliveryPosition>("Lieferung", 12, DeliveryPosition::getQtyText, Rectangle.ALIGN_RIGHT));
		return columns;
	}

	/**
	 * Fills a whole row: size−4 empty cells, the reduction text spanning two columns, then the
	 * reduction and its value in the last two columns. For example, with 6 columns: 2 empty cells,
	 * the text under Beschreibung and Menge, then Preis and Betrag.
	 */
	protected void afterPosition(PdfPTable table, Position<?, ?> position, List<PositionColumn> columns) {
		if ((position).reductionType != null) {
			for (int i=0; i<columns.size()-3-1; i++) {
				table.addCell(cell(""));
			}
			PdfPCell reductionTextCell = right(cell(position.reductionText));
			reductionTextCell.setColspan(2);
			table.addCell(reductionTextCell);
			table.addCell(right(cell(Rendering.render(position.reduction, Keys.getProperty(position.getKeys().reduction)))));
			table.addCell(right(cell(Rendering.render(position.getReductionValue(), Keys.getProperty(position.getKeys().getReductionValue())))));
		}
	}
    
	/**
	 * The totals use five columns weighted 12/52/12/12/12. keepTogether keeps the whole block on
	 * one page.
	 */
	private PdfPTable addTotal(Order<?, ?> order) throws DocumentException {
        PdfPTable table = new PdfPTable(5);

		table.setWidthPercentage(100f);
		table.setWidths(new int[]{12, 52, 12, 12, 12});
		table.getDefaultCell().disableBorderSide(PdfPCell.LEFT | PdfPCell.TOP | PdfPCell.RIGHT | PdfPCell.BOTTOM);
		table.setKeepTogether(true);
		
		// The computed values supply the rounding amount and the VAT per tax rate for the rows
		// below.
		OrderValues orderValues = order.calcOrderValues();

		if (!order.showVat()) {
				rounding(order, table, orderValues);		
				
				table.addCell(cell(""));
				table.addCell(cell(""));
		} else {
			// When prices include VAT, one row shows the rounding, if any, and then "Inkl. MwSt"
			// with the VAT text, which completes the row after the two leading cells.
			if (order.pricesInclVat()) {
					rounding(order, table, orderValues);		
	
					table.addCell(cell("Inkl. MwSt"));
					table.addCell(cell(order.getVatText(orderValues)));
			} else { // exclVat
			boolean first = true;
			// When prices exclude VAT, there is one five-cell row per tax rate: two empty cells,
			// the "MwSt" label on the first row only, the rate with "%", and the VAT amount.
			for (Entry<BigDecimal, ValueAndVat> vatByTaxRate : orderValues.valueAndVatByTaxRate().entrySet()) {
				table.addCell(cell(""));
				table.addCell(cell(""));
				if (first) {
						table.addCell(right(cell("MwSt")));
				} else {
					table.addCell(cell(""));
				}
				table.addCell(right(cell(Rendering.toString(vatByTaxRate.getKey(), Keys.getProperty(((Order<?, ?>) order.getKeys()).vatPercent)) + "%")));
				table.addCell(right(cell(Rendering.toString(vatByTaxRate.getValue().vat, Keys.getProperty(((Order<?, ?>) order.getKeys()).value)))));

					if (first) {
						// The row just completed is the last one in the table; padding its cells
						// by 20 points separates the VAT block from the positions.
						for (PdfPCell c : table.getRow(table.size() - 1).getCells()) {
						c.setPaddingTop(20);
						}
						first = false;
					}
				}
					rounding(order, table, orderValues);		
				}
			}

		// When prices exclude VAT, two empty cells come before Total, currency and value, which
		// gives a five-cell row.
		if (!order.pricesInclVat()) {
			table.addCell(cell(""));
			table.addCell(cell(""));
		}

        PdfPCell cell;
        
        cell = right(cell("Total", headFont));
        table.addCell(cell);
        
		table.addCell(right(cell(order.currency, headFont)));
        
        cell = right(cell(order.value != null ? Rendering.toString(order.value, Keys.getProperty(((Order<?, ?>) order.getKeys()).value)) : null, headFont));
        table.addCell(cell);
        
		// The total row gets the same 20 point top padding and then a bottom border.
		for (PdfPCell c : table.getRow(table.size() - 1).getCells()) {
        	c.setPaddingTop(20);
        }
        
        bottomBorder(table);

        if (order instanceof Invoice invoice) {
        	// Paid and open rows appear only for invoices with a non-empty paid value; each row is
        	// five cells with its own bottom border.
        	if (!EmptyObjects.isEmpty(invoice.valuePaid)) {
                table.addCell(cell(""));
                table.addCell(cell(""));
                table.addCell(right(cell("Bezahlt")));
                table.addCell(right(cell(order.currency)));
        		table.addCell(right(cell(Rendering.toString(invoice.valuePaid, Keys.getProperty(Invoice.$.valuePaid)))));
        		bottomBorder(table);

                table.addCell(cell(""));
                table.addCell(cell(""));
                table.addCell(right(cell("Offen", headFont)));
                table.addCell(right(cell(order.currency, headFont)));
        		table.addCell(right(cell(Rendering.toString(invoice.getValueOpen(), Keys.getProperty(Invoice.$.getValueOpen())), headFont)));
                bottomBorder(table);
        	}
        }
        
        return table;
	}

	/**
	 * Adds a five-cell row (two empty cells, a label spanning two columns, the amount) only when
	 * the rounding amount is not zero.
	 */
	protected void rounding(Order<?, ?> order, PdfPTable table, OrderValues orderValues) {
		if (orderValues.roundingValue().signum() != 0) {
			table.addCell(cell(""));
			table.addCell(cell(""));
			PdfPCell cell = right(cell("Rundungsbetrag"));
			cell.setColspan(2);
			table.addCell(cell);
			table.addCell(right(cell(Rendering.toString(orderValues.roundingValue(), Keys.getProperty(((Order<?, ?>) order.getKeys()).value)))));
		}
	}

	/**
	 * Null text becomes an empty string so the phrase is never built from null.
	 */
	private static PdfPCell cell(CharSequence text) {
		return cell(new Phrase(text != null ? text.toString() : "", font));
	}

	private static PdfPCell cell(String text, Font font) {
		return cell(new Phrase(text, font));
	}

	/**
	 * The base for body cells: no borders and 2 mm top padding.
	 */
	private static PdfPCell cell(Phrase phrase) {
		PdfPCell cell = new PdfPCell(phrase);
		cell.disableBorderSide(PdfPCell.LEFT | PdfPCell.TOP | PdfPCell.RIGHT | PdfPCell.BOTTOM);
		cell.setPaddingTop(mm(2));
		return cell;
	}

	private static PdfPCell right(PdfPCell cell) {
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		return cell;
	}
	
	private static PdfPCell bottomBorder(PdfPCell cell, boolean enable) {
        if (enable) {
    		cell.enableBorderSide(PdfPCell.BOTTOM);
        }
        return cell;
	}
	
	/**
	 * Gives the last completed row a bottom border and 2.5 mm bottom padding. Cells covered by a
	 * colspan are null in the row and are skipped. An empty table is left unchanged.
	 */
	private static PdfPTable bottomBorder(PdfPTable table) {
        if (table.size() > 0) {
        	PdfPRow lastRow = table.getRow(table.size() - 1);
        	for (PdfPCell cell : lastRow.getCells()) {
        		if (cell != null) {
        			cell.enableBorderSide(PdfPCell.BOTTOM);
        			cell.setPaddingBottom(mm(5) / 2);
        		}
        	}
        }
        return table;
	}
	
	/**
	 * Page event that draws the format's footer lines as a one-column table at the bottom of each
	 * page. Its height is known before the document opens, so print can reserve it in the bottom
	 * margin.
	 */
	public static class OrderFooter extends PdfPageEventHelper {
		private final OrderPrintFormat format;
		private final PdfPTable table;

		public OrderFooter(OrderPrintFormat format, Document document) {
			this.format = format;
			if (!StringUtils.isEmpty(format.footerLine1)) {
				table = new PdfPTable(1);
				table.setWidthPercentage(100f);
				table.setWidths(new int[]{1});
				// A total width is needed so that getTotalHeight can lay out the rows before the
				// document is open.
				table.setTotalWidth(document.right() - document.left());
				// Each line of footerLine1 becomes its own row; it is centred only for the
				// centered footer type.
				String[] footerLines = format.footerLine1.split("\n");
				for (String footerLine : footerLines) {
					Phrase p = PdfGeneratorUtil.createPhrase(footerLine);
					PdfPCell c = OrderPdfGenerator.cell(p);
					if (format.footerType == FooterType.centered) {
						c.setHorizontalAlignment(Element.ALIGN_CENTER);
					}
					table.addCell(c);
				}
			} else {
				table = null;
			}
		}

		/**
		 * Returns 0 when there are no footer lines, which print treats as having no footer.
		 */
		float getHeight() {
			return table != null ? table.getTotalHeight() : 0;
		}

		
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				PdfContentByte canvas = writer.getDirectContent();
				// The footer is marked as an Artifact so that tagged PDF readers treat it as page
				// decoration, not content.
				canvas.beginMarkedContentSequence(new PdfName("Artifact"));
				// Rows 0 to −1 means all rows. The y value is the table's top, marginBottom plus
				// the table height, so the table's bottom edge sits on the bottom margin.
				table.writeSelectedRows(0, -1, document.left(), mm(format.marginBottom) + table.getTotalHeight(), canvas);
				canvas.endMarkedContentSequence();
			} catch (DocumentException de) {
				throw new RuntimeException(de);
			}
		}
	
	}
}
