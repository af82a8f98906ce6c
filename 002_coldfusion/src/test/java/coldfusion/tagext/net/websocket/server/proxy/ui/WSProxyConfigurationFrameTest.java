/*
 * Drives the Swing proxy tool end to end against an Apache tree built in a temp folder: a conf
 * folder with a one-line httpd.conf, and a shell script posing as httpd. The test finds widgets by
 * type and button text through components(). It presses buttons through click(), which also
 * dismisses any message dialog and returns its text, and then checks the files the tool wrote
 * under CFUSION_HOME. Add, a refused second Add and Remove must run in that order, since each step
 * expects the state the previous one left.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WebSocket proxy tool (needs a display, e.g. xvfb-run) adds and removes the proxy in an Apache config folder. */
class WSProxyConfigurationFrameTest {

    @Test
    void configuresApacheForTheProxy(@TempDir Path tmp) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path home = Files.createDirectories(tmp.resolve("cfusion"));
        Path conf = Files.createDirectories(tmp.resolve("apache/conf"));
        Files.write(conf.resolve("httpd.conf"), "Listen 80\n".getBytes(StandardCharsets.UTF_8));
        // httpd -V of an Apache 2.4 with the worker MPM; -k stop and start do nothing
        Path httpd = Files.createDirectories(tmp.resolve("apache/bin")).resolve("httpd");
        // The script prints the version, architecture and MPM lines only for -V and exits 0 on
        // every call, so version detection works and stop and start appear to succeed.
        Files.write(httpd, ("#!/bin/sh\n[ \"$1\" = -V ] && printf 'Server version: Apache/2.4.10 (Unix)\\n"
                + "Architecture:   64-bit\\nServer MPM:     worker\\n'\nexit 0\n").getBytes(StandardCharsets.UTF_8));
        httpd.toFile().setExecutable(true);
        // The tool finds its install root through CFUSION_HOME; the old value is kept so that
        // finally can restore it or clear it.
        String oldHome = System.setProperty("CFUSION_HOME", home.toString());
        try {
            WSProxyConfigurationFrame[] frame = new WSProxyConfigurationFrame[1];
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new WSProxyConfigurationFrame();
                frame[0].setVisible(true);
            });
            List<Component> all = components(frame[0].getContentPane(), new ArrayList<>());
            // The first text field and the first list, in depth-first order, are taken as the
            // config-folder field and the proxy list.
            JTextField dir = (JTextField) all.stream().filter(c -> c instanceof JTextField).findFirst().get();
            JList list = (JList) all.stream().filter(c -> c instanceof JList).findFirst().get();
            SwingUtilities.invokeAndWait(() -> dir.setText(conf.toString()));

            // The expected text comes from the frame's own bundle, so the check holds in any
            // locale.
            assertEquals(message("ApacheProxyInstaller.restart_apache"), click(frame[0], all, "Add"));
            // The files go into a folder named by WSProxyInfo's key for the conf path, so the test
            // computes the same key to find them.
            Path proxyDir = home.resolve("config/wsconfig/wsproxy/" + new WSProxyInfo(conf.toString()).getKey());
            Path proxyConf = proxyDir.resolve("mod_wsproxy.conf");
            // mod_websocket.so is extracted after mod_wsproxy.so
            for (int i = 0; i < 100 && !Files.exists(proxyDir.resolve("mod_websocket.so")); i++) Thread.sleep(100);
            String httpdConf = read(conf.resolve("httpd.conf"));
            // Add appends a blank line and an Include of the generated conf, with no trailing
            // newline.
            assertEquals("Listen 80\n\nInclude \"" + proxyConf + "\"", httpdConf);
            String wsConf = read(proxyConf);
            assertTrue(wsConf.startsWith("LoadModule websocket_module \"" + proxyDir.resolve("mod_websocket.so") + "\""), wsConf);
            assertTrue(wsConf.contains("WebSocketHandler \"" + proxyDir.resolve("mod_wsproxy.so") + "\" proxy_init"), wsConf);
            // the modules for Apache 2.4
            assertTrue(read(proxyDir.resolve("mod_wsproxy.so")).contains("2.4"));
            assertTrue(read(proxyDir.resolve("mod_websocket.so")).contains("2.4"));

            // a second Add of the same folder is refused and changes nothing
            assertEquals(message("ApacheProxyInstaller.eror_configured"), click(frame[0], all, "Add"));
            assertEquals(httpdConf, read(conf.resolve("httpd.conf")));

            SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
            // Remove shows no dialog, so click returns null after its wait. Remove strips the
            // Include but leaves the blank line, deletes the proxy folder and empties the list.
            assertEquals(null, click(frame[0], all, "Remove"));
            assertEquals("Listen 80\n\n", read(conf.resolve("httpd.conf")));
            assertFalse(Files.exists(proxyDir));
            assertEquals(0, list.getModel().getSize());
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        } finally {
            if (oldHome == null) System.clearProperty("CFUSION_HOME");
            else System.setProperty("CFUSION_HOME", oldHome);
        }
    }

    /** Clicks the button and answers the message it shows (null when none shows): its text. */
    private static String click(Window frame, List<Component> all, String button) throws Exception {
        JButton b = (JButton) all.stream().filter(c -> c instanceof JButton && button.equals(((JButton) c).getText())).findFirst().get();
        // invokeLater, not invokeAndWait, because the click may open a modal dialog that would
        // block this thread until it is answered.
        SwingUtilities.invokeLater(b::doClick);
        // Polls 30 times at 100 ms, about three seconds, for a showing window other than the frame
        // that holds a JOptionPane.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w != frame) {
                    JOptionPane pane = (JOptionPane) components(w, new ArrayList<>()).stream().filter(c -> c instanceof JOptionPane).findFirst().orElse(null);
                    if (pane != null) {
                        // Setting the value on the event thread closes the dialog as pressing OK
                        // would, so the button's handler can go on.
                        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                        return String.valueOf(pane.getMessage());
                    }
                }
            }
        }
        // With no dialog shown, an empty invokeAndWait waits until every event queued before it
        // has run, so the files are final when they are read.
        SwingUtilities.invokeAndWait(() -> { });
        return null;
    }

    private static String message(String key) {
        return WSProxyConfigurationFrame.message_bundle.getString(key);
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static List<Component> components(Container c, List<Component> out) {
        for (Component x : c.getComponents()) {
            out.add(x);
            if (x instanceof Container) components((Container) x, out);
        }
        return out;
    }
}
