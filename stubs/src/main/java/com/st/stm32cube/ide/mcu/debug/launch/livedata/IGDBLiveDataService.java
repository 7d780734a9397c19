/*
 * Stand-in for the debug launch's live data service: GDB variable objects of the running program,
 * created, listed, read, updated, formatted and deleted through GDB/MI. An error answer gives null.
 */
package com.st.stm32cube.ide.mcu.debug.launch.livedata;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

public interface IGDBLiveDataService {

	boolean isRegistered();

	MIVarCreateInfo createVar(String expression);

	void deleteVar(String varName);

	/** Lists the children from (inclusive) to (exclusive); 0, 0 lists them all. */
	MIVarListChildrenInfo listVarChildren(String varName, int from, int to);

	String evaluateVarExpression(String varName);

	MIVarUpdateInfo updateVar(String varName);

	MIVarSetFormatInfo setFormatVar(String varName, String format);
}
