/*
 * Declares the settings a single chart accepts: size and image format, title and style, scale
 * range, gridlines, fonts, colors, 3D and rotation, markers, axes, legend, tooltips and a link
 * URL. Only the format, size and font name can be read back. Some setters are declared to throw
 * GraphException, so implementations may refuse their values.
 */
package coldfusion.graph;

/**
 * The interface used to set the properties of a single chart
 */

public interface IChart
{
    String getImageFormat();

    int getGraphHeight();

    int getGraphWidth();

    void setStyle(String str);

    void setTitle(String str);

    /**
     * Declared to throw GraphException, so an implementation may reject a format it cannot render.
     */
    void setImageFormat(String str) throws GraphException;

    void setGraphHeight(int h);

    void setGraphWidth(int w);

    /**
     * Together with setScaleTo this sets the value range of the chart scale.
     */
    void setScaleFrom(double min);
    
    void setScaleTo(double max);
    
    void setNumGridelines(int ngridl);

    void setPlaceStyle(String str) throws GraphException;

    void setForegroundNGridColor(String col);

    /**
     * Like setPlaceStyle and setLabelMask, declared to throw GraphException for values the
     * implementation refuses.
     */
    void setFontSize(int fontsize) throws GraphException;

    void setFontBold(boolean isbold);

    void setFontItalic(boolean isitalic);

    void setIs3D(boolean is3D);
    
    void setRotated(boolean rotated);

    void setLabelMask(String mask) throws GraphException;

    void setShowXGridlines(boolean showxgridl);

    void setShowYGridlines(boolean showygridl);
    
    void setShowMarkers(boolean showmarkers);

    void setShowBorder(boolean showborder);
        
    void setXOffset(double od);
    
    void setYOffset(double od);

    void setFont(String f);

    String getFont();

    void setForegroundColor(String fc);

    void setInnerColor(String ic);

    void setTipStyle(String style);

    void setTipBackgroundColor(String bc);

    void setOuterColor(String oc);

	void setHasLegend(boolean hasLegends);
	
	void setXAxisType(String str);
	
	void setYAxisType(String str);

	void setYAxisTitle(String yAxisTitle);

	void setXAxisTitle(String xAxisTitle);

	void setLabelFormat(String str);

	void setPieSliceStyle(String str);

	void setMarkerSize(int size);

	void setSortColumnNames(boolean bEnabled);
	
	void setUrl(String url);
}
