/*
 * Reads the throttle figures that each PageStat in the shared PageStatDictionary keeps and turns
 * them into Struct maps for the monitor. The per-page list and the totals read the same
 * calculators, so they agree until the next update. reset clears those calculators in place, so
 * every reader sees the change.
 */
package coldfusion.monitor.throttle;

import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The memory that throttled requests asked for, per page (the pages' throttle sizes) and in
 * total.
 */
public class RequestThrottleMonitor {

    public List getRequestThrottleStats() {
        List result = new ArrayList();
        for (Iterator i = PageStatDictionary.getInstance().getAllPageStats(); i.hasNext(); ) {
            PageStat stat = (PageStat) i.next();
            // Pages never throttled (count zero) are left out, so an idle server returns an empty
            // list.
            if (stat.getThrottleSizeCalc().getCount() > 0) {
                Map map = new Struct();
                map.put("TEMPLATEPATH", stat.getTemplatePath());
                map.put("AVGSIZE", Double.valueOf(stat.getThrottleSizeCalc().getAvg()));
                map.put("LASTSIZE", Double.valueOf(stat.getLastThrottleSize()));
                map.put("COUNT", Long.valueOf(stat.getThrottleSizeCalc().getCount()));
                result.add(map);
            }
        }
        return result;
    }

    public Map getCurrentThrottleStats() {
        double total = 0;
        long count = 0;
        for (Iterator i = PageStatDictionary.getInstance().getAllPageStats(); i.hasNext(); ) {
            PageStat stat = (PageStat) i.next();
            // Adds each page's last throttle size, not its average: two pages last throttled at
            // 100 and 300 give 400, however often they were throttled.
            total += stat.getLastThrottleSize();
            // Sums every page's throttle events since its last reset.
            count += stat.getThrottleSizeCalc().getCount();
        }
        Map map = new Struct();
        map.put("THROTTLEDSIZE", Double.valueOf(total));
        map.put("THROTTLEDCOUNT", Long.valueOf(count));
        return map;
    }

    /**
     * Clears only the throttle size calculators; the pages' hit counts and timings stay.
     */
    public void reset() {
        for (Iterator i = PageStatDictionary.getInstance().getAllPageStats(); i.hasNext(); ) {
            ((PageStat) i.next()).getThrottleSizeCalc().reset();
        }
    }
}
