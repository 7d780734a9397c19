/*
 * Data model of the live-expressions view: a list of root expressions ending in a placeholder row,
 * backed by GDB variable objects through the live data service. Expressions are created, replaced
 * and removed under the instance lock, and each GDB variable is deleted when its node leaves the
 * list. A poll thread started in the constructor waits until auto-update is switched on, then
 * calls update every 200 ms, which fetches changes for each in-context root and passes new values
 * to listeners on that thread. The constructor loads saved expressions and the number format;
 * dispose saves them.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import com.st.stm32cube.ide.mcu.debug.launch.livedata.IGDBLiveDataService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVar;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarChange;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

public class LiveExpressions {

	// constants
	private static final String EQUAL_SIGN = "=";
	private static final String EMPTY_STRING = "";
	
	/**
	 * Number format ids; the id is stored in the saved params and mapped to a GDB format string by
	 * getGdbFmt.
	 */
	public static final int FORMAT_DEFAULT = 0;
	public static final int FORMAT_HEX = 1;
	public static final int FORMAT_DEC = 2;
	public static final int FORMAT_OCTAL = 3;
	public static final int FORMAT_BINARY = 4;
	public static final int FORMAT_STRING = 5;
	
	/**
	 * Type classes used when classifying GDB type strings.
	 */
	public static final int CLASS_ARRAY = 0;
	public static final int CLASS_ARRAY_BLOCK = 1;
	public static final int CLASS_PTR = 2;
	public static final int CLASS_OTHER = 3;

	// data
	private ArrayList<Expression> expressions;
	public static final String PARAM_ID_NUMBER_FORMAT = "NUMBER_FORMAT";
	/**
	 * Current format id; new expressions and fetched children are reformatted in GDB only when it
	 * is not FORMAT_DEFAULT.
	 */
	private int numberFormat;
	private IGDBLiveDataService liveService;
	private ArrayList<ILiveExpressionsListener> listeners;
	private PollThread pollThread = null;

	public LiveExpressions() {
		expressions = new ArrayList<Expression>();
		ExpressionState.loadExpressions(expressions);
		List<String> params = ExpressionState.loadParams();
		numberFormat = FORMAT_DEFAULT;
		// Params are "KEY=value" strings, and only NUMBER_FORMAT entries that split into exactly
		// two parts are parsed. For example, "NUMBER_FORMAT=1" selects FORMAT_HEX, while a
		// non-numeric value leaves the default.
		for (String param : params) {
			if (param.startsWith(PARAM_ID_NUMBER_FORMAT)) {
				String[] seg = param.split(EQUAL_SIGN);
				if (seg.length == 2) {
					try {
						numberFormat = Integer.parseInt(seg[1]);
					} catch (NumberFormatException e){
						// do nothing
					}
				}
			}
		}
		listeners = new ArrayList<ILiveExpressionsListener>();
		// create pollThread
		pollThread = new PollThread();
		pollThread.start();
	}

	/**
	 * Background poller whose state is guarded by this thread object's lock. The run loop rereads
	 * the state on each pass and dispatches on it.
	 */
	public class PollThread extends Thread {
		private boolean traceOn = false;

		private static final int POLL_DELAY_MS = 200;

		public static final int POLLTHREAD_DISPOSED = 1;
		public static final int POLLTHREAD_DORMANT = 2;
		public static final int POLLTHREAD_AUTOUPDATE = 3;
		
		/**
		 * Released only on the dormant-to-auto-update change. A spare permit left by a quick
		 * toggle only causes one extra pass of the outer loop, which rechecks the state and blocks
		 * again.
		 */
		private Semaphore dormantSem = new Semaphore(0);
		private int state = POLLTHREAD_DORMANT;
		public synchronized int getPollThreadState(){
			return state;
		}
		public synchronized void setPollThreadState(int newState){
			if (newState != state){
				// Interrupting wakes the thread from acquire or sleep, and the
				// InterruptedException ends run. If the thread is inside update instead, the next
				// sleep or state check ends it.
				if (POLLTHREAD_DISPOSED==newState) {
					state = newState;
					interrupt();
				} else if (POLLTHREAD_AUTOUPDATE==newState) {
					// Only a thread that may be blocked in acquire needs a permit; from the other
					// states just the value changes.
					if ( POLLTHREAD_DORMANT == state){
						state = newState;
						dormantSem.release();
					} else {
						state = newState;
					}
				} else if (POLLTHREAD_DORMANT==newState) {
					state = newState;
				}
			}
		}
		@Override
		public void run() {
			TRACE_OUT("LiveExpressions:PollThread:run");
					
			try {
				while (true){
					int state = getPollThreadState();
					if (POLLTHREAD_DISPOSED == state){
						TRACE_OUT("LiveExpressions:PollThread:run, DISPOSED");
						return;
					} else if (POLLTHREAD_AUTOUPDATE == state) {
						TRACE_OUT("LiveExpressions:PollThread:run, AUTOUPDATE");
						// in this loop until state is changed
						while (POLLTHREAD_AUTOUPDATE == getPollThreadState()){
							update();
							Thread.sleep(POLL_DELAY_MS);
						} // while (POLLTHREAD_AUTOUPDATE == state)
					} else if (POLLTHREAD_DORMANT == state) {
						TRACE_OUT("LiveExpressions:PollThread:run, DORMANT");
						dormantSem.acquire();
					}
				}
			} catch (InterruptedException e) {
				TRACE_OUT("LiveExpressions:PollThread:run, interrupted.");
			}
		}
		private void TRACE_OUT(String msg){
			if (traceOn){
				System.out.println(msg);
			}
		}
		
		
		
	}

	//
	// PollThread setter methods
	//
	public void setAutoUpdate(boolean autoUpdate) {
		if (autoUpdate){
			pollThread.setPollThreadState(PollThread.POLLTHREAD_AUTOUPDATE);
		} else {
			pollThread.setPollThreadState(PollThread.POLLTHREAD_DORMANT);
		}
	}
	
	//
	// listener methods
	//
	public synchronized void addExpressionListener(ILiveExpressionsListener listener) {
		// Listeners are kept without duplicates. Add, remove and every caller of
		// notifyExpressionUpdate hold the instance lock, so iteration never overlaps a change to
		// the list.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeExpressionListener(ILiveExpressionsListener listener) {
		listeners.remove(listener);
	}
	
	//
	// service methods
	//
	public synchronized void setLiveService(IGDBLiveDataService liveService) {
		this.liveService = liveService;
	}
	
	/**
	 * Maps a format id to the string passed to setFormatVar. FORMAT_STRING uses the same string as
	 * FORMAT_DEFAULT, and unknown ids get their own fallback string.
	 */
	private String getGdbFmt(int fmtId) {
		String gdbfmt;
		switch(fmtId) {
		case FORMAT_DEFAULT:
			gdbfmt = "NATURAL.Format";
			break;
		case FORMAT_HEX:
			gdbfmt = "HEX.Format";
			break;
		case FORMAT_DEC:
			gdbfmt = "DECIMAL.Format";
			break;
		case FORMAT_OCTAL:
			gdbfmt = "OCTAL.Format";
			break;
		case FORMAT_BINARY:
			gdbfmt = "BINARY.Format";
			break;
		case FORMAT_STRING:
			gdbfmt = "NATURAL.Format";
			break;
		default:
			gdbfmt = "natural";
		}
		return gdbfmt;
	}
	//
	// data model methods
	//
	public ArrayList<Expression> getExpressions() {
		return expressions;
	}

	public int getSize() {
		return expressions.size();
	}
	
	/**
	 * Evaluates the text in GDB. If there is no registered service or GDB creates no variable, the
	 * text is still kept as an out-of-context expression that reevaluate can try again.
	 */
	public synchronized void createExpression(String exprStr) {
		if (exprStr != null && !exprStr.isEmpty()) {
			Expression expr = evaluate(exprStr);
			if (expr != null) {
				addExpression(expr);
			} else {
				 addExpression(new Expression(exprStr, null));
			}
		}
	}
	
	/**
	 * Inserts before the last entry so the placeholder row stays at the end; the list must already
	 * hold that entry.
	 */
	public synchronized void addExpression(Expression expr) {
		expressions.add(expressions.size()-1, expr); // last element in list is placeholder
	}

	public synchronized void removeExpression(Expression expr) {
		// Null and the placeholder (null text) are ignored; the GDB variable is deleted only for
		// an in-context node, since only those have a name.
		if (expr != null && expr.getExpression() != null) {
			expressions.remove(expr);
			
			if (expr.inContext()) {
				IGDBLiveDataService tmpService = getLiveService();
				if (tmpService != null) {
					tmpService.deleteVar(expr.getGdbVarName());
				}	
			}
		}
	}	
	
	/**
	 * Removes every real expression, deleting each in-context GDB variable, and keeps the
	 * placeholder row.
	 */
	public synchronized void removeAllExpressions() {
		for (Iterator<Expression> it = expressions.iterator(); it.hasNext();) {
			Expression expr = it.next();
			if (expr.getExpression() != null) {
				if (expr.inContext()) {
					IGDBLiveDataService tmpService = getLiveService();
					if (tmpService != null) {
						tmpService.deleteVar(expr.getGdbVarName());
					}
				}
				it.remove();
			}
		}
	}

	/**
	 * Clears the GDB state of every entry, placeholder included, leaving only the texts. All
	 * entries become out of context and lose their children.
	 */
	public synchronized void reset() {
		Iterator<Expression> it = expressions.iterator();
		while (it.hasNext()) {
			Expression expr = it.next();
			expr.reset();
		}
	}

	public synchronized void reevaluate() {
		// Takes a snapshot first, because removeAllExpressions empties the list being read. Each
		// text is then created again before the placeholder, so the original order is kept.
		ArrayList<Expression> tmpList = new ArrayList<Expression>(expressions); 
		removeAllExpressions();
		for (Iterator<Expression> it = tmpList.iterator(); it.hasNext();) {
			Expression expr = it.next();
			String s = expr.getExpression();
			if (s != null) {
				createExpression(s);
			}
		}
	}
	
	/**
	 * Evaluates the new text before touching the list, puts the result in the old row's slot, and
	 * only then deletes the old GDB variable, so the row keeps its position.
	 */
	public synchronized void reevaluate(Expression expr, String newExprStr) {
		Expression newExpr = evaluate(newExprStr);
		if (newExpr == null) {
			newExpr = new Expression(newExprStr, null);
		}
		int index = expressions.indexOf(expr);
		expressions.set(index, newExpr);
		if (expr.inContext()) {
			IGDBLiveDataService tmpService = getLiveService();
			if (tmpService != null) {
				tmpService.deleteVar(expr.getGdbVarName());
			}
		}
	}

	/**
	 * Block nodes share the parent array's GDB variable, so they count as in context and can list
	 * a slice of it. The name shows the inclusive range: from 100 to 199 gives "[100..199]" with
	 * 100 children.
	 */
	private synchronized	ArrayBlock createArrayBlock(String blockExpr, Expression parent, int	from, int to) {
		String blockName = "["+from+".."+to+"]";
		ArrayBlock arrBlock = new ArrayBlock(blockName, parent, from, to);
		arrBlock.setGdbVarName(parent.getGdbVarName());
		arrBlock.setNumChildren(to - from + 1);
		return arrBlock;
	}

	/**
	 * Fetch children of an expression
	 * @param parent parent expression
	 */
	public synchronized void fetchChildren(Expression parent) {
		// Arrays with over 100 elements get block children instead of element children, without
		// any GDB call. For 250 elements this makes two full blocks, [0..99] and [100..199], and
		// the remaining 50 elements give [200..249]. The elements themselves are fetched when
		// fetchChildren is called for a block.
		if (parent instanceof ArrayExpression && parent.getNumChildren() > 100) { // optimize large arrays, blocks of 100 elements
			int nrChildren = parent.getNumChildren();
			int nrBlocks = nrChildren / 100;
			int blockCtr = 0; // output parameter
			for (blockCtr = 0; blockCtr < nrBlocks; blockCtr++) {
				int from = blockCtr*100; 
				int to = from + 100 - 1;
				String blockExpr = "*((" + parent.getExpression() + ")+" + from + ")@" + 100;
				ArrayBlock arrBlock = createArrayBlock(blockExpr, parent, from, to);
				parent.addChildExpression(arrBlock);
			}			
			
			// evaluating the last block, this is with the rest.
			int rest = nrChildren % 100;
			if ( rest > 0) {
				// After the loop blockCtr equals nrBlocks, so the remainder block starts right
				// after the full ones.
				int from = blockCtr*100; 
				int to = from +( rest - 1 );
				String blockExpr = "*((" + parent.getExpression() + ")+" + from + ")@" + rest;
				ArrayBlock arrBlock = createArrayBlock(blockExpr, parent, from, to);
				parent.addChildExpression(arrBlock);
			} // if (rest > 0)
			return;
		} // if (parent instanceof ArrayExpression && parent.getNumChildren() > 100)
		
		MIVarListChildrenInfo childInfo = null;
		// A block asks the service for its own slice of the array, passing toIndex+1 as the end;
		// other nodes pass 0, 0.
		if (parent instanceof ArrayBlock) {
			IGDBLiveDataService tmpService = getLiveService();
			if (tmpService != null) {
				childInfo = tmpService.listVarChildren(parent.getGdbVarName(), ((ArrayBlock)parent).getFromIndex(), ((ArrayBlock)parent).getToIndex() + 1);
			}
		} else {
			IGDBLiveDataService tmpService = getLiveService();
			if (tmpService != null) {
				childInfo = tmpService.listVarChildren(parent.getGdbVarName(), 0, 0);
			}
		}
		
		if (childInfo != null) {
			
			MIVar[] miVars = childInfo.getMIVars();
			for (MIVar miVar : miVars) {
				String name = EMPTY_STRING;
				// GDB reports array children by index only, so the element text is rebuilt: "buf"
				// and "3" give "buf[3]". A block's own text is its range, so the text of the
				// block's parent array is used instead.
				if (parent instanceof ArrayExpression) { // reconstruct array notation in expression
					name = parent.getExpression() + "[" + miVar.getExp() + "]";
				} else if (parent instanceof ArrayBlock) {
					name = parent.getParent().getExpression() + "[" + miVar.getExp() + "]";
				} else {
					name = miVar.getExp();
				}
				
				Expression childExpression;
				
				// Nested arrays get no value lookup or reformatting here. Other children are
				// evaluated once and reformatted if a non-default format is active.
				if (checkType(miVar.getType()) == CLASS_ARRAY) {
					childExpression = new ArrayExpression(name, parent);
				} else {
					childExpression = new Expression(name, parent);
					String val = null;
					IGDBLiveDataService tmpService = getLiveService();
					if (tmpService != null) {
						val = tmpService.evaluateVarExpression(miVar.getVarName());
					}
					val = ( val==null ? EMPTY_STRING : val);
					childExpression.setValue(val);
					childExpression.setGdbVarName(miVar.getVarName());
					if (numberFormat != FORMAT_DEFAULT) {
						changeNumberFormat(childExpression);
					}
				}
				childExpression.setType(miVar.getType());
				childExpression.setGdbVarName(miVar.getVarName());
				childExpression.setNumChildren(miVar.getNumChild());
				parent.addChildExpression(childExpression);
			}
			
		}
		return;
	}
	
	/**
	 * Updates the GDB variable of each in-context root and applies the returned changes across
	 * that root's subtree. Out-of-context roots are skipped, so they get no values until they are
	 * reevaluated.
	 */
	public synchronized void update() {
		ArrayList<Expression> inContextList = getInContext();

		if (inContextList.size() > 0) {
			Iterator<Expression> it = inContextList.iterator();
			while (it.hasNext()) {
				Expression expr = it.next(); 
				IGDBLiveDataService tmpService = getLiveService();
				if (tmpService != null) {
					MIVarUpdateInfo updateInfo = tmpService.updateVar(expr.getGdbVarName());
					updateExpression(expr, updateInfo);
				}	
			}
		}
	}
	
	/**
	 * Each change names a GDB variable, and findExpression locates the matching node in expr's
	 * tree. Changes for nodes not in the tree, such as children not yet fetched, are dropped.
	 */
	private void updateExpression(Expression expr, MIVarUpdateInfo updateInfo) {
		if (updateInfo != null) {
			MIVarChange[] changes = updateInfo.getMIVarChanges();
			for (MIVarChange change : changes) {
				Expression changedExpr = expr.findExpression(change.getVarName());
				if (changedExpr != null) {
					changedExpr.setValue(change.getValue());
					notifyExpressionUpdate(changedExpr);
				}
			}
		}
	}

	/**
	 * Stops the poll thread and waits for it to end before saving, so no poll runs update while
	 * the expressions and format are written out.
	 */
	public void dispose() {
		pollThread.setPollThreadState(PollThread.POLLTHREAD_DISPOSED);
		try {
			pollThread.join();
		} catch (InterruptedException e) {
			// do nothing
		}

		ExpressionState.saveExpressions(expressions);

		ArrayList<String> params = new ArrayList<String>();
		params.add(PARAM_ID_NUMBER_FORMAT + EQUAL_SIGN + numberFormat);
		ExpressionState.saveParams(params);
	}

	/**
	 * Classifies by the type text: "uint8_t [16]" gives CLASS_ARRAY, "struct foo *" gives
	 * CLASS_PTR, and "int" or null gives CLASS_OTHER. The array test runs first, so "char *[4]"
	 * counts as an array.
	 */
	public static int checkType(String type) {
		if (type != null) {
			Pattern arrayPattern = Pattern.compile(".+\\[\\d+\\]");
			if (arrayPattern.matcher(type).find()) {
				return CLASS_ARRAY;
			}
			Pattern ptrPattern = Pattern.compile(".+\\*+");
			if (ptrPattern.matcher(type).find()) {
				return CLASS_PTR;
			}
		}
		return CLASS_OTHER;
	}

	private void notifyExpressionUpdate(Expression expr) {
		for (ILiveExpressionsListener listener : listeners) {
			listener.expressionUpdate(expr);
		}
	}
	
	/**
	 * Only roots are checked; their children are updated through the root's update.
	 */
	private ArrayList<Expression> getInContext() {
		ArrayList<Expression> inContextList = new ArrayList<Expression>();
		Iterator<Expression> it = expressions.iterator();
		while (it.hasNext()) {
			Expression expr = it.next();
			if (expr.inContext()) {
				inContextList.add(expr);
			}		
		}
		return inContextList;
	}

	/**
	 * Creates a GDB variable for the text and builds a root node from GDB's reply, choosing
	 * ArrayExpression for array types. Returns null for empty text, when no service is registered,
	 * or when the service returns no info.
	 */
	private synchronized Expression evaluate(String expr) {
		if (expr != null && !expr.isEmpty()) {
			MIVarCreateInfo varInfo = null;
			IGDBLiveDataService tmpService = getLiveService();
			if (tmpService != null) {
				varInfo = tmpService.createVar(expr);
			}
			if (varInfo != null) {
				Expression expression;
				if (checkType(varInfo.getType()) == CLASS_ARRAY) {
					expression = new ArrayExpression(expr, null);
					expression.setValue(varInfo.getValue());
				} else {
					expression = new Expression(expr, null);
					expression.setValue(varInfo.getValue());
				}
				expression.setType(varInfo.getType());
				expression.setGdbVarName(varInfo.getName());
				expression.setNumChildren(varInfo.getNumChildren());
				
				if (numberFormat != FORMAT_DEFAULT) {
					changeNumberFormat(expression);
				}
				
				return expression;
			}
		}
		return null;
	}

	/**
	 * A service that exists but is no longer registered counts as absent, so every GDB call in
	 * this class is skipped instead of being made on it.
	 */
	private IGDBLiveDataService getLiveService() {
		if (liveService != null && liveService.isRegistered()) {
			return liveService;
		} else {
			return null;
		}
	}
	
	/**
	 * Reformats only the roots. Children fetched later pick up the new format in fetchChildren,
	 * but children already fetched are not reformatted here.
	 */
	public synchronized void setNumberFormat(int numberFormat) {
		this.numberFormat = numberFormat;
		changeNumberFormat(expressions);
	}

	public synchronized void changeNumberFormat(ArrayList<Expression> list) {
		Iterator<Expression> it = list.iterator();
		while (it.hasNext()) {
			Expression expr = it.next();		
			changeNumberFormat(expr);
		}
	}
	
	public int getNumberFormat() {
		return numberFormat;
	}
	
	/**
	 * Sets the display format of the node's GDB variable, stores the value GDB returns in that
	 * format and notifies listeners. Nothing happens without a registered service or when no info
	 * comes back.
	 */
	private synchronized void	changeNumberFormat(Expression expr) {
		String gdbFmt = getGdbFmt(numberFormat);
		IGDBLiveDataService tmpService = getLiveService();
		if (tmpService != null) {
			MIVarSetFormatInfo	formatInfo = tmpService.setFormatVar(expr.getGdbVarName(), gdbFmt);
			if (formatInfo != null) {
				expr.setValue(formatInfo.getValue());
				notifyExpressionUpdate(expr);
			}
		}
	
	}
}
