package com.adobe.internal.pdftoolkit.pdf.interactive;

import org.apache.pdfbox.pdmodel.PageMode;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the viewer preferences and page mode. */
public class PDFViewerPreferences {
    private final PDViewerPreferences preferences;
    private final PageMode pageMode;

    public PDFViewerPreferences(PDViewerPreferences preferences, PageMode pageMode) {
        this.preferences = preferences;
        this.pageMode = pageMode;
    }

    public Object getPageMode() {
        return pageMode.stringValue();
    }

    public boolean getFitWindow() {
        return preferences.fitWindow();
    }

    public boolean getHideMenubar() {
        return preferences.hideMenubar();
    }

    public boolean getHideToolbar() {
        return preferences.hideToolbar();
    }

    public boolean getHideWindowUI() {
        return preferences.hideWindowUI();
    }

    public boolean getDisplayDocTitle() {
        return preferences.displayDocTitle();
    }

    public boolean getCenterWindow() {
        return preferences.centerWindow();
    }
}
