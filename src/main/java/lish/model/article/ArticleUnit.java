/*
 * Defines a unit-of-measure code with texts and a flag named discret, and caches the lookup of the
 * piece unit.
 */
package lish.model.article;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.Codes;

public class ArticleUnit implements Code, Rendering {
    public static final ArticleUnit $ = Keys.of(ArticleUnit.class);

    public static final String PIECE = "C62"; // Piece
    private static ArticleUnit PIECE_INSTANCE;

    @Size(3)
    public String id;

    @Size(255)
    @Width(150)
    public String text;

    @Size(255)
    @Width(150)
    public String textEn;

    @NotEmpty
    @Width(70)
    public Boolean discret;

    @Override
    public CharSequence render() {
        return text;
    }

    /**
     * Loaded through Codes.get on first use and reused afterwards; if the lookup yields null, the
     * next call tries again.
     */
    public static ArticleUnit piece() {
        if (PIECE_INSTANCE == null) {
            PIECE_INSTANCE = Codes.get(ArticleUnit.class, PIECE);
        }
        return PIECE_INSTANCE;
    }
}
