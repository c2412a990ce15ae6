/*
 * An abstract base for priced orders that computes the order totals from the positions.
 * sumPositionValues adds the normal positions, and the total-modification positions give a
 * reduction factor. collectValueAndVatByTaxRate groups the value positions by VAT rate, scales
 * them by that factor and splits each group into net value and VAT. calcOrderValues adds the
 * groups up and applies the order's cent rounding, and getTotalLines turns the result into display
 * lines. The defaults for currency, VAT display and rounding come from Settings in init, and
 * showVat decides whether VAT is computed at all or every position is put into one zero-rate
 * group.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.order.Calculation;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.OrderPage;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;
import lish.model.stock.Stock;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.properties.Property;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Basis der Aufträge mit Preisen: Offerte, Verkauf, Einkauf, Rechnung und
 * Lieferantenrechnung.
 */
public abstract class Order<O extends Order<O, P>, P extends Position<P, O>> extends OrderBase<O, P> implements OrderBase.OrderWithTexts {

	/**
	 * Used when the reduction factor is divided out, so a quotient that does not terminate, such
	 * as 2/3, is rounded to 16 digits instead of throwing an ArithmeticException.
	 */
	public static final MathContext MATH_CONTEXT = MathContext.DECIMAL64;

	@Size(3)
	public String currency;

	@Decimal(2)
	@Enabled("valueEnabled")
	@Comment("Totalbetrag inklusive MwSt und Rundung. Wird beim Speichern aus den Positionen berechnet")
	public BigDecimal value;

	public Tariff tariff;

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;

	@NotEmpty
	@Comment("Die Preise der Positionen werden inklusive MwSt angezeigt")
	public Boolean pricesInclVat = true;

	@Decimal(value = 2, minDecimals = 1)
	@Comment("Falls gesetzt gilt dieser MwSt Satz für alle Positionen")
	public BigDecimal vatPercent;

	public VatSpeciality vatSpeciality;

	@Comment("Das Jahr nach dem die MwSt Sätze bestimmt werden. Wird beim Bearbeiten aus den Sätzen der Positionen ermittelt")
	public transient Integer vatYear;

	@NotEmpty
	public Settings.CentRounding centRounding = Settings.CentRounding.to1Cent;

	@NotEmpty
	public Settings.Rounding rounding = Settings.Rounding.halfUp;

	@NotEmpty
	@Comment("Für jede Position kann ein eigenes Konto angegeben werden")
	public Boolean accountByPosition = false;

	public final OrderTexts orderTexts = new OrderTexts();

	/**
	 * Transient state that holds no value until it is assigned, apart from the false default.
	 */
	public transient Boolean hasMoreThanOneVat = false;

	public transient boolean hasStockables;

	public transient Selection<String> sendAddress;

	@Override
	public void init() {
		// super.init runs first so the base fields are set before the price settings are copied
		// in.
		super.init();
		Settings settings = Settings.get();
		currency = settings.currency;
		// Prices are shown inclusive unless the default VAT type in the settings is excluded.
		pricesInclVat = settings.defaultVatType != VatType.excluded;
		centRounding = settings.centRounding;
		rounding = settings.rounding;
	}

	public void init(Person person) {
		// The no-argument init runs first so the settings defaults apply even when person is null.
		init();
		if (person != null) {
			setPerson(person);
			// The email is read after setPerson, so it is the email of the newly set person.
			email = getPerson().getEmail();
		}
	}

	@Override
	public void from(OrderBase<?, ?> order) {
		super.from(order);
		// The price fields are copied only when the source is also an Order. Other OrderBase
		// sources get only the super copy. value, vatPercent's rounding result, vatSpeciality and
		// orderTexts are not copied here.
		if (order instanceof Order<?, ?> o) {
			this.currency = o.currency;
			this.tariff = o.tariff;
			this.pricesInclVat = o.pricesInclVat;
			this.vatPercent = o.vatPercent;
			this.centRounding = o.centRounding;
			this.rounding = o.rounding;
			this.accountByPosition = o.accountByPosition;
			this.yourReference = o.yourReference;
			this.ourReference = o.ourReference;
		}
	}

