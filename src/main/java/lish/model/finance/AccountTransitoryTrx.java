/*
 * Marks an AccountTrx as transitory under that booking's own id. It references the reverse booking
 * and holds the transitory share of the amount, which is required and kept to two decimals.
 */
package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Width;

public class AccountTransitoryTrx {
	public static final AccountTransitoryTrx $ = Keys.of(AccountTransitoryTrx.class);
	
	@AutoIncrement(false)
	@Comment("Entspricht der AccountTrx die eine transitorische Buchung darstellt")
	public Long id;
	
	@Comment("Die Rückbuchung")
	public AccountTrx.AccountTrxRef reverseAccountTrx;
	
	@NotEmpty
	@Decimal(2)
	@Width(70)
	@Comment("Der transitorische Anteil der Buchung")
	public BigDecimal transitoryAmount;
}
