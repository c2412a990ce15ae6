/*
 * Pulls values out of an XML document by walking one StAX event stream forward, with subclasses
 * implementing read() as nested handlers, one per element level. handle and handleElement loop
 * over the children of the element whose start tag was just consumed, pass each child to a
 * callback, and return at the parent's end tag. Each callback must consume its child completely,
 * through a read method, skip() or another nested handler. If it does not, the child's end tag
 * ends the parent's loop early. Because every method shares the one event reader, calls have to
 * follow document order.
 */
package lish.backend.sync.opentrans;

import static org.minimalj.util.StringUtils.isEmpty;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public abstract class AbstractXmlReader implements AutoCloseable {
    protected static final Logger LOG = Logger.getLogger(BmeCatReader.class.getName());

    /**
     * The single forward-only event reader shared by every handler and read method; its position
     * is the only parsing state.
     */
    private final XMLEventReader xml;

    public AbstractXmlReader(InputStream inputStream) {
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // imported files must not pull in DTDs or external entities
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xml = inputFactory.createXMLEventReader(inputStream);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public AbstractXmlReader(Reader reader) {
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // imported files must not pull in DTDs or external entities
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xml = inputFactory.createXMLEventReader(reader);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On every call this builds a map from each three-letter ISO 639 code known to Locale to its
     * Locale, then returns the two-letter code of the match; for example "deu" gives "de".
     */
    protected static String convertISO639_2(String iso3) {
        String[] languages = Locale.getISOLanguages();
        Map<String, Locale> localeMap = new HashMap<>(languages.length);
        for (String language : languages) {
            Locale locale = new Locale(language);
            localeMap.put(locale.getISO3Language(), locale);
        }
        return localeMap.get(iso3).getLanguage();
    }

    @Override
    public void close() {
        if (xml != null) {
            try {
                xml.close();
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public abstract void read();

    // Collector

    protected void handle(Consumer<String> consumer) {
        // Loops until the first end tag that the callback did not consume, which is the parent's
        // own end tag. Character data, comments and other events between children are dropped, and
        // each child is passed as its upper-cased local name.
        try {
            while (xml.hasNext()) {
                XMLEvent event = xml.nextEvent();
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    consumer.accept(name(startElement));
                } else if (event.isEndElement()) {
                    // The parent's end tag is consumed here, so the caller's loop goes on with the
                    // parent's next sibling.
                    return;
                }
            }
        } catch (XMLStreamException x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Works like handle but passes the whole StartElement, so callbacks can read attributes or the
     * namespace before consuming the child.
     */
    protected void handleElement(Consumer<StartElement> consumer) {
        try {
            while (xml.hasNext()) {
                XMLEvent event = xml.nextEvent();
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    consumer.accept(startElement);
                } else if (event.isEndElement()) {
                    return;
                }
            }
        } catch (XMLStreamException x) {
            throw new RuntimeException(x);
        }
    }

    // Getter

    protected String name(StartElement startElement) {
        // Upper-casing makes matching case-insensitive, so "Catalog" and "CATALOG" both become
        // "CATALOG"; any prefix is dropped.
        return startElement.getName().getLocalPart().toUpperCase();
    }

    protected String namespaceURI(StartElement startElement) {
        return startElement.getName().getNamespaceURI();
    }

    protected String attribute(StartElement startElement, String localName) {
        // A QName built from a local name only matches attributes without a namespace.
        Attribute attribute = startElement.getAttributeByName(new QName(localName));
        return attribute != null ? attribute.getValue() : null;
    }

    protected boolean hasAttribute(StartElement startElement, String localName) {
        Attribute attribute = startElement.getAttributeByName(new QName(localName));
        return attribute != null;
    }

    /**
     * Joins every text chunk up to the element's end tag, trimming each chunk first, so chunks "
     * a" and "b " give "ab"; that end tag is consumed. An element with no character events, such
     * as an empty tag, yields null. Any end tag stops the loop, including one of a nested child,
     * so this suits text-only elements.
     */
    protected String readString() {
        String result = null;
        try {
            while (xml.hasNext()) {
                XMLEvent event = xml.nextEvent();
                if (event.isCharacters()) {
                    if (result == null) {
                        result = event.asCharacters().getData().trim();
                    } else {
                        result += event.asCharacters().getData().trim();
                    }
                } else if (event.isEndElement()) {
                    return result;
                }
            }
        } catch (XMLStreamException x) {
            throw new RuntimeException(x);
        }
        // Reached only when the stream ends before any end tag.
        return result;
    }

    protected BigDecimal readBigDecimal() {
        String s = readString();
        // Null text, empty text and unparsable numbers all give null, so callers cannot tell a
        // missing value from a malformed one.
        if (!isEmpty(s)) {
            try {
                return new BigDecimal(s);
            } catch(NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    protected Integer readInteger() {
        String s = readString();
        if (!isEmpty(s)) {
            try {
                // Integer.valueOf rejects a decimal point and values outside int range, so "1.0"
                // or "3000000000" give null.
                return Integer.valueOf(s);
            } catch(NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    protected LocalDate readDate() {
        String s = readString();
        if (!isEmpty(s)) {
            // Keeps only the part before a 'T', so a date followed by a time is reduced to the
            // date. Because index must be above zero, a leading 'T' is kept. Unlike the number
            // readers, malformed text throws DateTimeParseException.
            int index = s.indexOf('T');
            if (index > 0) {
                s = s.substring(0, index);
            }
            return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
        } else {
            return null;
        }
    }

    protected LocalDateTime readDateTime() {
        String s = readString();
        if (!isEmpty(s)) {
            // Allows a space in place of 'T' between date and time; text that still does not parse
            // throws DateTimeParseException.
            s = s.replace(' ', 'T');
            return LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } else {
            return null;
        }
    }

    // Skipper
    protected void skip() {
        // Each child of the skipped element is skipped in turn, so the whole subtree is consumed
        // through its end tag; recursion depth equals element nesting depth.
        handle(string -> {
            // The guard stops the message string from being built when FINE logging is off.
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Skipping XML Element: " + string);
            }
            skip();
        });
    }

    // Special Readers
    public static class FirstTagReader extends AbstractXmlReader {
        private String firstTag;
        private String namespaceURI;

        public String getFirstTag() {
            return firstTag;
        }

        public String getNamespaceURI() {
            return namespaceURI;
        }

        public FirstTagReader(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public void read() {
            // Only the first start element, the root, sets the fields. Later children are ignored,
            // and the loop returns at the first end tag anywhere in the document, so usually only
            // the start of the file is read to find the root name and namespace.
            handleElement(el -> {
                if (firstTag == null) {
                    firstTag = name(el);
                    namespaceURI = namespaceURI(el);
                }
            });
        }
    }
}
