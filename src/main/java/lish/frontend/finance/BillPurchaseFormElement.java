/*
 * Edits the purchases linked to a bill as a form element whose value is a list of BillPurchase, in
 * practice holding at most one entry that is edited. setValue stores the list and update rebuilds
 * the whole view into one switch component. That view is either a checkbox plus a hint text, or a
 * positions table for the first purchase. The checkbox listener and the selection dialogs change
 * the shared list in place with clear/add and set the shared mode before each rebuild. The row
 * factories build the position rows; for new purchases they link price, quantity and value so that
 * editing one updates the others.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.ExpenseImport;
import lish.backend.sync.ExpenseImport.ExpenseImportExtract;
import lish.frontend.article.ArticleCreator;
import lish.frontend.finance.BillCreator.BillCreatorType;
import lish.frontend.order.Calculation;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.order.Position;
import lish.model.order.Position.PositionArticle;
import lish.model.order.Position.PositionType;
import lish.model.purchase.Bill.BillPurchase;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.Frontend.TableActionListener;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.TableDialog;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

/**
 * The value is the caller's own list, not a copy: every clear, add and remove below changes the
 * list that getValue returns. Only index 0 is ever shown or edited.
 */
public class BillPurchaseFormElement extends AbstractFormElement<List<BillPurchase>> {
    /**
     * Created once and returned by getComponent, so the surrounding form keeps one component while
     * update swaps what it shows.
     */
    private final SwitchComponent switchComponent;
    private final FormElementConstraint constraint;
    private final BillCreator billCreator;

    private List<BillPurchase> billPurchases;
    /**
     * Null means no purchase positions are edited, so the checkbox is unchecked and only the hint
     * text is shown. Any non-null mode requires billPurchases to hold at least one entry, because
     * update reads index 0.
     */
    private BillPositionsMode mode = null;
    /**
     * Rebuilt on every update. It is kept as a field so the editor's cancel paths can uncheck it.
     */
    private Input<Boolean> createPositionsCheckBox;

    /**
     * Columns of the purchase selection dialogs: number, date, supplier name and value.
     */
    private static final Object[] columns = new Object[] {
        Purchase.$.number,
        Purchase.$.date,
        Purchase.$.supplier.name,
        Purchase.$.value
    };

    /**
     * The same size is passed as both constraint arguments. billCreator decides whether the
     * checkbox is shown and how wide the position rows are.
     */
    public BillPurchaseFormElement(List<BillPurchase> key, int size, BillCreator billCreator) {
        super(key);
        this.constraint = new FormElementConstraint(size, size);
        this.switchComponent = Frontend.getInstance().createSwitchComponent();
        this.billCreator = billCreator;
    }

    @Override
    public void setValue(List<BillPurchase> billPurchases) {
        // The reference is kept, not copied, so later in-place edits reach the caller's list.
        this.billPurchases = billPurchases;

        update();
    }

    /**
     * Passed to the new-purchase row factory as its change listener and run after rows are added.
     * It numbers the positions 1-based in list order, so three rows get 1, 2, 3 whatever their
     * earlier numbers were. It reads index 0, which is safe only in positions mode, where the list
     * has been filled.
     */
    private void positionsChanged() {
        Purchase purchase = billPurchases.get(0).purchase;
        for (int i = 0; i < purchase.positions.size(); i++) {
            purchase.positions.get(i).pos = i+1;
        }

        update();
    }

