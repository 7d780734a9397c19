/*
 * Supplies the text, font and icon of the expression column. The placeholder row, which has null
 * text, is shown in italic with the add-new label and its own icon. Other rows show their
 * expression text, and their icon depends on the view's debug state and on the type details the
 * model stored in each Expression.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class ExprColumnLabelProvider extends ColumnLabelProvider {	
	private LiveExpressionsView view;

	public ExprColumnLabelProvider(LiveExpressionsView view) {
		this.view = view;
	}

	@Override
	public Font getFont(Object element) {		
		if (element instanceof Expression) {
			Expression expr = (Expression)element;
			// Returning null keeps the tree's default font for real expressions.
			if (expr.getExpression() != null) 
				return null;
			else {
				FontRegistry fontReg = JFaceResources.getFontRegistry();
				return fontReg.getItalic(JFaceResources.DEFAULT_FONT);
			}
		} else {
			return null;
		}
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof Expression) {
			Expression expr = (Expression)element;
			if (expr.getExpression() == null) { // add expression line
				return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "monitorexpression_tsk.gif");
			} else {
				// Outside live debugging every real expression gets the plain watch icon.
				boolean inLiveDebug = (view.getViewState() == ViewState.DEBUG_LIVE);
				if (inLiveDebug) {
					// An expression that GDB did not create gets no icon, which sets it apart as
					// not evaluated; array blocks are let through explicitly.
					if (expr.inContext() || expr instanceof ArrayBlock) {					
						// isComplex is based on the child count reported by GDB, not on children
						// already fetched.
						if (expr.isComplex()) {
							if (expr instanceof ArrayBlock) {
								return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "arraypartition_obj.gif");
							} 
							else if (LiveExpressions.checkType(expr.getType()) == LiveExpressions.CLASS_PTR) {								
								return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "var_pointer.gif");
							} else {
								return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "var_aggr.gif");
							}
						} else {
							return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "variable_view.gif");
						}
					} else {
						return null;
					}					

				} else {
					return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "watch_exp.gif");
				}
			}			
		} else {
			return null;
		}
	}

	@Override
	public String getText(Object element) {
		if (element instanceof Expression) {
			Expression expr = (Expression)element;
			if (expr.getExpression() != null)
				return expr.getExpression();
			else
				return Messages.ExprColumnLabelProvider_addNewExpression;
		} else {
			return null;
		}
	}	
}
