/*
 * Lets the user edit the expression column of top-level rows in the live-expressions tree. Each
 * accepted edit goes to the view's data model, which either creates a new expression from the
 * placeholder row or replaces an existing one, and then the view refreshes its table.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

public class ExprColumnEditingSupport extends EditingSupport {
	private TextCellEditor editor;
	private LiveExpressionsView view;

	public ExprColumnEditingSupport(TreeViewer viewer, LiveExpressionsView view) {
		super(viewer);
		editor = new TextCellEditor(viewer.getTree());
		this.view = view;
	}

	@Override
	protected boolean canEdit(Object element) {
		if (element instanceof Expression) {
			Expression expr = (Expression)element;
			// Only root rows can be edited; rows with a parent were produced by GDB as children.
			if (expr.getParent() == null) {			
				return true;
			} 
		}
		
		return false;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof Expression) {
			Expression expr = (Expression)element;
			// The placeholder row has null text, so the editor opens empty for it.
			if (expr.getExpression() != null)
				return expr.getExpression();
			else
				return "";
		} else {
			return null;
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof Expression) {
			if (value instanceof String) {
				Expression expr = (Expression)element;
				String newExpression = (String)value;
				// Empty input is ignored, so clearing the cell never removes an expression.
				if (!newExpression.isEmpty()) {
					if (expr.getExpression() != null) {
						// Unchanged text is skipped, which avoids deleting and re-creating the GDB
						// variable.
						if (!newExpression.equals(expr.getExpression())) {
							view.getDataModel().reevaluate(expr, newExpression);
							view.refreshTable();
						}
					} else {
						// Null text marks the placeholder row, so editing it adds a new expression
						// just before that row.
						view.getDataModel().createExpression(newExpression);
						view.refreshTable();
					}
				}
			}			
		}
	}

}
