/*
 * Read-only projection of AccountTrx for booking lists, with the currency amounts, the creating
 * user and the storno id flattened in. Its getters derive the display columns: soll and haben from
 * the sign of amount, the VAT percent from vatMult10000, and the counter account relative to the
 * transient account field. Order number and person come from an order loaded on first use. Every
 * computed getter first checks Keys.isKeyObject, so on $ it returns a property key instead of a
 * value.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.admin.User;
import lish.model.order.OrderBase;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.EqualsHelper;

public class AccountTrxView implements View<AccountTrx>, Rendering {
	public static final AccountTrxView $ = Keys.of(AccountTrxView.class);

	@Width(70)
    public Long id;

    public AccountTrx.AccountTrxType type;

    public LocalDate date;

    @Comment("Nur gesetzt falls Fremdwährung, sonst immer Hauptwährung")
    @Width(50)
    public String currency;

    @Decimal(2)
    @Width(70)
    public BigDecimal amount;

    @Decimal(2)
    @Width(70)
    public BigDecimal signedAmount;

	@Size(255)
    @Width(150)
    public String description;

	@Width(250)
	public Account sollAccount;

	@Width(250)
	public Account habenAccount;

	@Decimal(2)
	public BigDecimal sollAccountSaldo;

	@Decimal(2)
	public BigDecimal habenAccountSaldo;

	@Decimal(2)
	public BigDecimal accountSaldo;

	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
	public LocalDateTime createDate;

	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_USER)
	public User createUser;

	@Decimal(2)
	public BigDecimal amountSollAccountCcy;
	
	@Decimal(2)
	public BigDecimal amountHabenAccountCcy;
	
	@Decimal(2)
	public BigDecimal sollAccountSaldoCcy;
	
	@Decimal(2)
	public BigDecimal habenAccountSaldoCcy;

	public Integer order;

	@Width(70)
	public Long storno;

	public Integer vatMult10000;

	@Width(70)
	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal getVatPercent() {
		if (Keys.isKeyObject(this)) {
			// The extra argument declares vatMult10000 as the field this computed value depends
			// on. Otherwise 810 gives 8.10 and a missing rate gives null.
			return (BigDecimal) Keys.methodOf(this, "vatPercent", $.vatMult10000);
		} else {
			return vatMult10000 != null ? BigDecimal.valueOf(vatMult10000).scaleByPowerOfTen(-2) : null;
		}
	}

	@Decimal(2)
	@Width(70)
	public BigDecimal getSoll() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "soll");
        } else {
		    // Positive amounts go to the soll column; a zero amount shows in neither column.
		    return amount.signum() > 0 ? amount : null;
        }
	}

	@Decimal(2)
	@Width(70)
	public BigDecimal getHaben() {
        if (Keys.isKeyObject(this)) {
            return (BigDecimal) Keys.methodOf(this, "haben");
        } else {
		    // Negative amounts show as positive in the haben column, e.g. -50 as 50.
		    return amount.signum() < 0 ? amount.negate() : null;
        }
	}

	@Width(250)
	public Account getOtherAccount() {
        if (Keys.isKeyObject(this)) {
            return (Account) Keys.methodOf(this, "otherAccount");
        } else {
		    // Returns the side of the booking that is not account, so account has to hold the
		    // account the list is viewed from.
		    return EqualsHelper.equalsById(account, sollAccount) ? habenAccount : sollAccount;
        }
	}

	/**
	 * Cache shared by getOrderNumber, getPerson and getOrder; once set, it is not reloaded.
	 */
	private transient OrderBase<?, ?> loadedOrder;

	private void loadOrder() {
        // Reads the order only when the type names an order class, using the id held in order.
        if (loadedOrder == null && type != null && type.getOrderClass() != null) {
            @SuppressWarnings("unchecked")
            Class<OrderBase<?, ?>> c =  (Class<OrderBase<?, ?>>) type.getOrderClass();
            loadedOrder = Backend.read(c, order);
        }
        // Falls back to an empty Invoice, so loadedOrder is never null after this method and
        // callers can dereference it.
        if (loadedOrder == null) {
            loadedOrder = new Invoice();
        }
	}

	public String getOrderNumber() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "orderNumber");
        } else {
            loadOrder();
            return loadedOrder.number;
        }
	}

	public String getPerson() {
        if (Keys.isKeyObject(this)) {
            return (String) Keys.methodOf(this, "person");
        } else {
            loadOrder();
            return Rendering.toString(loadedOrder.getPerson());
        }
	}

	public boolean hasOrder() {
		return order != null;
	}

	public boolean isForeignCurrency() {
		return currency != null;
	}

	public OrderBase<?, ?> getOrder() {
		loadOrder();
		return loadedOrder;
	}

	@Override
	public CharSequence render() {
		return null;
	}

	public ColorName getColor() {
		// Cancelled bookings and negative amounts are shown gray; null leaves the default colour.
		if (storno != null || (amount != null && amount.signum() < 0)) {
			return ColorName.GRAY;
		}
		return null;
	}

	public transient Account account;
}
