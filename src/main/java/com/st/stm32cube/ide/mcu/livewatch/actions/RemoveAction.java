package com.st.stm32cube.ide.mcu.livewatch.actions;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.livewatch.Activator;
import com.st.stm32cube.ide.mcu.livewatch.Expression;
import com.st.stm32cube.ide.mcu.livewatch.LiveExpressionsView;
import com.st.stm32cube.ide.mcu.livewatch.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Removes the selected top-level expression; the DEL key runs it whatever its enabled state.
 */
public class RemoveAction extends Action {
	private LiveExpressionsView view;

	public RemoveAction(LiveExpressionsView view) {
		// Activator.getDefault() must be non-null, so the action can only be built while the
		// bundle is started.
		super(Messages.RemoveAction_remove, ImageDescriptor.createFromImage(
				SWTResourceManager.getImage(Activator.getDefault().getBundle(), "rem_co.gif")));
		setToolTipText(Messages.RemoveAction_tooltip);
		this.view = view;
	}

	@Override
	public void run() {
		// Only the first selected element is removed, even when several are selected.
		Object element = view.getSelection().getFirstElement();
		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			// Children are never removed; the model itself skips the placeholder.
			if (expr.getParent() == null) {
				view.getDataModel().removeExpression(expr);
				view.refreshTable();
			}
		}
	}

}
