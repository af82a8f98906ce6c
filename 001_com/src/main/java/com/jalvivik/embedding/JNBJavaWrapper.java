/*
 * Wraps a Java UI element in an undecorated AWT Frame sized to it: an AWT Component is used
 * directly, while an SWT Control is replaced by a new SWT_AWT frame on the control itself when it
 * is a Composite, or else on its parent. The frame exposes its native handle and reports the
 * wrapped component's size. It also turns wheel data passed in as plain values into a
 * MouseWheelEvent that is redispatched to the component.
 */
package com.jalvivik.embedding;

import com.jalvivik.jnbtools.JNBTools;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class JNBJavaWrapper extends Frame {

    private Component m_Component;

    public JNBJavaWrapper(Object source) {
	if (source instanceof Component) {
	    m_Component = (Component) source;
	} else if (source instanceof Control) {
	    Composite parent;
	    if (source instanceof Composite) {
		parent = (Composite) source;
	    } else {
		parent = (((Control) source).getParent());
	    }
	    m_Component = SWT_AWT.new_Frame(parent);
	}
	
	setUndecorated(true);
	setSize(m_Component.getSize());
	add(m_Component);
    }
    
    public long fetchHwnd() {
	return JNBTools.fetchHwnd(this);
    }
    
    public int getWidth() {
	return m_Component.getSize().width;
    }
    
    public int getHeight() {
	return m_Component.getSize().height;
    }
    
    public void mouseWheelEvent(int x, int y, int clickCount, int wheelRot, boolean button1Down, boolean metaDown, boolean altDown, boolean shiftDown, boolean altGrDown, boolean controlDown) {
	// For example, button1Down and shiftDown give BUTTON1_MASK | SHIFT_MASK; altGrDown sets the
	// same ALT_MASK as altDown.
	int javaModifier = 0;
	if (button1Down) {
	    javaModifier = javaModifier | InputEvent.BUTTON1_MASK;
	}
	if (altDown) {
	    javaModifier = javaModifier | InputEvent.ALT_MASK;
	}
	if (metaDown) {
	    javaModifier = javaModifier | InputEvent.META_MASK;
	}
	if (shiftDown) {
	    javaModifier = javaModifier | InputEvent.SHIFT_MASK;
	}
	if (altGrDown) {
	    javaModifier = javaModifier | InputEvent.ALT_MASK;
	}
	if (controlDown) {
	    javaModifier = javaModifier | InputEvent.CTRL_MASK;
	}

	MouseWheelEvent javaEvent = new MouseWheelEvent(m_Component,
		MouseEvent.MOUSE_WHEEL,
		System.currentTimeMillis(),
		javaModifier,
		x,
		y,
		clickCount,
		false,
		//scroll type: unit scroll
		0,
		//scroll amount
		3,
		wheelRot);
	KeyboardFocusManager currentFocusManager = KeyboardFocusManager
	    .getCurrentKeyboardFocusManager();
	// redispatchEvent delivers the event to m_Component without the focus manager handling it
	// again.
	currentFocusManager.redispatchEvent(m_Component, javaEvent);
    }
}
