/*
 * Article size as length, width and height, each stored in whole millimetres. Article and its
 * prototype view each embed one, and copying uses a deep copy.
 */
package lish.model.article;

import org.minimalj.model.annotation.Comment;

public class ArticleDimensions {
	
	@Comment("Immer in mm. Die Einstellung in den Settings bestimmt nur die Anzeige")
	public Integer length; // mm
	
	@Comment("Immer in mm. Die Einstellung in den Settings bestimmt nur die Anzeige")
	public Integer width; // mm

	@Comment("Immer in mm. Die Einstellung in den Settings bestimmt nur die Anzeige")
	public Integer height; // mm

}
