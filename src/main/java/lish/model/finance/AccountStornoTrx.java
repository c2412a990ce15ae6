/*
 * Links a cancelled AccountTrx, by reusing its id, to the booking that cancels it.
 */
package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;

public class AccountStornoTrx {
	public static final AccountStornoTrx $ = Keys.of(AccountStornoTrx.class);

	@AutoIncrement(false)
	@Comment("Entspricht id der stornierten AccountTrx")
	public Long id;
	
	@Comment("Die Stornierungsbuchung")
	public AccountTrx.AccountTrxRef storno;
}
