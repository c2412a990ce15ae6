/*
 * Applies named style hints to components of either frontend. JSON components receive the name as
 * a CSS class, while Swing components get a layout or size change chosen by the name. Labels
 * handle only right alignment; other Swing components handle the remaining names and keep the name
 * as a client property. Placeholders are set on JSON or FlatLaf text fields, and other components
 * are left unchanged.
 */
package lish.frontend.util;

import com.formdev.flatlaf.extras.components.FlatTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.impl.swing.toolkit.SwingFormContent;
import org.minimalj.frontend.impl.swing.toolkit.SwingVerticalGroup;

public class LisheaneFrontend {

	public static final String SMALL_TEXT_AREA = "smallTextarea";
	public static final String TEXT_ALIGN_RIGHT = "textAlignRight";
	public static final String COUNTRY_ZIP_CITY = "countryZipCity";
	public static final String ADDRESS_NAMES = "addressNames";
	public static final String RADIO_VERTICAL = "radioVertical";

	public static void setCssClass(Frontend.IComponent component, String cssClass) {
		if (component instanceof JsonComponent) {
			JsonComponent jsonComponent = (JsonComponent) component;
			jsonComponent.setCssClass(cssClass);
		} else if (component instanceof JLabel) {
			JLabel label = (JLabel) component;
			if (TEXT_ALIGN_RIGHT.equals(cssClass)) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			}
		} else if (component instanceof JComponent) {
			JComponent jComponent = (JComponent) component;
			if (SMALL_TEXT_AREA.equals(cssClass)) {
				jComponent.setPreferredSize(new Dimension(jComponent.getPreferredSize().width, SwingFormContent.getFixHeight()));
			} else if (COUNTRY_ZIP_CITY.equals(cssClass)) {
				// Expects at least three children: the first is set to 45 pixels wide, and only
				// the third has a horizontal weight, so it takes all extra width; the insets put 4
				// pixels on each side of the gaps between them.
				GridBagLayout layout = new GridBagLayout();
				Component zip = jComponent.getComponent(0);
				zip.setPreferredSize(new Dimension(45, zip.getPreferredSize().height));
				layout.setConstraints(zip, new GridBagConstraints(0, 0, 1, 1, 0, 50, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, new Insets(0, 0, 0, 4), 0, 0));
				layout.setConstraints(jComponent.getComponent(1), new GridBagConstraints(1, 0, 1, 1, 0, 100, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, new Insets(0, 4, 0, 4), 0, 0));
				layout.setConstraints(jComponent.getComponent(2), new GridBagConstraints(2, 0, 1, 1, 1, 200, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, new Insets(0, 4, 0, 0), 0, 0));
				jComponent.setLayout(layout);
			}  else if (ADDRESS_NAMES.equals(cssClass)) {
				Dimension preferredSize = jComponent.getPreferredSize();
				// Height grows by 7/4 with integer division after the multiply, e.g. 40 pixels
				// become 70.
				Dimension newPreferredSize = new Dimension(preferredSize.width, (preferredSize.height * 7) / 4);
				jComponent.setPreferredSize(newPreferredSize);
			} else if (RADIO_VERTICAL.equals(cssClass)) {
				jComponent.setLayout(new SwingVerticalGroup.VerticalLayoutManager());
				jComponent.repaint();
			}
			// Stored for every JComponent, also for names no branch handles.
			jComponent.putClientProperty("CssClass", cssClass);

		}
	}

	public static void setPlaceHolder(Frontend.IComponent component, String placeHolder) {
		if (component instanceof JsonTextField) {
			JsonTextField jsonTextField = (JsonTextField) component;
			jsonTextField.setPlaceholder(placeHolder);
		} else if (component instanceof FlatTextField) {
			FlatTextField flatTextField = (FlatTextField) component;
			flatTextField.setPlaceholderText(placeHolder);
		}
	}


}
