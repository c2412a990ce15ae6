/*
 * Builds one editable form per order position for a positions table, choosing the row layout by
 * position type: article rows, returned-article rows, text and group rows, while article-part rows
 * get no form. Article rows register form dependencies, so a new article fills in number, text,
 * quantity, available stock, price, VAT flag and percent, stock selection and account, and price
 * or quantity changes recompute the displayed price and value. Row actions change the position or
 * the order's shared positions list and then run positionsChangeListener. The constructor asks the
 * backend once for the longest variant text to size the variation column. Nested form elements
 * handle price lookups, available stock display and stock/charge selection.
 */
package lish.frontend.order;

import static lish.frontend.util.LisheaneFrontend.setCssClass;
import static org.minimalj.frontend.form.Form.readonly;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lish.backend.article.MaxVariantLengthLoader;
import lish.frontend.stock.ProcessDeliveryEditor.SerialNumbersFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.article.ArticleBase;
import lish.model.finance.Account;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.finance.VatValue;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.order.Position.PositionArticle;
import lish.model.order.Position.PositionType;
import lish.model.order.Position.ReductionType;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleType;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.InputComponentListener;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor.SimpleEditor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * $ is the key object whose fields are passed as property keys to the form elements and
 * dependencies; each form built here edits its own row object through these keys.
 */
public class PositionFormFactory<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> implements TableFormElement.TableRowFormFactory<P> {

	protected final P $;
	/**
	 * Run after any row action changes a position or the positions list; when null, the position
	 * cell is plain text instead of an action menu.
	 */
	protected final Runnable positionsChangeListener;
	/**
	 * When true, every article row gets a serial number line, and the row is cast to SalePosition
	 * for it.
	 */
	private final boolean isDirect;
	/**
	 * Column span of the variation element; 0 means no variation cell is added to article rows.
	 */
	private final int variantColumns;
	/**
	 * Actions shown in the footer built by createFooter.
	 */
	private final List<Action> actions;

	/**
	 * Same as the four-argument constructor with an empty footer action list.
	 */
	public PositionFormFactory(Runnable positionsChangeListener, P position$, boolean isDirect) {
		this(positionsChangeListener, position$, isDirect, List.of());
	}

	public PositionFormFactory(Runnable positionsChangeListener, P position$, boolean isDirect, List<Action> actions) {
		this.positionsChangeListener = positionsChangeListener;
		this.$ = position$;
		this.isDirect = isDirect;
		// The backend is queried on each construction, so the variant width holds for every row
		// this factory builds; e.g. a longest variant of 0 gives 0 columns, 7 gives 2 and 12 gives
		// 4.
		Integer maxVariantLength = Backend.execute(new MaxVariantLengthLoader());
		if (maxVariantLength == 0) {
			// keine der Artikelvarianten enthält eine Dimension
			variantColumns = 0;
		} else if (maxVariantLength < 10) {
			variantColumns = 2;
		} else {
			variantColumns = 4;
		}
		this.actions = actions;
	}
	
