/*
 * Contract for chart output. generateBytes returns image bytes, generateGraph returns text to
 * place in a page, and getGraphData fetches stored chart bytes by id.
 */
package coldfusion.server;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * Makes charts as images or as markup that loads them.
 */
public interface GraphingService extends Service {
    byte[] generateBytes(String graphType, int height, int width, String url, String xmlStyle, String graphJSON)
        throws IOException;

    byte[] generateBytes(String graphType, int height, int width, String url, String xmlStyle, String graphJSON,
                         boolean isNewCharting) throws IOException;

    String generateGraph(String graphType, int height, int width, String contextPath, String url, String xmlStyle,
                         String graphJSON, boolean newFormat);

    /**
     * This overload takes the style and the data as file names rather than a JSON string.
     */
    String generateGraph(String graphType, int height, int width, String contextPath, String url, String xmlStyleFile,
                         String xmlFile);

    byte[] getGraphData(String graphId, ServletContext context, boolean remove) throws IOException;

    int getMaxEngines();
}
