/*
 * Gives the type column its text: the Expression's type, or an empty cell for other elements and
 * rows whose expression string is null.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class TypeColumnLabelProvider extends ColumnLabelProvider {

	public TypeColumnLabelProvider() {
		super();
	}

	@Override
	public String getText(Object element) {
		if (element instanceof Expression) {
			Expression expr = (Expression) element;
			if(expr.getExpression() != null)
				return expr.getType();
		}
		return null;
	}	
	
}
