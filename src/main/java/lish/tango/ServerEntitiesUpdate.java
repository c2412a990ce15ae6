/*
 * Carries a batch of entity data: two required header values and one list per entity type.
 * EntityJsonWriter.write(Object) recognises this exact class and converts it with completeEntities
 * true, so in its list branch lists of entities that carry an id are accepted and their elements
 * are converted property by property instead of raising an exception.
 */
package lish.tango;

import java.util.Collections;
import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.SalesCategory;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.article.Tariff;
import lish.model.article.VariantSchema;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.finance.Vat;
import lish.model.finance.VatValue;
import lish.model.person.Person;
import lish.model.person.PersonRelationType;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryCondition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;

import org.minimalj.model.annotation.NotEmpty;

public class ServerEntitiesUpdate {
	@NotEmpty
	public Boolean delta;
	/**
	 * Also required; as a Long it is written to JSON unchanged.
	 */
	@NotEmpty
	public Long sequence;
	
	/**
	 * Every list starts as the shared immutable Collections.emptyList(), so callers must assign a
	 * new list rather than add to it, and lists left empty are omitted by EntityJsonWriter.
	 */
	public List<Article> articleList = Collections.emptyList();
	public List<ArticleBase> articleBaseList = Collections.emptyList();
	public List<ArticleBrand> articleBrandList = Collections.emptyList();
	public List<ArticleGroup> articleGroupList = Collections.emptyList();
	public List<SalesCategory> salesCategoryList = Collections.emptyList();
	public List<SupplierAssortmentArticle> supplierAssortmentArticleList = Collections.emptyList();
	public List<Tariff> tariffList = Collections.emptyList();
	public List<VariantSchema> variantSchemaList = Collections.emptyList();
	public List<Salutation> salutationList = Collections.emptyList();
	public List<Title> titleList = Collections.emptyList();
	public List<Vat> vatList = Collections.emptyList();
	public List<VatValue> vatValueList = Collections.emptyList();
	public List<Person> personList = Collections.emptyList();
	public List<PersonRelationType> personRelationTypeList = Collections.emptyList();
	public List<Intake> intakeList = Collections.emptyList();
	public List<IntakePosition> intakePositionList = Collections.emptyList();
	public List<Purchase> purchaseList = Collections.emptyList();
	public List<PurchasePosition> purchasePositionList = Collections.emptyList();
	public List<Delivery> deliveryList = Collections.emptyList();
	public List<DeliveryCondition> deliveryConditionList = Collections.emptyList();
	public List<DeliveryPosition> deliveryPositionList = Collections.emptyList();
	public List<Sale> saleList = Collections.emptyList();
	public List<SalePosition> salePositionList = Collections.emptyList();
	
	/**
	 * The stock-related lists below follow the same empty default and the same rules as the lists
	 * above.
	 */
	public List<ArticleCharge> articleChargeList = Collections.emptyList();
	public List<Relocation> relocationList = Collections.emptyList();
	public List<RelocationPosition> relocationPositionList = Collections.emptyList();
	
	public List<Stock> stockList = Collections.emptyList();
	public List<StockQty> stockQtyList = Collections.emptyList();
	public List<StockTrx> stockTrxList = Collections.emptyList();
}
