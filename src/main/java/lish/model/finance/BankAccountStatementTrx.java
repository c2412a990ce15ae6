/*
 * Holds one entry of a bank statement: the counterparty's IBAN, name and address, and the booked
 * amount with its currency. It also carries an optional instructed amount, booking and value
 * dates, the credit/debit flag, and the references taken over from the statement message. Field
 * sizes bound the stored texts, e.g. 35 characters for each reference.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class BankAccountStatementTrx {
	public static final BankAccountStatementTrx $ = Keys.of(BankAccountStatementTrx.class);
	
	public Long id;
	
	@Size(34)
	public String iban;
	
	@Size(140)
	public String name;
	
	/**
	 * Final and created with each entry, so the address fields can be written without creating the
	 * object first.
	 */
	public final PaymentAddress address = new PaymentAddress();
	
	@Size(3)
	@NotEmpty
	@Decimal(2)
	public String amountCcy;
	
	@Comment("Kann positiv (Gutschrift, CdtDbtInd = CRDT) oder negativ (Belastung, CdtDbtInd = DBIT) sein")
	@NotEmpty
	@Decimal(2)
	public BigDecimal amount;
	
	/**
	 * Currency of instructedAmount, three characters like amountCcy.
	 */
	@Size(3)
	public String instructedAmountCcy;
	
	public BigDecimal instructedAmount;
	
	public LocalDate bookingDate;
	
	public LocalDate valueDate;
	
	/**
	 * Kommt aus CdtDbtInd:
	 * 		CdtDbtInd = CRDT -> Gutschrift, true
	 * 		CdtDbtInd = DBIT -> Belastung, false
	 */
	public Boolean gutschrift;
	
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
	 * Remittance information kept as JSON text, up to 10,000 characters.
	 */
	@Size(10_000)
	public String remittanceInformationJson;
	
	/**
	 * Counterparty postal address made of structured parts, a two-character country code and up to
	 * three free address lines, all of them optional.
	 */
	public static class PaymentAddress {
		
		@Size(70)
		public String streetName;
		
		@Size(16)
		public String buildingNumber;
		
		@Size(16)
		public String postalCode;
		
		@Size(35)
		public String townName;
		
		@Size(2)
		public String country;
		
		@Size(35)
		public String countrySubDivision;
		
		@Size(70)
		public String addressLine1;
		
		@Size(70)
		public String addressLine2;
		
		@Size(70)
		public String addressLine3;
	}
}
