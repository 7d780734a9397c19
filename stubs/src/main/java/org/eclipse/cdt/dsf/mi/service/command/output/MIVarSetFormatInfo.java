/*
 * Stand-in for CDT's MIVarSetFormatInfo: the value GDB/MI answered to -var-set-format.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

public class MIVarSetFormatInfo {
	private final Map<String, Object> result;

	public MIVarSetFormatInfo(Map<String, Object> result) {
		this.result = result;
	}

	public String getValue() {
		return (String) result.get("value");
	}
}
