/*
 * Stand-in for the debug launch's live data service: hands each call on to the real GDB of the
 * session as a GDB/MI variable object command.
 */
package com.st.stm32cube.ide.mcu.debug.launch.livedata;

import com.st.stm32cube.ide.mcu.debug.launch.GdbSession;

import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

public class GDBLiveDataService implements IGDBLiveDataService {
	private static final Map<String, String> GDB_FORMATS = Map.of("NATURAL.Format", "natural",
			"HEX.Format", "hexadecimal", "DECIMAL.Format", "decimal", "OCTAL.Format", "octal",
			"BINARY.Format", "binary");

	private final GdbSession session;

	public GDBLiveDataService(GdbSession session) {
		this.session = session;
	}

	@Override
	public boolean isRegistered() {
		return session.isAlive();
	}

	@Override
	public MIVarCreateInfo createVar(String expression) {
		String quoted = "\"" + expression.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		Map<String, Object> result = session.command("-var-create - * " + quoted);
		return result == null ? null : new MIVarCreateInfo(result);
	}

	@Override
	public void deleteVar(String varName) {
		session.command("-var-delete " + varName);
	}

	@Override
	public MIVarListChildrenInfo listVarChildren(String varName, int from, int to) {
		String range = (from == 0 && to == 0) ? "" : " " + from + " " + to;
		Map<String, Object> result = session.command("-var-list-children --all-values " + varName + range);
		return result == null ? null : new MIVarListChildrenInfo(result);
	}

	@Override
	public String evaluateVarExpression(String varName) {
		Map<String, Object> result = session.command("-var-evaluate-expression " + varName);
		return result == null ? null : (String) result.get("value");
	}

	@Override
	public MIVarUpdateInfo updateVar(String varName) {
		Map<String, Object> result = session.command("-var-update --all-values " + varName);
		return result == null ? null : new MIVarUpdateInfo(result);
	}

	@Override
	public MIVarSetFormatInfo setFormatVar(String varName, String format) {
		String gdbFormat = GDB_FORMATS.getOrDefault(format, format);
		Map<String, Object> result = session.command("-var-set-format " + varName + " " + gdbFormat);
		return result == null ? null : new MIVarSetFormatInfo(result);
	}
}