    /**
     * Rebuilds every child component from the current mode and list, so any change of state must
     * be followed by a call to this method to become visible.
     */
    private void update() {
        List<IComponent> components = new ArrayList<>();

        if (billCreator.billCreatorType != BillCreatorType.niuWithPositions) { // if type == niuWithPositions BillPurchases is directly filled with a position
            createPositionsCheckBox = Frontend.getInstance().createCheckBox(this::createPositionsListener, Resources.getString("Bill.purchases.createPositions"));
            // Derives the checked state from mode, so a rebuild keeps the box checked while
            // positions are being edited.
            createPositionsCheckBox.setValue(mode != null);
            components.add(createPositionsCheckBox);
        } else {
            // With this creator type there is no checkbox to switch modes, so positions mode is
            // forced. The caller must already have put one BillPurchase into the list, because
            // index 0 is read next.
            mode = BillPositionsMode.positions;
        }

        if (mode != null) {
            // Only the first BillPurchase is shown. An empty list would throw here, so no caller
            // may leave mode set while the list is empty.
            BillPurchase billPurchase = billPurchases.get(0);
            LisheaneForm<Purchase> form = new LisheaneForm<>(true, 18, 20);
            // Edits inside the positions table are reported as a change of this whole element.
            form.setChangeListener(f -> fireChange());

            PositionFormFactory<Purchase, PurchasePosition> positionFormFactory = null;
            if (mode == BillPositionsMode.positions) {
                // Editable rows bound to the new purchase. Added rows go through positionsChanged,
                // so they are renumbered before the rebuild.
                positionFormFactory = new BillNewPurchasePositionFormFactory(billPurchase.purchase, this::positionsChanged);
            } else if (mode == BillPositionsMode.purchase) {
                // Rows of an existing purchase, laid out mostly as read-only text. Changes only
                // trigger a rebuild, without renumbering.
                positionFormFactory = new BillExistingPurchasePositionFormFactory(this::update);
            } else if (mode == BillPositionsMode.purchases) {
                
            }
            
            TableFormElement<PurchasePosition> positionsFormElement = new TableFormElement<>(
                    Purchase.$.positions,
                    positionFormFactory,
                    true);
            form.line(positionsFormElement);
            // The form object is set only after the table line has been added, so the element is
            // bound to this purchase's positions.
            form.setObject(billPurchase.purchase);
            components.add(form.getContent());
        } else {
            // Hint text from the resource bundle, shown while no positions are edited.
            components.add(Frontend.getInstance().createText(Resources.getString("BillPurchaseFormElement.text")));
        }
        IComponent verticalGroup = Frontend.getInstance().createVerticalGroup(components.toArray(new IComponent[0]));
        // Replaces whatever the switch component showed before, which also discards the previous
        // checkbox and form.
        switchComponent.show(verticalGroup);
    }

    /**
     * The cast holds because this listener is only registered on the checkbox created in update.
     * Checking the box replaces the list contents with one new BillPurchase. For an import creator
     * that already has an extract, its purchase comes from mapping that extract; otherwise it gets
     * a first empty position. Unchecking the box empties the list and clears mode.
     */
    public void createPositionsListener(IComponent component) {
        Input<Boolean> createPositionsCheckBox = (Input<Boolean>) component;
        Boolean createPositions = createPositionsCheckBox.getValue();
        if (createPositions) {
            BillPurchase billPurchase = new BillPurchase();
            if (billCreator instanceof BillImportCreator) {
                BillImportCreator billImportCreator = (BillImportCreator) billCreator;
                if (billImportCreator.expenseImportExtract != null) {
                    billPurchase.purchase = billImportCreator.expenseImportExtract.map();
                } else {
                    billPurchase.createFirstPurchasePosition();
                }
            } else {
                billPurchase.createFirstPurchasePosition();
            }
            // Clear before add keeps exactly one entry, which is what update's get(0) relies on.
            billPurchases.clear();
            billPurchases.add(billPurchase);

            mode = BillPositionsMode.positions;
        } else {
            // After this, getValue returns an empty list, so the bill carries no purchase.
            billPurchases.clear();
            mode = null;
        }

        update();
    }

    @Override
    public List<BillPurchase> getValue() {
        return billPurchases;
    }

    @Override
    public IComponent getComponent() {
        return switchComponent;
    }

    public FormElementConstraint getConstraint() {
        return constraint;
    }

    /**
     * positions edits a new purchase row by row; purchase shows a purchase chosen from the stored
     * ones.
     */
    public enum BillPositionsMode {
        positions, purchase, purchases;
    }

    /**
     * Edit model of the mode chooser. The ocr flag is visible only in positions mode and enabled
     * only while ExpenseImport reports a Gemini API key. The extract field holds a result of that
     * import.
     */
    public static class BillPurchaseFormElementModeEditorEditModel {
        public static final BillPurchaseFormElementModeEditorEditModel $ = Keys.of(BillPurchaseFormElementModeEditorEditModel.class);

        @NotEmpty
        public BillPositionsMode mode = BillPositionsMode.positions;
        
        @Visible("isPositionsMode")
        @Enabled("hasGeminiApiKey")
        public Boolean ocr = false;
        public ExpenseImportExtract extract;

