/*
 * One line of a relocation: an article, an optional charge and a quantity moved from one stock to
 * another, linked back to its Relocation. Validation checks that source and target differ and that
 * a quantity is set. If a stock quantity selection is attached, it also checks that the selected
 * place holds enough.
 */
package lish.model.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.sale.StockQtySelection;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.EqualsHelper;

public class RelocationPosition extends PositionBase<RelocationPosition, Relocation> implements Validation {
	public static final RelocationPosition $ = Keys.of(RelocationPosition.class);
	
	@NotEmpty
	public Integer pos = 0;
	
	@NotEmpty
	public Position.PositionArticle article;
	
	@NotEmpty
	public Relocation relocation;

	@NotEmpty
	public Stock.StockRef fromStock;

	@NotEmpty
	public Stock.StockRef toStock;

	public ArticleCharge articleCharge;
	
	@NotEmpty
	public Boolean unpack = false;
	
    /**
     * Not persisted; validate uses it only when it and its selected value are present.
     */
    public transient StockQtySelection stockQtySelection;
	
	@Override
	public RelocationPosition getKeys() {
		return $;
	}
	
	@Override
	public RelocationPosition getPosition() {
		return this;
	}

	@Override
	public Relocation getOrder() {
		return relocation;
	}

	@Override
	public void setOrder(Relocation relocation) {
		this.relocation = relocation;
	}

	@Override
	public Position.PositionArticle getArticle() {
		return article;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// Flags the target, not the source, when both stocks have the same id.
		if (EqualsHelper.equalsById(fromStock, toStock)) {
			messages.add(Validation.createInvalidValidationMessage($.toStock));
		}
		
		if (EmptyObjects.isEmpty(qty)) {
			messages.add(Validation.createEmptyValidationMessage($.qty));
		}
		
        // For example, a selected place holding 4 with qty 5 marks qty invalid, while 4 against 4
        // passes.
        if (stockQtySelection != null && stockQtySelection.selectedValue != null && qty != null) {
        	if (stockQtySelection.selectedValue.qty.compareTo(qty) < 0) {
        		messages.add(Validation.createInvalidValidationMessage($.qty));
        	}
        }
		
		return messages;
	}
}
