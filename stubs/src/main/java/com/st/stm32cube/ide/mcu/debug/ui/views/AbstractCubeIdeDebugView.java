/*
 * Stand-in for the IDE's base debug view: follows the GDB session of this machine and calls the
 * view's handlers as its debug context changes.
 */
package com.st.stm32cube.ide.mcu.debug.ui.views;

import com.st.stm32cube.ide.mcu.debug.launch.GdbSession;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractCubeIdeDebugView extends ViewPart {

	public GdbSession getContextManager() {
		return GdbSession.getDefault();
	}

	/**
	 * Called last by the view: runs the handler of the session's current state.
	 */
	@Override
	public void createPartControl(Composite parent) {
		getContextManager().addView(this);
		if (getContextManager().isAlive()) {
			handleDebugContext();
		} else {
			handleUnsupportedContext();
		}
	}

	public abstract void handleDebugContext();

	public abstract void handleUnsupportedContext();

	public abstract void handleResume();

	public void handleSuspend() {
		updateData();
		Display.getDefault().asyncExec(this::refreshGUI);
	}

	protected abstract void refreshGUI();

	protected abstract void updateData();

	@Override
	public void dispose() {
		getContextManager().removeView(this);
		super.dispose();
	}
}
