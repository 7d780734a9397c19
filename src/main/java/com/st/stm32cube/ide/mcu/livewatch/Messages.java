/*
 * Holds the localized UI strings for the live expressions feature. When the class loads, the
 * static initializer uses NLS to fill each public static String field from the messages bundle,
 * matching each key to a field of the same name. A field whose key is absent from the bundle is
 * not given that key's text.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved by NLS on the class path.
	 */
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.livewatch.messages"; //$NON-NLS-1$

	public static String ValueColumnLabelProvider_failedToEvaluateExpression;
	public static String ValueColumnLabelProvider_featureNotAvailable;

	public static String ExprColumnLabelProvider_addNewExpression;
	
	public static String LiveExpressions_fail;

	public static String LiveExpressionsView_expression;
	public static String LiveExpressionsView_type;
	public static String LiveExpressionsView_value;

	public static String RemoveAction_remove;
	public static String RemoveAction_tooltip;
	public static String RemoveAllAction_removeAll;
	public static String RemoveAllAction_tooltip;

	public static String NumberFormatMenu_numberFormat;
	public static String NumberFormatMenu_default;
	public static String NumberFormatMenu_hex;
	public static String NumberFormatMenu_decimal;
	public static String NumberFormatMenu_octal;
	public static String NumberFormatMenu_binary;
	public static String NumberFormatMenu_string;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is only used through its static fields.
	 */
	private Messages() {
	}
}
