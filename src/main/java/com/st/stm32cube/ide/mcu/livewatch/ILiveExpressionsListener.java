package com.st.stm32cube.ide.mcu.livewatch;

/**
 * Told by LiveExpressions when the value of an expression has changed.
 */
public interface ILiveExpressionsListener {

	/**
	 * Also called for children, not only for top-level expressions.
	 */
	public void expressionUpdate(Expression expr);

}
