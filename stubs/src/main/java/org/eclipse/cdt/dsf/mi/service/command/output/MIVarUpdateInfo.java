/*
 * Stand-in for CDT's MIVarUpdateInfo: the changelist GDB/MI answered to -var-update.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;
import java.util.Map;

public class MIVarUpdateInfo {
	private final MIVarChange[] changes;

	@SuppressWarnings("unchecked")
	public MIVarUpdateInfo(Map<String, Object> result) {
		// A result lacking "changelist" throws NullPointerException here, unlike CDT, which yields
		// no changes.
		List<Object> changelist = (List<Object>) result.get("changelist");
		changes = new MIVarChange[changelist.size()];
		for (int i = 0; i < changes.length; i++) {
			changes[i] = new MIVarChange((Map<String, Object>) changelist.get(i));
		}
	}

	public MIVarChange[] getMIVarChanges() {
		return changes;
	}
}
