/*
 * Node of the live-expressions tree that holds the user-visible expression text, the name of the
 * GDB variable backing it, and the type, value and child count GDB reported. The model appends
 * children as it fetches them, so the list can lag behind the reported count. findExpression maps
 * a dotted GDB variable name from an update back to the node in this subtree. It walks one segment
 * per level and uses index arithmetic inside large arrays that are split into blocks of 100.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import java.util.ArrayList;
import java.util.Iterator;

public class Expression {
	private static final String PATH_SEPARATOR = ".";
	private static final String EMPTY_STRING = "";
	
	private String expression;
	private Expression parent;
	private String gdbVarName; // only if in GDB context, else empty
	private String type;
	private String value;
	/**
	 * Child count as reported by GDB; children holds only those fetched so far, so the two can
	 * differ.
	 */
	private int nrChildren;
	private ArrayList<Expression> children;
	public Expression(String expression, Expression parent) {
		this.expression = expression;
		this.parent = parent;
		gdbVarName = EMPTY_STRING;
		type = EMPTY_STRING;
		value = EMPTY_STRING;
		nrChildren = 0;
		children = new ArrayList<Expression>();
	}
	
	/**
	 * Based on the reported count, so a node can be complex before any child has been fetched.
	 */
	public boolean isComplex() {
		if (nrChildren > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getExpression() {
		return expression;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setNumChildren(int nrChildren) {
		this.nrChildren = nrChildren;
	}
	
	public int getNumChildren() {
		return nrChildren;
	}
	
	/**
	 * Returns the list field itself, so callers that add to it change this node.
	 */
	public ArrayList<Expression> getExpressions() {
		return children;
	}

	public Expression getParent() {
		return parent;
	}

	public String getGdbVarName() {
		return gdbVarName;
	}

	public void setGdbVarName(String gdbVarName) {
		this.gdbVarName = gdbVarName;
	}
	
	public void addChildExpression(Expression childExpr) {
		children.add(childExpr);
	}

	/**
	 * Drops all GDB state and the parent link but keeps the expression text, so the node becomes
	 * an out-of-context root that can be evaluated again.
	 */
	public void reset() {
		parent = null;
		gdbVarName = EMPTY_STRING;
		type = EMPTY_STRING;
		value = EMPTY_STRING;
		nrChildren = 0;
		children.clear();
	}
	
	public boolean inContext() {
		return !gdbVarName.isEmpty();
	}
	/**
	 * Finds a direct child of expr by its full GDB name. For an ArrayExpression with over 100
	 * children those children are blocks, so the last name segment is parsed as the element index:
	 * index 250 gives block 2, position 50. A non-numeric segment, an index out of range, or a
	 * block whose elements are not fetched yet gives null.
	 */
	private Expression findChild(Expression expr, String childName) {
		Expression child = null;
		// use optimized lookup for the large arrays (split into blocks of 100 elements)
		if (expr instanceof ArrayExpression && expr.getNumChildren() > 100) {
			String[] segs = childName.split("\\.");
			// the child name is the last segment
			String indexStr = segs[segs.length-1];
			try {
				int index = Integer.parseInt(indexStr);
				// retrieve arr block
				int blockNr = index / 100;
				if (0 <= blockNr && blockNr < expr.getExpressions().size()) {
					Expression arrBlock = expr.getExpressions().get(blockNr);
					int blockIndex = index % 100;
					if (0 <= blockIndex && blockIndex < arrBlock.getExpressions().size()){
						child = arrBlock.getExpressions().get(blockIndex);
					} // if
				} // if
			} catch (NumberFormatException e) {
				child = null;
			} // try
		} else {
			// normal expression path
			Iterator<Expression> it = expr.getExpressions().iterator();
			while (it.hasNext()) {
				Expression candidate = it.next();
				// Linear search by GDB name; the first match wins.
				if (candidate.getGdbVarName().equals(childName)) {
					child = candidate;
					break;
				}
			} // while
		} // else
		return child;
	}
	/**
	 * Walks from this node down the dotted path. For gdbVarName "var1" and path "var1.a.b" it
	 * looks up child "var1.a", then that node's child "var1.a.b", shortening path by one segment
	 * per step until no dot is left. Returns this on an exact match, and null if the path is not
	 * under this node or any step fails.
	 */
	public Expression findExpression(String path) {
		Expression found = null;
		if (path.equals(gdbVarName)) {
			found = this;
		} else if (path.startsWith(gdbVarName + PATH_SEPARATOR)){
			found = this;
			String[] pathSeg = path.split("\\.");
			int pathSegCtr = 1;
			// Relies on this node's GDB name being a single segment, because the first split
			// segment is used as its name.
			String name = pathSeg[0];
			while (path.contains(PATH_SEPARATOR)) {
				name = name+PATH_SEPARATOR+pathSeg[pathSegCtr];
				found = findChild(found, name);
				if (found != null) {
					// Drops the leading segment so the loop ends once the last segment has been
					// resolved.
					path = path.substring(path.indexOf(PATH_SEPARATOR)+1);
					pathSegCtr ++;
				} else {
					break;
				} // if
			} // while
		} // if
		return found;
	}
	
}
