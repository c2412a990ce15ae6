/*
 * Contract for a file importer: a display name, a relevance score per file name and first line,
 * the import itself and optional OCR.
 */
package lish.backend.sync;

import org.minimalj.frontend.Frontend;
import org.minimalj.model.Rendering;

public interface FileImport extends Rendering {

    void imprt(Frontend.NamedFile file);

    int relevance(String path, String firstLine);

    default boolean ocrPossible() {
        return false;
    }

    default void setOcr(boolean ocr) {
        // not supported
    }
}
