/*
 * Stand-in for CDT's MIVar: one variable object as GDB/MI listed it, e.g.
 * child={name="var3.x",exp="x",numchild="0",value="8",type="int"}.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVar {
	private final Map<String, Object> tuple;

	public MIVar(Map<String, Object> tuple) {
		this.tuple = tuple;
	}

	public String getVarName() {
		return (String) tuple.get("name");
	}

	public String getExp() {
		return (String) tuple.get("exp");
	}

	public String getType() {
		return (String) tuple.get("type");
	}

	/**
	 * A missing or non-numeric numchild throws here; CDT's MIVar leaves the count at 0.
	 */
	public int getNumChild() {
		return Integer.parseInt((String) tuple.get("numchild"));
	}
}
