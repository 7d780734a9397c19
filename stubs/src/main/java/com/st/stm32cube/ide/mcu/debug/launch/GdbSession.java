/*
 * Stand-in for the IDE's debug launch and context manager: one session of Debian's gdb over GDB/MI
 * on a program of this machine, run in non-stop mode so that GDB reads the memory of the running
 * program. GDB's async records drive the debug views; lines typed on the console go to GDB as they
 * are.
 */
package com.st.stm32cube.ide.mcu.debug.launch;

import com.st.stm32cube.ide.mcu.debug.launch.livedata.GDBLiveDataService;
import com.st.stm32cube.ide.mcu.debug.launch.livedata.IGDBLiveDataService;
import com.st.stm32cube.ide.mcu.debug.ui.views.AbstractCubeIdeDebugView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.service.DsfServicesTracker;

public class GdbSession {
	/** Setting: the program to debug; without it there is no session. */
	public static final String PROGRAM_SETTING = "livewatch.program";
	/** Setting: true starts the session without registering the live data service. */
	public static final String NO_LIVE_DATA_SETTING = "livewatch.noLiveData";

	private static final Pattern RESULT_RECORD = Pattern.compile("(\\d+)\\^(\\w+),?(.*)");
	private static final int TIMEOUT_S = 10;

	private static GdbSession defaultSession;

	private final DsfServicesTracker tracker;
	private final Map<Integer, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<Integer, CompletableFuture<Map<String, Object>>>();
	private final ExecutorService events = Executors.newSingleThreadExecutor(runnable -> daemon("GDB events", runnable));
	private final List<AbstractCubeIdeDebugView> views = new CopyOnWriteArrayList<AbstractCubeIdeDebugView>();
	private PrintStream toGdb;
	private int token;
	private volatile boolean alive;
	private volatile boolean running;

	/**
	 * The workbench's session, on the program that the settings name; it also takes the console.
	 */
	public static synchronized GdbSession getDefault() {
		if (defaultSession == null) {
			defaultSession = new GdbSession(System.getProperty(PROGRAM_SETTING), !Boolean.getBoolean(NO_LIVE_DATA_SETTING));
			if (defaultSession.toGdb != null) {
				daemon("console", () -> forward(System.in, defaultSession.toGdb::println)).start();
			}
		}
		return defaultSession;
	}

	/**
	 * Starts GDB on the program and runs it; a null program gives a session that never lives.
	 */
	public GdbSession(String program, boolean liveData) {
		Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
		if (liveData) {
			services.put(IGDBLiveDataService.class, new GDBLiveDataService(this));
		}
		tracker = new DsfServicesTracker(services);
		if (program != null) {
			try {
				Process gdb = new ProcessBuilder("gdb", "--interpreter=mi2", "-q", "-nx", program).redirectErrorStream(true).start();
				toGdb = new PrintStream(gdb.getOutputStream(), true);
				daemon("GDB", () -> forward(gdb.getInputStream(), this::handleRecord)).start();
				command("-gdb-set mi-async on");
				command("-gdb-set non-stop on");
				command("-exec-run");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static Thread daemon(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	private static void forward(InputStream in, Consumer<String> lineConsumer) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lineConsumer.accept(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a GDB/MI command and waits for its result; an error or no answer gives null.
	 */
	public Map<String, Object> command(String command) {
		CompletableFuture<Map<String, Object>> result = new CompletableFuture<Map<String, Object>>();
		synchronized (this) {
			pending.put(++token, result);
			toGdb.println(token + command);
		}
		try {
			return result.get(TIMEOUT_S, TimeUnit.SECONDS);
		} catch (Exception e) {
			return null;
		}
	}

	private void handleRecord(String line) {
		Matcher matcher = RESULT_RECORD.matcher(line);
		CompletableFuture<Map<String, Object>> result = matcher.matches() ? pending.remove(Integer.valueOf(matcher.group(1))) : null;
		if (result != null) {
			result.complete(matcher.group(2).equals("error") ? null : new MIParser(matcher.group(3)).parseTuple('\n'));
			return;
		}
		if (!line.startsWith("(gdb)")) {
			System.out.println(line);
		}
		Consumer<AbstractCubeIdeDebugView> handler = null;
		if (line.startsWith("=thread-group-started")) {
			alive = true;
			handler = AbstractCubeIdeDebugView::handleDebugContext;
		} else if (line.startsWith("=thread-group-exited")) {
			alive = false;
			running = false;
			handler = AbstractCubeIdeDebugView::handleUnsupportedContext;
		} else if (line.startsWith("*running")) {
			running = true;
			handler = AbstractCubeIdeDebugView::handleResume;
		} else if (line.startsWith("*stopped") && !line.contains("reason=\"exited")) {
			running = false;
			handler = AbstractCubeIdeDebugView::handleSuspend;
		}
		if (handler != null) {
			final Consumer<AbstractCubeIdeDebugView> viewHandler = handler;
			events.execute(() -> views.forEach(viewHandler));
		}
	}

	/** True while the program runs under GDB. */
	public boolean isAlive() {
		return alive;
	}

	public boolean targetSuspended() {
		return !running;
	}

	public DsfServicesTracker getServicesTracker() {
		return tracker;
	}

	public void addView(AbstractCubeIdeDebugView view) {
		views.add(view);
	}

	public void removeView(AbstractCubeIdeDebugView view) {
		views.remove(view);
	}

	/**
	 * Reads the results of a GDB/MI record: c-strings, tuples as maps and lists.
	 */
	private static class MIParser {
		private final String text;
		private int pos;

		MIParser(String text) {
			this.text = text;
		}

		Map<String, Object> parseTuple(char end) {
			Map<String, Object> tuple = new HashMap<String, Object>();
			while (pos < text.length() && text.charAt(pos) != end) {
				int equals = text.indexOf('=', pos);
				String name = text.substring(pos, equals);
				pos = equals + 1;
				tuple.put(name, parseValue());
				if (pos < text.length() && text.charAt(pos) == ',') {
					pos++;
				}
			}
			pos++;
			return tuple;
		}

		Object parseValue() {
			char c = text.charAt(pos++);
			if (c == '{') {
				return parseTuple('}');
			} else if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				while (text.charAt(pos) != ']') {
					// a list of results, such as child={...}: the names are dropped
					if ("\"{[".indexOf(text.charAt(pos)) < 0) {
						pos = text.indexOf('=', pos) + 1;
					}
					list.add(parseValue());
					if (text.charAt(pos) == ',') {
						pos++;
					}
				}
				pos++;
				return list;
			}
			StringBuilder value = new StringBuilder();
			for (c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
				if (c == '\\') {
					c = text.charAt(pos++);
					c = (c == 'n') ? '\n' : (c == 't') ? '\t' : c;
				}
				value.append(c);
			}
			return value.toString();
		}
	}
}
