/*
 * A table action that exports the selected order as an openTRANS ORDER file. It reloads the order
 * by the type and id of the selected OrderView row and writes it into memory through
 * OpenTransWriter. It then passes the XML through an identity Transformer to indent it and stores
 * it in the configured upload directory as ordp_ followed by the current milliseconds and .xml.
 * Any failure is rethrown as a RuntimeException.
 */
package lish.backend.sync.opentrans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lish.model.order.Order;
import lish.model.order.OrderView;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;

public class OrdpExport extends TablePage.AbstractObjectAction<OrderView> {

    @Override
    public void run() {
        // The full order entity of the row's type is read through Backend; the view object itself
        // is never written.
        Order order = Backend.read(getSelectedObject().orderType.getClazz(), getSelectedObject().id);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XMLOutputFactory output = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = output.createXMLStreamWriter(baos);
            // Closing the OpenTransWriter flushes the stream writer, so baos holds the complete
            // document before it is read below.
            try (OpenTransWriter otw = new OpenTransWriter(writer)) {
                otw.order(order);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Decoded as UTF-8 to match the utf-8 declaration that OpenTransWriter writes.
            String xml = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            File dir = new File(Configuration.get("uploadPath"));
            try (OutputStream outputStream = new FileOutputStream(new File(dir, "ordp_" + System.currentTimeMillis() + ".xml"))) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // The identity transform re-serialises the same document with indentation and
                // standalone="yes" in the declaration.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
    
                StreamSource source = new StreamSource(new StringReader(xml));
                transformer.transform(source, new StreamResult(outputStream));
            }

        } catch (IOException | TransformerException | XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }
}
