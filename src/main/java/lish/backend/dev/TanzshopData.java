/*
 * Holds references to a fixed set of test entities for one tenant: settings, a department, brands,
 * article groups, article bases with their articles, stocks, a supplier, a customer and a
 * purchase. It has no logic of its own; the public fields stay null until assigned from outside.
 */
package lish.backend.dev;

import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.stock.Stock;

public class TanzshopData {
	/**
	 * Tenant number that this data set belongs to.
	 */
	public static final int TANZSHOP_TENANT = 7;

	
	public Settings settings;

	public Department repairCenter;
	
	/**
	 * Five brands, each in its own field.
	 */
	public ArticleBrand articleBrandBlocks;
	public ArticleBrand articleBrandMorinella;
	public ArticleBrand articleBrandCanpioza;
	public ArticleBrand articleBrandInterdance;
	public ArticleBrand articleBrandWaricard;
	
	/**
	 * Men's group followed by its two subgroups; the women's fields below mirror this layout.
	 */
	public ArticleGroup articleGroupHerren;
	public ArticleGroup articleGroupTanzkleiderHerren;
	public ArticleGroup articleGroupTanzschuheHerren;
	
	public ArticleGroup articleGroupDamen;
	public ArticleGroup articleGroupTanzkleiderDamen;
	public ArticleGroup articleGroupTanzschuheDamen;
	
	/**
	 * One sneaker base whose articles for sizes 39 to 42 follow, each also with a second article
	 * for the packaging unit.
	 */
	public ArticleBase articleBaseHerrenSneaker1;
	
	public Article articleHerrenSneaker1_39;
	public Article articleHerrenSneaker1_40;
	public Article articleHerrenSneaker1_41;
	public Article articleHerrenSneaker1_42;
	 
	// Aufsplittung Verpackungseinheit
	public Article articleHerrenSneaker1_39_Verpackungseinheit;
	public Article articleHerrenSneaker1_40_Verpackungseinheit;
	public Article articleHerrenSneaker1_41_Verpackungseinheit;
	public Article articleHerrenSneaker1_42_Verpackungseinheit;
	
	/**
	 * Shirt base with one article per size S, M and L.
	 */
	public ArticleBase articleBaseHerrenShirt;

	public Article articleHerrenShirtS;
	public Article articleHerrenShirtM;
	public Article articleHerrenShirtL;

	/**
	 * Each of the following bases has exactly one article field of its own.
	 */
	public ArticleBase articleBaseShoeLimitedEdition;
	public Article articleShoeLimitedEdition;

	public ArticleBase articleBaseShoeService;
	public Article articleShoeService;

	public ArticleBase articleBaseSet;
	public Article articleSet;
	
	/**
	 * Internal and external stocks, their intake stocks and two internal places.
	 */
	public Stock stockIntern;
	public Stock stockExtern;
	public Stock stockInternIntake;
	public Stock stockExternIntake;
	public Stock stockInternPlace1;
	public Stock stockInternPlace2;
	
	/**
	 * Two further stocks kept apart from the ones above.
	 */
	public Stock pickStock1;
	public Stock pickStock2;

	/**
	 * A single supplier, customer and purchase complete the set.
	 */
	public Person supplierAdlerschuhe;

	public Person customer1;

	public Purchase purchase1;

}
