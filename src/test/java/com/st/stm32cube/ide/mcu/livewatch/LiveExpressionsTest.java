/*
 * Exercises the live expressions model against a real GDB session running a C program built from
 * stubs/target.c. Children are reached through the content provider, the way the tree view reaches
 * them. The program is compiled and the session started once for the class, so all tests share one
 * running target whose values keep changing. Before each test the saved preferences are cleared
 * and a fresh view and model are built, with the view's own listener detached and the shared live
 * data service attached; after each test the model is disposed.
 */
package com.st.stm32cube.ide.mcu.livewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.debug.launch.GdbSession;
import com.st.stm32cube.ide.mcu.debug.launch.livedata.IGDBLiveDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of the live expressions model, run as the view joins it, on the GDB stand-in session
 * with stubs/target.c running.
 */
public class LiveExpressionsTest {
	private static IGDBLiveDataService service;

	private LiveExpressionsView view;
	private LiveExpressions model;
	private LiveExpressionsContentProvider provider;

	@BeforeClass
	public static void startSession() throws Exception {
		// Needs gcc on the path, and the target folder must already exist because gcc does not
		// create it; -g and -O0 keep the variables and debug info visible to GDB.
		Process gcc = new ProcessBuilder("gcc", "-g", "-O0", "-o", "target/test-target", "stubs/target.c").inheritIO().start();
		assertEquals(0, gcc.waitFor());
		// Passing true registers the live data service, which the tracker then hands back for
		// every test.
		service = new GdbSession("target/test-target", true).getServicesTracker().getService(IGDBLiveDataService.class);
	}

	@Before
	public void openView() throws Exception {
		// Clears saved expressions and params so that the model built by the view starts with only
		// the placeholder, with nothing carried over from an earlier test.
		Preferences.userNodeForPackage(ExpressionState.class).clear();
		view = new LiveExpressionsView();
		model = view.getDataModel();
		// the view's own listener needs a display
		model.removeExpressionListener(view);
		// Without a service, expressions are never in context, as
		// contextChangeResetsAndReevaluates shows by passing null.
		model.setLiveService(service);
		provider = new LiveExpressionsContentProvider(view);
	}

	@After
	public void closeView() {
		// Disposing saves the expressions and format, as expressionsAndFormatKeptForNewModel
		// relies on; the next openView clears them again.
		model.dispose();
	}

	private Expression add(String exprStr) {
		model.createExpression(exprStr);
		// The placeholder stays last, so the newest expression sits at size - 2; after
		// add("counter") alone the list is [counter, placeholder] and index 0 is returned.
		return model.getExpressions().get(model.getSize() - 2);
	}

	private Expression child(Object parent, int index) {
		// Going through the provider triggers the one-time fetch of children from GDB.
		return (Expression) provider.getChildren(parent)[index];
	}

	@Test
	public void addKnownUnknownAndEmpty() {
		Expression counter = add("counter");
		assertEquals("volatile unsigned int", counter.getType());
		assertTrue(counter.inContext());
		// Throws unless the value is a plain decimal number, which the default format gives for an
		// unsigned int.
		Integer.parseInt(counter.getValue());
		assertFalse(add("nosuch").inContext());
		// Empty text adds nothing: the list stays counter, nosuch, placeholder, so the size is 3.
		model.createExpression("");
		assertEquals(3, model.getSize());
		assertNull(model.getExpressions().get(2).getExpression());
	}

	@Test
	public void editReplacesInPlaceAndDeletesOldVariable() {
		Expression counter = add("counter");
		add("pos");
		// Editing replaces counter with ppos at the same index 0 and deletes counter's GDB
		// variable, so evaluating the old name gives null.
		model.reevaluate(counter, "ppos");
		assertEquals("ppos", model.getExpressions().get(0).getExpression());
		assertEquals("struct point *", model.getExpressions().get(0).getType());
		assertNull(service.evaluateVarExpression(counter.getGdbVarName()));
	}

	@Test
	public void expandStructPointerAndLargeArray() {
		Expression pos = add("pos");
		Expression x = child(pos, 0);
		assertEquals("x", x.getExpression());
		assertSame(pos, x.getParent());
		Integer.parseInt(x.getValue());
		// For a pointer to a struct, the children are the pointed-to fields, so y is at index 1 as
		// in pos.
		assertEquals("y", child(add("ppos"), 1).getExpression());

		Expression samples = add("samples");
		assertTrue(provider.hasChildren(samples));
		// samples has 250 elements split into blocks of 100: [0..99], [100..199] and [200..249],
		// so there are three blocks and the last holds 50.
		Object[] blocks = provider.getChildren(samples);
		assertEquals(3, blocks.length);
		assertEquals("[100..199]", ((Expression) blocks[1]).getExpression());
		assertEquals("[200..249]", ((Expression) blocks[2]).getExpression());
		Object[] elements = provider.getChildren(blocks[1]);
		// Block [100..199] holds 100 elements, each named by its full array index and parented to
		// the block rather than the array.
		assertEquals(100, elements.length);
		assertEquals("samples[100]", ((Expression) elements[0]).getExpression());
		assertSame(blocks[1], ((Expression) elements[0]).getParent());
		// fetched once
		assertSame(elements[0], child(blocks[1], 0));
	}

