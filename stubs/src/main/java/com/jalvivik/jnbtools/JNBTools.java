package com.jalvivik.jnbtools;

/**
 * STAND-IN for the bridge's native Windows helper. The real fetchHwnd returns the Win32 window
 * handle (HWND) of an AWT component through a native library, so that a .NET control can be
 * parented into a Java window (or a Java component into a .NET form). There are no window handles
 * here: this stand-in returns 0, the null handle.
 */
public final class JNBTools {
	private JNBTools() {
	}

	public static long fetchHwnd(java.awt.Component component) {
		return 0L;
	}
}
