/*
 * Loads exchangeRates.xml from the classpath beside this class, parses it with ExchangeRateReader
 * and inserts each rate, returning how many were inserted.
 */
package lish.backend.sync.common;

import lish.model.common.ExchangeRate;

import org.minimalj.transaction.Transaction;

public class ImportExampleExchangeRatesTransaction implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		try (ExchangeRateReader reader = new ExchangeRateReader(ImportExampleExchangeRatesTransaction.class.getResourceAsStream("exchangeRates.xml"))) {
			reader.read();
			int inserted = 0;
			for (ExchangeRate exchangeRate : reader.getExchangeRates()) {
				repository().insert(exchangeRate);
				inserted++;
			}
			return inserted;
		} catch (Exception x) {
			x.printStackTrace();
			return 0;
		}
	}
	
}
