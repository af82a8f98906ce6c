/*
 * Implements a chart tag handler that collects attributes from the tag runtime, builds an
 * InteractiveChart at tag start and emits or stores the chart at tag end. Setters only record
 * values in fields, where -1 or null means "not given" and boolean attributes become a -1/0/1
 * tri-state byte. doStartTag rejects nesting inside another chart, checks the format and renderer
 * pair, creates the chart and copies across only the attributes that were given. doEndTag either
 * prints client-side renderer output or asks the graphing service for image markup or raw bytes.
 * reset clears state and runs from the constructor, from release and after server-side output.
 */
package coldfusion.tagext.io;

import coldfusion.graph.GraphDataSeries;
import coldfusion.graph.GraphException;
import coldfusion.graph.IChart;
import coldfusion.graph.InteractiveChart;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.server.GraphingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.form.JavascriptHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
* This class can only be used as a tag handler in conjunction with the
* ColdFusion Server as it extends the GenericTag class.
*/

public class ChartTag extends GenericTag implements BodyTag, AjaxImport
{
    /**
     * Holds the chart created in doStartTag; whenever it is not null it is an InteractiveChart,
     * which is why getInteractiveChart and doEndTag can cast it back.
     */
    private IChart iChart;
    private InteractiveChart _graph;

    private String _name;

    private String _style;

    /**
     * Default is upper case while setFormat stores lower case, so validateFormat compares ignoring
     * case; reset does not touch this field, so a set format stays until set again.
     */
    private String _format = "PNG";

    /**
     * Only matters when a name is given: false stores the generated bytes as a byte array, true
     * wraps them in a ByteArrayInputStream.
     */
    private boolean _retIS = false;

    private String id;

    public static final String IMPORT_TAGNAME= "CFCHART";
    /**
     * Shared by every instance to number charts; doStartTag wraps it before incrementing, so
     * 999999 becomes 1 and the next chart id is 2.
     */
    private static volatile int serialID = 0;
    private static int MAX_COUNTER = 999999;

    /**
     * Decided in validateFormat and read in doStartTag and doEndTag to choose client-side or
     * server-side output.
     */
    private boolean clientChart = false;//Static chart by default
    private String type;
    private Object query;
    private String itemColumn;
    /**
     * Numeric attributes use -1 as "not given"; doStartTag forwards a value only when it differs
     * from -1, so an explicit -1 behaves as unset.
     */
    private int chartHeight = -1;
    private int chartWidth = -1;
    private int height = -1;
    private int width = -1;
    private int scaleFrom = -1;
    private int scaleTo = -1;
    /**
     * Tri-state flag: -1 not given, 0 false, 1 true; doStartTag calls the chart setter only for 0
     * or 1, leaving the chart's own default for -1.
     */
    private byte showXGridlines = -1;
    private byte showYGridlines = -1;
    /**
     * Uses 0 as "not given"; only positive counts reach the chart.
     */
    private int gridlines;
    private String seriesPlacement;
    private Map<String, Object> legend;
    private String foregroundColor;
    private String dataBackgroundColor;
    private String backgroundColor;
    private byte showBorder = -1;
    private String font;
    private int fontSize = -1;
    private int fontBold = -1;
    private int fontItalic = -1;
    private String xAxisTitle;
    private String yAxisTitle;
    /**
     * Either a String passed to setTitle or a Map passed to setTitleMap; any other type is ignored
     * in doStartTag.
     */
    private Object title;
    private byte show3D = -1;
    private double xOffset = -1;
    private double yOffset = -1;
    private byte rotated = -1;
    private byte showLegend = -1;
    private String labelFormat;
    private String labelMask;
    private String tipStyle;
    private String tipBGColor;
    private byte showMarkers = -1;
    private int markerSize = -1;
    private String pieSliceStyle;
    private String url;
    private int sortXAxis = -1;
    private String xAxisType;
    private String yAxisType;
    private String renderer;
    private Map<String, Integer> aspect3d;
    private double alpha = -1.0;
    private Map<String, Object> plot;
    private Map<String, Object> plotarea;
    private Map<String, Object> preview;
    private Map<String, Object> xaxis;
    private Map<String, Object> yaxis;
    private Map<String, Object> xaxis2;
    private Map<String, Object> yaxis2;
    private Map<String, Object> tooltip;
    private Map<String, Object> zoom;
    private List<Map<String, Object>> labels;
    private Map<String, String> background;
    private Map<String, String> fill;
    private Map<String, String> border;
    private Object bevel;
    private Map<String, Object> crosshair;
    private List<Map<String, Object>> arrows; 
    private List<Object> xaxisvalues;
    private List<Object> yaxisvalues;
    private String scales;
    private Map<String, Object> refresh;

