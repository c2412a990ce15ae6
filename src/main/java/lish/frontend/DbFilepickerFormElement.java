/*
 * Picks a database file: the chooser selects single files only and lists names ending in .mv.db.
 */
package lish.frontend;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class DbFilepickerFormElement extends FilepickerFormElement {

	public DbFilepickerFormElement(String key) {
		super(key, JFileChooser.FILES_ONLY);
	}

	@Override
	protected void setFileFilter(JFileChooser fileChooser) {
        FileFilter filterBen = new FileFilter() {

			@Override
			public String getDescription() {
				return "Lisheane Datenbank (.mv.db)";
			}

			@Override
			public boolean accept(File f) {
				// Anything that is not a regular file, such as a folder, stays visible so the user
				// can still navigate through folders.
				return (f.isFile() && f.getName().endsWith(".mv.db")) || !f.isFile();
			}
        	
        };
        fileChooser.setFileFilter(filterBen);
	}
	
}