        public boolean isPositionsMode() {
            return mode == BillPositionsMode.positions;
        }

        public boolean hasGeminiApiKey() {
            return ExpenseImport.hasGeminiApiKey();
        }
    }

    /**
     * Asks for a mode and, for import creators, whether OCR is used. save fills the list for
     * positions mode. finished then either applies the mode or opens a purchase selection dialog.
     * Both cancel paths uncheck the checkbox.
     */
    @Deprecated
    private class BillPurchaseFormElementModeEditor extends Editor.SimpleEditor<BillPurchaseFormElementModeEditorEditModel> {
        private TableDialog<Purchase> dialog;

        @Override
        protected BillPurchaseFormElementModeEditorEditModel createObject() {
            BillPurchaseFormElementModeEditorEditModel editModel = new BillPurchaseFormElementModeEditorEditModel();
            // OCR starts switched on for import creators whenever a key exists, and off for every
            // other creator.
            if (billCreator instanceof BillImportCreator) {
                editModel.ocr = ExpenseImport.hasGeminiApiKey();
            }
            return editModel;
        }

        protected Form<BillPurchaseFormElementModeEditorEditModel> createForm() {
            Form<BillPurchaseFormElementModeEditorEditModel> form = new Form<>(true, 1, 200);
            // Only positions and purchase are offered as choices. The anonymous subclass fixes the
            // constraint to 3 by 3 and the CSS class stacks the radio buttons vertically.
            RadioButtonsFormElement mode = new RadioButtonsFormElement<>(BillPurchaseFormElementModeEditorEditModel.$.mode, BillPositionsMode.positions, BillPositionsMode.purchase) {
                public FormElementConstraint getConstraint() {
                    return new FormElementConstraint(3, 3);
                }
            };
            LisheaneFrontend.setCssClass(mode.getComponent(), "radioVertical");
            form.line(mode);
            // The ocr checkbox is added only for import creators, the same condition as in
            // createObject.
            if (billCreator instanceof BillImportCreator) {
                form.line(BillPurchaseFormElementModeEditorEditModel.$.ocr);
            }
            return form;
        }

        @Override
        protected BillPurchaseFormElementModeEditorEditModel save(BillPurchaseFormElementModeEditorEditModel editModel) {
            if (editModel.mode == BillPositionsMode.positions) {
                BillPurchase billPurchase = new BillPurchase();

                // The extract is computed from the creator's file only once and stored on the
                // creator. A later save, or the checkbox listener, maps the stored extract instead
                // of extracting again.
                if (editModel.ocr && billCreator instanceof BillImportCreator) {
                    BillImportCreator billImportCreator = (BillImportCreator) billCreator;
                    if (billImportCreator.expenseImportExtract == null) {
                        billImportCreator.expenseImportExtract = ExpenseImportExtract.extract(billImportCreator.file);
                    }
                    billPurchase.purchase = billImportCreator.expenseImportExtract.map();
                } else {
                    billPurchase.createFirstPurchasePosition();
                }
                // Same one-entry rule as in the checkbox listener. In purchase mode the list is
                // left untouched until a row is picked in the dialog.
                billPurchases.clear();
                billPurchases.add(billPurchase);
            }
            return editModel;
        }

        @Override
        protected void finished(BillPurchaseFormElementModeEditorEditModel result) {
            // These modes need a stored purchase, so a selection dialog opens; cancelling it also
            // unchecks the checkbox.
            if (result.mode == BillPositionsMode.purchase || result.mode == BillPositionsMode.purchases) {
                dialog = new TableDialog<Purchase>(load(), "Einkauf auswählen", columns, false, new SearchDialogActionListener(), List.of()) {
                    @Override
                    protected void cancel() {
                        super.cancel();
                        createPositionsCheckBox.setValue(false);
                    }
                };
                Frontend.showDialog(dialog);
            } else {
                // Positions mode needs no further choice, because save has already filled the
                // list.
                mode = result.mode;
                update();
            }
        }

        @Override
        protected void cancel() {
            super.cancel();
            createPositionsCheckBox.setValue(false);
        }

        protected List<Purchase> load() {
            return Backend.find(Purchase.class, By.all());
        }

