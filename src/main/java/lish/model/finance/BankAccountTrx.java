/*
 * Bank-side details of one booking: references that the financial institution and the customer
 * gave the transfer, and the remittance information kept as JSON text. The IBAN, address, amounts,
 * currencies, dates, credit flag and info are marked transient, so Java serialization skips them,
 * and they are filled only while the object is in use. The id is assigned by hand, not generated.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("In dieser Table ensteht nur ein Eintrag zu einer Buchung wenn ein Finanzinstitut involviert ist")
public class BankAccountTrx {
    /**
     * MinimalJ key object; its fields stand for this class's properties in queries and
     * annotations.
     */
    public static final BankAccountTrx $ = Keys.of(BankAccountTrx.class);

    @AutoIncrement(false)
    @Comment("Keine eigene Id, muss derjenigen von AccountTrx entsprechen. Es kann Unterbrüche in der Id-Reiehenfolge geben, da nicht jede Buchung ein Finanzinstitut involviert")
    public Long id;
    /**
     * An IBAN has at most 34 characters.
     */
    @Size(34)
    public transient String iban;
    public transient PaymentAddress address;
    @Size(3)
    @NotEmpty
    @Decimal(2)
    public transient String amountCcy;
    @Comment("Kann positiv (Gutschrift, CdtDbtInd = CRDT) oder negativ (Belastung, CdtDbtInd = DBIT) sein")
    @NotEmpty
    @Decimal(2)
    public transient BigDecimal amount;
    @Size(3)
    public transient String instructedAmountCcy;
    public transient BigDecimal instructedAmount;
    public transient LocalDate bookingDate;
    public transient LocalDate valueDate;
    public transient boolean gutschrift;
    @Size(500)
    public transient String info;
    @Size(35)
    @Comment("Eindeutige vom Finanzinstitut zugewiesene Referenz der Buchung.")
    public String accountServicerReference;
    @Size(35)
    @Comment("Hier kann die vom Kunden vergebene Sammelbuchungsreferenz angegeben werden.")
    public String paymentInformationId;
    @Size(35)
    @Comment("ID des C-Levels aus ursprünglichem Auftrag wird dem entsprechenden Auftraggeber (Initiating Party) wieder zurückgeliefert.")
    public String instructionId;
    @Size(35)
    @Comment("Kundenreferenz des Zahlungspflichtigen aus ursprünglichem Auftrag wird durchgängig mitgegeben ")
    public String endToEndId;
    @Size(35)
    @Comment("Id der entsprechenden Interbank-Meldung")
    public String transactionId;
    @Size(35)
    @Comment("Mandats-Identifikation aus ursprünglichem SEPA Direct Debit Auftrag")
    public String mandateId;
    @Size(35)
    @Comment("Mandats-Identifikation aus ursprünglichem SEPA Direct Debit Auftrag")
    public String chequeNumber;
    /**
     * Holds up to 10,000 characters of JSON text with the remittance information.
     */
    @Size(10_000)
    public String remittanceInformationJson;

    /**
     * Postal address of the payment party, as structured fields (street, number, postal code,
     * town), as free address lines, or both; only the first line has a size limit.
     */
    public static class PaymentAddress {
        public String streetName;
        public String buildingNumber;

        public String postalCode;
        public String townName;
        public String country;
        public String countrySubDivision;

        @Size(60)
        public String addressLine1;
        public String addressLine2;
        public String addressLine3;
    }
}
