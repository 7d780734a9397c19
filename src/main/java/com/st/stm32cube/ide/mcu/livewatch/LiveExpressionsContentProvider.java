package com.st.stm32cube.ide.mcu.livewatch;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The view's input is the model's list; children of a complex expression are fetched from GDB once,
 * when they are first asked for.
 */
public class LiveExpressionsContentProvider implements ITreeContentProvider {
	private LiveExpressionsView view;

	public LiveExpressionsContentProvider(LiveExpressionsView view) {
		this.view = view;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return ((List<?>) inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		Expression expr = (Expression) parentElement;
		// An empty child list means not fetched yet; a complex expression whose fetch gives
		// nothing is fetched again on every call.
		if (expr.getExpressions().isEmpty()) {
			view.getDataModel().fetchChildren(expr);
		}
		return expr.getExpressions().toArray();
	}

	@Override
	public Object getParent(Object element) {
		return ((Expression) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		// Answered from the expression alone, so the tree shows an expander before any fetch.
		return ((Expression) element).isComplex();
	}

}