        private class SearchDialogActionListener implements TableActionListener<Purchase> {
            @Override
            public void action(Purchase purchase) {
                Frontend.closeDialog(dialog);

                // The mode is read from the editor's object only now, so it is still null while
                // the dialog is open.
                mode = getObject().mode;

                // Only purchase mode replaces the list with the chosen purchase. Any other mode
                // just rebuilds.
                if (mode == BillPositionsMode.purchase) {
                    BillPurchase billPurchase = new BillPurchase();
                    billPurchase.purchase = purchase;
                    billPurchases.clear();
                    billPurchases.add(billPurchase);
                }

                update();
            }
        }
    }

    /**
     * Shows a purchase number in a non-editable text field wrapped in a lookup whose menu is the
     * given action group. The caption comes from the resource key "position".
     */
    public class PurchaseNumberFormElement extends AbstractFormElement<String> {
        private final Input<String> input;
        private final Input<String> lookup;

        public PurchaseNumberFormElement(String key, ActionGroup actionGroup) {
            super(key);
            input = Frontend.getInstance().createTextField(255, null, null, null);
            input.setEditable(false);
            lookup = Frontend.getInstance().createLookup(input, actionGroup);
        }

        public String getCaption() {
            return Resources.getString("position");
        }

        @Override
        public void setValue(String number) {
            input.setValue(number);
        }

        @Override
        public String getValue() {
            throw new IllegalStateException();
        }

        @Override
        public IComponent getComponent() {
            return lookup;
        }
    }

    /**
     * Lists every stored purchase in a dialog. The row picked is appended to the value, which is
     * then rebuilt and reported as a change before the dialog closes.
     */
    private class LookupBillPurchaseAction extends Action {
        private TableDialog<Purchase> dialog;

        public LookupBillPurchaseAction() {
            super("Bestehenden Einkauf verwenden...");
        }

        @Override
        public void run() {
            dialog = new TableDialog<Purchase>(load(), "Einkauf auswählen", columns, false, new SearchDialogActionListener(), List.of());

            Frontend.showDialog(dialog);
        }

        protected List<Purchase> load() {
            return Backend.find(Purchase.class, By.all());
        }

        private class SearchDialogActionListener implements TableActionListener<Purchase> {
            @Override
            public void action(Purchase purchase) {
                BillPurchase billPurchase = new BillPurchase();
                billPurchase.purchase = purchase;
                // Appends instead of replacing, so the list can grow past one entry while update
                // still edits only index 0.
                billPurchases.add(billPurchase);
                // Passing the same list back through setValue is how the view is rebuilt.
                setValue(billPurchases);
                fireChange();

                Frontend.closeDialog(dialog);
            }
        }
    }

    /**
     * Removes the given entry via List.remove, which matches by equals, then rebuilds and reports
     * the change.
     */
    private class RemoveBillPurchaseAction extends Action {
        private final BillPurchase billPurchase;

        public RemoveBillPurchaseAction(BillPurchase billPurchase) {
            super("Einkauf entfernen");
            this.billPurchase = billPurchase;
        }

        @Override
        public void run() {
            billPurchases.remove(billPurchase);
            setValue(billPurchases);
            fireChange();
        }
    }

    /**
     * Rows of an existing purchase. Apart from qtyIntake, every cell is a text element. Widths add
     * up to 2+2+8+2+2+2 = 18, matching the form width of 18. Non-article rows put empty strings in
     * the article-only cells so the columns stay aligned.
     */
    private class BillExistingPurchasePositionFormFactory extends PositionFormFactory<Purchase, PurchasePosition> {
        public BillExistingPurchasePositionFormFactory(Runnable positionsChangeListener) {
            super(positionsChangeListener, PurchasePosition.$, false);
        }

        @Override
        public Form<PurchasePosition> createForm(boolean editable) {
            return new LisheaneForm<>(true, 18, 20);
        }

