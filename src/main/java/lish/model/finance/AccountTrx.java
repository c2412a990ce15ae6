/*
 * Records one booking of an amount in the main currency from a soll account to a haben account,
 * together with a balance for each account. Rows in AccountTrxCcy, AccountTrxText,
 * AccountTrxTimeSpan and similar records reuse this id to hold further data. The type decides
 * which order class the order id refers to.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.order.Calculation;
import lish.model.common.DboBase;
import lish.model.order.OrderBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;

@Comment("Sollte immer über AccountTransaction eingefügt werden, damit die Saldo gerechnet werden und ev ein AccountTrxCcy geschrieben wird")
public class AccountTrx {
	
	public static final AccountTrx $ = Keys.of(AccountTrx.class);

	public Long id;

	/**
	 * Defaults to other, which carries no order class.
	 */
	@NotEmpty
	public AccountTrxType type = AccountTrxType.other;

	@NotEmpty
	@Comment("Das valuta Datum. Das Datum für alle Berechnungen.")
	public LocalDate date = LocalDate.now();

	@NotEmpty
	@Decimal(2)
	@Width(70)
	@Comment("Betrag in Hauptwährung, bei Storno negativ")
	public BigDecimal amount;

	@Size(255)
	@Width(150)
	public transient String description;

	@NotEmpty
	public Account sollAccount;

	@NotEmpty
	public Account habenAccount;
	
	@Decimal(2)
	@Comment("In Hauptwährung")
	public BigDecimal sollAccountSaldo;

	@Decimal(2)
	@Comment("In Hauptwährung")
	public BigDecimal habenAccountSaldo;

	@Comment("Wenn null, dann ist Transaktion und die beteiligten Konten und der Betrag in Hauptwährung")
	public transient AccountTrxCcy accountTrxCcy;

	@Comment("Wenn null, dann ist kein Finanzinstitut involviert")
	public transient BankAccountTrx bankAccountTrx;

	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
	@Comment("Der Erstellungszeitpunkt. Nur für Auditing, nicht relevant für Berechnungen,")
	public LocalDateTime createDate;

	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_USER)
	public DboBase.UserRef createUser;

	@Comment("Klasse wird von type bestimmt")
	public Integer order;

	@Comment("Nur bei Typ invoice oder bill: welcher MwSt-Satz wurde verwendet. Wird benötigt für die MwSt-Abrechnung. 8.1% -> 810, aus Effizienzgründen als Integer abgespeichert")
	public Integer vatMult10000;

	@Comment("Verwendet im VatDeclarationLoader")
	public transient VatSpeciality vatSpeciality;

	/**
	 * Accepts 0 up to Calculation.HUNDRED and stores hundredths of a percent. intValue drops any
	 * further digits, so 8.125 becomes 812.
	 */
	public void setVatPercent(BigDecimal vatPercent) {
        if (vatPercent.signum() < 0 || vatPercent.compareTo(Calculation.HUNDRED) > 0) {
            throw new IllegalArgumentException("Invalid vat: " + vatPercent);
        }
		this.vatMult10000 = vatPercent.scaleByPowerOfTen(2).intValue();
	}

	/**
	 * Inverse of setVatPercent: 810 becomes 8.10.
	 */
	public BigDecimal getVatPercent() {
		return BigDecimal.valueOf(vatMult10000).scaleByPowerOfTen(-2);
	}

	/**
	 * On the $ key object this returns the key of the computed property otherAccount, so the
	 * property can be referenced like a field. On a real booking a positive amount yields
	 * habenAccount, and zero or a negative amount yields sollAccount.
	 */
	@Width(250)
	public Account getOtherAccount() {
        if (Keys.isKeyObject(this)) {
            return (Account) Keys.methodOf(this, "otherAccount");
        } else {
			return amount.signum() > 0 ? habenAccount : sollAccount;
        }
	}

    /**
     * Kinds of booking. The invoice and bill kinds carry the order class that the order id points
     * to; all other kinds carry none.
     */
    public static enum AccountTrxType {
        opening, closing,
        invoice(Invoice.class), invoicePayment(Invoice.class), invoiceVat(Invoice.class),
        bill(Bill.class), billPayment(Bill.class), billVat(Bill.class),
    	manual,
        other, 
        ;
		
		private Class<? extends OrderBase<?, ?>> orderClass;

		private AccountTrxType() {
			this(null);
		}

		private AccountTrxType(Class<? extends OrderBase<?, ?>> orderClass) {
			this.orderClass = orderClass;
		}

		public Class<? extends OrderBase<?, ?>> getOrderClass() {
			return orderClass;
		}
    }

	/**
	 * Reduced view of a booking, used as a reference from other records; of(id) fills only the id
	 * and leaves every other field null.
	 */
	public static class AccountTrxRef implements View<AccountTrx> {
		public Long id;
		public AccountTrxType type;
		public LocalDate date;
		public BigDecimal amount;
		public Account sollAccount;
		public Account habenAccount;
		public LocalDateTime createDate;

		public static AccountTrxRef of(long id) {
			AccountTrxRef accountTrx = new AccountTrxRef();
			accountTrx.id = id;
			return accountTrx;
		}
	}
}
