/*
 * Imports an expense document, a receipt or bill given as PDF or image, into the bill workflow.
 * imprt can send the file to the Gemini model, which answers with JSON matching the
 * ExpenseImportExtract schema. The parsed extract goes to BillImportCreator together with the
 * file; it is null when OCR is off or failed. The extract offers mappings onto a Bill, a Purchase
 * and, through its supplier part, a Person, and on the way removeDefault turns placeholder strings
 * into null. extractPreview separately produces a PNG preview, and the API key comes from the
 * tenant settings or the configuration.
 */
package lish.backend.sync;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.request.ResponseFormatType;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.request.json.JsonSchemaElementHelper;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.model.output.structured.Description;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import lish.frontend.finance.BillImportCreator;
import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.tango.EntityJsonReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

public class ExpenseImport implements FileImport {
    private static final Logger logger = Logger.getLogger(ExpenseImport.class.getName());

    @Override
    public CharSequence render() {
        return "Ausgabe";
    }

    @Override
    public int relevance(String name, String firstLine) {
        // Scores how well a file fits this importer by adding points: 10 for a .jpg or .pdf ending
        // (checked case-sensitively), 80 for a bill or receipt word in the lower-cased name, and
        // 60 for scan. For example, Rechnung_scan.pdf gives 10 + 80 + 60 = 150, while RECHNUNG.PDF
        // gets only 80.
        int relevance = 0;
        if (name.endsWith(".jpg") || name.endsWith(".pdf")) {
            relevance += 10;
        }
        String nameLowerCase = name.toLowerCase();
        if (nameLowerCase.contains("rechnung") || nameLowerCase.contains("quittung") || nameLowerCase.contains("invoice") || nameLowerCase.contains("bill")) {
            relevance += 80;
        }
        if (nameLowerCase.contains("scan")) {
            relevance += 60;
        }
        return relevance;
    }

    /**
     * Off by default; while false, imprt makes no AI call and passes a null extract.
     */
    private boolean ocr;

    @Override
    public boolean ocrPossible() {
        // OCR is offered only when a Gemini API key is found in the settings or the configuration.
        return hasGeminiApiKey();
    }

    @Override
    public void setOcr(boolean ocr) {
        this.ocr = ocr;
    }

    @Override
    public void imprt(Frontend.NamedFile file) {
        // Stays null unless OCR was switched on; extract also yields null on any failure, so
        // BillImportCreator gets either a parsed extract or null.
        ExpenseImportExtract expenseImportExtract = null;
        if (ocr) {
            expenseImportExtract = ExpenseImportExtract.extract(file);
        }
        new BillImportCreator(file, expenseImportExtract).run();
    }

