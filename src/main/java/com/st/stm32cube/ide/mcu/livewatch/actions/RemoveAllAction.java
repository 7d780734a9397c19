/*
 * Action that empties the view's data model and then refreshes the table; its icon is loaded from
 * the plug-in's bundle.
 */
package com.st.stm32cube.ide.mcu.livewatch.actions;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.livewatch.Activator;
import com.st.stm32cube.ide.mcu.livewatch.LiveExpressionsView;
import com.st.stm32cube.ide.mcu.livewatch.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Removes all expressions; the placeholder stays.
 */
public class RemoveAllAction extends Action {
	private LiveExpressionsView view;

	public RemoveAllAction(LiveExpressionsView view) {
		// Needs the plug-in started, since Activator.getDefault() is null otherwise.
		super(Messages.RemoveAllAction_removeAll, ImageDescriptor.createFromImage(
				SWTResourceManager.getImage(Activator.getDefault().getBundle(), "rem_all_co.gif")));
		setToolTipText(Messages.RemoveAllAction_tooltip);
		this.view = view;
	}

	@Override
	public void run() {
		view.getDataModel().removeAllExpressions();
		// Runs after the removal so the table shows the model's new contents.
		view.refreshTable();
	}

}
