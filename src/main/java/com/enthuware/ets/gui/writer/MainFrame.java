package com.enthuware.ets.gui.writer;

/**
 * The ETS Editor's main window.
 */
public class MainFrame {
	public static int MAJORVERSION = 1;
	public static int MINORVERSION = 0;
}
