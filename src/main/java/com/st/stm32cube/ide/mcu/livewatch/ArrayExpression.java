/*
 * Marks array-typed expressions, whose large children are split into 100-element blocks.
 */
package com.st.stm32cube.ide.mcu.livewatch;

public class ArrayExpression extends Expression {

	public ArrayExpression(String expression, Expression parent) {
		super(expression, parent);		
	}

}
