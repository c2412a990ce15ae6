/*
 * Records one sent order email as a stored row; the order is referenced not by an object but by
 * the pair orderType and orderId, so a reader needs both to find it.
 */
package lish.model.order;

import java.math.BigDecimal;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Protokoll einer versandten Email zu einer Order. Das Versanddatum ist createDate")
public class Email extends DboBase {
	public static final Email $ = Keys.of(Email.class);

	public Integer id;

	/**
	 * Tells which kind of order orderId belongs to; an orderId alone is ambiguous across order
	 * types.
	 */
	@NotEmpty
	public OrderView.OrderType orderType;

	@NotEmpty
	@Comment("id der Order vom Typ orderType")
	public Integer orderId;

	@Size(255)
	public String subject;

	@Size(255)
	@NotEmpty
	public String recipient;

	@Decimal(2)
	@Comment("Wert der Order zum Zeitpunkt des Versands, leer falls die Order keinen Wert hat")
	public BigDecimal value;

	@Comment("Anzahl der angehängten Dateien")
	public Integer attachments;

}
