/*
 * A modal dialog that edits two flags of a WebServerInfo. The checkboxes start from the stored
 * values, and only OK copies them back before closing. The IIS filter box is disabled unless the
 * configured server code is IIS, but OK still writes its state.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * The advanced settings of a connector configuration: the filter prefix and the IIS filter. OK
 * stores them in the configuration, Cancel leaves it as it was.
 */
public class AdvDialog extends JDialog {
    private final JCheckBox filterPrefix = new JCheckBox(RB.getString(AdvDialog.class, "Adv.FilterPrefix"));
    private final JCheckBox iisFilter = new JCheckBox(RB.getString(AdvDialog.class, "Adv.UseIISFilter"));

    public AdvDialog(JDialog owner, final WebServerInfo wsInfo, JFileChooser chooser) {
        super(owner, RB.getString(AdvDialog.class, "Adv.WindowTitle"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        filterPrefix.setSelected(wsInfo.isFilterPrefix());
        iisFilter.setSelected(wsInfo.isUseIISFilter());
        // Evaluated once, when the dialog is built, so a later change of web server doesn't enable
        // the box.
        iisFilter.setEnabled("IIS".equals(wsInfo.getWebServer()));

        JPanel options = new JPanel(new GridLayout(0, 1));
        CIGuiUtil.SetTitledBorder(options, RB.getString(AdvDialog.class, "Adv.PanelTitle"));
        options.add(filterPrefix);
        options.add(iisFilter);

        JButton ok = new JButton(RB.getString(AdvDialog.class, "Add.OkButton"));
        ok.addActionListener(e -> {
            wsInfo.setFilterPrefix(filterPrefix.isSelected());
            wsInfo.setUseIISFilter(iisFilter.isSelected());
            dispose();
        });
        JButton cancel = new JButton(RB.getString(AdvDialog.class, "Add.CloseButton"));
        // Cancel, like closing the window, only disposes the dialog and leaves wsInfo unchanged.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(options, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter triggers OK, so pressing it saves the flags.
        getRootPane().setDefaultButton(ok);
        // Sizes the dialog to its panels; the caller still has to show it.
        pack();
    }
}