    public ChartTag()
    {
        reset();
    }

    /**
     * Returns null before doStartTag has run or after reset has cleared the chart.
     */
    InteractiveChart getInteractiveChart(){
        return (InteractiveChart)iChart;
    }
    boolean isClientChart(){
        return clientChart;
    }
    /**
     * Accepts the attribute and stores nothing, so it has no effect on the chart.
     */
    public void setNewcharting(boolean newcharting){
        //Ignored
    }


    public void setId(String id){
        this.id = id;
    }
    public void setType(String type){
        this.type = type;
    }

    public void setRenderer(String renderer){
        this.renderer = renderer;
    }


    /**
     * Looks the name up in page scope attributes; a CFML query is read as a ResultSet. Anything
     * else, including a missing attribute, throws GraphQueryException at attribute-set time.
     */
    public void setQuery(String queryName){
        query = pageContext.findAttribute(queryName);
        // A CFML query is turned into a ResultSet here so that the cast to ResultSet in doStartTag
        // holds; a missing attribute comes back null and fails the instanceof test below.
        if(query instanceof QueryTable) query = ((QueryTable)query).asResultSet();
        if(query != null && query instanceof ResultSet)
            return;
        throw new ChartSeriesTag.GraphQueryException(queryName);
    }

    public void setItemColumn(String itemColumn){
        this.itemColumn = itemColumn;
    }

    public void setStyle(String style)
    {
        _style = style;
    }

    public void setName(String name)
    {
        _name = name;
    }

    private String getName()
    {
        return _name;
    }

    public void setFormat(String format)
    {
        // Trimmed and lowercased, so " Flash " becomes "flash", matching the case-sensitive
        // equals("flash") check in doEndTag; a null argument fails on trim.
        _format = format.trim().toLowerCase();
    }

    public void setChartHeight(int height){
        chartHeight = height;
    }

    /**
     * Both height and chartHeight set the graph height; doStartTag applies chartHeight first and
     * height second, so with chartHeight 300 and height 400 the chart is 400 high.
     */
    public void setHeight(int height){
        this.height = height;
    }

    public void setChartWidth(int width){
        chartWidth = width;
    }

    /**
     * Same precedence as height: width overrides chartWidth when both are given.
     */
    public void setWidth(int width){
        this.width = width;
    }

    public void setAspect3d(Map<String, Integer> aspect3d){
        this.aspect3d = aspect3d;
    }

    public void setAlpha(double alpha){
        this.alpha = alpha;
    }

    public void setPlot(Map<String, Object> plot){
        this.plot = plot;
    }
    public void setRefresh(Map<String, Object> refresh){
        this.refresh = refresh;
    }

    public void setPlotarea(Map<String, Object> plotarea){
        this.plotarea = plotarea;
    }

    public void setPreview(Map<String, Object> preview){
        this.preview = preview;
    }

    public void setXaxis(Map<String, Object> xaxis){
        this.xaxis = xaxis;
    }

    public void setYaxis(Map<String, Object> yaxis){
        this.yaxis = yaxis;
    }

    public void setXaxis2(Map<String, Object> xaxis2){
        this.xaxis2 = xaxis2;
    }

    public void setYaxis2(Map<String, Object> yaxis2){
        this.yaxis2 = yaxis2;
    }

    public void setScales(String scales) {
        this.scales = scales;
    }

    public void setZoom(Map<String, Object> zoom){
        this.zoom = zoom;
    }

