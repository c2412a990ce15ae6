/*
 * Parses a BMEcat catalog into one SupplierAssortment header and a list of
 * SupplierAssortmentArticle items. It has one private method per element level, each delegating to
 * handle or handleElement and skipping any element it does not match. read() must run before the
 * getters. Missing elements leave the matching fields null.
 */
package lish.backend.sync.opentrans;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;

public class BmeCatReader extends AbstractXmlReader {

    /**
     * Filled by read_CATALOG and read_generation_date.
     */
    private SupplierAssortment assortment = new SupplierAssortment();
    private List<SupplierAssortmentArticle> articles = new ArrayList<>();

    public BmeCatReader(InputStream inputStream) {
        super(inputStream);
    }

    public BmeCatReader(Reader reader) {
        super(reader);
    }

    public SupplierAssortment getAssortment() {
        return assortment;
    }

    public List<SupplierAssortmentArticle> getArticles() {
        // The back-reference is set each time this is called rather than per product; the internal
        // list itself is returned.
        articles.forEach(article -> article.supplierAssortment = assortment);
        return articles;
    }

    @Override
    public void read() {
        // A root other than BMECAT is skipped whole, leaving the assortment empty and the article
        // list empty.
        handle(el -> {
            if ("BMECAT".equals(el))
                read_BMECAT();
            else
                skip();
        });
    }

    private void read_BMECAT() {
        handle(el -> {
            if ("HEADER".equals(el))
                read_HEADER();
            else if ("T_NEW_CATALOG".equals(el))
                read_T_NEW_CATALOG();
            else
                skip();
        });
    }

    private void read_HEADER() {
        handle(el -> {
            if ("CATALOG".equals(el))
                read_CATALOG();
            else
                skip();
        });
    }

    private void read_CATALOG() {
        // handleElement is used here because DATETIME has to be told apart by its type attribute.
        handleElement(startElement -> {
            String el = name(startElement);
            if ("LANGUAGE".equals(el))
                // not used yet...
                readString();
            else if ("CATALOG_NAME".equals(el))
                assortment.name = readString();
            else if ("CATALOG_VERSION".equals(el))
                assortment.catalogVersion = readString();
            else if ("CURRENCY".equals(el))
                assortment.currency = readString();
            else if ("DATETIME".equals(el)) {
                // Only a DATETIME whose type is generation_date is read; any other is skipped.
                if ("generation_date".equals(attribute(startElement, "type")))
                    read_generation_date();
                else
                    skip();
            } else
                skip();
        });
    }

    private void read_generation_date() {
        // The DATE text must be a plain ISO date, since LocalDate.parse throws on anything else;
        // the time of day is set to midnight.
        handle(el -> {
            if ("DATE".equals(el))
                assortment.dateTime = LocalDateTime.of(LocalDate.parse(readString()), LocalTime.MIDNIGHT);
            else
                skip();
        });
    }

    private void read_T_NEW_CATALOG() {
        handle(el -> {
            if ("PRODUCT".equals(el))
                read_PRODUCT();
            else
                skip();
        });
    }

    private void read_PRODUCT() {
        // A new article is made for each PRODUCT and added after its end tag even if no child
        // matched, so every PRODUCT yields exactly one entry.
        SupplierAssortmentArticle article = new SupplierAssortmentArticle();
        handle(el -> {
            // SUPPLIER_PID can also appear inside PRODUCT_DETAILS; whichever is read later wins.
            if ("SUPPLIER_PID".equals(el))
                article.number = readString();
            else if ("PRODUCT_DETAILS".equals(el))
                read_PRODUCT_DETAILS(article);
            else if ("PRODUCT_PRICE_DETAILS".equals(el))
                read_PRODUCT_PRICE_DETAILS(article);
            else
                skip();
        });
        articles.add(article);
    }

    private void read_PRODUCT_DETAILS(SupplierAssortmentArticle article) {
        handle(el -> {
            if ("DESCRIPTION_SHORT".equals(el))
                article.name = readString();
            else if ("SUPPLIER_PID".equals(el))
                article.number = readString();
            else if ("DESCRIPTION_LONG".equals(el))
                article.description = readString();
            else if ("INTERNATIONAL_PID".equals(el))
                article.barcode = readString();
            else
                skip();
        });
    }

    private void read_PRODUCT_PRICE_DETAILS(SupplierAssortmentArticle article) {
        handle(el -> {
            if ("PRODUCT_PRICE".equals(el))
                read_PRODUCT_PRICE(article);
            else
                skip();
        });
    }

    private void read_PRODUCT_PRICE(SupplierAssortmentArticle article) {
        handle(el -> {
            // The amount is parsed directly with new BigDecimal, so empty or non-numeric text
            // throws here. With several PRODUCT_PRICE entries, the last one read wins.
            if ("PRICE_AMOUNT".equals(el))
                article.price = new BigDecimal(readString());
            else
                skip();
        });
    }
}
