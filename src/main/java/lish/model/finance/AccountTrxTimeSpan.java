/*
 * Attaches a required from-to date span to a booking, stored under that booking's AccountTrx id.
 */
package lish.model.finance;

import java.time.LocalDate;

import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

public class AccountTrxTimeSpan {
	@AutoIncrement(false)
	@Comment("Keine eigene Id, muss derjenigen von AccountTrx entsprechen.")
	public Long id;
	
	@NotEmpty
	public LocalDate spanFrom;
	
	@NotEmpty
	public LocalDate spanTo;
}
