/*
 * Picks the value column text from the view's state: the live value in DEBUG_LIVE, a not-available
 * message in DEBUG, and an empty cell in NO_DEBUG or for rows without an expression string.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class ValueColumnLabelProvider extends ColumnLabelProvider {

	/**
	 * Both messages are copied once, when this class is loaded.
	 */
	private static final String EXPR_NOT_IN_CONTEXT_MSG = Messages.ValueColumnLabelProvider_failedToEvaluateExpression;
	private static final String FEATURE_NOT_AVAIL_MSG = Messages.ValueColumnLabelProvider_featureNotAvailable;

	private LiveExpressionsView view;

	public ValueColumnLabelProvider(LiveExpressionsView view) {
		super();
		this.view = view;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			if (expr.getExpression() != null) {
				ViewState state = this.view.getViewState();
				if (state == ViewState.DEBUG_LIVE) {
					// Array block is always in context, other expressions have
					// to be.
					if (expr.inContext() || expr instanceof ArrayBlock) {
						return expr.getValue();
					} else {
						// In DEBUG_LIVE, a non-array expression that is out of context gets the
						// failure text instead of a stale value.
						return EXPR_NOT_IN_CONTEXT_MSG;
					}
				} else if (state == ViewState.DEBUG) {
					return FEATURE_NOT_AVAIL_MSG;
				}
			}
		}
		return null;
	}

}