    /**
     * Returns PNG bytes of a preview no larger than previewSize in either dimension. It returns
     * null for unsupported endings (checked case-sensitively) or on any failure, which is only
     * printed. A PDF renders its first page at 72 DPI.
     */
    public static byte[] extractPreview(Frontend.NamedFile file, int previewSize) {
        BufferedImage image = null;
        PDDocument document = null;
        try {
            if (file.name.endsWith(".pdf")) {
                document = PDDocument.load(file.content);
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                image = pdfRenderer.renderImageWithDPI(0, 72);
            } else if (file.name.endsWith(".png") || file.name.endsWith(".jpg") || file.name.endsWith(".jpeg")) {
                image = ImageIO.read(file.getInputStream());
            }
            // Defaults to the original image, which is written unchanged in its own color model
            // when it already fits.
            BufferedImage scaledImage = image;
            if (image != null) {
                boolean scale = false;
                double width = image.getWidth();
                double height = image.getHeight();

                // Fits the width first, then the height, keeping the aspect ratio: 1000 x 500 with
                // previewSize 200 becomes 200 x 100. 300 x 900 becomes 200 x 600, then 66.7 x 200,
                // truncated to 66 x 200.
                if (width > previewSize) {
                    height *= previewSize / width;
                    width = previewSize;
                    scale = true;
                }
                if (height > previewSize) {
                    width *= previewSize / height;
                    height = previewSize;
                    scale = true;
                }
                if (scale) {
                    // Only the scaled copy is grayscale; the original is stretched into the new
                    // bounds.
                    scaledImage = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_BYTE_GRAY);
                    Graphics g = scaledImage.getGraphics();
                    g.drawImage(image, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
                    g.dispose();
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(scaledImage, "png", baos);
                return baos.toByteArray();
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            // Closes the PDF on every path, including after an exception, so the PDFBox document
            // is released.
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public static class ExpenseImportExtract {

        public LocalDate date;

        @Description("true für eine Quittung (Bestätigung für Zahlung), false für eine Rechnung (Aufforderung zur Zahlung)")
        public Boolean paid;
        public LocalDate dueDate;

        public ExpenseImportExtractSupplier supplier;

        public String currency;
        public String email;
        public BigDecimal value;

        public List<ExpenseImportExtractVat> vats;

        public List<ExpenseImportPosition> positions;

        /**
         * Liest die Daten der Datei über das AI-Modell als JSON-Ausgabe der Klasse <code>ExpenseImportExtract</code> aus.
         */
        public static ExpenseImportExtract extract(Frontend.NamedFile file) {
            // The schema is derived from this class, so the answer can be read straight back into
            // it.
            ResponseFormat responseFormat = ResponseFormat.builder()
                    .type(ResponseFormatType.JSON)
                    .jsonSchema(JsonSchema.builder()
                            .rootElement(JsonSchemaElementHelper.jsonSchemaElementFrom(ExpenseImportExtract.class))
                            .build())
                    .build();

            // A new client is built on each call with the current key, and the model name is fixed
            // here.
            GoogleAiGeminiChatModel gemini = GoogleAiGeminiChatModel.builder()
                    .apiKey(ExpenseImport.getGeminiApiKey())
                    .modelName("gemini-1.5-flash")
                    .responseFormat(responseFormat)
                    .build();

            TextContent question = new TextContent("Lese aus dieser Quittung die Daten als json heraus");
            try {
                String base64image = Base64.getEncoder().encodeToString(file.content);
                // Only .pdf is sent as PDF; every other file, including PNG, is labelled
                // image/jpg.
                String mimeType = file.name.endsWith(".pdf")?"application/pdf":"image/jpg";
                ImageContent image = new ImageContent(base64image, mimeType);
                UserMessage chatMessage = new UserMessage(question, image);
                // The whole message, including the base64 content, is logged only at the finest
                // level.
                logger.finest(chatMessage.toString());
                ChatResponse response = gemini.chat(chatMessage);
                logger.fine(response.aiMessage().text());
                return EntityJsonReader.read(ExpenseImportExtract.class, response.aiMessage().text());
            } catch (Exception x) {
                logger.log(Level.SEVERE, "Auslesen per AI fehlgeschlagen", x);
                return null;
            }
        }

        /**
         * Copies the extract onto an existing bill; values that fail the checks below leave the
         * bill's own value in place.
         */
        public void mapTo(Bill bill) {
            bill.date = date;
            // The due date is taken only when it is valid and differs from the document date, so
            // an equal due date leaves the bill's due date as it was.
            if (InvalidValues.isValid(dueDate) && !dueDate.equals(date)) {
                bill.dueDate = dueDate;
            }
            // Only an explicit true marks the bill as paid; false or null leave the status
            // unchanged.
            if (Boolean.TRUE.equals(paid)) {
                bill.status = Invoice.InvoiceStatus.paid;
            }
            bill.value = value;
            // A currency code that is not among the active currencies is ignored, and the bill
            // keeps its currency.
            if (Settings.get().getActiveCurrencies().contains(currency)) {
                bill.currency = currency;
            }
            bill.email = removeDefault(email);

            // Looks for an active supplier first by VAT number, then by phone. Each lookup fetches
            // at most two rows and accepts only a single hit, so no match or an ambiguous match
            // leaves the supplier unset.
            if (supplier != null) {
                Person existingSupplier = null;
                if (!StringUtils.isBlank(supplier.mwst)) {
                    List<Person> persons = Backend.find(Person.class, Person.$.active().and(By.field(Person.$.mwst, supplier.mwst)).limit(2));
                    if (persons.size() == 1) {
                        existingSupplier = persons.get(0);
                    }
                }
                if (existingSupplier == null && !StringUtils.isBlank(supplier.phone)) {
                    List<Person> persons = Backend.find(Person.class, Person.$.active().and(By.field(Person.$.phone, supplier.phone)).limit(2));
                    if (persons.size() == 1) {
                        existingSupplier = persons.get(0);
                    }
                }

                if (existingSupplier != null) {
                    // The bill references the supplier through a PersonView and copies its address
                    // as one rendered line.
                    bill.supplier = ViewUtils.view(existingSupplier, new PersonView());
                    bill.address = existingSupplier.address.renderAsLine();
                }
            }

            // Each VAT entry becomes one total position. With vat included, value 107.70 and vat
            // 7.70 give 100.00 excluding and 107.70 including VAT. Without it, value 100.00 and
            // vat 7.70 give the same two amounts.
            if (vats != null && !vats.isEmpty()) {
                for (ExpenseImportExtractVat vat : vats) {
                    BillTotalPosition position = new BillTotalPosition();
                    position.bill = bill;
                    if (Boolean.TRUE.equals(vat.vatIncluded)) {
                        position.valueExclVat = Calculation.add(vat.value, Calculation.negate(vat.vat));
                        position.valueInclVat = vat.value;
                    } else {
                        position.valueExclVat = vat.value;
                        position.valueInclVat = Calculation.add(vat.value, vat.vat);
                    }
                    position.vatPercent = vat.taxRate;
                    bill.totalPositions.add(position);
                }
            } else {
                // Without a VAT breakdown, the bill sets up its default total position itself.
                bill.initTotalPosition();
            }
        }

        /**
         * Builds a new closed purchase from the extracted line items, numbering positions from 1
         * in the order the model listed them; a null list adds no positions.
         */
        public Purchase map() {
            Purchase purchase = new Purchase();
            purchase.status = Purchase.PurchaseStatus.closed;
            purchase.init();
            int pos = 1;
            if (positions != null) {
                for (ExpenseImportPosition extractPosition : positions) {
                    PurchasePosition position = new PurchasePosition();
                    // Anything other than articlePosition, including a null type, becomes a text
                    // position.
                    if (extractPosition.type == ExpenseImportPosition.ExpenseImportPositionType.articlePosition) {
                        position.type = Position.PositionType.article;
                    } else {
                        position.type = Position.PositionType.text;
                    }
                    // A missing quantity defaults to 1. The price is the line value divided by the
                    // quantity, so value 30 and quantity 3 give price 10.
                    position.qty = !EmptyObjects.isEmpty(extractPosition.quantity) ? extractPosition.quantity : BigDecimal.ONE;
                    position.text = extractPosition.text;
                    position.vatPercent = extractPosition.vatPercent;
                    position.price = Calculation.divide(extractPosition.value, position.qty);
                    position.value = extractPosition.value;
                    position.pos = pos++;
                    position.purchase = purchase;
                    purchase.positions.add(position);
                }
            }
            return purchase;
        }
    }

    /**
     * Supplier data as the model reads it from the document; mapTo turns it into a Person.
     */
    public static class ExpenseImportExtractSupplier {
        @Description("Bei natürlicher Person: false, bei Firma: true") public Boolean isCompany;
        @Description("Bei natürlicher Person: Nachname, bei Firma: Firmenname") public String name;
        public String salutation;
        public String title;
        public String firstName;

        public String phone;
        public String email;
        @Description("MwSt-Nummer")
        public String mwst;

        @Description("Namen in der Adresse. Strasse soll hier nicht vorkommen, dafür gibt es eigenes Feld. Maximal 4 Linien")
        public String addressNames;
        public String street;
        @Description("2 Buchstaben, ISO-Code") public String country;
        public String zip;
        public String city;

        /**
         * Fills a person from the extract and turns placeholder strings into null via
         * removeDefault. The name is also case-normalized, and the address names fall back to that
         * name when empty.
         */
        public void mapTo(Person person) {
            person.isCompany = isCompany;
            person.name = normalizeCase(ExpenseImport.removeDefault(name));
            person.salutation = ExpenseImport.removeDefault(salutation);
            person.title = ExpenseImport.removeDefault(title);
            person.firstName = ExpenseImport.removeDefault(firstName);

            person.address.names = removeDefault(addressNames);
            if (StringUtils.isEmpty(person.address.names)) person.address.names = person.name;
            person.address.street = removeDefault(street);
            person.address.country = removeDefault(country);
            person.address.zip = removeDefault(zip);
            person.address.city = removeDefault(city);

            // Formatted after the country is set, because the country is the region used to parse
            // the number.
            person.phone = phone(removeDefault(phone), person.address.country);
            person.email = removeDefault(email);
            person.mwst = removeDefault(mwst);
        }

        /**
         * Returns null for empty input. It returns the input unchanged when the country is not a
         * two-letter code, when the number cannot be parsed for that region, or when it is not
         * valid. Only a valid number is reformatted into libphonenumber's international format
         * with the country prefix.
         */
        private String phone(String input, String country) {
            if (StringUtils.isEmpty(input)) return null;
            if (StringUtils.isEmpty(country) || country.length() != 2) return input;

            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                Phonenumber.PhoneNumber number = phoneUtil.parse(input, country);
                if (!phoneUtil.isValidNumber(number)) return input;
                return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                return input;
            }
        }
    }

    /**
     * Turns null and the literal words string and null, in any letter case, into null. For
     * example, NULL gives null and Muster stays Muster.
     */
    public static String removeDefault(String s) {
        return s != null && !StringUtils.equals(s.toLowerCase(), "string", "null") ? s : null;
    }

    /**
     * Turns mostly upper-case text into lower case with a capital first letter. MUSTER AG has 8
     * upper-case letters in 9 characters, which is more than 9/2 = 4, so it becomes Muster ag.
     * Muster AG has only 3 and stays unchanged. Spaces count toward the length but not toward the
     * upper-case count.
     */
    private static String normalizeCase(String s) {
        if (!StringUtils.isEmpty(s)) {
            int count = 0;
            for(int i=0; i<s.length(); i++) {
                if (Character.isUpperCase(s.charAt(i))) {
                    count++;
                }
            }
            if (count > s.length()/2) {
                // mehr als die Hälfte gross
                return StringUtils.upperFirstChar(s.toLowerCase());
            }
        }
        return s;
    }

    /**
     * One line item from the model's answer; map turns it into a PurchasePosition using quantity,
     * value, vatPercent, type and text.
     */
    public static class ExpenseImportPosition {
        public BigDecimal quantity;
        public BigDecimal value;
        public BigDecimal vatPercent;
        @Description("Ist in value die Steuer bereits enthalten?")
        public Boolean vatIncluded;
        public ExpenseImportPositionType type;
        public String text;

        public static enum ExpenseImportPositionType {
            articlePosition,
            textOrDiscount
        }
    }

    /**
     * One VAT breakdown line: taxRate becomes the percent of a BillTotalPosition. value is a net
     * or gross amount depending on vatIncluded, and vat is the tax amount.
     */
    public static class ExpenseImportExtractVat {
        public BigDecimal taxRate;
        public BigDecimal value;
        public BigDecimal vat;
        @Comment("Ist in value die Steuer bereits enthalten?")
        public Boolean vatIncluded;
    }

    /**
     * Tenant settings take precedence; the gemini_api_key configuration entry is used only when
     * the settings key is empty.
     */
    public static String getGeminiApiKey() {
        String key = Settings.get().geminiApiKey;
        if (StringUtils.isEmpty(key)) {
            key = Configuration.get("gemini_api_key");
        }
        return key;
    }

    public static boolean hasGeminiApiKey() {
        return !StringUtils.isEmpty(getGeminiApiKey());
    }
}