        @Override
        public Form<PurchasePosition> create(PurchasePosition rowPosition, int row, boolean editable) {
            Form<PurchasePosition> form = createForm(editable);

            boolean article = rowPosition.type == PositionType.article;

            // Captions are drawn only for row 0, so the header appears once above the table.
            form.setIgnoreCaption(row > 0);

            FormElementList elements = new FormElementList();
            elements.add(new TextFormElement($.getPositionText()), 2);

            if (article) {
                elements.add(new TextFormElement($.article.number), 2);
            } else {
                elements.add("", 2);
            }

            elements.add(new TextFormElement($.text), 8);
            elements.add(new TextFormElement($.qty), 2);

            if (article) {
                // Added by key rather than wrapped in a TextFormElement, unlike the other cells of
                // this row.
                elements.add($.qtyIntake, 2);
                elements.add(LisheaneForm.moneyRight($.getDisplayValue()), 2);
            } else {
                elements.add("", 2);
                elements.add("", 2);
            }

            form.line(elements.toArray());

            return form;
        }
    }

    /**
     * Rows of a new purchase. Import creators use a total width of 18, all others 24. Article rows
     * use 2 + text (8 or 14) + price 2 + qty 2 + intake 2 + value 2. Other rows use 2 + text (10
     * or 16) + 2 + 2 + 2. Both come to 18 or 24.
     */
    private class BillNewPurchasePositionFormFactory extends PositionFormFactory<Purchase, PurchasePosition> {
        private final Purchase purchase;

        public BillNewPurchasePositionFormFactory(Purchase purchase, Runnable positionsChangeListener) {
            super(positionsChangeListener, PurchasePosition.$, false);
            this.purchase = purchase;
        }

        @Override
        public Form<PurchasePosition> createForm(boolean editable) {
            return new LisheaneForm<>(true, billCreator.billCreatorType == BillCreatorType.imprt ? 18 : 24, 20);
        }

        @Override
        public Form<PurchasePosition> create(PurchasePosition rowPosition, int row, boolean editable) {
            Form<PurchasePosition> form = createForm(editable);

            boolean article = rowPosition.type == PositionType.article;

            form.setIgnoreCaption(row > 0);

            FormElementList elements = new FormElementList();

            if (article) {
                elements.add(new PurchasePositionArticleFormElement($.article, rowPosition), 2);
                // When an article is chosen, its number, name and purchase price are copied into
                // the position. With a null article the number is cleared but text and price keep
                // their values.
                form.addDependency($.article, (a, position) -> {
                    PositionArticle positionArticle = (PositionArticle) a;
                    return positionArticle != null ? positionArticle.number : null;
                }, $.number);
                form.addDependency($.article, (a, position) -> {
                    PositionArticle positionArticle = (PositionArticle) a;
                    return positionArticle != null ? positionArticle.name : position.text;
                }, $.text);
                form.addDependency($.article, (a, position) -> {
                    PositionArticle positionArticle = (PositionArticle) a;
                    return positionArticle != null ? positionArticle.purchasePrice : position.price;
                }, $.price);
                // Intake defaults to the ordered quantity while intake is invalid. A valid intake
                // is kept.
                form.addDependency($.article, (a, position) -> {
                    PurchasePosition purchasePosition = (PurchasePosition) position;
                    return !InvalidValues.isValid(purchasePosition.qtyIntake) ? purchasePosition.qty : purchasePosition.qtyIntake;
                }, $.qtyIntake);
            } else {
                elements.add("", 2);
            }

            StringFormElement text = new StringFormElement($.text, 1);
            if (article) {
                elements.add(text, billCreator.billCreatorType == BillCreatorType.imprt ? 8 : 14);
                elements.add($.price, 2);
            } else {
                elements.add(text, billCreator.billCreatorType == BillCreatorType.imprt ? 10 : 16);
            }

            elements.add($.qty, 2);

            if (article) {
                elements.add($.qtyIntake, 2);
                elements.add($.value, 2);

                // Price to value: a recalculation from the new price and the current qty happens
                // only if the price is valid and not empty and qty is valid. Otherwise value keeps
                // its current content, so clearing the price never wipes an entered value.
                form.addDependency($.price, (price, position) -> {
                    BigDecimal priceValue = (BigDecimal) price;
                    PurchasePosition purchasePosition = (PurchasePosition) position;
                    return InvalidValues.isValid(priceValue) && !EmptyObjects.isEmpty(priceValue) && InvalidValues.isValid(purchasePosition.qty) ? Calculation.multiply(priceValue, purchasePosition.qty) : purchasePosition.value;
                }, $.value);
                // Quantity to value: the value is recomputed from the current price and the new
                // qty when both are valid, otherwise the value is kept.
                form.addDependency($.qty, (qty, position) -> {
                    BigDecimal qtyValue = (BigDecimal) qty;
                    PurchasePosition purchasePosition = (PurchasePosition) position;
                    return InvalidValues.isValid(purchasePosition.price) && InvalidValues.isValid(qtyValue) ? Calculation.multiply(purchasePosition.price, qtyValue) : purchasePosition.value;
                }, $.value);
                
                // Entering a value while qty is invalid sets qty to 1. Example: typing a value of
                // 30 into a fresh row sets qty to 1 and leaves an existing qty alone.
                form.addDependency($.value, (value, position) -> {
                    BigDecimal valueValue = (BigDecimal) value;
                    PurchasePosition purchasePosition = (PurchasePosition) position;
                    return (InvalidValues.isValid(valueValue) && !InvalidValues.isValid(purchasePosition.qty)) ? BigDecimal.ONE : purchasePosition.qty;
                }, $.qty);

                // Value to price: divides value by qty when qty is valid and not empty. Otherwise
                // the price becomes the value itself, which matches the qty of 1 set above. An
                // invalid value keeps the current price.
                form.addDependency($.value, (value, position) -> {
                    BigDecimal valueValue = (BigDecimal) value;
                    PurchasePosition purchasePosition = (PurchasePosition) position;
                    return InvalidValues.isValid(valueValue) ? (InvalidValues.isValid(purchasePosition.qty) && !EmptyObjects.isEmpty(purchasePosition.qty) ? Calculation.divide(valueValue, purchasePosition.qty) : valueValue) : purchasePosition.price;
                }, $.price);
            } else {
                elements.add("", 2);
                elements.add("", 2);
            }

            form.line(elements.toArray());

            return form;
        }

