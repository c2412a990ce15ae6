/*
 * Parses the named file with BmeCatReader, stores the parsed assortment under the given supplier
 * and then each parsed article through insert, and returns the number of articles stored.
 */
package lish.backend.sync.opentrans;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.model.article.SupplierAssortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.person.Person;

import org.minimalj.transaction.Transaction;

public class BmeImportTransaction implements Transaction<Integer> {
    private static final long serialVersionUID = 1L;

    private final Person supplier;
    private final String fileName;

    public BmeImportTransaction(Person supplier, String fileName) {
        this.supplier = supplier;
        this.fileName = fileName;
    }

    @Override
    public Integer execute() {
        // If no directory is configured, get() throws, and the catch below wraps that like any
        // other failure.
        Optional<File> dir = FileUtil.getDirectory();
        File file = new File(dir.get(), fileName);
        try (InputStream inputStream = new FileInputStream(file);
             BmeCatReader reader = new BmeCatReader(inputStream)) {
            reader.read();

            SupplierAssortment assortment = reader.getAssortment();
            assortment.supplier = supplier;
            // The assortment is inserted before any article, and the id returned by insert is cast
            // to Integer.
            assortment.id = (Integer) insert(assortment);
            int insertedArticles = 0;
            for (SupplierAssortmentArticle article : reader.getArticles()) {
                article.id = (Integer) insert(article);
                insertedArticles++;
            }
            // Only articles are counted, so a file with no articles returns 0.
            return insertedArticles;
        } catch (Exception x) {
            // Any exception, including a missing file, is rethrown unchecked, so no count is
            // returned after an error.
            throw new RuntimeException(x);
        }
    }

}
