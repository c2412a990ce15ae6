/*
 * Parses exchange rates from XML by descending MONATSMITTELKURS, then DEVISE, and skipping every
 * other element. Each DEVISE yields one ExchangeRate that is appended to the list getExchangeRates
 * returns, so read must run before that list is used.
 */
package lish.backend.sync.common;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.model.common.ExchangeRate;

public class ExchangeRateReader extends AbstractXmlReader {
	private final List<ExchangeRate> exchangeRates = new ArrayList<>();
	
	public ExchangeRateReader(InputStream inputStream) {
		super(inputStream);
	}

	public ExchangeRateReader(Reader reader) {
		super(reader);
	}

	public List<ExchangeRate> getExchangeRates() {
		return exchangeRates;
	}
	
	@Override
	public void read() {
		handle(element -> {
			if ("MONATSMITTELKURS".equals(element)) {
				read_Kurse();
			} else {
				skip();
			}
		});
	}

	private void read_Kurse() {
		handle(element -> {
			if ("DEVISE".equals(element)) {
				read_devise();
			} else {
				skip();
			}
		});
	}

	private void read_devise() {
		ExchangeRate exchangeRate = new ExchangeRate();
		handle(element -> {
			if ("KURS".equals(element)) {
				exchangeRate.rate = readBigDecimal();
			} else if ("WAEHRUNG".equals(element)) {
				// The value holds the factor and the currency separated by the first space, for
				// example "100 JPY" gives factor 100 and currency "JPY".
				String waehrungUndFactor = readString();
				int index = waehrungUndFactor.indexOf(' ');
				exchangeRate.currency = waehrungUndFactor.substring(index + 1);
				exchangeRate.factor = Integer.parseInt(waehrungUndFactor.substring(0, index));
			} else {
				skip();
			}
		});
		// The rate is added even if KURS or WAEHRUNG was absent; those fields then keep their
		// defaults.
		exchangeRates.add(exchangeRate);
	}
}