        @Override
        public IComponent createFooter() {
            return TableRowFormFactory.createFooter(List.of(new AddPositionAction()), 6, 100);
        }

        /**
         * Appends a new article position tied to the purchase, using the purchase's default VAT
         * percent. It then runs the listener, which in this element is positionsChanged, so the
         * row is renumbered and the table rebuilt.
         */
        protected class AddPositionAction extends Action {
            @Override
            public void run() {
                PurchasePosition newPosition = new PurchasePosition();
                newPosition.setOrder(purchase);
                // create new position of type article
                newPosition.type = PositionType.article;
                newPosition.vatPercent = purchase.getDefaultVatPercent();
                // add new position to a list of positions
                List<PurchasePosition> positions = purchase.positions;
                Position.addPosition(positions, newPosition);
                positionsChangeListener.run();
            }
        }

        /**
         * Article cell of a new-purchase row. Its menu lets the user pick an article, create an
         * article or a service, or delete this row's position.
         */
        public class PurchasePositionArticleFormElement extends PositionArticleFormElement {
            private final PurchasePosition position;
            
            public PurchasePositionArticleFormElement(PositionArticle key, PurchasePosition position) {
                super(key);
                this.position = position;
            }

            protected ActionGroup createActionGroup() {
                ActionGroup actionGroup = new ActionGroup(null);
                actionGroup.add(new Action("Artikel auswählen") {
                    @Override
                    public void run() {
                        lookup();
                    }
                });
                actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.article));
                actionGroup.add(new BillPositionTypeNewArticleAction(ArticleType.service));
                actionGroup.add(new DeletePositionAction(position));
                return actionGroup;
            }
            
            /**
             * Left empty so no CSS class is applied to the cell, and no placeholder is shown.
             */
            @Override
            protected void setCssClass(IComponent component) {
            }

            @Override
            protected String getPlaceholer() {
                return null;
            }
            
            /**
             * Creates an article for this position, reads it back from the backend as a
             * PositionArticle by its id and stores that as the cell's value, the same type that
             * picking an existing article yields.
             */
            private class BillPositionTypeNewArticleAction extends Action {
                private final ArticleType articleType;

                public BillPositionTypeNewArticleAction(ArticleType articleType) {
                    // The caption is the enum's display text followed by " erstellen".
                    super(EnumUtils.getText(articleType) + " erstellen");
                    this.articleType = articleType;
                }

                @Override
                public void run() {
                    new ArticleCreator(position, articleType).run(article -> {
                        PositionArticle positionArticle = Backend.read(PositionArticle.class, article.articleId);
                        setValueInternal(positionArticle);
                    });
                }
            }
        }
    }
}
