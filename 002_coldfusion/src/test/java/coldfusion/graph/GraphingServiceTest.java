/*
 * Loads the runtime service from the webapp's neo-runtime.xml and registers it with
 * ServiceFactory. It then starts the interactive graphing service on a temporary charting
 * directory. A chart drawn with generateGraph is fetched back by the id found in the returned tag,
 * and once the service is stopped that fetch must be refused. A second test checks that sorting a
 * chart's items keeps each value with its item.
 */
package coldfusion.graph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The charting service: a chart drawn, kept in the cache, and served back by its id only. */
class GraphingServiceTest {

    @TempDir
    Path dir;

    @Test
    void chartIsDrawnCachedAndServed() throws Exception {
        String lib = "src/main/webapp/WEB-INF/cfroot/lib/";
        RuntimeServiceImpl rt = new RuntimeServiceImpl(new File(lib + "neo-runtime.xml"), dir.toString(), null, "");
        rt.load();
        ServiceFactory.setRuntimeService(rt);
        InteractiveGraphingServiceImpl graphs = new InteractiveGraphingServiceImpl(new File(lib + "neo-graphing.xml"),
                dir.resolve("charting").toString(), null);
        graphs.start();

        // The image comes back 300 wide and 200 tall, so height is passed before width.
        String tag = graphs.generateGraph("png", 200, 300, "app", null, null, "{\"type\":\"bar\"}", true);
        Matcher src = Pattern.compile("src=\"/app/CFFileServlet/(_cf_chart/[0-9]+\\.png)\"").matcher(tag);
        assertTrue(src.find(), tag);
        BufferedImage chart = ImageIO.read(new ByteArrayInputStream(graphs.getGraphData(src.group(1), null, false)));
        assertEquals(300, chart.getWidth());
        assertEquals(200, chart.getHeight());

        byte[] jpg = graphs.generateBytes("jpg", 100, 120, null, null, "{\"type\":\"pie\"}");
        // Two runs with the same arguments must give identical bytes.
        assertArrayEquals(jpg, graphs.generateBytes("jpg", 100, 120, null, null, "{\"type\":\"pie\"}"));

        assertThrows(InteractiveGraphingServiceImpl.GraphingEngineException.class,
                () -> graphs.getGraphData("_cf_chart/../../neo-runtime.xml", null, false));
        graphs.stop();
        // After stop, even the id served above is refused.
        assertThrows(InteractiveGraphingServiceImpl.GraphingServiceUnavailableException.class,
                () -> graphs.getGraphData(src.group(1), null, false));
    }

    @Test
    void sortedItemsKeepTheirValues() {
        ChartSeries series = new ChartSeries();
        series.addItem("b");
        series.addValue(2);
        series.addItem("a");
        series.addValue(1);
        InteractiveChart chart = new InteractiveChart(1);
        chart.addChartSeries(series);
        chart.setSortColumnNames(true);
        // Items b (2) and a (1) sort to a, b, and their values follow as 1, 2 rather than staying
        // 2, 1.
        String json = chart.mergeJSON();
        assertTrue(json.contains("\"values\":[1,2]") && json.contains("\"values\":[\"a\",\"b\"]"), json);
    }
}
