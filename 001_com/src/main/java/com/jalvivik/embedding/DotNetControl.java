/*
 * Embeds a .NET Windows Forms or WPF control in an AWT Canvas. The constructor rejects any object
 * that is not such a control. addNotify fetches the canvas's native window handle into hWnd,
 * retires any earlier JNBWrapper with undoForm and releaseThreads, then builds a new wrapper and
 * calls doForm(hWnd). removeNotify calls undoForm, and hierarchyChanged queues a later doForm or
 * undoForm on the Swing event thread, depending on whether the canvas is displayable at that
 * point.
 */
package com.jalvivik.embedding;

import CalmeVik.JNBWrapper;

import com.jalvivik.jnbcore.ClassHelper;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbtools.JNBTools;

import java.awt.Canvas;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class DotNetControl extends Canvas implements MessageKeys, HierarchyListener {

    private JNBWrapper wrapper;
    private Object theControl;
    private DotNetControl thisDNC;
    
    long hWnd;
    
    public DotNetControl(Object theControl) {
	if (!isWindowsControl(theControl))
	    throw new IllegalArgumentException(Messages
	    	.getString("DOTNETCONTROL_CONSTRUCTOR"));

	this.theControl = theControl;
	
	addComponentListener(new ComponentAdapter() {
	    public void componentResized(ComponentEvent e) {
		getSize();
	    }
	});
	
	addHierarchyListener(this);
	
	thisDNC = this;
    }

    /**
     * The WinForms Control class must resolve, or an IllegalArgumentException is thrown; a null
     * control matches neither class, so the constructor rejects it too.
     */
    private boolean isWindowsControl(Object control) {
	Class winFormsControlClass = null;
	Class wpfControlClass = null;
	try {
	    winFormsControlClass = ClassHelper.forName("System.Windows.Forms.Control");
	} catch (ClassNotFoundException e) {
	    throw new IllegalArgumentException(Messages
	    	.getString("DOTNETCONTROL_ISWINDOWSCONTROL"));
	}
	//the WPF control class is optional; ignore it if it cannot be found
	try {
	    wpfControlClass = ClassHelper.forName("System.Windows.Controls.Control");
	} catch (ClassNotFoundException e) {}
	if (winFormsControlClass.isInstance(control) || 
	    (wpfControlClass != null && wpfControlClass.isInstance(control)))
	    return true;
	return false;
    }
    
    public void addNotify() {
	// The native peer is created first, so the handle is fetched from a displayable canvas.
	super.addNotify();
		
	hWnd = JNBTools.fetchHwnd(this);
	
	// On a repeated addNotify the old wrapper is detached and its threads released before it is
	// replaced.
	if (wrapper != null) {
	    wrapper.undoForm();
	    wrapper.releaseThreads();
	}
	wrapper = new JNBWrapper(theControl);
	wrapper.doForm(hWnd);
    }
    
    public void removeNotify() {
	// Assumes addNotify already set wrapper; undoForm runs while the native peer still exists.
	wrapper.undoForm();
	super.removeNotify();
    }

    /**
     * One-shot task that releases the wrapper's threads and then cancels its own Timer, ending the
     * timer's thread.
     */
    class ReleaseThreadsTask extends TimerTask {
        private JNBWrapper theWrapper;
        private Timer theTimer;
        
        public ReleaseThreadsTask(JNBWrapper aWrapper, Timer aTimer) {
            theWrapper = aWrapper;
            theTimer = aTimer;
        }
        
        public void run() {
            theWrapper.releaseThreads();
            
            //release the Timer's resources
             theTimer.cancel();
        }
    }

    public void hierarchyChanged(HierarchyEvent he) {
	// Only events carrying SHOWING_CHANGED or PARENT_CHANGED pass; for example, an event flagged
	// only DISPLAYABILITY_CHANGED returns here.
	if (((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != HierarchyEvent.SHOWING_CHANGED) &&
	    ((he.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != HierarchyEvent.PARENT_CHANGED))
	    return;

	boolean parentChanged = false;
	if ((he.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == HierarchyEvent.PARENT_CHANGED) {
	    parentChanged = true;
	}
	
	if (parentChanged == true) {
	    // The check is deferred, so isDisplayable is read when the Runnable runs, and doForm
	    // reuses the hWnd fetched in the last addNotify.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    if ((wrapper != null) && (thisDNC.isDisplayable() == false)) {
			wrapper.undoForm();
		    }
		    if ((wrapper != null) && (thisDNC.isDisplayable() == true)) {
			wrapper.doForm(hWnd);
		    }
		}
	    });
	} else {
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    if ((wrapper != null) && (thisDNC.isDisplayable() == false)) {
			wrapper.undoForm();
		    }
		    if ((wrapper != null) && (thisDNC.isDisplayable() == true)) {
			wrapper.doForm(hWnd);
		    }
		}
	    });
	}
    }
}
