/*
 * Stand-in for CDT's MIVarChange: one entry of the changelist of -var-update.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarChange {
	private final Map<String, Object> tuple;

	public MIVarChange(Map<String, Object> tuple) {
		this.tuple = tuple;
	}

	public String getVarName() {
		return (String) tuple.get("name");
	}

	public String getValue() {
		return (String) tuple.get("value");
	}
}
