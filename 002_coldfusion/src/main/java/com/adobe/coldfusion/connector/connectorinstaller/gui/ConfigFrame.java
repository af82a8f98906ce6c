/*
 * Builds a window whose list shows one line per connector configured in this session, with Add and
 * Edit buttons that open AddConfigDialog over it. addConfig may be called from any thread. It
 * appends to both the list model and infos on the event thread, so the two stay index-aligned: row
 * i of the list is the configuration infos.get(i). Edit reads infos by the selected row.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The web server connector tool's main window: the connectors configured in this session, Add to
 * configure another and Edit to open the selected one (AddConfigDialog). Start: java ...gui.ConfigFrame, with the system
 * property CFUSION_HOME set to the server's instance root.
 */
public class ConfigFrame extends JFrame {
    private final DefaultListModel configs = new DefaultListModel();
    private final JList list = new JList(configs);
    /** The configuration of each entry of the list. */
    private final List<WebServerInfo> infos = new ArrayList<WebServerInfo>();

    public ConfigFrame() {
        super(RB.getString(ConfigFrame.class, "Config.WindowTitle"));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout());
        CIGuiUtil.SetTitledBorder(panel, RB.getString(ConfigFrame.class, "Config.PanelTitle"));
        list.setVisibleRowCount(8);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);

        JButton add = new JButton(RB.getString(ConfigFrame.class, "Config.AddButton"));
        add.addActionListener(e -> {
            AddConfigDialog dlg = new AddConfigDialog(this);
            dlg.setLocationRelativeTo(this);
            dlg.setVisible(true);
        });
        JButton edit = new JButton(RB.getString(ConfigFrame.class, "Config.EditButton"));
        edit.setEnabled(false);
        // Edit is enabled only while a row is selected. Its action therefore never passes
        // infos.get the -1 that getSelectedIndex reports when nothing is selected.
        list.addListSelectionListener(e -> edit.setEnabled(list.getSelectedIndex() >= 0));
        edit.addActionListener(e -> {
            AddConfigDialog dlg = new AddConfigDialog(this, infos.get(list.getSelectedIndex()));
            dlg.setLocationRelativeTo(this);
            dlg.setVisible(true);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(edit);

        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Shows the wait cursor while the installer works.
     */
    public void setBusy(boolean busy) {
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * Lists a configured connector: web server and folder or site, and the server it sends to.
     */
    public void addConfig(WebServerInfo wsInfo, String host, String server, boolean select) {
        // The work is queued on the event dispatch thread because Swing models must be changed
        // there. Both adds below run in that one task, so the list and infos never disagree on a
        // row.
        SwingUtilities.invokeLater(() -> {
            infos.add(wsInfo);
            // For web server "W", folder "D", host "h" and server "s", the row reads "W D", an
            // arrow, then "h (s)".
            configs.addElement(wsInfo.getWebServer() + " " + wsInfo.getWebServerDir() + " \u2192 " + host + " (" + server + ")");
            if (select) {
                // Selecting the new last row fires the selection listener, which enables Edit.
                list.setSelectedIndex(configs.size() - 1);
            }
        });
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            ConfigFrame frame = new ConfigFrame();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
