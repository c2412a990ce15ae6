package lish.backend.sync.vatdeclaration;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * An open element of a XMLStreamWriter. Children are created in the namespace
 * of this element if no other namespace is specified.
 */
public class WriterElement {
	private final XMLStreamWriter writer;
	private final String namespaceURI;

	public WriterElement(XMLStreamWriter writer, String namespaceURI) {
		this.writer = writer;
		this.namespaceURI = namespaceURI;
	}

	/**
	 * Starts a child element. It must be closed with <code>end()</code> before
	 * the next sibling is written.
	 * 
	 * @param localName name of the child element
	 * @return the child element
	 */
	public WriterElement create(String localName) throws XMLStreamException {
		writer.writeStartElement(namespaceURI, localName);
		return new WriterElement(writer, namespaceURI);
	}

	public void end() throws XMLStreamException {
		writer.writeEndElement();
	}

	/**
	 * Writes a child element containing only text. Nothing is written if the text
	 * is <code>null</code>.
	 */
	public void text(String localName, String text) throws XMLStreamException {
		text(namespaceURI, localName, text);
	}

	public void text(String namespaceURI, String localName, String text) throws XMLStreamException {
		if (text != null) {
			writer.writeStartElement(namespaceURI, localName);
			writer.writeCharacters(text);
			writer.writeEndElement();
		}
	}

	/**
	 * @param xml a xml document without indentation
	 * @return the same document with one element per line, children indented
	 */
	public static String prettify(String xml) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// without standalone the root element would follow the declaration on the same line
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter stringWriter = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(stringWriter));
			return stringWriter.toString();
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
