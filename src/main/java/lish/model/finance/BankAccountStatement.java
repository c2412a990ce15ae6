/*
 * Holds one imported bank statement of a BankAccount for the period from to to. It keeps the
 * statement's creation time and its raw XML of up to 10,000,000 characters, and trxs holds its
 * entries as a transient list.
 */
package lish.model.finance;

import java.time.LocalDateTime;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class BankAccountStatement {
	public static final BankAccountStatement $ = Keys.of(BankAccountStatement.class);
	
	public Integer id;
	
	@NotEmpty
	public BankAccount bankAccount;
	
	@NotEmpty
	public LocalDateTime from;
	
	@NotEmpty
	public LocalDateTime to;
	
	@NotEmpty
	@Comment("CreDtTm: Erstellungsdatum und Zeit der Meldung")
	public LocalDateTime creation;
	
	@Size(10_000_000)
	public String xml;
	
	public transient List<BankAccountTrx> trxs;
}
