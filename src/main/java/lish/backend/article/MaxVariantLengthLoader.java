/*
 * Finds the length of the longest variant text among active articles. It uses SQL MAX(CHAR_LENGTH)
 * when the repository is an SQL repository, and otherwise scans the active articles in Java.
 */
package lish.backend.article;

import java.util.List;

import lish.model.article.Article;

import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class MaxVariantLengthLoader implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		if (repository() instanceof SqlRepository sqlRepository) {
			String sql = "SELECT MAX(CHAR_LENGTH(" + $(Article.$.variant) + ")) FROM " + $(Article.class) + " WHERE " + $(Article.$.active) + " = ?";
			List<Integer> result = sqlRepository.find(Integer.class, sql, 1, true);
			// MAX yields a null value when no active article has a variant, so an empty or null
			// result maps to 0. This matches the Java path, whose reduce starts at 0.
			return !result.isEmpty() && result.get(0) != null ? result.get(0) : 0;
		} else {
			return repository().find(Article.class, Article.$.active()).stream().map(a -> a.variant).filter(v -> v != null).map(v -> v.length()).reduce(0, (a, b) -> Math.max(a, b));
		}
	}

}