	@Override
	public OrderTexts getOrderTexts() {
		return orderTexts;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new OrderPdfAction(null));
	}

	@SuppressWarnings("unchecked")
	@Override
	public OrderBasePage<O, P> createPage(List<OrderView> orderViews) {
		// The unchecked cast relies on O being the concrete subclass itself.
		return new OrderPage<>((O) this, orderViews);
	}

	public boolean valueEnabled() {
		return false;
	}

	/**
	 * @return true wenn die MwSt bei diesem Auftrag ausgewiesen wird
	 */
	public boolean showVat() {
		return VatMethod.hasVat(this);
	}

	/**
	 * @return true wenn die Preise inklusive MwSt gezeigt werden. Ohne MwSt
	 *         sind die Preise immer 'inklusive'.
	 */
	public boolean pricesInclVat() {
		// Without VAT shown this is always true. With VAT shown, a null field also counts as
		// inclusive and only an explicit FALSE gives exclusive prices.
		return !showVat() || !Boolean.FALSE.equals(pricesInclVat);
	}

	public boolean isStockQtyRequired() {
		// True only for a direct Sale and only while stocks exist.
		return this instanceof Sale sale && sale.saleType == Sale.SaleType.direct && Stock.stocksAvailable();
	}

	public boolean calcHasStockables() {
		// Positions without an article never count as stockable.
		return positions.stream().anyMatch(p -> p.article != null && p.article.articleBase.stockable());
	}

	public boolean calcHasMoreThanOneVat() {
		BigDecimal firstVatPercent = null;
		for (P position : positions) {
			if (isValuePosition(position) && position.vatPercent != null) {
				if (firstVatPercent == null) {
					firstVatPercent = position.vatPercent;
				} else if (firstVatPercent.compareTo(position.vatPercent) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public Selection<String> sendAddress(PersonView person) {
		// The postal option is always first and preselected.
		String selectedAddress = "Postversand (PDF drucken)";
		if (person != null) {
			List<String> addresses = new ArrayList<>();
			addresses.add(selectedAddress);
			if (!StringUtils.isEmpty(person.email)) {
				// The emails are split at commas and stripped, so two comma-separated addresses
				// give three options. A null person gives an empty selection.
				for (String email : person.email.split(",")) {
					addresses.add(email.strip());
				}
			}
			return new Selection<>(selectedAddress, addresses);
		} else {
			return new Selection<>();
		}
	}

	// vat

	private int effectiveVatYear() {
		// The priority is the explicit vatYear, then the year of the order date, then the current
		// year.
		if (vatYear != null) {
			return vatYear;
		} else if (date != null) {
			return date.getYear();
		} else {
			return Year.now().getValue();
		}
	}

	public BigDecimal getVatPercent(Vat vat) {
		// A null Vat means a rate of zero.
		return vat != null ? vat.getVatPercent(effectiveVatYear()) : BigDecimal.ZERO;
	}

	public BigDecimal getDefaultVatPercent() {
		return getVatPercent(Settings.get().defaultVat);
	}

	public String getCurrencyText() {
		if (Keys.isKeyObject(this)) {
			// The currency text depends on currency, pricesInclVat and vatYear.
			return Keys.methodOf(this, "currencyText", currency, pricesInclVat, vatYear);
		}
		StringBuilder s = new StringBuilder();
		if (currency != null) {
			s.append(currency);
		}
		if (showVat()) {
			s.append(pricesInclVat() ? " inkl. MwSt" : " exkl. MwSt");
			// When the rates year differs from the order date's year, the rates year is added in
			// parentheses so the reader sees which rates apply.
			if (vatYear != null && date != null && vatYear != date.getYear()) {
				s.append(" (Sätze ").append(vatYear).append(")");
			}
		}
		return s.toString();
	}

	/**
	 * @return die MwSt pro Satz als Text, z.B. "8.1%: 12.30, 2.6%: 1.05"
	 */
	public String getVatText(OrderValues orderValues) {
		// These properties are used only for formatting, so the rate and the VAT amount render
		// with their @Decimal settings.
		Property vatPercentProperty = Keys.getProperty(getKeys().vatPercent);
		Property valueProperty = Keys.getProperty(getKeys().value);
		StringBuilder s = new StringBuilder();
		// Entries follow the order in which each rate first appears among the positions.
		for (Map.Entry<BigDecimal, ValueAndVat> entry : orderValues.valueAndVatByTaxRate().entrySet()) {
			if (s.length() > 0) {
				s.append(", ");
			}
			s.append(Rendering.toString(entry.getKey(), vatPercentProperty)).append("%: ");
			s.append(Rendering.toString(entry.getValue().vat, valueProperty));
		}
		return s.toString();
	}

	// positions

	public void sortPositions() {
		// Sorts by the positions' natural ordering.
		Collections.sort(positions);
	}

	public List<P> getPositionsWithoutTotal() {
		List<P> result = new ArrayList<>();
		for (P position : positions) {
			// Positions without a type are kept here.
			if (position.type == null || !position.type.isTotalModification()) {
				result.add(position);
			}
		}
		return result;
	}

	public P getTotalReductionPosition() {
		for (P position : positions) {
			if (position.type != null && position.type.isTotalModification()) {
				// Returns the first total-modification position, or null when there is none.
				return position;
			}
		}
		return null;
	}

	/**
	 * @return true wenn die Position die letzte ihrer Gruppe ist (oder keiner
	 *         Gruppe angehört)
	 */
	public boolean lastInGroup(P position) {
		int index = positions.indexOf(position);
		if (index < 0) {
			// The position must be in the list, since indexOf compares with equals.
			throw new IllegalArgumentException();
		}
		// Relies on pos being non-null. A position at the end of the list always ends its group.
		return index == positions.size() - 1 || !position.pos.equals(positions.get(index + 1).pos);
	}

	private static boolean isValuePosition(Position<?, ?> position) {
		// Only article and returned-article positions carry a value for the VAT grouping.
		return position.type == Position.PositionType.article || position.type == Position.PositionType.articleReturned;
	}

	/**
	 * @return Summe der Positionen (inklusive deren Rabatte) ohne die
	 *         Total-Rabatte. Je nach pricesInclVat mit oder ohne MwSt.
	 */
	public BigDecimal sumPositionValues() {
		BigDecimal sum = BigDecimal.ZERO;
		for (P position : positions) {
			// Positions without a type are skipped here, unlike in getPositionsWithoutTotal. A
			// null value counts as zero.
			if (position.type != null && !position.type.isTotalModification()) {
				sum = sum.add(Calculation.nullAsZero(position.calculateValue()));
			}
		}
		return sum;
	}

	// calculation

	/**
	 * Hier können die Positionen ihren Wert speichern. Der reductionFactor
	 * verteilt die Total-Rabatte anteilsmässig auf die Positionen.
	 */
	protected void updatePositionValues(BigDecimal reductionFactor) {
		// die Positionen dieser Auftragsart speichern keinen eigenen Wert
	}

	public OrderValues calcOrderValues() {
		// Example: positions summing to 1000 and a total reduction position of −100 give a total
		// of 900 and a factor of 0.9.
		BigDecimal sum = sumPositionValues();
		BigDecimal total = sum;
		for (P position : positions) {
			if (position.type != null && position.type.isTotalModification()) {
				total = total.add(Calculation.nullAsZero(position.calculateValue()));
			}
		}
		// With a position sum of zero the factor is 1, which avoids dividing by zero.
		BigDecimal reductionFactor = sum.signum() != 0 ? total.divide(sum, MATH_CONTEXT) : BigDecimal.ONE;
		// Subclasses get the factor before the VAT groups are built from calculateValue.
		updatePositionValues(reductionFactor);

		// When VAT is not shown, a fixed rate of zero puts every position into one 0% group.
		LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByTaxRate = collectValueAndVatByTaxRate(reductionFactor, showVat() ? null : BigDecimal.ZERO);
		BigDecimal valueExclVat = BigDecimal.ZERO;
		BigDecimal vat = BigDecimal.ZERO;
		for (ValueAndVat valueAndVat : valueAndVatByTaxRate.values()) {
			valueExclVat = valueExclVat.add(valueAndVat.value);
			vat = vat.add(valueAndVat.vat);
		}
		BigDecimal unroundedValueInclVat = valueExclVat.add(vat);
		BigDecimal valueInclVat = round(unroundedValueInclVat);
		// The rounding value is the rounded total minus the unrounded one. Example: 107.03 rounded
		// to 107.05 gives 0.02.
		return new OrderValues(valueExclVat, valueAndVatByTaxRate, vat, valueInclVat, valueInclVat.subtract(unroundedValueInclVat), reductionFactor);
	}

	private BigDecimal round(BigDecimal value) {
		if (centRounding != null && rounding != null) {
			return Calculation.rounding(value, centRounding, rounding);
		} else {
			// When either setting is null, the value falls back to cents with HALF_UP.
			return value.setScale(2, RoundingMode.HALF_UP);
		}
	}

	/**
	 * @param reductionFactor
	 *            Faktor mit dem die Werte der Positionen multipliziert werden
	 *            (Total-Rabatte)
	 * @param fixVatPercent
	 *            falls gesetzt wird dieser Satz für alle Positionen verwendet
	 * @return Wert ohne MwSt und MwSt pro MwSt Satz
	 */
	public LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByTaxRate(BigDecimal reductionFactor, BigDecimal fixVatPercent) {
		LinkedHashMap<BigDecimal, BigDecimal> sumByVatPercent = new LinkedHashMap<>();
		for (P position : positions) {
			if (isValuePosition(position)) {
				// vatPercentKey reuses an existing equal key, so 8.1 and 8.10 merge into one group
				// under the scale seen first.
				BigDecimal vatPercent = vatPercentKey(sumByVatPercent, fixVatPercent != null ? fixVatPercent : position.getVatPercent());
				sumByVatPercent.merge(vatPercent, Calculation.nullAsZero(position.calculateValue()), BigDecimal::add);
			}
		}

		List<BigDecimal> values = new ArrayList<>();
		BigDecimal sum = BigDecimal.ZERO;
		BigDecimal sumReduced = BigDecimal.ZERO;
		for (BigDecimal value : sumByVatPercent.values()) {
			BigDecimal reducedValue = Calculation.nullAsZero(Calculation.multiply(value, reductionFactor));
			values.add(reducedValue);
			sum = sum.add(value);
			sumReduced = sumReduced.add(reducedValue);
		}
		if (sumReduced.signum() != 0) {
			// The reduced total of all rates and the per-rate reduced values go to
			// distributeRounding. This is skipped when all reduced values sum to zero.
			BigDecimal total = Calculation.nullAsZero(Calculation.multiply(sum, reductionFactor));
			values = Calculation.distributeRounding(total, values);
		}

		boolean inclVat = pricesInclVat();
		LinkedHashMap<BigDecimal, ValueAndVat> result = new LinkedHashMap<>();
		int index = 0;
		for (BigDecimal vatPercent : sumByVatPercent.keySet()) {
			// The index matches because values was filled in the same LinkedHashMap order as
			// keySet.
			BigDecimal value = values.get(index++);
			ValueAndVat valueAndVat = new ValueAndVat();
			// With inclusive prices the VAT is taken out of the gross value and the net is the
			// rest. With exclusive prices the VAT is added on top and the value stays net.
			if (inclVat) {
				valueAndVat.vat = Calculation.calcIncludedVat(value, vatPercent);
				valueAndVat.value = value.subtract(valueAndVat.vat);
			} else {
				valueAndVat.vat = Calculation.nullAsZero(Calculation.calcAdditionalVat(value, vatPercent));
				valueAndVat.value = value;
			}
			result.put(vatPercent, valueAndVat);
		}
		return result;
	}

	/**
	 * The search is linear with compareTo because BigDecimal.equals also compares scale, so 8.1
	 * and 8.10 would otherwise be two keys.
	 */
	private static BigDecimal vatPercentKey(Map<BigDecimal, ?> map, BigDecimal vatPercent) {
		for (BigDecimal key : map.keySet()) {
			if (key.compareTo(vatPercent) == 0) {
				return key;
			}
		}
		return vatPercent;
	}

	/**
	 * @param fixVatPercent
	 *            falls gesetzt wird dieser Satz für alle Positionen verwendet
	 * @return Wert ohne MwSt pro Konto und MwSt Satz. Total-Rabatte und
	 *         Rundungen sind nicht eingerechnet.
	 */
	public List<ValueByAccountAndVatPercent> collectValueByAccount(BigDecimal fixVatPercent) {
		List<ValueByAccountAndVatPercent> result = new ArrayList<>();
		boolean inclVat = pricesInclVat();
		boolean showVat = showVat();
		for (P position : positions) {
			if (isValuePosition(position)) {
				// When VAT is not shown the rate is zero, so inclusive prices are not reduced.
				BigDecimal positionVatPercent = showVat ? position.getVatPercent() : BigDecimal.ZERO;
				BigDecimal value = Calculation.nullAsZero(position.calculateValue());
				if (inclVat) {
					value = Calculation.nullAsZero(Calculation.calcPriceExcl(value, positionVatPercent));
				}
				// fixVatPercent changes only the grouping key. The net conversion above still uses
				// the position's own rate.
				BigDecimal vatPercent = fixVatPercent != null ? fixVatPercent : positionVatPercent;
				Account account = position.getAccount();

				ValueByAccountAndVatPercent valueByAccount = null;
				// The search is linear over account and rate, so two positions on the same account
				// and rate add up into one entry.
				for (ValueByAccountAndVatPercent v : result) {
					if (v.equals(account, vatPercent)) {
						valueByAccount = v;
						break;
					}
				}
				if (valueByAccount != null) {
					valueByAccount.value = valueByAccount.value.add(value);
				} else {
					result.add(new ValueByAccountAndVatPercent(account, vatPercent, value));
				}
			}
		}
		return result;
	}

	// total lines

	public List<OrderTotalLine> getReductionLines() {
		if (Keys.isKeyObject(this)) {
			// One modification line is built for each total-modification position, in position
			// order.
			return Keys.methodOf(this, "reductionLines");
		}
		List<OrderTotalLine> lines = new ArrayList<>();
		for (P position : positions) {
			if (position.type != null && position.type.isTotalModification()) {
				lines.add(new OrderTotalLine(position));
			}
		}
		return lines;
	}

	public List<OrderTotalLine> getTotalLines() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "totalLines");
		}
		// The values are recomputed on each call, which also runs the updatePositionValues hook
		// again.
		OrderValues orderValues = calcOrderValues();
		List<OrderTotalLine> lines = new ArrayList<>();
		// Inclusive prices give one combined line. Exclusive prices give a net line, one line per
		// rate and a final inclusive line with the rounding.
		if (pricesInclVat()) {
			OrderTotalLine line = new OrderTotalLine(OrderTotalLine.OrderTotalLineType.totalInclVatWithVatText);
			line.totalExclVat = orderValues.valueExclVat();
			// The rate text is left out when VAT is not shown, since everything then sits in a
			// single 0% group.
			line.vatText = showVat() ? getVatText(orderValues) : null;
			line.value = orderValues.vat();
			line.rounding = orderValues.roundingValue();
			line.totalInclVat = orderValues.valueInclVat();
			lines.add(line);
		} else {
			OrderTotalLine exclVatLine = new OrderTotalLine(OrderTotalLine.OrderTotalLineType.totalExclVat);
			exclVatLine.totalExclVat = orderValues.valueExclVat();
			lines.add(exclVatLine);

			Property vatPercentProperty = Keys.getProperty(getKeys().vatPercent);
			for (Map.Entry<BigDecimal, ValueAndVat> entry : orderValues.valueAndVatByTaxRate().entrySet()) {
				OrderTotalLine vatLine = new OrderTotalLine(OrderTotalLine.OrderTotalLineType.vatPosition);
				vatLine.vatText = Rendering.toString(entry.getKey(), vatPercentProperty) + "%";
				vatLine.value = entry.getValue().vat;
				vatLine.totalExclVat = entry.getValue().value;
				vatLine.totalInclVat = entry.getValue().value.add(entry.getValue().vat);
				lines.add(vatLine);
			}

			OrderTotalLine inclVatLine = new OrderTotalLine(OrderTotalLine.OrderTotalLineType.totalInclVat);
			inclVatLine.rounding = orderValues.roundingValue();
			inclVatLine.totalInclVat = orderValues.valueInclVat();
			lines.add(inclVatLine);
		}
		return lines;
	}

	// nested types

	/**
	 * Eine Zeile der Totale unter den Positionen. Eine Zeile vom Typ
	 * modification zeigt eine Position mit einem Total-Rabatt.
	 */
	public static class OrderTotalLine {
		public static final OrderTotalLine $ = Keys.of(OrderTotalLine.class);

		public enum OrderTotalLineType {
			modification, totalExclVat, vatPosition, totalInclVat, totalInclVatWithVatText;
		}

		/**
		 * Set only by the position constructor. The setters below write straight into it and need
		 * it non-null.
		 */
		private Position<?, ?> position;

		public OrderTotalLineType type;

		@Decimal(2)
		public BigDecimal totalExclVat;

		@Size(255)
		@Enabled("false")
		public String vatText;

		@Decimal(2)
		@Enabled("false")
		public BigDecimal value;

		@Decimal(2)
		@Enabled("false")
		public BigDecimal rounding;

		@Decimal(2)
		public BigDecimal totalInclVat;

		public OrderTotalLine() {
		}

		public OrderTotalLine(OrderTotalLineType type) {
			this.type = type;
		}

		public OrderTotalLine(Position<?, ?> position) {
			this.type = OrderTotalLineType.modification;
			this.position = position;
		}

		public Position.PositionType getPositionType() {
			return position != null ? position.type : null;
		}

		@Size(1023)
		public String getPositionText() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionText");
			}
			return position != null ? position.text : null;
		}

		public void setPositionText(String text) {
			position.text = text;
		}

		@Decimal(2)
		public BigDecimal getPositionPrice() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionPrice");
			}
			return position != null ? position.price : null;
		}

		public void setPositionPrice(BigDecimal price) {
			position.price = price;
		}

		@Size(3)
		@Decimal(value = 1, minDecimals = 0)
		public BigDecimal getPositionReductionPercent() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionReductionPercent");
			}
			return position != null ? position.getReductionPercent() : null;
		}

		public void setPositionReductionPercent(BigDecimal reductionPercent) {
			position.setReductionPercent(reductionPercent);
		}

		@Decimal(2)
		public BigDecimal getPositionDisplayValue() {
			if (Keys.isKeyObject(this)) {
				// On the key object these getters return keys, so the display value is declared to
				// depend on the price and the reduction percent.
				return Keys.methodOf(this, "positionDisplayValue", getPositionPrice(), getPositionReductionPercent());
			}
			return position != null ? position.getDisplayValue() : null;
		}
	}

	/**
	 * @param valueExclVat
	 *            Wert ohne MwSt (ohne Rundung)
	 * @param valueAndVatByTaxRate
	 *            Wert ohne MwSt und MwSt pro Satz
	 * @param vat
	 *            Summe der MwSt
	 * @param valueInclVat
	 *            Totalbetrag inklusive MwSt und Rundung
	 * @param roundingValue
	 *            Rundungsbetrag
	 * @param reductionFactor
	 *            Faktor mit dem die Total-Rabatte auf die Positionen verteilt
	 *            werden
	 */
	public static record OrderValues(BigDecimal valueExclVat, Map<BigDecimal, ValueAndVat> valueAndVatByTaxRate, BigDecimal vat, BigDecimal valueInclVat, BigDecimal roundingValue, BigDecimal reductionFactor) {
	}

	public static class ValueAndVat {
		@Comment("Wert ohne MwSt")
		public BigDecimal value;

		public BigDecimal vat;
	}

	/**
	 * Accumulates the net value of one account and rate pair in collectValueByAccount.
	 */
	public static class ValueByAccountAndVatPercent {
		public final Account account;
		public final BigDecimal vatPercent;

		@Comment("Wert ohne MwSt")
		public BigDecimal value;

		public ValueByAccountAndVatPercent(Account account, BigDecimal vatPercent, BigDecimal value) {
			this.account = account;
			this.vatPercent = vatPercent;
			this.value = value;
		}

		/**
		 * An overload, not Object.equals. Accounts match by id and rates by compareTo, and two
		 * null rates are equal.
		 */
		public boolean equals(Account account, BigDecimal vatPercent) {
			return EqualsHelper.equalsById(this.account, account)
					&& (this.vatPercent == null ? vatPercent == null : vatPercent != null && this.vatPercent.compareTo(vatPercent) == 0);
		}
	}

}