	/**
	 * Builds the form for one row: the line of elements is added first and the dependencies after
	 * it, all against the same keys in $; returns null for article parts, so those rows show no
	 * form.
	 */
	@Override
	public Form<P> create(P rowPosition, int row, boolean editable) {
		// Only editable forms are built here; read-only tables are meant to use
		// ReadOnlyPositionFormFactory instead.
		if (!editable) {
			throw new IllegalArgumentException("Für nicht editierbare Form sollte " + ReadOnlyPositionFormFactory.class.getSimpleName() + " verwendet werden");
		}
		
		if (rowPosition.type == PositionType.articlePart) {
			// ArticlePart's werden nicht angezeigt/ bearbeitet
			return null;
		}

		// Created through createForm, so a subclass can supply another form type or grid.
		Form<P> form = this.createForm(editable);
		
		ORDER order = (ORDER) rowPosition.getOrder();

		// The position cell is built for every row type and passed on to fillNonArticleRow for
		// text and group rows.
		Object posFormElement = createPosFormElement(rowPosition, order);
		
		if (rowPosition.type == PositionType.article) {
			// Hides the column captions when the previous visible row already shows the same
			// layout.
			form.setIgnoreCaption(ignoreCaption(rowPosition, row));

			Object articleFormElement = createArticleFormElement(rowPosition);
			Object accountFormElement = createAccountFormElement(rowPosition);
			Object textFormElement = createTextFormElement();
			Object qtyFormElement = createQtyFormElement(form, rowPosition);
			Object qtyReturnFormElement = createQtyReturnFormElement(form, rowPosition);
			// Besides returning the cell, this sets vatPercentTextVisible on the row.
			Object vatFormElementElement = createVatFormElement(order, rowPosition);

			Object displayPrice = createDisplayPriceFormElement(row, rowPosition);
			Object displayValue = LisheaneForm.moneyRight($.getDisplayValue());

			// The text element is given to ArticleRow as filler, so it takes up whatever columns
			// the later cells leave free.
			ArticleRow formElements = new ArticleRow(posFormElement, articleFormElement, textFormElement, form.columns);
			if (variantColumns > 0) {
				Object variationFormElement = createVariationFormElement(rowPosition);
				formElements.add(variationFormElement, variantColumns);
				// The variation choice is recomputed when the article changes.
				form.addDependency($.getSelectionVariation(), new Object[] { $.article });
			}
			if (order.accountByPosition) {
				formElements.add(accountFormElement, 2);
			}
			// A stock selection and an availability display are never added to the same row;
			// availability only appears for offers and sales without required stock quantities.
			if (order.isStockQtyRequired()) {
				formElements.add(createStockQtySelectionFormElement(), 4);
			} else if (order instanceof Offer || order instanceof Sale) {
				formElements.add(createAvailableQtyElement(form, rowPosition), 2);
			}
			formElements.add(qtyFormElement, 2);
			formElements.add(qtyReturnFormElement, 2);
			// One empty spacer column sits between the quantity cells and the VAT, price and value
			// cells.
			formElements.add("", 1);
			formElements.add(vatFormElementElement, displayPrice, displayValue);

			// toArray pads the row with the text element until it spans form.columns.
			form.line(formElements.toArray());

			
			/*
			 * Dependencies Artikel ändert => Artikelnummer
			 */
			form.addDependency($.article, (article, position) -> article != null ? article.number : null, $.number);
			/*
			 * Dependencies Artikel ändert => Artikelnamen
			 */
			form.addDependency($.article, (article, position) -> article != null ? article.name : position.text, $.text);
			/*
			 * Dependencies Artikel ändert => Menge
			 */
			form.addDependency($.article, (article, position) -> {
				// In a service sale a missing or non-service article sets the quantity to zero,
				// before the minimum-quantity rule is checked.
				if (order instanceof Sale sale) {
					if (sale.saleType == SaleType.service) {
						if (article == null || article.articleBase.type != ArticleBase.ArticleType.service) {
							return BigDecimal.ZERO;
						}
					}
				}
				// Only an empty quantity is replaced by the article's minimum quantity; a quantity
				// already entered is kept, e.g. 5 stays 5 even if the minimum is 10.
				if (EmptyObjects.isEmpty(position.qty) && article != null && article.articleBase.getMinQty() != null) {
					return article.articleBase.getMinQty();
				} else {
					return position.qty;
				}
			}, $.qty);
			/*
			 * Dependencies Artikel ändert => Verfügbare Menge
			 */
			form.addDependency($.article, (article, position) -> {
				// The available quantity is loaded from the backend on each article change, and
				// only for article bases where isArticle() is true.
				if (article != null && article.articleBase.isArticle()) {
					return Backend.execute(new OrderEditor.StockAvailableTransaction(article, order));
				} else {
					return null;
				}
			}, $.availableQty);
			/*
			 * Dependencies Artikel / Menge ändern => Preis
			 */
			form.addDependency($.article, (article, position) -> {
				// When the article is cleared the previous price stays; otherwise the article's
				// price for the current quantity and order is used.
				return article != null ? article.getPrice(position.qty, order) : position.price;
			}, $.price);
			// A quantity change re-prices only when an article is set, so quantity-dependent
			// prices follow, e.g. a different price from a larger quantity.
			form.addDependency($.qty, (qty, position) -> {
				return position.article != null ? position.article.getPrice(qty, order) : position.price;
			}, $.price);
			/*
			 * Dependencies Artikel ändert => Mwst (ja/nein)
			 */
			form.addDependency($.article, (article, position) -> {
				// vatIncluded is true for any article whose VAT type is not excluded.
				return article != null ? article.articleBase.vatType != VatType.excluded : position.vatIncluded;
			}, $.vatIncluded);
			/*
			 * Dependencies Artikel ändert => Mwst (%)
			 */
			if (VatMethod.hasVat(order)) {
				// Only orders with VAT follow the article's VAT rate; clearing the article falls
				// back to the order's default percent.
				form.addDependency($.article, (article, position) -> {
					return article != null ? order.getVatPercent(article.articleBase.vat) : order.getDefaultVatPercent();
				}, $.vatPercent);
			}
			/*
			 * Dependencies Variante
			 */
			form.addDependency($.getSelectionVariation(), new Object[] { $.article });
			/*
			 * Dependencies Artikel ändert => Lagerauswahl
			 */
			if (order.isStockQtyRequired()) {
				// The stock selection is rebuilt from the new article with no preselection;
				// non-article types get none.
				form.addDependency($.article, (article, position) -> {
					if (article != null && article.articleBase.isArticle()) {
						return StockQtySelection.of(article, null, null);
					} else {
						return null;
					}
				}, $.stockQtySelection);
			}
			/*
			 * Dependencies Artikel ändert => Sachkonto
			 */
			if ($ instanceof InvoicePosition) {
				// $ decides the position class, so only invoice and sale positions get the
				// article's revenue account as their default account.
				form.addDependency($.article, (article, position) -> {
					return article != null ? article.articleBase.accountRevenue : null;
				}, InvoicePosition.$.account);
			} else if ($ instanceof SalePosition) {
				form.addDependency($.article, (article, position) -> {
					return article != null ? article.articleBase.accountRevenue : null;
				}, SalePosition.$.account);
			}

			/*
			 * Dependencies Preis ändert => Display Preis ändert => Display Value 
			 */
			form.addDependency($.price, new Object[] { $.getDisplayPrice() });
			// Price feeds the display price, which feeds the display value, and quantity feeds the
			// display value directly, so the value follows either change.
			form.addDependency($.getDisplayPrice(), new Object[] { $.getDisplayValue() });
			form.addDependency($.qty, new Object[] { $.getDisplayValue() });

			// Reduction and serial number lines go below the main line, so they belong to the same
			// row form.
			addAdditionalLines(form, rowPosition);
		} else if (rowPosition.type == PositionType.articleReturned) {
			// A returned-article row has empty position and article cells, "Retour" as filler
			// text, the quantity with unit and a read-only value.
			form.setIgnoreCaption(true);
			ArticleRow formElements = new ArticleRow("", "", "Retour", form.columns);
			formElements.add($.getQtyUnit(), 2);
			formElements.add("", 1);
			formElements.add("", "", new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getDisplayValue()));
			form.line(formElements.toArray());
		} else {
			// Text and group rows, and any other type, get a shorter line built from the position
			// cell.
			fillNonArticleRow(form, posFormElement, rowPosition, row, editable);
		}

