package lish.model.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.article.ArticleBase;
import lish.model.common.DboBase;

import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Dependable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

/**
 * Basis aller Positionen (Verkauf, Offerte, Rechnung, Einkauf, Lieferung,
 * Wareneingang, Umlagerung, Mahnung).
 */
public abstract class PositionBase<P extends PositionBase<P, O>, O extends OrderBase<O, P>> extends DboBase implements Dependable<O> {

	public Long id;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal selectedQty;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyDelivered;

	@Visible("serialNumbersVisible")
	public transient List<String> serialNumbers;

	public transient List<String> availableSerialNumbers;

	public abstract P getKeys();

	public abstract P getPosition();

	public abstract O getOrder();

	public abstract void setOrder(O order);

	@Override
	public O getParent() {
		return getOrder();
	}

	public abstract Position.PositionArticle getArticle();

	/**
	 * @return true wenn bei dieser Position ein Artikel angegeben werden muss
	 */
	public boolean articleNotEmpty() {
		return Boolean.TRUE.equals(Settings.get().salePositionArticleNotEmpty);
	}

	public boolean serialNumbersVisible() {
		return !EmptyObjects.isEmpty(qty) && getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none;
	}

	public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
		Position.PositionArticle article = getArticle();
		if (article != null && article.articleBase != null) {
			ArticleBase.SerialNumberHandling serialNumberHandling = article.articleBase.getSerialNumberHandling();
			if (serialNumberHandling != null) {
				return serialNumberHandling;
			}
		}
		return ArticleBase.SerialNumberHandling.none;
	}

	/**
	 * Passt die Liste der Seriennummern an die Menge an. Ohne
	 * Seriennummern-Verwaltung beim Artikel gibt es keine Liste.
	 */
	public List<String> updateSerialNumberList(BigDecimal qty) {
		if (getSerialNumberHandling() == ArticleBase.SerialNumberHandling.none) {
			serialNumbers = null;
		} else {
			serialNumbers = updateSerialNumberList(qty, serialNumbers);
		}
		return serialNumbers;
	}

	/**
	 * @return eine Liste mit so vielen Einträgen wie die (ganzzahlige) Menge.
	 *         Bereits erfasste Seriennummern bleiben erhalten.
	 */
	public static List<String> updateSerialNumberList(BigDecimal qty, List<String> serialNumbers) {
		int count = qty != null && InvalidValues.isValid(qty) && qty.signum() > 0 ? qty.intValue() : 0;
		List<String> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(serialNumbers != null && i < serialNumbers.size() ? serialNumbers.get(i) : null);
		}
		return result;
	}

	/**
	 * Prüft die Seriennummern: keine leeren, keine doppelten und falls
	 * verfügbare Seriennummern bekannt sind nur solche aus dieser Liste. Die
	 * Meldungen beziehen sich auf den Index der Seriennummer.
	 */
	public static void validateSerialNumbers(List<ValidationMessage> messages, List<String> key, List<String> serialNumbers, List<String> availableSerialNumbers) {
		if (serialNumbers == null) {
			return;
		}
		Property property = Keys.getProperty(key);
		for (int i = 0; i < serialNumbers.size(); i++) {
			String serialNumber = serialNumbers.get(i);
			Property indexProperty = new ChainedProperty(property, new Validator.IndexProperty(i));
			if (StringUtils.isBlank(serialNumber)) {
				messages.add(new ValidationMessage(indexProperty, Validation.createEmptyValidationMessage(key).getFormattedText()));
			} else if (serialNumbers.subList(0, i).contains(serialNumber)
					|| availableSerialNumbers != null && !availableSerialNumbers.isEmpty() && !availableSerialNumbers.contains(serialNumber)) {
				messages.add(new ValidationMessage(indexProperty, Validation.createInvalidValidationMessage(key).getFormattedText()));
			}
		}
	}

}
