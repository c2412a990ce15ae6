/*
 * Links an article to a supplier, read through SupplierView as a narrowed Person, with a minimum
 * quantity defaulting to one. Both render methods end in SupplierView.render, which shows a
 * company by name and anyone else as "name, firstName".
 */
package lish.model.article;

import java.math.BigDecimal;

import lish.model.person.Person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

public class ArticleSupplier implements Rendering {
    public static final ArticleSupplier $ = Keys.of(ArticleSupplier.class);

    @NotEmpty
    public SupplierView supplier;

    @Decimal(value=3, minDecimals=0)
    public BigDecimal minQty = BigDecimal.ONE;

    public static class SupplierView implements View<Person>, Rendering {
        public static final SupplierView $ = Keys.of(SupplierView.class);

        public Integer id;

        public String name;

        public String firstName;

        public Boolean isCompany;

        @Size(3)
        public String currency;

        public String getDisplayName() {
            if (Keys.isKeyObject(this)) {
                // On the $ key object, declares name, firstName and isCompany as the inputs of
                // displayName instead of computing it.
                return (String) Keys.methodOf(this, "displayName", name, firstName, isCompany);
            } else {
                return render();
            }
        }

        @Override
        public String render() {
            // A null isCompany is treated as not a company; an empty firstName drops the comma,
            // giving "Name" rather than "Name, ".
            if (Boolean.TRUE.equals(isCompany)) {
                return name;
            } else {
                return name + (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
            }
        }
    }

    @Override
    public CharSequence render() {
        return supplier.render();
    }
}
