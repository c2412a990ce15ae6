/*
 * Header of an imported supplier catalog: the supplying person plus catalog name, version,
 * timestamp and currency, whose @Comment annotations name the BMEcat elements they hold.
 * SupplierAssortmentArticle rows point back to it.
 */
package lish.model.article;

import java.time.LocalDateTime;

import lish.model.common.Dbo;
import lish.model.person.Person;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Importiere Kataloge von Lieferanten")
public class SupplierAssortment extends Dbo {

    public static final SupplierAssortment $ = Keys.of(SupplierAssortment.class);

    public Integer id;

    @NotEmpty
    public Person supplier;

    @Size(100)
    @Comment("BmeCat: CATALOG_NAME")
    public String name;

    @Size(7)
    @Comment("BmeCat: CATALOG_VERSION, Format laut Xml-Schema: xxx.yyy")
    public String catalogVersion;
    
    @Comment("BmeCat: DATETIME")
    public LocalDateTime dateTime;
    
    @Size(3)
    @Comment("BmeCat: CURRENCY")
    public String currency;
}