    public void setTooltip(Map<String, Object> tooltip){
        this.tooltip = tooltip;
    }

    public void setLabels(List<Map<String, Object>> labels){
        this.labels = labels;
    }

    public void setScaleFrom(int scaleFrom){
        this.scaleFrom = scaleFrom;
    }

    public void setScaleTo(int scaleTo){
        this.scaleTo = scaleTo;
    }

    /**
     * Each boolean setter of this shape maps true to 1 and false to 0 so doStartTag can tell a
     * given false from an absent attribute.
     */
    public void setShowXGridlines(boolean showXGridlines){
        if(showXGridlines)
            this.showXGridlines = 1;
        else
            this.showXGridlines = 0;
    }

    public void setShowYGridlines(boolean showYGridlines){
        if(showYGridlines)
            this.showYGridlines = 1;
        else
            this.showYGridlines = 0;
    }

    public void setGridlines(int numGridlines){
        this.gridlines = numGridlines;
    }

    public void setSeriesPlacement(String seriesPlacement){
        this.seriesPlacement = seriesPlacement;
    }

    public void setLegend(Map<String, Object> legend){
        this.legend = legend;
    }

    public void setForegroundColor(String color){
        this.foregroundColor = color;
    }

    public void setDataBackgroundColor(String color){
        this.dataBackgroundColor = color;
    }

    public void setBackgroundColor(String color){
        this.backgroundColor = color;
    }

    public void setBackground(Map<String, String> background){
        this.background = background;
    }

    public void setFill(Map<String, String> fill){
        this.fill = fill;
    }

    public void setBorder(Map<String, String> border){
        this.border = border;
    }

    public void setBevel(Object bevel){
        this.bevel = bevel;
    }

    public void setCrosshair(Map<String, Object> crosshair){
        this.crosshair = crosshair;
    }

    public void setArrows(List<Map<String, Object>> arrows){
        this.arrows = arrows;
    }

    public void setXaxisvalues(List<Object> values){
        this.xaxisvalues = values;
    }

    public void setYaxisvalues(List<Object> values){
        this.yaxisvalues = values;
    }

    public void setShowBorder(boolean showBorder){
        if(showBorder)
            this.showBorder = 1;
        else
            this.showBorder = 0;
    }

    public void setFont(String font){
        this.font = font;
    }

    public void setFontSize(int fontSize){
        this.fontSize = fontSize;
    }

    public void setFontBold(boolean fontBold){
        if(fontBold)
            this.fontBold = 1;
        else
            this.fontBold = 0;
    }

    public void setFontItalic(boolean fontItalic){
        if(fontItalic)
            this.fontItalic = 1;
        else
            this.fontItalic = 0;
    }

    public void setXAxisTitle(String title){
        this.xAxisTitle = title;
    }

    public void setYAxisTitle(String title){
        this.yAxisTitle = title;
    }

    /**
     * Kept as Object because the attribute may be a plain string or a map of title settings.
     */
    public void setTitle(Object title){
        this.title = title;
    }

    public void setShow3D(boolean show3D){
        if(show3D)
            this.show3D = 1;
        else
            this.show3D = 0;
    }

    public void setXOffset(double offset){
        this.xOffset = offset;
    }

    public void setYOffset(double offset){
        this.yOffset = offset;
    }

    public void setRotated(boolean rotated){
        if(rotated)
            this.rotated = 1;
        else
            this.rotated = 0;
    }

    public void setShowLegend(boolean showLegend){
        if(showLegend)
            this.showLegend = 1;
        else
            this.showLegend = 0;
    }

    public void setLabelFormat(String format){
        this.labelFormat = format;
    }

    public void setLabelMask(String labelMask){
        this.labelMask = labelMask;
    }

    public void setTipStyle(String tipStyle){
        this.tipStyle = tipStyle;
    }

    public void setTipBGColor(String color){
        this.tipBGColor = color;
    }

    public void setShowMarkers(boolean showMarkers){
        if(showMarkers)
            this.showMarkers = 1;
        else
            this.showMarkers = 0;
    }

