/*
 * Repacks part of a package article's stock quantity into the first part article listed for it.
 * The editor starts from one row of a stock quantity view and copies its article, charge, stock
 * and quantity into an ExtractPackageEditModel. It reads the full article to get that part and its
 * quantity per package. The form derives the target quantity from the entered package count. Save
 * passes both sides to a repacking stock transaction.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.Calculation;
import lish.model.article.Article;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class ExtractPackageEditor extends Editor.SimpleEditor<ExtractPackageEditor.ExtractPackageEditModel> {

    private final StockQtyView stockQtyView;

    public ExtractPackageEditor(StockQtyView stockQtyView) {
        this.stockQtyView = stockQtyView;
    }

    @Override
    protected ExtractPackageEditModel createObject() {
        ExtractPackageEditModel editModel = new ExtractPackageEditModel();
        
        // The viewed row supplies article, charge and stock; the full article is read below
        // because only it carries the parts.
        StockQty stockQty = ViewUtils.viewed(stockQtyView);
        
        editModel.fromArticle = stockQty.article;
        editModel.articleCharge = stockQty.articleCharge;
        editModel.fromStock = stockQty.stock;
        // The target stock defaults to the source stock and can be changed in the form.
        editModel.toStock = editModel.fromStock;
        Article article = Backend.read(Article.class, stockQty.article.id);
        // Only the first part is used, so the article must have at least one part.
        editModel.toArticle = article.parts.get(0).part;
        editModel.partQty = article.parts.get(0).qty;
        // Kept as the upper bound for fromQty in validate.
        editModel.stockQty = stockQtyView.qty;
        return editModel;
    }

    @Override
    protected Form<ExtractPackageEditModel> createForm() {
        Form<ExtractPackageEditModel> form = new Form<>(3);
        form.line(Form.readonly(ExtractPackageEditModel.$.fromArticle.number), Form.readonly(ExtractPackageEditModel.$.fromArticle.name));
        // The charge line is shown only when the viewed row has a charge.
        if (stockQtyView.chargeId != null) {
            form.line(Form.readonly(ExtractPackageEditModel.$.articleCharge.charge));
        }
        form.line(Form.readonly(ExtractPackageEditModel.$.toArticle.number), Form.readonly(ExtractPackageEditModel.$.toArticle.name));
        form.line(ExtractPackageEditModel.$.fromQty, Form.readonly(ExtractPackageEditModel.$.partQty), Form.readonly(ExtractPackageEditModel.$.toQty));
        
        // Only active stocks of type stock or place can be chosen as the target.
        List<Stock.StockRef> stockPlaces = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.place);
        form.line(Form.readonly(ExtractPackageEditModel.$.fromStock.name), "", new ComboBoxFormElement<>(ExtractPackageEditModel.$.toStock, stockPlaces));
        
        // Recomputes toQty whenever fromQty changes: 2 packages with a partQty of 12 give a toQty
        // of 24.
        form.addDependency(ExtractPackageEditModel.$.fromQty, (qty, editModel) -> Calculation.multiply(qty, editModel.partQty), ExtractPackageEditModel.$.toQty);
        
        return form;
    }

    @Override
    protected ExtractPackageEditModel save(ExtractPackageEditModel editModel) {
        // Fills the from side with article, quantity, stock and charge, and the to side with the
        // part article, derived quantity and chosen stock, then executes it as one repacking
        // transaction.
        StockTrxTransaction trx = new StockTrxTransaction();
        trx.type = StockTrxType.repacking;
        trx.fromArticle = editModel.fromArticle;
        trx.fromQty = editModel.fromQty;
        trx.fromStock = editModel.fromStock;
        trx.articleCharge = editModel.articleCharge;
        
        trx.toArticle = editModel.toArticle;
        trx.toQty = editModel.toQty;
        trx.toStock = editModel.toStock;
        
        Backend.execute(trx);
        
        return null;
    }
    
    public static class ExtractPackageEditModel implements Validation {
        /**
         * Key object used to name the model's properties in the form, dependency and validation
         * messages.
         */
        public static final ExtractPackageEditModel $ = Keys.of(ExtractPackageEditModel.class);
        
        public Article.ArticleRef fromArticle;
        
        @NotEmpty
        public BigDecimal fromQty;
        
        public BigDecimal stockQty;
        
        public Stock.StockRef fromStock;
        
        public ArticleCharge articleCharge;
        
        public Article.ArticleRef toArticle;
        
        public BigDecimal toQty;
        
        @NotEmpty
        public Stock.StockRef toStock;
        
        public BigDecimal partQty;
        
        @Override
        public List<ValidationMessage> validate() {
            List<ValidationMessage> validationMessages = new ArrayList<>();
            // fromQty may range from 0 up to the available stockQty: with a stockQty of 5, 6 or -1
            // is flagged while 5 passes. An empty value is left to the NotEmpty annotation.
            if (fromQty != null && (fromQty.signum() < 0 || fromQty.compareTo(stockQty) > 0)) {
                validationMessages.add(Validation.createInvalidValidationMessage($.fromQty));
            }
            return validationMessages;
        }
    }
}
