package com.st.stm32cube.ide.mcu.livewatch;

/**
 * No debug session, a session without the live data service, or a session with it.
 */
public enum ViewState {
	/**
	 * DEBUG is a session whose live data service is missing.
	 */
	NO_DEBUG, DEBUG, DEBUG_LIVE
}
