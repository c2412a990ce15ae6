/*
 * Text input for a file path, with a trailing button that opens a Swing file chooser. Each click
 * builds a new chooser with the given selection mode and starts it in the folder of the current
 * value. Subclasses can add a filter to the chooser. An approved selection goes to the protected
 * setValue(ActionEvent, File) hook, which stores the absolute path by default. Subclasses can
 * override the filter, the default folder or what happens on approval.
 */
package lish.frontend;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

import lish.Lish;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.util.StringUtils;

public class FilepickerFormElement extends AbstractFormElement<String> implements Enable {
	/**
	 * The icon is looked up in the folder named after the package of Lish, with dots turned into
	 * slashes, for example lish/openFilechooser.svg for package lish.
	 */
	private final Icon ICON_FIELD_ACTION = new FlatSVGIcon(Lish.class.getPackage().getName().replace(".", "/") + "/openFilechooser.svg");
	private final Input<String> textField;
	private int maxLength;

	public FilepickerFormElement(String key) {
		this(key, JFileChooser.FILES_ONLY);
	}

	public FilepickerFormElement(String key, int fileSelectionMode) {
		this(Keys.getProperty(key), fileSelectionMode);
	}

	public FilepickerFormElement(Property property, int fileSelectionMode) {
		super(property);
		
		maxLength = AnnotationUtil.getSize(property);
		textField = Frontend.getInstance().createTextField(maxLength, null, null, listener());
		
		// The cast relies on the frontend returning a JComponent; a client property places the
		// button inside the field as a trailing component.
		JButton button = new JButton(ICON_FIELD_ACTION);
        ((JComponent)textField).putClientProperty("JTextField.trailingComponent", button);

        button.addMouseListener(new MouseAdapter() {

			@Override
            public void mouseClicked(MouseEvent e) {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setFileSelectionMode(fileSelectionMode);
                fileChooser.setCurrentDirectory(getCurrentDirectory());
                setFileFilter(fileChooser);

                fileChooser.addActionListener(e2 -> {
                    String action = e2.getActionCommand();
                    if (JFileChooser.APPROVE_SELECTION.equals(action)) {
                        setValue(e2, fileChooser.getSelectedFile());
                    }
                });
                fileChooser.showOpenDialog(button);
            }
        });
	}

	protected void setFileFilter(JFileChooser fileChooser) {
		// empty
	}

	protected File getCurrentDirectory() {
		String value = getValue();
		// Only a value naming an existing regular file gives a start folder, its parent; empty
		// values, folders and missing paths fall back to the default directory.
		if (!StringUtils.isEmpty(value)) {
			File file = new File(value);
			if (file.isFile()) {
				return file.getAbsoluteFile().getParentFile();
			}
		}
		return getDefaultDirectory();
	}
	
	protected File getDefaultDirectory() {
		return InboxPage.getDocumentsDirectory().toFile();
	}

	@Override
	public IComponent getComponent() {
		return textField;
	}

	protected void setValue(ActionEvent actionEvent, File file) {
		setValue(file.getAbsolutePath());
	}

	@Override
	public void setValue(String string) {
		// Values longer than a positive maxLength are cut: with maxLength 10, a 15-character path
		// keeps its first 10 characters. A maxLength of 0 or less leaves the value unchanged.
		if (string != null && maxLength > 0 && string.length() > maxLength) {
			string = string.substring(0, maxLength);
		}
		textField.setValue(string);
	}

	@Override
	public String getValue() {
		return textField.getValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		textField.setEditable(enabled);
	}

}
