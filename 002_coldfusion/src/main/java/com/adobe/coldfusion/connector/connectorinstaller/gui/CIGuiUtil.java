/*
 * Static helpers give every installer window the same dialog title, read from the message bundle
 * on each call, the same two colours, and the same look for titled borders and disabled fields.
 * The private constructor leaves only the static members usable.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.util.RB;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Message boxes, colours and borders shared by the connector installer's windows.
 */
public class CIGuiUtil {
    /**
     * SetTitledBorder paints its titles in this colour, and getJRunColor returns it; LIGHT is the
     * other colour, returned by getJRunLightColor.
     */
    private static final Color DARK = new Color(0x33, 0x33, 0x66);
    private static final Color LIGHT = new Color(0x66, 0x66, 0x99);

    private CIGuiUtil() {
    }

    public static void showMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, title(), JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarningMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, title(), JOptionPane.WARNING_MESSAGE);
    }

    public static void showWarningMessage(Component parent, Exception e) {
        // Many exceptions built without a message return null from getLocalizedMessage; toString
        // then still shows at least the class name.
        showWarningMessage(parent, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
    }

    /**
     * Asks a yes/no question; true for yes.
     */
    public static boolean showConfirmationMessage(Component parent, String message) {
        // Closing the dialog without answering gives CLOSED_OPTION, which is not YES_OPTION, so it
        // counts as no.
        return JOptionPane.showConfirmDialog(parent, message, title(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static TitledBorder SetTitledBorder(JComponent component, String title) {
        TitledBorder border = BorderFactory.createTitledBorder(title);
        border.setTitleColor(getJRunColor());
        component.setBorder(border);
        return border;
    }

    public static Color getJRunColor() {
        return DARK;
    }

    public static Color getJRunLightColor() {
        return LIGHT;
    }

    /**
     * Enables or disables a text field, greying its background when disabled.
     */
    public static void setTextEnable(JTextField field, boolean enable) {
        field.setEnabled(enable);
        field.setEditable(enable);
        // Both colours come from the look and feel, so a disabled field matches other inactive
        // fields instead of keeping the editable background.
        field.setBackground(UIManager.getColor(enable ? "TextField.background" : "TextField.inactiveBackground"));
    }

    private static String title() {
        return RB.getString(CIGuiUtil.class, "CIGui.Title");
    }
}