		return form;
	}

	/**
	 * With a listener, the cell is an action menu: delete and move only when the order has more
	 * than one position (delete also needs isRowDeletable), grouping only for rows that are not
	 * groups, and add always; e.g. a single non-group position offers only group and add.
	 */
	protected Object createPosFormElement(P rowPosition, ORDER order) {
		if (positionsChangeListener != null) {
			ActionGroup actionGroup = new ActionGroup("");
			if (order.positions.size() > 1 && isRowDeletable(rowPosition)) {
				actionGroup.add(new DeletePositionAction(rowPosition));
			}
			if (order.positions.size() > 1) {
				actionGroup.add(new MovePositionEditor(positionsChangeListener, order, rowPosition));
			}
			if (!rowPosition.group()) {
				actionGroup.add(new GroupPositionEditor(positionsChangeListener, order, rowPosition));
			}
			actionGroup.add(new AddPositionEditor(positionsChangeListener, order, rowPosition));
			return new PositionFormElement($.getPosition(), true, actionGroup);
		} else {
			return new StringFormElement($.getPositionText(), 1);
		}
	}

	/**
	 * Every row form is created through this method.
	 */
	public Form<P> createForm(boolean editable) {
		return new LisheaneForm<>(editable, 24, 20);
	}

	/**
	 * Deletable unless a linked delivery or intake has left the open status; no links, an empty
	 * list or other position types give true.
	 */
	protected boolean isRowDeletable(P position) {
		if (position instanceof SalePosition salePosition && salePosition.deliveryPositions != null) {
			return !salePosition.deliveryPositions.stream()
					.map(d -> d.getOrder())
					.anyMatch(d -> d.status != DeliveryStatus.open);
		}
		if (position instanceof PurchasePosition purchasePosition && purchasePosition.intakePositions != null) {
			return !purchasePosition.intakePositions.stream()
					.map(i -> i.getOrder())
					.anyMatch(i -> i.status != Intake.IntakeStatus.open);
		}
		return true;
	}

	/**
	 * Builds a text or group line after the position cell and one spacer; other types get only
	 * these two cells.
	 */
	protected void fillNonArticleRow(Form<P> form, Object posFormElement, P rowPosition, int row, boolean modifiable) {
		Object value = "";
		FormElementList elements = new FormElementList();

		elements.add(posFormElement, 1).add("", 1);

		if (rowPosition.type == PositionType.text) {
			form.setIgnoreCaption(ignoreCaption(rowPosition, row));
			FormElement<? extends Object> text = modifiable ? new StringFormElement($.text, 1) : new TextFormElement($.text);
			elements.add(text, 6);
			// With the spans 1, 1 and 6, the filler makes the line total columns/2, e.g. 4 filler
			// columns for 24 columns.
			elements.add("", form.columns/2-8);
			// Position hat keinen Wert, leere Zelle nicht notwendig
		} else if (rowPosition.type == PositionType.group) {
			// Group rows edit or show the group text instead of the position text.
			FormElement<? extends Object> text = modifiable ? new StringFormElement($.getGroupText(), 1) : new TextFormElement($.getGroupText());
			// The group value cell is empty while modifiable and shows the display value
			// otherwise.
			value = modifiable ? "" : $.getDisplayValue();
			elements.add(text, 6);
			// One column less filler than text rows, to leave room for the value cell, so this
			// line also totals columns/2.
			elements.add("", form.columns/2-9);
			elements.add(value, 1);
		}

		form.line(elements.toArray());
	}

	protected Object createArticleFormElement(P rowPosition) {
		// Only positions with no id yet may change their article; saved ones show the article
		// number as text.
		boolean articleEditable = rowPosition.id == null;
		boolean notEmpty = rowPosition.articleNotEmpty();
		Object articleFormElement = articleEditable ? Form.notEmpty(new PositionArticleFormElement($.article), notEmpty) : new TextFormElement($.article.number);
		return articleFormElement;
	}

	/**
	 * Revenue accounts for invoice and sale positions, expense accounts for bill and purchase
	 * positions; other types get null, so no account cell content.
	 */
	protected Object createAccountFormElement(P rowPosition) {
		List<Account> accounts;
		if ($ instanceof InvoicePosition || $ instanceof SalePosition) {
			accounts = Account.get().revenue();
		} else if ($ instanceof BillPosition || $ instanceof PurchasePosition){
			accounts = Account.get().expense();
		} else {
			return null;
		}
		return new ComboBoxFormElement(rowPosition.getKeys().getAccount(), accounts, ComboBoxFormElement.NO_NULL_STRING);
	}

	protected FormElement<?> createTextFormElement() {
		StringFormElement textFormElement = new StringFormElement($.text, 2);
		setCssClass(textFormElement.getComponent(), "smallTextarea");
		return textFormElement;
	}

	/**
	 * Saved positions show the variant read-only, like the article itself.
	 */
	protected Object createVariationFormElement(P rowPosition) {
		boolean articleEditable = rowPosition.id == null;
		return articleEditable ? $.getSelectionVariation() : readonly($.article.variant);

	}

	protected BigDecimalFormElement createQtyFormElement(BigDecimal key) {
		return new BigDecimalFormElement(key, false);
	}

	protected TextFormElement createTextFormElement(String key) {
		return new TextFormElement(key, 1);
	}

	/**
	 * Sale positions with several delivery positions, none a bundle, and purchase positions with
	 * several intake positions get a quantity that is the sum of those lines; service sales get a
	 * service element, and all other rows a plain number field.
	 */
	protected Object createQtyFormElement(Form<P> form, P rowPosition) {
		Object qty;
		if (rowPosition.getOrder() instanceof Sale sale && sale.saleType == SaleType.service) {
			ServiceSaleQtyFormElement serviceQty = new ServiceSaleQtyFormElement($.qty, rowPosition.article);
			qty = serviceQty;
			// The dependency only passes the new article to the service element; it returns
			// lastUpdate unchanged.
			form.addDependency($.article, (PositionArticle article, P position) -> {
				serviceQty.setArticle(article);
				return position.lastUpdate;
			}, $.lastUpdate);
		} else if (rowPosition instanceof SalePosition salePosition && (salePosition.deliveryPositions != null && salePosition.deliveryPositions.size() > 1)) {
			// ohne Bundle-Lieferposition ergibt sich die Menge aus den Lieferpositionen
			if (!salePosition.deliveryPositions.stream().anyMatch(dp -> dp.isBundle)) {
				qty = new QtyFormElement<>(SalePosition.$.deliveryPositions);
				// The quantity is summed from the delivery lines, e.g. deliveries of 2 and 3 give
				// 5.
				form.addDependency(SalePosition.$.deliveryPositions, (List<DeliveryPosition> deliveryPositions, P p) -> {
					return deliveryPositions.stream().map(x -> x.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
				}, SalePosition.$.qty);
			} else {
				// With a bundle among the delivery lines the quantity stays a plain number field.
				qty = new BigDecimalFormElement($.qty, false);
			}
		} else if (rowPosition instanceof PurchasePosition purchasePosition && (purchasePosition.intakePositions != null && purchasePosition.intakePositions.size() > 1)) {
			qty = new QtyFormElement<>(PurchasePosition.$.intakePositions);
			// Same summing as for sales, over the intake lines.
			form.addDependency(PurchasePosition.$.intakePositions, (List<IntakePosition> intakePositions, P p) -> {
				return intakePositions.stream().map(x -> x.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
			}, PurchasePosition.$.qty);
		} else {
			qty = new BigDecimalFormElement($.qty, true);
			// The default CSS class of the component is cleared here.
			setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
		}
		return qty;
	}

	/**
	 * Returns null, so article rows get no return-quantity content unless a subclass overrides
	 * this.
	 */
	protected Object createQtyReturnFormElement(Form<P> form, P rowPosition) {
		return null;
	}

	protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
		return new StockQtySelectionFormElement($.stockQtySelection);
	}

	/**
	 * Shows availability only when stocks exist and the order does not require a stock selection;
	 * otherwise null.
	 */
	protected Object createAvailableQtyElement(Form<P> form, P position) {
		// Artikelunits wird bereits in der availableQtyText abgebildet
		if (Stock.stocksAvailable() && !position.getOrder().isStockQtyRequired()) {
			return new StockAvailableFormElement($.availableQty, position);
		} else {
			return null;
		}
	}

	/**
	 * The VAT text appears only when the order has no fixed VAT percent and uses more than one
	 * rate; otherwise the cell stays empty.
	 */
	protected Object createVatFormElement(ORDER order, P rowPosition) {
		rowPosition.vatPercentTextVisible = order.hasMoreThanOneVat;
		Object vatElement = "";
		if (order.vatPercent == null && order.hasMoreThanOneVat) {
			vatElement = new TextFormElement($.getVatPercentText());
			setCssClass(((TextFormElement) vatElement).getComponent(), "textAlignRight");
		}
		return vatElement;
	}

	/**
	 * Purchase positions get no price actions and so a plain money element; others get the three
	 * price modifications when no reduction exists, plus a VAT change when the order has VAT.
	 */
	protected Object createDisplayPriceFormElement(int row, P position) {
		ActionGroup actionGroup = new ActionGroup("");

		if (!(position instanceof PurchasePosition)) {
			boolean hasModification = position.reductionType != null;
			if (!hasModification) {
				actionGroup.add(new AddArticleModificationAction(position, row, ReductionType.newPrice));
				actionGroup.add(new AddArticleModificationAction(position, row, ReductionType.reductionPercent));
				actionGroup.add(new AddArticleModificationAction(position, row, ReductionType.reductionAmount));
			}

			if (VatMethod.hasVat(position.getOrder())) {
				actionGroup.add(new ChangeVatAction(position));
			}
		}
		
		// E.g. a sale position that already has a reduction in an order without VAT ends up with
		// no actions and a plain money element.
		if (!actionGroup.getItems().isEmpty()) {
			return new ArticlePriceFormElement($.getDisplayPrice(), actionGroup);
		} else {
			return new MoneyFormElement($.getDisplayPrice(), true);
		}
	}

	/**
	 * Decides whether this row may hide the column captions by comparing it with the nearest
	 * earlier row that is not an article part; row 0 always shows them.
	 */
	public static boolean ignoreCaption(Position<?, ?> position, int row) {
		if (row > 0) {
			Position<?, ?> previousPosition;
			// Steps back past article parts, because those rows get no form and so show no
			// captions.
			do {
				previousPosition = ((Position<?, ?>) position.getOrder().positions.get(--row));
			} while (previousPosition.type == PositionType.articlePart);

			// A change of position number with a group on either side shows the captions again, so
			// each group starts with headings.
			if (!previousPosition.pos.equals(position.pos) && (previousPosition.group() || position.group())) {
				return false;
			}

			// An article row hides captions after an article, text or returned-article row; a text
			// row only after an article or text row; every other case shows them.
			if (position.type == PositionType.article) {
				return previousPosition.type == PositionType.article || previousPosition.type == PositionType.text
						|| previousPosition.type == PositionType.articleReturned;
			} else if (position.type == PositionType.text) {
				return previousPosition.type == PositionType.article || previousPosition.type == PositionType.text;
			}
		}

		return false;
	}

	/**
	 * A reduction line is added only while a reduction type is set; isDirect adds the serial
	 * number line.
	 */
	protected void addAdditionalLines(Form<P> form, P rowPosition) {
		if (rowPosition.reductionType != null) {
			// Percent reductions edit the derived reduction percent, the other types edit
			// reduction directly.
			BigDecimal modificationKey = rowPosition.reductionType == ReductionType.reductionPercent ?  $.getReductionPercent() : $.reduction;
			FormElement<?> modficationPriceFormElement = createModficationPriceFormElement(modificationKey, rowPosition);
			// The reduction line has no captions of its own.
			form.setIgnoreCaption(true);
			form.line("", "", "", "", "", "", "", "", $.reductionText, $.reductionText, modficationPriceFormElement, LisheaneForm.moneyRight($.getReductionValue()));
		}
		
		// isDirect assumes every article row is a SalePosition.
		if (isDirect) {
			addSerialNumberFormElement(form, (SalePosition)rowPosition);
		}
	}

	/**
	 * Shows captions again for the serial number line and keeps the serial number list sized from
	 * the quantity.
	 */
	protected void addSerialNumberFormElement(Form<P> form, SalePosition position) {
		form.setIgnoreCaption(false);
		SerialNumbersFormElement serialNumbersFormElement = new SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
		form.line("", serialNumbersFormElement, serialNumbersFormElement, "", "", "");
		// The list is filled once from the current quantity, then on each quantity change through
		// the dependency below.
		position.serialNumbers = position.updateSerialNumberList(position.qty);
		form.addDependency($.qty, (qty, p) -> p.updateSerialNumberList(qty), $.serialNumbers);
	}

	/**
	 * Reduction price field whose lookup offers removing the reduction.
	 */
	private FormElement<?> createModficationPriceFormElement(BigDecimal key, P position) {
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new RemoveArticleModificationAction(position));
		return new PriceFormElement(key, actionGroup);
	}

	public IComponent createFooter() {
		return TableFormElement.TableRowFormFactory.createFooter(actions, 6, 100);
	}

	/**
	 * Element list for an article line; fillUp inserts the text element at indexText, just after
	 * the position and article cells, until size() reaches columns.
	 */
	public static class ArticleRow extends FormElementList {
		private static final long serialVersionUID = 1L;

		private final int indexText;
		private final Object text;
		private final int columns;

		public ArticleRow(Object pos, Object article, Object text, int columns) {
			this.add(pos, 2);
			this.add(article, 2);

			// The position right after the article cells, where the filler text is inserted.
			indexText = size();
			this.text = text;
			this.columns = columns;
		}

		/**
		 * Adds the VAT cell without a span, then price and value with span 2 each.
		 */
		public void add(Object vat, Object price, Object value) {
			this.add(vat);
			this.add(price, 2);
			this.add(value, 2);
		}

		/**
		 * E.g. if the other cells leave size() 6 short of columns, the text is inserted 6 times;
		 * once full, a further call adds nothing.
		 */
		public void fillUp() {
			while (size() < columns) {
				add(indexText, text);
			}
		}

		/**
		 * Filling up here lets callers add cells in any order before reading the line.
		 */
		@Override
		public Object[] toArray() {
			fillUp();
			return super.toArray();
		}

		/**
		 * Adds the order's article variant key with a span of 3.
		 */
		public void addVariation(OrderBase<?, ?> order) {
			this.add(order.getPositionKeys().getArticle().variant, 3);
		}
	}

	/**
	 * Article field for positions; the CSS class is set once, on the first getComponent call, and
	 * the article shows as its number.
	 */
	public static class PositionArticleFormElement extends ArticleFormElement<PositionArticle> {

		private boolean initialized = false;

		public PositionArticleFormElement(PositionArticle key) {
			super(key);
		}

		@Override
		public IComponent getComponent() {
			IComponent component = super.getComponent();

			if (!initialized) {
				setCssClass(component);
				initialized = true;
			}
			return component;
		}

		protected void setCssClass(IComponent component) {
			LisheaneFrontend.setCssClass(component, "Article");
		}

		protected String getPlaceholer() {
			return Resources.getString("ArticleRef.article.placeHolder");
		}

		@Override
		protected String render(PositionArticle article) {
			return article != null ? article.number: null;
		}
	}

	/**
	 * Money input wrapped in a lookup with the price actions; while disabled the bare input is
	 * shown so the actions cannot be reached.
	 */
	private static class ArticlePriceFormElement extends MoneyFormElement {

		private final Input<String> lookup;
		private final SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();

		public ArticlePriceFormElement(BigDecimal price, ActionGroup actionGroup) {
			super(price, true);
			this.lookup = Frontend.getInstance().createLookup((Input<String>) super.getComponent(), actionGroup);
			LisheaneFrontend.setCssClass(lookup, "lookupRight");
			switchComponent.show(lookup);
		}

		@Override
		public IComponent getComponent() {
			return switchComponent;
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (enabled) {
				switchComponent.show(lookup);
			} else {
				switchComponent.show((IComponent) super.getComponent());
			}
		}
	}

	/**
	 * Base for row actions; keeps the order's positions list taken at construction along with the
	 * position.
	 */
	private abstract class PositionFormFactoryAction extends Action {
		protected final List<P> positions;
		protected final P position;

		public PositionFormFactoryAction(P position) {
			// This is the order's own list, so changes through it reach the order directly.
			this.positions = position.getOrder().positions;
			this.position = position;
		}
	}

	private class RemoveArticleModificationAction extends PositionFormFactoryAction {
		public RemoveArticleModificationAction(P position) {
			super(position);
		}

		@Override
		public void run() {
			// Clears type, text and amount together, so the reduction line disappears on the next
			// rebuild.
			position.reductionType = null;
			position.reductionText = null;
			position.reduction = null;
			positionsChangeListener.run();
		}
	}

	protected class DeletePositionAction extends PositionFormFactoryAction {
		public DeletePositionAction(P position) {
			super(position);
		}

		@Override
		public void run() {
			// After removing the position, its delivery positions are also removed from their
			// deliveries.
			position.deletePosition(positions, position);
			if (position instanceof SalePosition salePosition && salePosition.deliveryPositions != null) {
				for (DeliveryPosition deliveryPosition : salePosition.deliveryPositions) {
					deliveryPosition.delivery.positions.remove(deliveryPosition);
				}
			}
			positionsChangeListener.run();
		}
	}

	private class AddArticleModificationAction extends PositionFormFactoryAction {
		private final ReductionType type;

		public AddArticleModificationAction(P position, int row, ReductionType type) {
			super(position);
			// The reduction type is required; the switch in getResourceName knows only the three
			// modification types.
			this.type = Objects.requireNonNull(type);
		}

		protected String getResourceName() {
			String s;
			switch (type) {
				case newPrice:
					s = "AddArticlePriceAction";
					break;
				case reductionPercent:
					s = "AddArticleReductionPercentAction";
					break;
				case reductionAmount:
					s = "AddArticleReductionAmountAction";
					break;
				default:
					throw new IllegalArgumentException("Unexpected value: " + type);
			}
			return s;
		}

		@Override
		public void run() {
			// Only type and text are set; the amount stays empty until entered in the new
			// reduction line.
			position.reductionType = this.type;
			position.reductionText = EnumUtils.getText(position.reductionType);
			positionsChangeListener.run();
		}
	}

	/**
	 * Edits the VAT percent of one position on a clone, so cancelling leaves the row unchanged.
	 */
	protected class ChangeVatAction extends SimpleEditor<P> {

		private final P position;

		public ChangeVatAction(P position) {
			this.position = position;
		}

		@Override
		protected P createObject() {
			return CloneHelper.clone(position);
		}

		protected Form<P> createForm() {
			LisheaneForm<P> form = new LisheaneForm<>();
			form.line($.vatPercent);
			return form;
		}

		@Override
		protected void validate(P position, List<ValidationMessage> validationMessages) {
			VatValue.validateVatPercent(position, $.vatPercent, validationMessages);
			Validation.validateNotEmpty(position, validationMessages);
		}

		@Override
		protected P save(P position) {
			// Only the VAT percent is copied back to the original position, which is returned as
			// the result.
			this.position.vatPercent = position.vatPercent;
			return this.position;
		}

		@Override
		protected void finished(P result) {
			// The listener runs before the editor's own finish handling.
			positionsChangeListener.run();
			super.finished(result);
		}
	}

	/**
	 * Display-only element for available stock; getValue throws, so it is only written through the
	 * dependency on the article.
	 */
	public static class StockAvailableFormElement extends AbstractFormElement<BigDecimal> {

		private final SwitchComponent input = Frontend.getInstance().createSwitchComponent();
		private Position<?, ?> position;

		public StockAvailableFormElement(BigDecimal key, Position<?, ?> position) {
			super(key);
			this.position = position;
		}

		@Override
		public void setValue(BigDecimal qty) {
			// Only article bases with isArticle() show stock; others show nothing.
			if (position.article != null && position.article.articleBase.isArticle()) {
				String unit = position.article != null ? Rendering.toString(position.article.articleBase.articleUnit) : null;
				IComponent component = null;
				// E.g. a quantity of 12 shows as "12" plus the rendered unit, as a text that opens
				// the stock details action.
				if (qty != null) {
					String string = Rendering.toString(qty, getProperty());
					if (unit != null) {
						string = string + " " + unit;
					}
					component = Frontend.getInstance().createText(new StockAvailableDetailsAction(position.article, string));
				} else if (unit != null) {
					// Without a quantity only the unit is shown.
					component = Frontend.getInstance().createText(unit);
				}
				LisheaneFrontend.setCssClass(component, "formElementActionText");
				input.show(component);
			} else {
				input.show(null);
			}
		}

		@Override
		public BigDecimal getValue() {
			throw new IllegalStateException();
		}

		@Override
		public IComponent getComponent() {
			return input;
		}
	}

	/**
	 * Chooses its input by the selection's stock quantities: none, one, several charges in one
	 * stock, several stocks with at most one charge each, or free text search for the rest.
	 */
	public static class StockQtySelectionFormElement extends AbstractFormElement<StockQtySelection> implements Enable, Indication {

		private final SwitchComponent component;
		private IComponent shownComponent;
		private Input<StockQty> comboBox;
		private Input<String> input;
		/**
		 * The last value passed to setValue, kept so setEnabled can re-render and getValue can
		 * look up entries.
		 */
		private StockQtySelection selection;
		/**
		 * Starts enabled; disabling hides the input without dropping the stored selection.
		 */
		private boolean enabled = true;
		
		public StockQtySelectionFormElement(StockQtySelection key) {
			super(key);
			component = Frontend.getInstance().createSwitchComponent();
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
		
		private void showComponent(IComponent shownComponent) {
			this.shownComponent = shownComponent;
			component.show(shownComponent);
		}

		@Override
		public void setValue(StockQtySelection selection) {
			this.selection = selection;
			// Disabled or without a selection, nothing is shown.
			if (!enabled || selection == null) {
				showComponent(null);
			} else {
				List<StockQty> values = selection.values != null ? selection.values : Collections.emptyList();
				// Item texts are regenerated on every call, on the StockQty objects of the
				// selection itself.
				values.forEach(sq -> sq.itemText = sq.createItemText());
				if (values.isEmpty()) {
					showComponent(Frontend.getInstance().createText("Nicht verfügbar"));
				} else if (values.size() == 1) {
					// A single stock quantity is shown as stock name and quantity, without an
					// input.
					IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());
					IComponent qtyText = Frontend.getInstance().createText(values.get(0).getQtyUnit());
					component.show(Frontend.getInstance().createHorizontalGroup(stockText, qtyText));
				} else if (!selection.moreThanOneStock()) {
					// All values are in one stock, so the combo box lists charges next to the
					// stock name.
					values.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
					shownComponent = comboBox = Frontend.getInstance().createComboBox(values, null, listener());
					comboBox.setValue(selection.selectedValue);
					IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());
					component.show(Frontend.getInstance().createHorizontalGroup(stockText, comboBox));
				} else if (!selection.moreThanOneChargeForStock()) {
					// Each stock has at most one charge, so the combo box lists stocks and the
					// charge of the chosen one is shown beside it.
					SwitchComponent chargeTextSwitchComponent = Frontend.getInstance().createSwitchComponent();
					// Updates the charge text first, then passes the change on to the form's
					// listener.
					InputComponentListener stockListener = source -> {
						StockQty stockQty = ((Input<StockQty>)source).getValue();
						IComponent chargeText = Frontend.getInstance().createText(stockQty != null ? stockQty.createItemTextFromCharge() : null);
						chargeTextSwitchComponent.show(chargeText);
						listener().changed(source);
					};
					shownComponent = comboBox = Frontend.getInstance().createComboBox(values, null, stockListener);
					comboBox.setValue(selection.selectedValue);
					component.show(Frontend.getInstance().createHorizontalGroup(comboBox, chargeTextSwitchComponent));
				} else {
					// Many stocks and charges: a text field with suggestions from search.
					input = Frontend.getInstance().createTextField(255, null, this::search, listener());
					if (selection.selectedValue != null) {
						input.setValue(selection.selectedValue.createSearchText());
					}
					LisheaneFrontend.setPlaceHolder(input, "Platz: Charge (Verfügbar)");
					showComponent(input);
				}
			}
		}
		
		/**
		 * A blank query suggests every entry; otherwise entries whose search text contains the
		 * query, as a case-sensitive match.
		 */
		private List<String> search(String query) {
			if (!StringUtils.isBlank(query)) {
				List<String> result = new ArrayList<>();
				for (StockQty s : selection.values) {
					String itemText = s.createSearchText();
					if (itemText.contains(query)) {
						result.add(itemText);
					}
				}
				return result;
			} else {
				return selection.values.stream().map(sq -> sq.createSearchText()).toList();
			}
		}

		/**
		 * One value is always the selected one; for a combo box its value is used, and for the
		 * text field the entry whose search text equals the typed text.
		 */
		@Override
		public StockQtySelection getValue() {
			if (selection.values.size() == 1) {
				return new StockQtySelection(selection.values.get(0), selection.values);
			} else if (shownComponent == comboBox) {
				return new StockQtySelection(comboBox.getValue(), selection.values);
			} else if (shownComponent == input) {
				for (StockQty s : selection.values) {
					String itemText = s.createSearchText();
					if (itemText.equals(input.getValue())) {
						return new StockQtySelection(s, selection.values);
					}
				}
				// Text matching no entry is wrapped as an invalid string in a new StockQty, not
				// dropped.
				StockQty stockQty = new StockQty();
				stockQty.itemText = InvalidValues.createInvalidString(input.getValue());
				return new StockQtySelection(stockQty, selection.values);
			}
			// Reached when neither the combo box nor the text field is the shown input.
			return new StockQtySelection(null, selection.values);
		}
		
		/**
		 * Messages go to the currently shown input; with nothing shown they are dropped.
		 */
		public void setValidationMessages(List<ValidationMessage> validationMessages, FormContent formContent) {
			if (shownComponent != null) {
				formContent.setValidationMessages(shownComponent, validationMessages.stream().map(vm -> vm.getFormattedText()).toList());
			}
		}

		public void setEnabled(boolean enabled) {
			// Re-renders with the stored selection only when the flag actually changes.
			if (this.enabled != enabled) {
				this.enabled = enabled;
				setValue(selection);
			}
		}
	}

	/**
	 * Money input wrapped in a lookup with actions; unlike ArticlePriceFormElement it always shows
	 * the lookup.
	 */
	public static class PriceFormElement extends MoneyFormElement {

		private final Input<String> lookup;

		public PriceFormElement(BigDecimal price, ActionGroup actionGroup) {
			super(price, true);
			this.lookup = Frontend.getInstance().createLookup((Input<String>) super.getComponent(), actionGroup);
			LisheaneFrontend.setCssClass(lookup, "lookupRight");
		}

		@Override
		public IComponent getComponent() {
			return lookup;
		}

	}
}
