package com.st.stm32cube.ide.mcu.livewatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Keeps the expression texts and the KEY=VALUE params across restarts, in the user preferences of
 * this package.
 */
public class ExpressionState {
	private static final String KEY_EXPRESSIONS = "expressions";
	private static final String KEY_PARAMS = "params";
	/**
	 * Values are joined by newlines, so a text that holds a newline loads back as two expressions.
	 */
	private static final String SEPARATOR = "\n";

	/**
	 * Adds the saved expressions, not yet evaluated, followed by the placeholder.
	 */
	public static void loadExpressions(ArrayList<Expression> expressions) {
		for (String exprStr : load(KEY_EXPRESSIONS)) {
			expressions.add(new Expression(exprStr, null));
		}
		expressions.add(new Expression(null, null)); // placeholder
	}

	public static List<String> loadParams() {
		return load(KEY_PARAMS);
	}

	public static void saveExpressions(List<Expression> expressions) {
		ArrayList<String> exprStrs = new ArrayList<String>();
		for (Expression expr : expressions) {
			// the placeholder is not saved
			if (expr.getExpression() != null) {
				exprStrs.add(expr.getExpression());
			}
		}
		save(KEY_EXPRESSIONS, exprStrs);
	}

	public static void saveParams(List<String> params) {
		save(KEY_PARAMS, params);
	}

	private static List<String> load(String key) {
		String stored = Preferences.userNodeForPackage(ExpressionState.class).get(key, "");
		// Nothing stored reads as an empty list; splitting "" would give one empty entry instead
		// of none.
		if (stored.isEmpty()) {
			return new ArrayList<String>();
		}
		// Arrays.asList gives a fixed-size list, so callers can't add to it or remove from it.
		return Arrays.asList(stored.split(SEPARATOR));
	}

	private static void save(String key, List<String> values) {
		Preferences prefs = Preferences.userNodeForPackage(ExpressionState.class);
		prefs.put(key, String.join(SEPARATOR, values));
		try {
			// A failed flush is only printed; the values stay in the in-memory node.
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

}
