/*
 * Each listener is kept together with the viewport id it asked for, and fire copies that list
 * under the lock before calling out, so a listener may add or remove listeners while an event is
 * delivered. Content is decoded with the charset named in the content type, or UTF-8 when none is
 * named or the name is unknown. A failed read still shows an empty page, and the exception is left
 * on the loader.
 */
package ice.storm;

import ice.pilots.html4.ThePilot;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the browser engine (a renderer that no registry serves). renderContent reads the
 * loader's content at once into a viewport shown by the plain-text HTML handler (ThePilot), asks
 * the viewport callback for its container, and reports the load to the listeners of that
 * viewport: contentLoading begin and end (or error), contentRendering finished, outstandingImages
 * 0. Nothing is drawn on screen and no scripts, styles, images or linked pages are loaded.
 */
public class StormBase {
    private ViewportCallback viewportCallback;
    private ContentLoaderFactory contentLoaderFactory;
    private HistoryManager historyManager = new HistoryManager() {
        public void propertyChange(PropertyChangeEvent evt) {
        }
    };
    private final List<Object[]> listeners = new ArrayList<Object[]>();
    private final Map<String, Viewport> viewports = new HashMap<String, Viewport>();
    private Viewport activeViewport;

    public StormBase() {
        addPropertyChangeListener(historyManager, null);
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public void setHistoryManager(HistoryManager historyManager) {
        this.historyManager = historyManager;
    }

    public void setContentLoaderFactory(ContentLoaderFactory contentLoaderFactory) {
        this.contentLoaderFactory = contentLoaderFactory;
    }

    public void setViewportCallback(ViewportCallback viewportCallback) {
        this.viewportCallback = viewportCallback;
        viewportCallback.init(this);
    }

    public void setComponentToolkitName(String name) {
    }

    /** Listens to the events of one viewport, or of all when viewportId is null. */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener, String viewportId) {
        listeners.add(new Object[] { listener, viewportId });
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener, String viewportId) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Object[] l = listeners.get(i);
            if (l[0] == listener && (viewportId == null ? l[1] == null : viewportId.equals(l[1])))
                listeners.remove(i);
        }
    }

    public void renderContent(ContentLoader loader, String viewportId) {
        Viewport viewport = new Viewport(viewportId);
        String html = null;
        try (InputStream in = loader.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            html = bytes.toString(charset(loader.getContentType()));
        } catch (Exception e) {
            loader.exception = e;
        }
        viewport.setLoaded(loader.getURL() == null ? null : loader.getURL().toString(),
                new ThePilot(this, viewport, html == null ? "" : html));
        synchronized (this) {
            viewports.put(viewportId, viewport);
            activeViewport = viewport;
        }
        viewportCallback.createTopLevelContainer(viewport);
        fire(viewport, "contentLoading", null, "begin");
        if (html == null) {
            fire(viewport, "contentLoading", loader, "error");
            return;
        }
        fire(viewport, "contentLoading", null, "end");
        fire(viewport, "contentRendering", null, "finished");
        fire(viewport, "outstandingImages", null, "0");
    }

    private static Charset charset(String contentType) {
        int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        try {
            if (i >= 0)
                return Charset.forName(contentType.substring(i + 8).trim());
        } catch (Exception e) {
        }
        return Charset.forName("UTF-8");
    }

    private void fire(Viewport viewport, String name, Object oldValue, Object newValue) {
        List<Object[]> targets;
        synchronized (this) {
            targets = new ArrayList<Object[]>(listeners);
        }
        PropertyChangeEvent event = new PropertyChangeEvent(viewport, name, oldValue, newValue);
        for (Object[] l : targets) {
            if (l[1] == null || l[1].equals(viewport.getId()))
                ((PropertyChangeListener) l[0]).propertyChange(event);
        }
    }

    public synchronized Viewport getActiveViewport() {
        return activeViewport;
    }

    public synchronized Viewport findViewportByName(String viewportId) {
        return viewports.get(viewportId);
    }

    public void stopLoading(String viewportId) {
    }

    public void suspend() {
    }

    public synchronized void dispose() {
        viewports.clear();
        listeners.clear();
        activeViewport = null;
    }
}
