/*
 * Parses an ORDER XML document into a Sale by walking down nested element handlers: each read_
 * method handles the children of one element, sends known names to a deeper method or a value
 * reader, and skips the rest. Order id and date, plus each item's line number, quantity, text,
 * price and VAT, are written into the shared sale field as they are reached. read() must therefore
 * run before getSale() returns filled data.
 */
package lish.backend.sync.opentrans;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import lish.model.address.Address;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.util.StringUtils;

public class OrdpReader extends AbstractXmlReader {

	/**
	 * Filled in place by the read_ methods, and the same object is returned by getSale.
	 */
	private Sale sale = new Sale();
	
	/**
	 * Reads a sample order file from a fixed local path and prints the resulting sale.
	 */
	public static void main(String[] args) throws Exception {
		try (FileInputStream fis = new FileInputStream("C:\\Users\\jdoe\\git\\lish-inno-sync\\src\\test\\xml\\lish\\backend\\sync\\opentrans\\ordp_privatekunde.xml")) {
			OrdpReader reader = new OrdpReader(fis);
			reader.read();
			System.out.println(reader.sale);
		}
	}

	public OrdpReader(InputStream inputStream) {
		super(inputStream);
	}

	public OrdpReader(Reader reader) {
		super(reader);
	}

	public Sale getSale() {
		return sale;
	}

	@Override
	public void read() {
		handle(xmlPath -> {
			if ("ORDER".equals(xmlPath)) {
				read_ORDER();
			} else {
				skip();
			}
		});
	}
	
	private void read_ORDER() {
		handle(xmlPath -> {
			if ("ORDER_HEADER".equals(xmlPath)) {
				read_ORDER_HEADER();
			} else if ("ORDER_ITEM_LIST".equals(xmlPath)) {
				read_ORDER_ITEM_LIST();
			} else if ("ORDER_SUMMARY".equals(xmlPath)) {
				read_ORDER_SUMMARY();
			} else {
				skip();
			}
		});
	}
	
	private void read_ORDER_HEADER() {
		handle(xmlPath -> {
			if ("ORDER_INFO".equals(xmlPath)) {
				read_ORDER_INFO();
			} else {
				skip();
			}
		});
	}
	
	private void read_ORDER_INFO() {
		handle(xmlPath -> {
			if ("ORDER_ID".equals(xmlPath)) {
				sale.number = readString();
			} else if ("ORDER_DATE".equals(xmlPath)) {
				sale.date = readDate();
			} else if ("LANGUAGE".equals(xmlPath)) {
				skip();
			} else if ("PARTIES".equals(xmlPath)) {
				read_PARTIES();
			} else {
				skip();
			}
		});
	}
	
	private void read_PARTIES() {
		handle(xmlPath -> {
			if ("PARTY".equals(xmlPath)) {
				read_PARTY();
			} else {
				skip();
			}
		});
	}
	
	/**
	 * Holds the values read from one PARTY element, including its address and contact data.
	 */
	private static class Ordp_Party {
		public String customerId;
		public String partyRole;
		public final Address address = new Address();
		public String phone;
		public String email;
	}
	
	private void read_PARTY() {
		Ordp_Party party = new Ordp_Party();
		
		// handleElement is used here because the type attribute of PARTY_ID decides where its
		// value goes, and only a buyer_specific id becomes the customer id.
		handleElement(startElement -> {
			String xmlPath = name(startElement);
			if ("PARTY_ID".equals(xmlPath)) {
				String value = readString();
				String type = attribute(startElement, "type");
				if (StringUtils.equals(type, "buyer_specific")) {
					party.customerId = value;
				} else if (StringUtils.equals(type, "gln")) {
					
				}
			} else if ("PARTY_ROLE".equals(xmlPath)) {
				party.partyRole = readString();
			} else if ("ADDRESS".equals(xmlPath)) {
				read_ADDRESS(party);
			} else {
				skip();
			}
		});
	}
	
	private void read_ADDRESS(Ordp_Party party) {
		handleElement(startElement -> {
			String xmlPath = name(startElement);
			if ("NAME".equals(xmlPath)) {
				party.address.names = readString();
			} else if ("STREET".equals(xmlPath)) {
				party.address.street = readString();
			} else if ("ZIP".equals(xmlPath)) {
				party.address.zip = readString();
			} else if ("CITY".equals(xmlPath)) {
				party.address.city = readString();
			} else if ("COUNTRY".equals(xmlPath)) {
				String country = readString();
				// The country text is kept only when the element has a CODED attribute; otherwise
				// it is read and dropped, and the address country stays unset.
				if (hasAttribute(startElement, "CODED")) {
					party.address.country = country;
				}
			} else if ("PHONE".equals(xmlPath)) {
				party.phone = readString();
			} else if ("EMAIL".equals(xmlPath)) {
				party.email = readString();
			} else {
				skip();
			}
		});
	}
	
