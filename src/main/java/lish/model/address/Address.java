package lish.model.address;

import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

@Comment("Postalische Adresse. In Aufträgen und Lagern wird sie als eine Zeile gespeichert (siehe toLine / fromLine).")
public class Address implements Rendering {
	public static final Address $ = Keys.of(Address.class);

	private static final char SEPARATOR = ',';
	private static final char ESCAPE = '\\';

	@Size(255)
	@Comment("Eine oder mehrere Zeilen: Anrede, Titel, Vorname, Name, Firmenname, Zusatz")
	public String names;

	@Size(100)
	public String street;

	@Size(2)
	@Comment("Ländercode nach ISO 3166 mit zwei Buchstaben (CH, LI, DE ...)")
	public String country;

	@Size(10)
	public String zip;

	@Size(60)
	public String city;

	public static Address of(String line) {
		Address address = new Address();
		address.fromLine(line);
		return address;
	}

	/**
	 * @return the address as one line: names,street,country,zip,city. Commas and
	 *         backslashes inside the fields are escaped with a backslash.
	 */
	public String toLine() {
		StringBuilder s = new StringBuilder();
		String[] parts = { names, street, country, zip, city };
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				s.append(SEPARATOR);
			}
			if (parts[i] != null) {
				for (char c : parts[i].toCharArray()) {
					if (c == SEPARATOR || c == ESCAPE) {
						s.append(ESCAPE);
					}
					s.append(c);
				}
			}
		}
		return s.toString();
	}

	/**
	 * Sets all fields from a line written by toLine. Fields missing in the line
	 * are set to null.
	 */
	public void fromLine(String line) {
		List<String> parts = new ArrayList<>();
		if (line != null) {
			StringBuilder part = new StringBuilder();
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == ESCAPE && i + 1 < line.length()) {
					part.append(line.charAt(++i));
				} else if (c == SEPARATOR) {
					parts.add(part.toString());
					part.setLength(0);
				} else {
					part.append(c);
				}
			}
			parts.add(part.toString());
		}
		names = parts.size() > 0 ? parts.get(0) : null;
		street = parts.size() > 1 ? parts.get(1) : null;
		country = parts.size() > 2 ? parts.get(2) : null;
		zip = parts.size() > 3 ? parts.get(3) : null;
		city = parts.size() > 4 ? parts.get(4) : null;
	}

	/**
	 * The salutation gets its own line, title, first name and last name share
	 * the second line.
	 */
	public void setNames(String salutation, String title, String firstName, String lastName) {
		StringBuilder s = new StringBuilder();
		StringUtils.appendLine(s, salutation);
		StringUtils.appendLine(s, title, firstName, lastName);
		names = s.length() > 0 ? s.substring(0, s.length() - 1) : null;
	}

	public void setNames(String firstName, String lastName) {
		setNames(null, null, firstName, lastName);
	}

	/**
	 * @return true if names, street, zip and city are empty. The country is
	 *         ignored as it is mostly preset.
	 */
	public boolean isEmpty() {
		return StringUtils.isBlank(names) && StringUtils.isBlank(street) && StringUtils.isBlank(zip) && StringUtils.isBlank(city);
	}

	public boolean isSwissOrLichtenstein() {
		return country != null && StringUtils.equals(country.trim().toUpperCase(), "CH", "LI");
	}

	/**
	 * @return zip and city. If the address is not in the country of the own
	 *         company the country code is put in front (DE-10115 Berlin).
	 */
	public String getZipCity() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity", $.zip, $.city, $.country);
		}
		return zipCity(Settings.get().country);
	}

	private String zipCity(String ownCountry) {
		if (StringUtils.isBlank(zip) && StringUtils.isBlank(city)) {
			return null;
		}
		String zipPart = StringUtils.isBlank(zip) ? "" : zip.trim();
		if (!StringUtils.isBlank(country) && !country.trim().equalsIgnoreCase(StringUtils.emptyIfNull(ownCountry).trim())) {
			zipPart = country.trim().toUpperCase() + "-" + zipPart;
		}
		if (StringUtils.isBlank(city)) {
			return zipPart;
		} else if (zipPart.isEmpty()) {
			return city.trim();
		} else {
			return zipPart + " " + city.trim();
		}
	}

	@Override
	public CharSequence render() {
		List<String> lines = new ArrayList<>();
		lines.add(names);
		lines.add(street);
		lines.add(getZipCity());
		lines.removeIf(StringUtils::isBlank);
		return String.join("\n", lines);
	}

	public String renderAsLine() {
		return renderAsLine(Settings.get());
	}

	/**
	 * @param settings the settings of the own company. They define if the country
	 *                 has to be shown (it's a parameter as the settings may not be
	 *                 stored yet when a tenant is created).
	 * @return all parts of the address in one line, separated by comma
	 */
	public String renderAsLine(Settings settings) {
		List<String> parts = new ArrayList<>();
		if (names != null) {
			for (String nameLine : names.split("\n")) {
				parts.add(nameLine.trim());
			}
		}
		parts.add(street);
		parts.add(zipCity(settings.country));
		parts.removeIf(StringUtils::isBlank);
		return String.join(", ", parts);
	}
}
