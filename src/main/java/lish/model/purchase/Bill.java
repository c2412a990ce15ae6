/*
 * Models a supplier bill or expense whose booked amounts come from its list of BillTotalPosition
 * entries, each holding an account, a VAT rate and values excluding and including VAT.
 * initPurchases(Purchase) links the bill to one purchase and seeds these totals from the
 * purchase's total lines, or adds one blank total when it has none. calcOrderValues,
 * collectValueByAccount and collectValueAndVatByTaxRate all read totalPositions, grouping by rate
 * or by account and rate; the BillPosition lines are not summed here. hasIntake looks at the first
 * linked purchase and drives both the enablement of toStock and validate, which requires a stock
 * once an intake quantity exists.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.Calculation;
import lish.frontend.purchase.BillCancellationCreator;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.Order;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.EmptyObjects;

@Comment("Ausgaben und Lieferantenrechnungen. Der bestimmende Betrag wird durch value festgelegt. Falls Positionen existieren sind diese nur als Hinweise anzusehen. Ansonsten kann auch nur ein PDF oder Bild zu der Ausgabe hinterlegt sein")
public class Bill extends AbstractInvoiceOrBill<Bill, BillPosition> implements Validation {
	public static final Bill $ = Keys.of(Bill.class);
	
	@Override public Bill getKeys() { return $; }
	@Override public Object getStatusKey() { return $.status; }
	
	@Override public BillPosition getPositionKeys() {
		return BillPosition.$;
	}
	
	@Comment("Wenn nicht bekannt ist diese Bill eine Ausgabe, keine Lieferantenrechnung")
	public PersonView supplier;
	
	public transient Frontend.NamedFile file;
	
	@Size(50_000)
	public byte[] preview;
	
	@NotEmpty
	public transient Boolean mapToPurchasePositions = false;
	
	public enum PurchasePositionsMode {
		newPurchase,
		existingPurchase,
		existingPurchases
	}
	
	@NotEmpty
	public transient PurchasePositionsMode purchasePositionsMode = PurchasePositionsMode.newPurchase;
	
	@Comment("Ausgaben könnten auf mehreren Einkäufen basieren (Lieferant hat Sammelrechnung gemacht). Das ist noch nicht implementiert im Frontend.")
	public List<BillPurchase> purchases;
	
	public transient Purchase purchase;
	
	@Enabled("hasIntake")
	public transient Stock.StockRef toStock;
	
	public void from(Purchase purchase) {
		super.from(purchase);
	}

	/**
	 * Replaces any existing links with a single BillPurchase whose value is copied from this
	 * bill's value at call time, so later changes to value do not reach it.
	 */
	public void setPurchase(Purchase purchase) {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.purchase = purchase;
		billPurchase.value = value;
		this.purchases = new ArrayList<>();
		this.purchases.add(billPurchase);
	}

	/**
	 * Links the bill to one purchase with the share of the bill's value assigned to it; value
	 * starts at zero and zero counts as filled in.
	 */
	public static class BillPurchase {
		public static final BillPurchase $ = Keys.of(BillPurchase.class);
		
		@NotEmpty
		public Purchase purchase;
		
		@NotEmpty (zeroAllowed = true)
		@Decimal(2)
		public BigDecimal value = BigDecimal.ZERO;
		
		@NotEmpty
		public transient Boolean imported = false;
		
		/**
		 * Replaces purchase with a new closed purchase carrying one article position numbered 1;
		 * the add needs init() to have left positions as a list.
		 */
		public void createFirstPurchasePosition() {
			purchase = new Purchase();
			purchase.status = Purchase.PurchaseStatus.closed;
			purchase.init();
		
			PurchasePosition purchasePosition = new PurchasePosition();
			purchasePosition.type = Position.PositionType.article;
			purchasePosition.purchase = purchase;
			purchasePosition.pos = 1;
			purchase.positions.add(purchasePosition);
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.SUPPLIER;
	}

	@Override
	public PersonView getPerson() {
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

	@Override
	public void getActions(ActionGroup actions) {
		// Payment and cancellation actions are offered only when accounting is not kept
		// externally; otherwise the bill adds no actions.
		if (!Settings.get().externalAccounting()) {
			actions.add(new PaymentEditor());
			actions.add(new BillCancellationCreator());
		}
	}

	@Override public boolean showVat() {
		return true;
	}
	
	@Override public boolean valueEnabled() {
		return true;
	}
	
	public boolean vatVisible() {
		return ! EmptyObjects.isEmpty(value);
	}
	
	@Override
	public AbstractOrderEditor<Bill, BillPosition> createEditor() {
		return null;
	}
	
	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		loadRelatedOrders(relatedOrders, Purchase.class, Intake.class);
	}
	
	public List<BillTotalPosition> totalPositions = new ArrayList<>();
	
	/**
	 * Sums totalPositions per VAT rate, keeping the order in which rates first appear. Keys are
	 * BigDecimal, so 19 and 19.0 form separate groups because equals compares scale. Example:
	 * totals (19, 100, 119), (19, 50, 59.50) and (7, 10, 10.70) give 19 -> value 150, VAT 28.50
	 * and 7 -> value 10, VAT 0.70, total VAT 29.20, total incl. 189.20, and value excl. 189.20 -
	 * 29.20 = 160.
	 */
	@Override
	public Order.OrderValues calcOrderValues() {
		LinkedHashMap<BigDecimal, Order.ValueAndVat> valueAndVatByTaxRate = new LinkedHashMap<>();
		BigDecimal totalVat = BigDecimal.ZERO;
		BigDecimal totalValueInclVat = BigDecimal.ZERO;
		for (BillTotalPosition totalPosition : totalPositions) {
			BigDecimal vat = totalPosition.getVat();
			Order.ValueAndVat valueAndVat = valueAndVatByTaxRate.computeIfAbsent(totalPosition.vatPercent, t -> new Order.ValueAndVat());
			valueAndVat.vat = Calculation.add(valueAndVat.vat, vat);
			valueAndVat.value = Calculation.add(valueAndVat.value, totalPosition.valueExclVat);
            totalVat = Calculation.add(totalVat, vat);
            totalValueInclVat = Calculation.add(totalValueInclVat, totalPosition.valueInclVat);
		}
		return new Order.OrderValues(Calculation.subtract(totalValueInclVat, totalVat), valueAndVatByTaxRate, totalVat, totalValueInclVat, BigDecimal.ZERO, BigDecimal.ONE);
	}
	
	@Override
	public List<Order.ValueByAccountAndVatPercent> collectValueByAccount(@Nullable BigDecimal fixVatPercent) {
		List<Order.ValueByAccountAndVatPercent> result = new ArrayList<>();
		for (BillTotalPosition totalPosition : totalPositions) {
			BigDecimal value = totalPosition.valueExclVat;
			Order.ValueByAccountAndVatPercent v = null;
			for (Order.ValueByAccountAndVatPercent v2 : result) {
				if (v2.equals(totalPosition.account, totalPosition.vatPercent)) {
					v = v2;
					break;
				}
			}
			if (v != null) {
				v.value = v.value.add(value);
			} else {
				result.add(new Order.ValueByAccountAndVatPercent(totalPosition.account, totalPosition.vatPercent, value));
			}
		}
		return result;
	}
	
	@Override
	public LinkedHashMap<BigDecimal, Order.ValueAndVat> collectValueAndVatByTaxRate(BigDecimal reductionFactor, BigDecimal fixVatPercent) {
		if (reductionFactor.compareTo(BigDecimal.ONE) != 0) {
			throw new IllegalArgumentException("Ungültige Berechnung bei Lieferantenrechnung (reductionFactor)");
		}
		
		LinkedHashMap<BigDecimal, Order.ValueAndVat> result = new LinkedHashMap<>();
		for (BillTotalPosition p: totalPositions) {
			if (EmptyObjects.isEmpty(p.valueInclVat)) {
				continue;
			}
			BigDecimal vatPercent = p.vatPercent;
			BigDecimal vat = p.getVat();
			BigDecimal value = p.valueExclVat;
			Order.ValueAndVat valueAndVat = result.get(vatPercent);
			if (valueAndVat == null) {
				valueAndVat = new Order.ValueAndVat();
				valueAndVat.value = value;
				valueAndVat.vat = vat;
			} else {
				valueAndVat.value = valueAndVat.value.add(value);
				valueAndVat.vat = valueAndVat.vat.add(vat);
			}
			// Putting an existing key again leaves its place in the LinkedHashMap unchanged, so
			// rate order stays first-seen.
			result.put(vatPercent, valueAndVat);
		}
		return result;
	}
	
	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		return AccountTrx.AccountTrxType.bill;
	}

	@Override
	@NotNull
	public AccountTrx.AccountTrxType getVatAccountTrxType() {
		return AccountTrx.AccountTrxType.billVat;
	}

	@Override
	@NotNull
	public Account getAccountVat() {
		return Account.get().vatVorsteuer;
	}

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.billPayment;
	}

	@Override
	public List<ValidationMessage> validate() {
		if (hasIntake() && toStock == null) {
			return List.of(Validation.createEmptyValidationMessage($.toStock));
		} else {
			return null;
		}
	}
	
	/**
	 * Replaces purchases with a single link whose value stays at zero, copies address and email,
	 * then appends, without clearing, one total per purchase total line.
	 */
	public void initPurchases(Purchase purchase) {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.purchase = purchase;
		this.purchases = new ArrayList<>();
		this.purchases.add(billPurchase);
		
		this.address = purchase.address;
		this.email = purchase.email;
		
		List<Order.OrderTotalLine> totalLines = purchase.getTotalLines();
		if (!totalLines.isEmpty()) {
			for (Order.OrderTotalLine totalLine : totalLines) {
				BillTotalPosition position = new BillTotalPosition();
				position.bill = this;
				position.valueExclVat = totalLine.totalExclVat;
				position.valueInclVat = totalLine.totalInclVat;
				BigDecimal vat = Calculation.subtract(totalLine.totalInclVat, totalLine.totalExclVat);
				// The rate is derived only when VAT and both totals are filled; otherwise it falls
				// back to zero, so calcVatPercent never gets an empty input.
				if (!EmptyObjects.isEmpty(vat) && !EmptyObjects.isEmpty(totalLine.totalInclVat) && !EmptyObjects.isEmpty(totalLine.totalExclVat)) {
					position.vatPercent = Calculation.calcVatPercent(totalLine.totalInclVat, vat);
				} else {
					position.vatPercent = BigDecimal.ZERO;
				}
				this.totalPositions.add(position);
			}
		} else {
			// A purchase without total lines still leaves the bill with one blank total to fill
			// in.
			initTotalPosition();
		}
	}
	
	/**
	 * Unlike initPurchases(Purchase), this adds to the existing list rather than replacing it, so
	 * purchases has to be non-null already.
	 */
	public void initPurchases() {
		BillPurchase billPurchase = new BillPurchase();
		billPurchase.createFirstPurchasePosition();
		this.purchases.add(billPurchase);
	}
	
	public void initTotalPosition() {
		BillTotalPosition position = new BillTotalPosition();
		position.bill = this;
		this.totalPositions.add(position);
	}
	
	/**
	 * Checks only the first linked purchase, which must be set, and is true once any of its
	 * positions has a non-empty intake quantity.
	 */
	public boolean hasIntake() {
		return purchases != null && !purchases.isEmpty() && purchases.get(0).purchase.positions != null
				&& purchases.get(0).purchase.positions.stream().anyMatch(p -> !EmptyObjects.isEmpty(p.qtyIntake));
	}
}