	private void read_ORDER_ITEM_LIST() {
		handle(xmlPath -> {
			if ("ORDER_ITEM".equals(xmlPath)) {
				// Each ORDER_ITEM yields a fresh SalePosition, appended to the sale in document
				// order.
				SalePosition salePosition = read_ORDER_ITEM();
				sale.positions.add(salePosition);
			} else {
				skip();
			}
		});
	}
	
	private SalePosition read_ORDER_ITEM() {
		SalePosition salePosition = new SalePosition();
		handleElement(startElement -> {
			String xmlPath = name(startElement);
			if ("LINE_ITEM_ID".equals(xmlPath)) {
				salePosition.pos = readInteger();
			} else if ("PRODUCT_ID".equals(xmlPath)) {
				read_PRODUCT_ID(salePosition);
			} else if ("QUANTITY".equals(xmlPath)) {
				salePosition.qty = readBigDecimal();
			} else if ("ORDER_UNIT".equals(xmlPath)) {
				// The unit is read so the element is consumed, but it is not stored.
				readString();
			} else if ("PRODUCT_PRICE_FIX".equals(xmlPath)) {
				read_PRODUCT_PRICE_FIX(salePosition);
			} else {
				skip();
			}
		});
		return salePosition;
	}

	private void read_PRODUCT_ID(SalePosition salePosition) {
		handleElement(startElement -> {
			String xmlPath = name(startElement);
			if ("SUPPLIER_PID".equals(xmlPath)) {
				readString();
			} else if ("DESCRIPTION_SHORT".equals(xmlPath)) {
				salePosition.text = readString();
			} else {
				skip();
			}
		});
	}
	
	private void read_PRODUCT_PRICE_FIX(SalePosition salePosition) {
		// Gathers PRICE_AMOUNT here and TAX_AMOUNT from the nested tax details, so both can be
		// used after the element ends, whatever their order.
		Map<String, BigDecimal> values = new HashMap<>();
		handleElement(startElement -> {
			String xmlPath = name(startElement);
			if ("PRICE_AMOUNT".equals(xmlPath)) {
				values.put("PRICE_AMOUNT", readBigDecimal());
			} else if ("TAX_DETAILS_FIX".equals(xmlPath)) {
				read_TAX_DETAILS_FIX(values);
			} else {
				skip();
			}
		});
		BigDecimal priceAmount = values.get("PRICE_AMOUNT");
		BigDecimal taxAmount = values.get("TAX_AMOUNT");
		
		salePosition.price = priceAmount;
		// A nonzero tax amount marks the price as net. A missing or zero tax amount is treated as
		// VAT included, and no percentage is set.
		if (taxAmount != null && taxAmount.signum() != 0) {
			salePosition.vatIncluded = false;
			// Tax times 100 divided by price, rounded half-up to one decimal: tax 1.53 on price
			// 19.90 gives 153.00 / 19.90 = 7.688…, stored as 7.7. The nonzero check keeps the
			// division from failing on a zero price.
			if (salePosition.price != null && salePosition.price.signum() != 0) {
				// tax amount as percentage of the net price
				salePosition.vatPercent = taxAmount.scaleByPowerOfTen(2).divide(priceAmount, 1, RoundingMode.HALF_UP);
			}
		} else {
			salePosition.vatIncluded = true;
		}
	}

	private void read_TAX_DETAILS_FIX(Map<String, BigDecimal> values) {
		handleElement(startElement -> {
			String xmlPath = name(startElement);
			if ("TAX_AMOUNT".equals(xmlPath)) {
				// Stored under the key that read_PRODUCT_PRICE_FIX looks up, and a repeated
				// TAX_AMOUNT replaces the earlier value.
				values.put(xmlPath, readBigDecimal());
			} else {
				skip();
			}
		});
	}
	
	private void read_ORDER_SUMMARY() {
		handle(xmlPath -> {
			if ("TOTAL_ITEM_NUM".equals(xmlPath)) {
				// The total item count is read to consume the element and is not kept.
				readInteger().intValue();
			} else {
				skip();
			}
		});
	}
}
