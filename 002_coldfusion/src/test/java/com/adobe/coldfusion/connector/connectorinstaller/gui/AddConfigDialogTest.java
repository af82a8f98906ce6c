/*
 * Drives the connector configuration dialog on the Swing event thread, with the CFUSION_HOME
 * system property pointed at a temporary server root. The main test writes an instances.xml and an
 * httpd.conf, chooses the web server folder, presses OK and declines the restart prompt. It then
 * checks the files written under config/wsconfig/1 and that the parent frame's Edit reopens that
 * configuration. Widgets are found by walking the component tree and picking by type and position,
 * so changing the dialog's layout order breaks these lookups. Both tests restore the previous
 * CFUSION_HOME in finally, and both are skipped when there is no display.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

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
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web server connector dialog (needs a display, e.g. xvfb-run): its OK rule, an Apache install and the frame's Edit of it. */
class AddConfigDialogTest {

    @Test
    void installsApacheConnectorForTheChosenInstance(@TempDir Path tmp) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path home = tmp.resolve("cfusion");
        Files.createDirectories(home.resolve("config"));
        // Three servers: other has no remote element, far is remote, cfusion is local; the dialog
        // is expected to list two, with cfusion, the home folder's name, first.
        Files.write(home.resolve("config/instances.xml"), ("<servers><server><name>other</name></server>"
                + "<server><name>far</name><remote>true</remote></server>"
                + "<server><name>cfusion</name><remote>false</remote></server></servers>").getBytes(StandardCharsets.UTF_8));
        Path apache = Files.createDirectories(tmp.resolve("apache/conf"));
        Files.write(apache.resolve("httpd.conf"), "Listen 80\n".getBytes(StandardCharsets.UTF_8));
        // setProperty returns the previous value; null means the property was unset, so finally
        // clears it instead of setting null.
        String oldHome = System.setProperty("CFUSION_HOME", home.toString());
        try {
            install(home, apache);
        } finally {
            if (oldHome == null) System.clearProperty("CFUSION_HOME");
            else System.setProperty("CFUSION_HOME", oldHome);
        }
    }

    @Test
    void opensWithoutLocalInstances(@TempDir Path tmp) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String oldHome = System.setProperty("CFUSION_HOME", tmp.toString());
        try {
            SwingUtilities.invokeAndWait(() -> {
                AddConfigDialog dlg = new AddConfigDialog(new ConfigFrame());
                // The home is an empty temporary folder with no config/instances.xml, and the
                // instance list opens with no items instead of failing.
                assertEquals(0, ((JComboBox) components(dlg.getContentPane(), new ArrayList<>()).stream()
                        .filter(c -> c instanceof JComboBox).findFirst().get()).getItemCount());
                dlg.dispose();
            });
        } finally {
            if (oldHome == null) System.clearProperty("CFUSION_HOME");
            else System.setProperty("CFUSION_HOME", oldHome);
        }
    }

    private void install(Path home, Path apache) throws Exception {
        // One-element arrays let the lambda run on the event thread hand the created windows back
        // to the test thread.
        AddConfigDialog[] dlg = new AddConfigDialog[1];
        ConfigFrame[] frame = new ConfigFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            // the event thread may keep the loader of a web application an earlier test stopped
            Thread.currentThread().setContextClassLoader(AddConfigDialogTest.class.getClassLoader());
            frame[0] = new ConfigFrame();
            dlg[0] = new AddConfigDialog(frame[0]);
            // Not modal, so setVisible returns at once; a modal dialog would block invokeAndWait
            // until it closed.
            dlg[0].setModal(false);
            dlg[0].setVisible(true);
        });
        List<Component> all = components(dlg[0].getContentPane(), new ArrayList<>());
        JComboBox instances = (JComboBox) all.stream().filter(c -> c instanceof JComboBox).findFirst().get();
        // The second text field holds the web server folder; skip(1) passes over the first.
        JTextField dir = (JTextField) all.stream().filter(c -> c instanceof JTextField).skip(1).findFirst().get();
        JButton ok = (JButton) all.stream().filter(c -> c instanceof JButton && "OK".equals(((JButton) c).getText())).findFirst().get();

        // local instances only, the running one first; OK waits for the web server folder
        assertEquals(2, instances.getItemCount());
        assertEquals("cfusion", instances.getItemAt(0));
        assertFalse(ok.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            dir.setText(apache.toString());
            // postActionEvent fires the field's action listeners as Enter would, which is what
            // enables OK.
            dir.postActionEvent();
        });
        assertTrue(ok.isEnabled());

        SwingUtilities.invokeAndWait(ok::doClick);
        // the web server is stopped: decline the restart it offers
        JOptionPane question = null;
        // Polls up to 100 times, 100 ms apart (about 10 s), for another showing window that
        // contains a JOptionPane.
        for (int i = 0; i < 100 && question == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w != dlg[0]) {
                    question = (JOptionPane) components(w, new ArrayList<>()).stream().filter(c -> c instanceof JOptionPane).findFirst().orElse(null);
                    if (question != null) break;
                }
            }
        }
        JOptionPane answer = question;
        // Setting the pane's value to NO_OPTION answers the question as pressing No would, and
        // lets the install finish.
        SwingUtilities.invokeAndWait(() -> answer.setValue(JOptionPane.NO_OPTION));
        // Waits up to about 10 s for the dialog to be disposed once the answer is given.
        for (int i = 0; i < 100 && dlg[0].isDisplayable(); i++) {
            Thread.sleep(100);
        }
        assertFalse(dlg[0].isDisplayable());

        String httpd = new String(Files.readAllBytes(apache.resolve("httpd.conf")), StandardCharsets.UTF_8);
        Path modJk = home.resolve("config/wsconfig/1/mod_jk.conf");
        // httpd.conf must gain an Include of the generated mod_jk.conf, which maps *.cfm to a
        // worker named after the instance; the worker is set to port 8012.
        assertTrue(httpd.contains("Include \"" + modJk + "\""), httpd);
        String workers = new String(Files.readAllBytes(home.resolve("config/wsconfig/1/workers.properties")), StandardCharsets.UTF_8);
        assertTrue(workers.contains("worker.cfusion.port=8012"), workers);
        assertTrue(new String(Files.readAllBytes(modJk), StandardCharsets.UTF_8).contains("JkMount /*.cfm cfusion"));

        // the frame lists it, selected: Edit opens its folder and server in the dialog for editing
        SwingUtilities.invokeAndWait(() -> {});
        JButton edit = (JButton) components(frame[0].getContentPane(), new ArrayList<>()).stream()
                .filter(c -> c instanceof JButton && "Edit...".equals(((JButton) c).getText())).findFirst().get();
        assertTrue(edit.isEnabled());
        // invokeLater rather than invokeAndWait: Edit opens a dialog whose showing could hold the
        // event call, so the test thread polls for it instead.
        SwingUtilities.invokeLater(edit::doClick);
        AddConfigDialog editor = null;
        for (int i = 0; i < 100 && editor == null; i++) {
            Thread.sleep(100);
            // The first dialog is excluded in case it is still among the windows.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof AddConfigDialog && w != dlg[0]) editor = (AddConfigDialog) w;
        }
        assertEquals("Edit Web Server Configuration", editor.getTitle());
        all = components(editor.getContentPane(), new ArrayList<>());
        assertEquals(apache.toString(), ((JTextField) all.stream().filter(c -> c instanceof JTextField).skip(1).findFirst().get()).getText());
        assertEquals("cfusion", ((JComboBox) all.stream().filter(c -> c instanceof JComboBox).findFirst().get()).getSelectedItem());
        editor.dispose();
    }

    /**
     * Depth-first, each parent before its children, appending into out and returning it, so the
     * order of matches follows the nesting of the layout.
     */
    private static List<Component> components(Container c, List<Component> out) {
        for (Component x : c.getComponents()) {
            out.add(x);
            if (x instanceof Container) components((Container) x, out);
        }
        return out;
    }
}
