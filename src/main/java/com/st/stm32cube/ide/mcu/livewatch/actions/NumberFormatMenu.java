/*
 * Builds the view's number format submenu with one radio action per format. Choosing an item tells
 * the view's data model to switch to that format. The model's current format is checked when the
 * menu is created, and setEnabled greys or restores every item at once.
 */
package com.st.stm32cube.ide.mcu.livewatch.actions;

import com.st.stm32cube.ide.mcu.livewatch.LiveExpressions;
import com.st.stm32cube.ide.mcu.livewatch.LiveExpressionsView;
import com.st.stm32cube.ide.mcu.livewatch.Messages;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;

/**
 * View menu with one radio item for each number format of LiveExpressions.
 */
public class NumberFormatMenu extends MenuManager {
	/**
	 * Index-aligned with the names array in the constructor, so the i-th name labels the i-th
	 * format.
	 */
	private static final int[] FORMATS = { LiveExpressions.FORMAT_DEFAULT, LiveExpressions.FORMAT_HEX,
			LiveExpressions.FORMAT_DEC, LiveExpressions.FORMAT_OCTAL, LiveExpressions.FORMAT_BINARY,
			LiveExpressions.FORMAT_STRING };

	private ArrayList<Action> formatActions = new ArrayList<Action>();

	public NumberFormatMenu(final LiveExpressionsView view) {
		super(Messages.NumberFormatMenu_numberFormat);
		String[] names = { Messages.NumberFormatMenu_default, Messages.NumberFormatMenu_hex,
				Messages.NumberFormatMenu_decimal, Messages.NumberFormatMenu_octal,
				Messages.NumberFormatMenu_binary, Messages.NumberFormatMenu_string };
		for (int i = 0; i < FORMATS.length; i++) {
			// Copied to a final local so that each anonymous action captures its own format rather
			// than the loop index.
			final int format = FORMATS[i];
			Action action = new Action(names[i], IAction.AS_RADIO_BUTTON) {
				@Override
				public void run() {
					// A radio item runs when it is unchecked too.
					if (isChecked()) {
						view.getDataModel().setNumberFormat(format);
					}
				}
			};
			// Only the starting check mark comes from the model; after that, JFace moves the check
			// between the radio items.
			action.setChecked(format == view.getDataModel().getNumberFormat());
			formatActions.add(action);
			add(action);
		}
	}

	public void setEnabled(boolean enabled) {
		for (Action action : formatActions) {
			action.setEnabled(enabled);
		}
	}

}
