/*
 * Stand-in for CDT's MIVarListChildrenInfo: the children GDB/MI listed for -var-list-children.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MIVarListChildrenInfo {
	private final MIVar[] vars;

	/**
	 * Built from a parsed map; CDT's takes an MIOutput record.
	 */
	@SuppressWarnings("unchecked")
	public MIVarListChildrenInfo(Map<String, Object> result) {
		List<Object> children = (List<Object>) result.getOrDefault("children", new ArrayList<Object>());
		vars = new MIVar[children.size()];
		for (int i = 0; i < vars.length; i++) {
			vars[i] = new MIVar((Map<String, Object>) children.get(i));
		}
	}

	public MIVar[] getMIVars() {
		return vars;
	}
}
