package ice.storm;

import java.awt.Container;

/**
 * Stand-in for the browser engine's host of viewports (a renderer that no registry serves): it
 * gives each viewport the container it is shown in.
 */
public interface ViewportCallback {
    void init(StormBase stormBase);

    Container createTopLevelContainer(Viewport viewport);

    void disposeTopLevelContainer(Viewport viewport);

    void processViewportMessage(Viewport viewport, String messageName, Object addArg, Object value);
}