	@Test
	public void liveUpdateNotifiesChangedValues() throws Exception {
		Expression counter = add("counter");
		Expression x = child(add("pos"), 0);
		String before = counter.getValue();
		List<Expression> updated = new CopyOnWriteArrayList<Expression>();
		model.addExpressionListener(updated::add);
		model.setAutoUpdate(true);
		// One second of live polling; the target must change counter within that time for the
		// asserts to hold.
		Thread.sleep(1000);
		model.setAutoUpdate(false);
		assertTrue(updated.contains(counter));
		assertTrue(updated.contains(x));
		assertTrue(Long.parseLong(counter.getValue()) > Long.parseLong(before));
	}

	@Test
	public void numberFormatForExpressionsAndLaterFetchedChildren() {
		Expression counter = add("counter");
		Expression samples = add("samples");
		// Switching to hex re-formats the expressions already shown.
		model.setNumberFormat(LiveExpressions.FORMAT_HEX);
		assertTrue(counter.getValue().startsWith("0x"));
		// children fetched while Hex is chosen come in hex
		assertTrue(child(child(samples, 0), 0).getValue().startsWith("0x"));
		model.setNumberFormat(LiveExpressions.FORMAT_DEC);
		Integer.parseInt(counter.getValue());
	}

	@Test
	public void removeTopLevelOnlyAndKeepPlaceholder() {
		Expression counter = add("counter");
		// Index 1 is the placeholder, which the model will not remove, so the size stays 2.
		model.removeExpression(model.getExpressions().get(1));
		assertEquals(2, model.getSize());
		model.removeExpression(counter);
		assertEquals(1, model.getSize());
		// Removing counter also deletes its GDB variable.
		assertNull(service.evaluateVarExpression(counter.getGdbVarName()));
	}

	@Test
	public void removeAllKeepsPlaceholder() {
		add("counter");
		add("nosuch");
		model.removeAllExpressions();
		assertEquals(1, model.getSize());
		assertNull(model.getExpressions().get(0).getExpression());
	}

	@Test
	public void contextChangeResetsAndReevaluates() {
		add("counter");
		add("nosuch");
		// reset drops the evaluation results, leaving each expression out of context with an empty
		// value; reevaluate then evaluates the same texts again, in the same order.
		model.reset();
		assertFalse(model.getExpressions().get(0).inContext());
		assertEquals("", model.getExpressions().get(0).getValue());
		model.reevaluate();
		assertEquals(3, model.getSize());
		assertEquals("counter", model.getExpressions().get(0).getExpression());
		assertTrue(model.getExpressions().get(0).inContext());
		assertFalse(model.getExpressions().get(1).inContext());
		// a session without the live data service
		model.setLiveService(null);
		// Without the service, a new expression is still added but is never in context.
		assertFalse(add("counter").inContext());
	}

	@Test
	public void expressionsAndFormatKeptForNewModel() {
		add("counter");
		model.setNumberFormat(LiveExpressions.FORMAT_OCTAL);
		model.dispose();
		LiveExpressions reopened = new LiveExpressions();
		reopened.dispose();
		// One saved expression plus the placeholder.
		assertEquals(2, reopened.getSize());
		assertEquals("counter", reopened.getExpressions().get(0).getExpression());
		assertNull(reopened.getExpressions().get(1).getExpression());
		assertEquals(LiveExpressions.FORMAT_OCTAL, reopened.getNumberFormat());
	}

	@Test
	public void checkTypeSortsArraysPointersAndOthers() {
		assertEquals(LiveExpressions.CLASS_ARRAY, LiveExpressions.checkType("int [250]"));
		// An array of pointers counts as an array, because the trailing [4] decides.
		assertEquals(LiveExpressions.CLASS_ARRAY, LiveExpressions.checkType("char *[4]"));
		assertEquals(LiveExpressions.CLASS_PTR, LiveExpressions.checkType("struct point *"));
		assertEquals(LiveExpressions.CLASS_OTHER, LiveExpressions.checkType("struct point"));
		assertEquals(LiveExpressions.CLASS_OTHER, LiveExpressions.checkType(null));
	}

	@Test
	public void findExpressionThroughNestedAndBlockedChildren() {
		Expression pos = add("pos");
		Expression y = child(pos, 1);
		// A child's GDB name is its parent's name, a dot and the field, so pos's name plus .y
		// finds y.
		assertSame(y, pos.findExpression(pos.getGdbVarName() + ".y"));
		Expression samples = add("samples");
		Expression element = child(child(samples, 1), 50);
		// Element 150 lies in block [100..199] at offset 50; blocks share the array's GDB
		// variable, so it is found by the array's name plus .150.
		assertSame(element, samples.findExpression(samples.getGdbVarName() + ".150"));
		// block [0..99] not fetched, block 9 does not exist
		assertNull(samples.findExpression(samples.getGdbVarName() + ".5"));
		// Index 999 lies past the last block, which ends at 249.
		assertNull(samples.findExpression(samples.getGdbVarName() + ".999"));
		assertNull(pos.findExpression(pos.getGdbVarName() + ".z"));
		// a name that only begins with this one's, and a node not known to GDB
		assertNull(pos.findExpression(pos.getGdbVarName() + "0"));
		// nosuch has no GDB variable, so nothing under it can match.
		assertNull(add("nosuch").findExpression(pos.getGdbVarName()));
	}
}
