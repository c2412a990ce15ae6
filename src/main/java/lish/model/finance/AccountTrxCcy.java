/*
 * Holds the foreign-currency side of a booking under the AccountTrx id: the amount in each
 * account's own currency and each account's balance in that currency. The main-currency amount
 * itself stays in AccountTrx.
 */
package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Width;

@Comment("In dieser Table ensteht nur ein Eintrag zu einer Buchung wenn entweder Soll- oder Habenkonto nicht in Basis Währung ist")
public class AccountTrxCcy {
	
	public static final AccountTrxCcy $ = Keys.of(AccountTrxCcy.class);
	
	@AutoIncrement(false)
	@Comment("Keine eigene Id, muss derjenigen von AccountTrx entsprechen. Es kann Unterbrüche in der Id-Reiehenfolge geben, da nicht jede Buchung in Fremdwährung ist")
	public Long id;
	
	@Decimal(2)
	@Width(70)
	@NotEmpty
	public BigDecimal amountSollAccountCcy;
	
	@Decimal(2)
	@Width(70)
	@NotEmpty
	public BigDecimal amountHabenAccountCcy;
	
	/**
	 * Balances may be zero, unlike the two amounts, which must be non-empty.
	 */
	@Decimal(2)
	@NotEmpty(zeroAllowed=true)
	public BigDecimal sollAccountSaldoCcy;

	@Decimal(2)
	@NotEmpty(zeroAllowed=true)
	public BigDecimal habenAccountSaldoCcy;
}
