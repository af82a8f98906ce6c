/*
 * Hosts a .NET control inside SWT: the composite is created EMBEDDED, SWT_AWT bridges it to an AWT
 * Frame, and a DotNetControl for the control is added to that frame.
 */
package com.jalvivik.embedding;

import java.awt.Frame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

public class DotNetSWTControl extends Composite {

    private Frame theFrame;

    public DotNetSWTControl(Object theControl, Composite parent) {
	super(parent, SWT.EMBEDDED);
	DotNetControl theDotNetControl = new DotNetControl(theControl);
	theFrame = SWT_AWT.new_Frame(this);
	theFrame.add(theDotNetControl);
    }
}
