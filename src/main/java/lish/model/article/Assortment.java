/*
 * Names a set of articles tied to a tariff, holding the stored article entries and a transient
 * allArticles list.
 */
package lish.model.article;

import java.util.ArrayList;
import java.util.List;

import lish.model.common.Code;

import org.minimalj.model.Keys;

public class Assortment extends Code {
    public static final Assortment $ = Keys.of(Assortment.class);

    public Integer id;

    public Tariff tariff;

    public final List<AssortmentArticle> articles = new ArrayList<>();

    public transient List<AssortmentArticle> allArticles = new ArrayList<>();
}
