/*
 * Keeps a list of recently used database file paths in recentDatabaseFiles.txt, resolved against
 * the working directory, and offers them as suggestions in a text input. The list is loaded once
 * in the constructor. addRecentDatabaseFiles moves a path to the front and rewrites the whole
 * file, so index 0 holds the latest path added.
 */
package lish.frontend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.Search;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;

public class DatabaseFileFormElement extends AbstractFormElement<String> {
	/**
	 * The suggestion search hands out this same list, so paths added later also appear among the
	 * suggestions.
	 */
	private final List<String> recentDatabaseFiles;
	private final Input<String> textField;
	private Path path = Paths.get("recentDatabaseFiles.txt");

	public DatabaseFileFormElement(String key) {
		this(Keys.getProperty(key));
	}

	public DatabaseFileFormElement(Property property) {
		super(property);
		
		int maxLength = AnnotationUtil.getSize(property);
		recentDatabaseFiles = readRecendDatabaseFiles(path);
		
		// The suggestion search is attached only when the file held at least one line at
		// construction time; otherwise the input is a plain text field.
		if (!recentDatabaseFiles.isEmpty()) {
			textField = Frontend.getInstance().createTextField(maxLength, null, new RecentDatabaseFiles(), listener());
		} else {
			textField = Frontend.getInstance().createTextField(maxLength, null, null, listener());
		}		
	}

	@Override
	public IComponent getComponent() {
		return textField;
	}

	@Override
	public void setValue(String value) {
		textField.setValue(value);
	}

	@Override
	public String getValue() {
		return textField.getValue();
	}
	
	private static List<String> readRecendDatabaseFiles(Path path) {
		File file = path.toFile();
		// A missing, unreadable or non-regular file, or a read error, yields an empty list.
		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				return Files.readAllLines(path);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
        }
        return new ArrayList<>();		
	}

	public String getMostRecentDatabaseFile() {
		return recentDatabaseFiles.isEmpty() ? null : recentDatabaseFiles.get(0);
	}
	
	public void addRecentDatabaseFiles(String databaseFile) {
		// Removing the path first keeps each path only once: adding b to [a, b] gives [b, a].
		this.recentDatabaseFiles.remove(databaseFile);
		this.recentDatabaseFiles.add(0, databaseFile);
		updateRecentDatabaseFiles();
	}
	
	public void updateRecentDatabaseFiles() {
		try {
		    byte[] bytes = String.join("\n", recentDatabaseFiles).getBytes();
		    Files.write(path, bytes);
		} catch (Exception e) {
	        System.out.println(e.getMessage());
	    }
	}
	
	private class RecentDatabaseFiles implements Search<String> {

		@Override
		public List<String> search(String query) {
			return recentDatabaseFiles;
		}
		
	}

}
