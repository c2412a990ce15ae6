package lish.model.address;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.minimalj.util.StringUtils;

/**
 * Reads the Swiss (and Liechtenstein) postcodes from plz.csv beside this class.
 * Each line of the file: postleitzahl;zusatzziffer;ortsbezeichnung. Lines
 * starting with # are comments.
 */
public class PlzImport {
	private static final String FILE = "plz.csv";

	private static PlzImport instance;

	private final Map<String, Plz> plzByKey = new HashMap<>();

	private PlzImport() {
		try (InputStream inputStream = PlzImport.class.getResourceAsStream(FILE)) {
			if (inputStream == null) {
				throw new IllegalStateException(FILE + " not found beside " + PlzImport.class.getName());
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (StringUtils.isBlank(line) || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split(";");
				if (parts.length != 3) {
					throw new IllegalStateException("Invalid line in " + FILE + ": " + line);
				}
				Plz plz = new Plz();
				plz.postleitzahl = parts[0].trim();
				plz.zusatzziffer = parts[1].trim();
				plz.ortsbezeichnung = parts[2].trim();
				plzByKey.put(key(plz.postleitzahl, plz.zusatzziffer), plz);
			}
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
	}

	public static synchronized PlzImport getInstance() {
		if (instance == null) {
			instance = new PlzImport();
		}
		return instance;
	}

	/**
	 * @param postleitzahl the four digit postcode
	 * @param zusatzziffer the additional digit(s) of the postcode, "0" or "00"
	 *                     for the main locality
	 * @return the postcode with its locality or null if not known
	 */
	public Plz getPlz(String postleitzahl, String zusatzziffer) {
		if (StringUtils.isBlank(postleitzahl) || StringUtils.isBlank(zusatzziffer)) {
			return null;
		}
		return plzByKey.get(key(postleitzahl.trim(), zusatzziffer.trim()));
	}

	private static String key(String postleitzahl, String zusatzziffer) {
		return postleitzahl + ";" + StringUtils.padLeft(zusatzziffer, 2, '0');
	}
}
