/*
 * Settings of one tenant, stored as a single row whose id is the tenant id. The row holds company
 * data, currencies, units, sale defaults, the root stock and the finance mode. Settings.get
 * fetches the current instance. Nested enums map stored choices to display scales and RoundingMode
 * values. getActiveCurrencies merges the main currency with the comma-separated list.
 */
package lish.model.admin;

import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lish.model.address.Address;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.stock.Stock;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

@Comment("Die Einstellungen eines Tenants (einer Firma). Pro Tenant gibt es genau eine Zeile, ihre id ist die Tenant-Id.")
public class Settings implements Code {
	public static final Settings $ = Keys.of(Settings.class);

	/**
	 * The id is not generated; it must be set to the tenant id.
	 */
	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;

	@NotEmpty
	@Size(255)
	public String name;

	@NotEmpty
	@Size(2)
	public String country = "CH";

	@Comment("Die postalische Adresse der Firma, erscheint auf allen Drucksachen")
	public final Address postal = new Address();

	@NotEmpty
	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language = "de";

	@Size(255)
	public String email;

	@Size(12)
	@Comment("Unternehmens-Identifikationsnummer ohne Trennzeichen, z.B. CHE123456789")
	public String uid;

	// basics

	@NotEmpty
	@Size(3)
	@Comment("Die Hauptwährung, wird bei der Erstellung des Tenants festgelegt")
	public String currency = "CHF";

	/**
	 * getActiveCurrencies parses this value, so spaces and empty entries between the commas are
	 * tolerated there.
	 */
	@NotEmpty
	@Size(255)
	@Comment("Mit Komma getrennt, ohne Leerschläge. Z.B. CHF,EUR")
	public String activeCurrencies = "CHF,EUR";

	@NotEmpty
	@Comment("Die Einheit in der die Artikel-Dimensionen angezeigt werden (gespeichert werden sie immer in mm)")
	public DimensionUnit dimensionUnit = DimensionUnit.mm;

	@Size(255)
	public String activeUnits;

	@NotEmpty
	public Boolean barcodeNotEmpty = false;

	@NotEmpty
	public Boolean emailNotEmpty = false;

	// sale

	@NotEmpty
	public VatType defaultVatType = VatType.included;

	@NotEmpty
	public Vat defaultVat = Vat.CH_Normalsatz;

	@NotEmpty
	public CentRounding centRounding = CentRounding.to5Cent;

	@NotEmpty
	public Rounding rounding = Rounding.halfUp;

	@NotEmpty
	public Boolean saleCustomerAddressNotEmpty = false;

	@NotEmpty
	public Boolean salePositionArticleNotEmpty = false;

	@NotEmpty
	public Boolean deliveryDateWithTime = false;

	@NotEmpty
	public OrderCreateStatus saleCreateStatus = OrderCreateStatus.proposeDraft;

	@NotEmpty
	public OrderCreateStatus purchaseCreateStatus = OrderCreateStatus.proposeDraft;

	// stock

	@Comment("Der oberste Lagerplatz, wird bei der Erstellung des Tenants angelegt")
	public Stock.StockRef rootStock;

	// finance

	@NotEmpty
	@Comment("Die Buchhaltung wird in einem anderen Programm geführt. Zahlungen, Stornos, Mahnungen und die Finanz-Codes werden dann nicht angeboten.")
	public Boolean externalAccounting = false;

	// technical

	@Size(255)
	public String geminiApiKey;

	/**
	 * Both numbers set how a length stored in mm is shown. For example, m has scale 3 and at least
	 * 2 fraction digits, so 1500 mm shows as 1.50 and 1234 mm shows as 1.234.
	 */
	public static enum DimensionUnit {
		mm(0, 0), cm(1, 0), m(3, 2);

		private final int scale;
		private final int minDigits;

		private DimensionUnit(int scale, int minDigits) {
			this.scale = scale;
			this.minDigits = minDigits;
		}

		/**
		 * @return the power of ten between mm and this unit (also the maximum
		 *         number of fraction digits displayed)
		 */
		public int getScale() {
			return scale;
		}

		/**
		 * @return the minimum number of fraction digits displayed
		 */
		public int getMinDigits() {
			return minDigits;
		}
	}

	public static enum CentRounding {
		to1Cent, to5Cent, to10Cent, to100Cent;
	}

	public static enum Rounding {
		/**
		 * Each constant maps to the RoundingMode returned by getRoundingMode, so down truncates
		 * 0.019 to 0.01 at two decimals, while halfUp gives 0.02.
		 */
		down(RoundingMode.DOWN), halfUp(RoundingMode.HALF_UP);

		private final RoundingMode roundingMode;

		private Rounding(RoundingMode roundingMode) {
			this.roundingMode = roundingMode;
		}

		public RoundingMode getRoundingMode() {
			return roundingMode;
		}
	}

	@Comment("Welcher Status einem neuen Auftrag / einer neuen Bestellung vorgeschlagen wird")
	public static enum OrderCreateStatus {
		startDraft, proposeDraft, proposeOpen, proposeNothing;
	}

	public static Settings get() {
		// The class name is fully qualified because the simple name Code refers to the imported
		// org.minimalj.model.Code interface.
		return lish.model.common.Code.getInstance(Settings.class);
	}

	public boolean externalAccounting() {
		// A null field counts as false.
		return Boolean.TRUE.equals(externalAccounting);
	}

	/**
	 * @return the main currency and the active currencies
	 */
	public List<String> getActiveCurrencies() {
		// LinkedHashSet keeps the main currency first and drops duplicates. With CHF and "EUR,
		// CHF,,USD", the blank part is skipped, " CHF" is trimmed and dropped as a duplicate, and
		// the result is [CHF, EUR, USD].
		Set<String> currencies = new LinkedHashSet<>();
		if (currency != null) {
			currencies.add(currency);
		}
		if (activeCurrencies != null) {
			for (String activeCurrency : activeCurrencies.split(",")) {
				if (!StringUtils.isBlank(activeCurrency)) {
					currencies.add(activeCurrency.trim());
				}
			}
		}
		// List.copyOf returns an unmodifiable list, so callers cannot add currencies to it.
		return List.copyOf(currencies);
	}

	public boolean isOwnAddressComplete() {
		// The country is not checked. isEmpty is used here instead of isBlank, so a value of only
		// spaces counts as filled.
		return !StringUtils.isEmpty(postal.names) && !StringUtils.isEmpty(postal.street) && !StringUtils.isEmpty(postal.zip) && !StringUtils.isEmpty(postal.city);
	}
}
