/*
 * Stand-in for CDT's MIVarCreateInfo: what GDB/MI answered to -var-create.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarCreateInfo {
	private final Map<String, Object> result;

	/**
	 * Built from a parsed map; CDT's takes an MIOutput.
	 */
	public MIVarCreateInfo(Map<String, Object> result) {
		this.result = result;
	}

	public String getName() {
		return (String) result.get("name");
	}

	public String getType() {
		return (String) result.get("type");
	}

	public String getValue() {
		return (String) result.get("value");
	}

	public int getNumChildren() {
		return Integer.parseInt((String) result.get("numchild"));
	}
}