    public void setMarkerSize(int markerSize){
        this.markerSize = markerSize;
    }

    public void setPieSliceStyle(String pieSliceStyle){
        this.pieSliceStyle = pieSliceStyle;
    }

    public void setUrl(String url){
        this.url = url;
    }

    /**
     * Forwarded to the chart as setSortColumnNames rather than under this name.
     */
    public void setSortXAxis(boolean sortXAxis){
        if(sortXAxis)
            this.sortXAxis = 1;
        else
            this.sortXAxis = 0;
    }

    /**
     * Stored as given; doStartTag lowercases it before passing it on.
     */
    public void setXAxisType(String type){
        this.xAxisType = type;
    }

    public void setYAxisType(String type){
        this.yAxisType = type;
    }

    /**
    * Sets whether the named chart data is stored as an input stream instead of a byte array.
    */
    public void setReturnAsInputStream(boolean b)
    {
        _retIS = b;
    }

    /**
     * Runs after all attribute setters; validateFormat must come before the chart is built because
     * it sets clientChart, which decides setServerSideChart below.
     */
    public int doStartTag(){
        onTagStart();
        validateFormat();
        // Walks every ancestor, not just the direct parent, so a chart at any depth inside another
        // chart is rejected.
        Tag tag = getParent();
        while(tag != null){
            if (tag instanceof ChartTag){
                String tagName = "";

                // Uses the tag's public name when available, otherwise the Java class name, for
                // the exception message.
                if (tag instanceof GenericTag)
                    tagName = ((GenericTag)tag).getTagPublicName();
                else
                    tagName = tag.getClass().getName();

                throw new ChartInvalidParentTagException(tagName);
            } 
            tag = tag.getParent();
        }

        // Keeps the shared counter within range; the pre-increment below then gives the new chart
        // its id.
        if(serialID >= MAX_COUNTER) // incase of overflow
            serialID = 1;
        iChart = new InteractiveChart(++serialID);

        InteractiveChart interactiveChart = ((InteractiveChart)iChart);
        
        interactiveChart.setServerSideChart(!clientChart); //Generate server side chart if its not client chart
        interactiveChart.setId(id);
        // Type and renderer are forwarded only when given, so the chart keeps its own defaults
        // otherwise.
        if(type != null)
            interactiveChart.setType(type);
        // query is either null or a ResultSet, since setQuery throws for anything else; the null
        // cast passes through.
        interactiveChart.setQuery((ResultSet)query);
        interactiveChart.setItemColumn(itemColumn);
        interactiveChart.setStyle(_style);
        interactiveChart.setLegend(legend);
        if(renderer != null)
            interactiveChart.setRenderer(renderer);
        interactiveChart.setAspect3d(aspect3d);
        // Alpha uses -1.0 as "not given", matching its initializer and reset.
        if(alpha != -1.0)
            interactiveChart.setAlpha(alpha);
        interactiveChart.setPlot(plot);
        interactiveChart.setRefresh(refresh);
        interactiveChart.setPlotarea(plotarea);
        interactiveChart.setPreview(preview);
        interactiveChart.setXaxis(xaxis);
        interactiveChart.setYaxis(yaxis);
        interactiveChart.setXaxis2(xaxis2);
        interactiveChart.setYaxis2(yaxis2);
        interactiveChart.setScales(scales);
        interactiveChart.setTooltip(tooltip);
        interactiveChart.setZoom(zoom);
        interactiveChart.setLabels(labels);
        interactiveChart.setBackground(background);
        interactiveChart.setFill(fill);
        interactiveChart.setBorder(border);
        interactiveChart.setBevel(bevel);
        interactiveChart.setCrosshair(crosshair);
        interactiveChart.setArrows(arrows);
        interactiveChart.setxaxisvalues(xaxisvalues); 
        interactiveChart.setyaxisvalues(yaxisvalues);                                                               
        if(_format != null)
            iChart.setImageFormat(_format);
        // Order matters: height and width are applied after chartHeight and chartWidth so they win
        // when both are set.
        if(chartHeight != -1)
            iChart.setGraphHeight(chartHeight);
        if(chartWidth != -1)
            iChart.setGraphWidth(chartWidth);
        if(height != -1)
            iChart.setGraphHeight(height);
        if(width != -1)
            iChart.setGraphWidth(width);
        // The integer bounds are widened to double because the chart takes doubles; -1 means no
        // bound was given.
        if(scaleFrom != -1)
            iChart.setScaleFrom(new Integer(scaleFrom).doubleValue());
        if(scaleTo != -1)
            iChart.setScaleTo(new Integer(scaleTo).doubleValue());
        if(showXGridlines == 1)
            iChart.setShowXGridlines(true);
        else if(showXGridlines == 0)
            iChart.setShowXGridlines(false);
        if(showYGridlines == 1)
            iChart.setShowYGridlines(true);
        else if(showYGridlines == 0)
            iChart.setShowYGridlines(false);
        // gridlines is 0 when unset, so only positive counts are forwarded.
        if(gridlines > 0)
            iChart.setNumGridelines(gridlines);
        if(seriesPlacement != null)
            iChart.setPlaceStyle(seriesPlacement);
        if(foregroundColor != null)
            iChart.setForegroundNGridColor(foregroundColor);
        if(dataBackgroundColor != null)
            iChart.setInnerColor(dataBackgroundColor);
        if(backgroundColor != null)
            iChart.setOuterColor(backgroundColor);
        if(showBorder == 1)
            iChart.setShowBorder(true);
        else if(showBorder == 0)
            iChart.setShowBorder(false);
        if(font != null)
            iChart.setFont(font);
        if(fontSize != -1)
            iChart.setFontSize(fontSize);
        if(fontBold == 1)
            iChart.setFontBold(true);
        else if(fontBold == 0)
            iChart.setFontBold(false);
        if(fontItalic == 1)
            iChart.setFontItalic(true);
        else if(fontItalic == 0)
            iChart.setFontItalic(false);
        if(xAxisTitle != null)
            iChart.setXAxisTitle(xAxisTitle);
        if(yAxisTitle != null)
            iChart.setYAxisTitle(yAxisTitle);
        // A String title uses the plain setter; a Map goes to the InteractiveChart-only map
        // setter.
        if(title instanceof String)
            iChart.setTitle((String)title);
        else if(title instanceof Map)
            ((InteractiveChart)iChart).setTitleMap((Map)title);
        if(show3D == 1)
            iChart.setIs3D(true);
        else if(show3D == 0)
            iChart.setIs3D(false);
        if(xOffset != -1)
            iChart.setXOffset(xOffset);
        if(yOffset != -1)
            iChart.setYOffset(yOffset);
        if(rotated == 1)
            iChart.setRotated(true);
        else if(rotated == 0)
            iChart.setRotated(false);
        if(showLegend == 1)
            iChart.setHasLegend(true);
        else if(showLegend == 0)
            iChart.setHasLegend(false);
        if(labelFormat != null)
            iChart.setLabelFormat(labelFormat);
        if(labelMask != null)
            iChart.setLabelMask(labelMask);
        if(tipStyle != null)
            iChart.setTipStyle(tipStyle);
        if(tipBGColor != null)
            iChart.setTipBackgroundColor(tipBGColor);
        if(showMarkers == 1)
            iChart.setShowMarkers(true);
        else if(showMarkers == 0)
            iChart.setShowMarkers(false);
        if(markerSize != -1)
            iChart.setMarkerSize(markerSize);
        if(pieSliceStyle != null)
            iChart.setPieSliceStyle(pieSliceStyle);
        if(url != null)
            iChart.setUrl(url);
        if(sortXAxis == 1)
            iChart.setSortColumnNames(true);
        else if(sortXAxis == 0)
            iChart.setSortColumnNames(false);
        // Axis types are lowercased, so "Category" and "category" reach the chart the same.
        if(xAxisType != null)
            iChart.setXAxisType(xAxisType.toLowerCase());
        if(yAxisType != null)
            iChart.setYAxisType(yAxisType.toLowerCase());
        // The script import is registered for every chart, client or server side, and the body is
        // buffered instead of written straight out.
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
        htmlAssembler.importJS("/package/cfajax.js");
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Rules, checked ignoring case: format flash needs no renderer or renderer flash; png or jpg
     * allows no renderer; html rejects renderer flash. With the default "PNG" format, any renderer
     * throws, so renderer "html" alone fails. Format html, renderer flash or format flash each
     * make the chart client side.
     */
    private void validateFormat(){
        if(("flash".equalsIgnoreCase(_format) && renderer != null && !"flash".equalsIgnoreCase(renderer))
            || (("png".equalsIgnoreCase(_format) || "jpg".equalsIgnoreCase(_format)) && renderer != null))
        throw new InvalidFormatNRendererException(_format, renderer);

        if("html".equalsIgnoreCase(_format) && renderer != null && "flash".equalsIgnoreCase(renderer))
            throw new InvalidFormatNRendererException(_format, renderer);

        if("html".equalsIgnoreCase(_format) || "flash".equalsIgnoreCase(renderer) || "flash".equalsIgnoreCase(_format))
            clientChart = true;
    }

    /**
     * Carries the style file name in the public field file.
     */
    public static class UnknownStyleFileException extends NeoException{
        public String file;
        public UnknownStyleFileException(String file){
            super();
            this.file = file;
        }
    }

    /**
     * Output is switched on through CFOutput for the whole method and switched off again in the
     * finally block, including when an exception leaves the method.
     */
    public int doEndTag()
    {
        if (out instanceof CFOutput)
            ((CFOutput)out).cfoutput(true);
        try
        {
            // Client charts print the renderer markup and return without calling reset; only
            // release clears their state.
            if(clientChart){
                try{
                    String chartRenderer = ((InteractiveChart)iChart).chartRenderer();        
                    out.print(chartRenderer);
                }catch(ApplicationException ex){
                    // ApplicationException passes through unchanged so its message reaches the
                    // page; any other failure is wrapped in an unchecked RuntimeException.
                    throw ex;
                }catch(Exception ex){
                    throw new RuntimeException(ex);
                }
                onTagEnd();
                return EVAL_PAGE;
            }
            GraphingService graphService = null;

            String graphStyle = null;
            // These locals stay null and go to the graphing service as-is; the url field was
            // already handed to the chart in doStartTag.
            String url = null;
            String graphContent = null;
            graphService = ServiceFactory.getNewGraphingService();
            // The merged JSON is taken first and used as graph content; serverChartRenderer is
            // then called on the chart before the service renders it.
            graphContent = ((InteractiveChart)iChart).mergeJSON();
            ((InteractiveChart)iChart).serverChartRenderer(); 
            // Without a name the image markup is written to the page; with a name the raw bytes
            // are stored in a page variable instead.
            if (getName() == null){
                String imageTag  = graphService.generateGraph(iChart.getImageFormat(), iChart.getGraphHeight(), 
                                iChart.getGraphWidth(), request.getContextPath(), url, graphStyle, graphContent, true);
                Scope scope = (Scope)((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI");
                // Markup is printed only when a CGI scope is found; with no scope nothing is
                // written.
                if (scope != null) {
                    String userAgent = (String)scope.get("HTTP_USER_AGENT");
                    // For Internet Explorer with flash format the markup is printed twice: plain
                    // inside NOSCRIPT and once wrapped by JavascriptHelper. The equals check is
                    // case sensitive, so it matches the lowercased value from setFormat but never
                    // the default.
                    if (userAgent != null && userAgent.indexOf("MSIE") != -1 && _format.equals("flash")) {
                        out.print("<NOSCRIPT>\n" + imageTag + "\n</NOSCRIPT>\n");
                        out.print(JavascriptHelper.wrapActiveContent(imageTag, null));
                    } else {
                        out.print(imageTag);
                    }
                }
            }else{//Store the image data in the named page variable
                byte [] graphData = graphService.generateBytes(iChart.getImageFormat(), iChart.getGraphHeight(), 
                                iChart.getGraphWidth(), url, graphStyle, graphContent, true);
                Object graphDataOut;
                if (!_retIS)
                    graphDataOut = graphData;
                else
                    graphDataOut = new ByteArrayInputStream(graphData);

                // Stored through pageContext.setAttribute under the given name, either as a byte
                // array or as a stream depending on _retIS.
                pageContext.setAttribute(getName(), graphDataOut);
            }
            // reset data state
            reset();
            onTagEnd();
            return EVAL_PAGE;
        }
        catch (IOException e)
        {
            // IOException from the output writer or the service is rethrown as the unchecked
            // GraphIOException.
            throw new GraphIOException(e);
        }
        finally
        {
                if (out instanceof CFOutput)
                    ((CFOutput)out).cfoutput(false);
        }
    }

    protected void addDataSeries(GraphDataSeries ds)
    {
    }

    /**
     * Clears chart state before the base class releases its own.
     */
    public void release()
    {
        reset();
        super.release();
    }

    /**
     * Restores every attribute field to its "not given" sentinel, matching the field initializers:
     * -1 for numbers and tri-state bytes, 0 for gridlines, -1.0 for alpha, null for objects.
     * _format and id are not touched.
     */
    protected void reset()
    {
        _name = null;

        _retIS = false;

        _style = null;

        iChart = null;
        _graph = null;
        
        clientChart = false; //Static chart by default
        type = null;
        query = null;
        itemColumn = null;
        chartHeight = -1;
        chartWidth = -1;
        height = -1;
        width = -1;
        scaleFrom = -1;
        scaleTo = -1;
        showXGridlines = -1;
        showYGridlines = -1;
        gridlines = 0;
        seriesPlacement = null;
        legend = null;
        foregroundColor = null;
        dataBackgroundColor = null;
        backgroundColor = null;
        showBorder = -1;
        font = null;
        fontSize = -1;
        fontBold = -1;
        fontItalic = -1;
        xAxisTitle = null;
        yAxisTitle = null;
        title = null;
        show3D = -1;
        xOffset = -1;
        yOffset = -1;
        rotated = -1;
        showLegend = -1;
        labelFormat = null;
        labelMask = null;
        tipStyle = null;
        tipBGColor = null;
        showMarkers = -1;
        markerSize = -1;
        pieSliceStyle = null;
        url = null;
        sortXAxis = -1;
        xAxisType = null;
        yAxisType = null;
        aspect3d = null;
        alpha = -1.0;
        plot = null;
        plotarea = null;
        preview = null;
        xaxis = null;
        yaxis = null;
        tooltip = null;
        zoom = null;
        labels = null;
        background = null;
        fill = null;
        border = null;
        bevel = null;
        crosshair = null;
        arrows = null;
        xaxisvalues = null;
        yaxisvalues = null;
        scales = null;
        refresh = null;
        clientChart = false; //Chart can be rendered server side by default
    }

    /**
     * Imports nothing; doStartTag registers the script itself.
     */
    @Override
    public void generateImports(String tagName,
                    HtmlAssembler htmlAssembler) {
        
    }

    /*
    *Thrown when a chart tag is nested inside another chart tag.
    *The field parentTag holds the name of the enclosing tag.
    */
    public class ChartInvalidParentTagException extends ApplicationException
    {
        public String parentTag = "";

        public ChartInvalidParentTagException(String parentTag)
        {
            this.parentTag = parentTag;
        }

    }

    /**
     * Wraps the IOException raised while writing chart output or generating the graph.
     */
    public class GraphIOException extends NeoException
    {
        GraphIOException(Throwable th)
        {
            super(th);
        }
    }

    /**
     * Thrown by validateFormat with the rejected format and renderer pair, readable through the
     * getters.
     */
    public static class InvalidFormatNRendererException extends GraphException {
        private String format;
        private String renderer;

        public InvalidFormatNRendererException(String format, String renderer){
            this.format = format;
            this.renderer = renderer;
        }

        public String getFormat() {
            return format;
        }

        public String getRenderer() {
            return renderer;
        }
    }
}
