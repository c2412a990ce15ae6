/*
 * Serialises an Order as an openTRANS 2.1 ORDER document onto a StAX writer supplied by the
 * caller. The document has a header with control info, order info and parties, then one ORDER_ITEM
 * per position, then a summary. The constructor writes the XML declaration, so one order goes to
 * one writer, and close() flushes and closes that writer. Whether the own company or the order's
 * address fills the buyer or the supplier party depends on whether the order is a Purchase or a
 * Sale.
 */
package lish.backend.sync.opentrans;

import static org.minimalj.util.StringUtils.isEmpty;

import java.time.LocalDateTime;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

public class OpenTransWriter implements AutoCloseable {
    private final XMLStreamWriter writer;

    public OpenTransWriter(XMLStreamWriter writer) throws XMLStreamException {
        this.writer = writer;
        // The declaration is written as soon as the writer is wrapped, before order() adds the
        // root element.
        writer.writeStartDocument("utf-8", "1.0");
    }

    public void order(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("ORDER");
        writer.writeAttribute("xmlns", "http://www.opentrans.org/XMLSchema/2.1");
        writer.writeAttribute("version", "2.1");
        writer.writeAttribute("type", "standard");
        orderHeader(order);
        orderItemList(order);
        orderSummary(order);
        writer.writeEndElement();
    }

    @Override
    public void close() throws Exception {
        writer.flush();
        writer.close();
    }

    /**
     * Elements with a null or empty value are left out entirely rather than written empty.
     */
    private void write(String element, String value) throws XMLStreamException {
        if (!isEmpty(value)) {
            writer.writeStartElement(element);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
    }

    private void orderHeader(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("ORDER_HEADER");
        controlInfo(order);
        orderInfo(order);
        writer.writeEndElement();
    }

    private void controlInfo(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("CONTROL_INFO");
        // Stamps the local time of writing, not a time taken from the order.
        write("GENERATION_DATE", LocalDateTime.now().toString());
        writer.writeEndElement();
    }

    private void orderInfo(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("ORDER_INFO");
        orderId(order);
        // The order's date is written as a date-time at midnight.
        write("ORDER_DATE", order.date.atStartOfDay().toString());
        write("LANGUAGE", "ger");
        parties(order);
        customerOrderReference(order);
        orderPartiesReference(order);
        write("CURRENCY", order.currency);
        writer.writeEndElement();
    }

    private void orderId(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("ORDER_ID");
        // Written directly rather than through write(), so ORDER_ID is never left out.
        writer.writeCharacters(Integer.toString(order.id));
        writer.writeEndElement();
    }

    public enum PartyRole {
        buyer, supplier, delivery, marketplace
    }

    private void parties(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("PARTIES");
        party(order, PartyRole.buyer);
        party(order, PartyRole.supplier);
        writer.writeEndElement();
    }

    public enum PartyIdType {
        buyer_specific, gln
    }

    private void party(Order<?, ?> order, PartyRole partyRole) throws XMLStreamException {
        writer.writeStartElement("PARTY");
        boolean isPurchase = order instanceof Purchase;
        boolean isSale = order instanceof Sale;
        partyId(order, PartyIdType.buyer_specific, "42");
        partyId(order, PartyIdType.gln, "todo");
        write("PARTY_ROLE", partyRole.name());
        // For a Purchase, the own company from Settings is the buyer and the order's address is
        // the supplier; for a Sale the two are swapped. An order that is neither gets a PARTY with
        // no ADDRESS for both roles.
        if ((partyRole == PartyRole.buyer && isPurchase) || (partyRole == PartyRole.supplier && isSale)) {
            address(Settings.get().postal, Settings.get().email);
        } else if ((partyRole == PartyRole.buyer && isSale) || (partyRole == PartyRole.supplier && isPurchase)) {
            address(Address.of(order.address), order.email);
        }
        writer.writeEndElement();
    }

    private void partyId(Order<?, ?> order, PartyIdType partyIdType, String value) throws XMLStreamException {
        writer.writeStartElement("PARTY_ID");
        writer.writeAttribute("type", partyIdType.name());
        writer.writeCharacters(value);
        writer.writeEndElement();
    }

    private void address(Address address, String email) throws XMLStreamException {
        writer.writeStartElement("ADDRESS");
        write("NAME", address.names);
        write("STREET", address.street);
        write("ZIP", address.zip);
        write("CITY", address.city);
        write("COUNTRY_CODED", address.country);
        write("EMAIL", email);
        writer.writeEndElement();
    }

    private void customerOrderReference(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("CUSTOMER_ORDER_REFERENCE");
        write("ORDER_ID", Integer.toString(order.id));
        writer.writeEndElement();
    }

    private void orderPartiesReference(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("ORDER_PARTIES_REFERENCE");
        // Both idrefs, like the customer order reference, reuse the order id.
        write("BUYER_IDREF", Integer.toString(order.id));
        write("SUPPLIER_IDREF", Integer.toString(order.id));
        writer.writeEndElement();
    }

    // Items

    private void orderItemList(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("ORDER_ITEM_LIST");
        for (Position<?, ?> position : order.positions) {
            orderItem(order, position);
        }
        writer.writeEndElement();
    }

    private void orderItem(Order<?, ?> order, Position<?, ?> position) throws XMLStreamException {
        writer.writeStartElement("ORDER_ITEM");
        write("LINE_ITEM_ID", position.getPositionText());
        productId(position);
        // toPlainString avoids exponent notation, so a quantity of 1E+1 is written as "10".
        write("QUANTITY", position.qty.toPlainString());
        write("ORDER_UNIT", position.article.articleBase.articleUnit.id);
        productPriceFix(position);
        // Only sale positions carry a line amount; for any other position PRICE_LINE_AMOUNT is
        // left out.
        if (position instanceof SalePosition) {
            SalePosition salePosition = (SalePosition) position; 
            write("PRICE_LINE_AMOUNT", salePosition.value.toPlainString());
        }
        writer.writeEndElement();

    }

    private void productId(Position<?, ?> position) throws XMLStreamException {
        writer.writeStartElement("PRODUCT_ID");
        write("SUPPLIER_PID", position.article.number);
        write("INTERNATIONAL_PID", position.article.barcode);
        write("DESCRIPTION_SHORT", position.text);
        writer.writeEndElement();
    }

    private void productPriceFix(Position<?, ?> position) throws XMLStreamException {
        writer.writeStartElement("PRODUCT_PRICE_FIX");
        // PRICE_AMOUNT uses getPrice(false), the same value that TAX_AMOUNT subtracts as its base.
        write("PRICE_AMOUNT", position.getPrice(false).toPlainString());

        taxDetailsFix(position);

        writer.writeEndElement();
    }

    private void taxDetailsFix(Position<?, ?> position) throws XMLStreamException {
        writer.writeStartElement("TAX_DETAILS_FIX");
        write("TAX_TYPE", "vat");
        write("TAX", position.vatPercent.toPlainString());
        // The tax amount is getPrice(true) minus getPrice(false); for example 10.80 minus 10.00 is
        // written as "0.80".
        write("TAX_AMOUNT", position.getPrice(true).subtract(position.getPrice(false)).toPlainString());
        writer.writeEndElement();
    }

    private void orderSummary(Order<?, ?> order) throws XMLStreamException {
        writer.writeStartElement("ORDER_SUMMARY");
        // Counts positions, not summed quantities, so three positions of five pieces each give 3.
        write("TOTAL_ITEM_NUM", Integer.toString(order.positions.size()));
        write("TOTAL_AMOUNT", order.value.toPlainString());
        writer.writeEndElement();
    }

}
