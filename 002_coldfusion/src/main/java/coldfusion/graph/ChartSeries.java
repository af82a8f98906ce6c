/*
 * Collects one chart series' data and turns it into series maps inside a graph map for the
 * charting engine's JSON. Setters record columns, colors, styles and raw engine attributes.
 * processSeriesData must run first: it fills the parallel item, value and z lists from a query,
 * then the nested data list, then individually added points, converting values to numbers.
 * mergeSeries then reads those lists. It either writes one series per value (single-series pie
 * with items, gauge, venn or funnel) or one series at the given index, and then layers on styles,
 * colors, aspects, direct attributes, marker style and data label style in a fixed order.
 */
package coldfusion.graph;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.ListFunc;
import coldfusion.util.RuntimeWrapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the content of a graph series: the information provided in cf-graphSeries.
 */
public class ChartSeries implements IChartSeries, IChartConstants {

    /**
     * Item labels or x values, kept parallel to valueList by index; query items pass through
     * convertToNumber, so numeric item columns become numbers.
     */
    private List<Object> itemList;
    /**
     * Series values, filled from the query, then data, then added data points, in that order;
     * mergeSeries writes them as each series' "values".
     */
    private List<Object> valueList;
    /**
     * Third coordinate per point, used as gauge size, venn join, bullet goals or bubble radius;
     * processChartDataPoints pads it with nulls so point z values line up with their values by
     * index.
     */
    private List<Object> zcolumnList;

    /**
     * Points from addDataPoint are held here, not in itemList or valueList, so that
     * processChartDataPoints can append them after query and data values; created lazily on the
     * first point.
     */
    private List<String> chartDataItemList; 
    private List<Object> chartDataValueList;
    private List<Object> chartDataZValueList;
    
    /**
     * Raw list from ListFunc.ListToArray; mergeSeries and setSeriesColor cast each element to
     * String.
     */
    private List colorList;
    private String seriesColor;

    private String label;
    private java.sql.ResultSet query;
    private String itemColumn;
    private String valueColumn;
    private String type;
    /**
     * Keeps the type as passed to setChartType, while type holds the lowercased value returned by
     * handleOldChartTypes; the curve, step, cone, cylinder and pyramid checks in mergeSeries read
     * this one first.
     */
    private String originalSeriesType;
    private boolean show3D;
    private String zColumn;

    /**
     * Thrown by processData when points differ in size; data carries the JSON of all points, and a
     * serialization failure is swallowed, leaving data at its initial value.
     */
    public static class DataPointException extends ApplicationException {
		public String data = "";

        DataPointException(java.util.List dataPoints) {
            try {
                data = JSONUtils.serializeJSON(dataPoints);
            } catch (Throwable t) {
            }
        }
    }
    
    /**
     * -1.0 means unset: mergeDirectChartingEngineAttributes writes alpha only when it differs from
     * -1.
     */
    private double alpha = -1.0;
    private String aspect;
    private Map<String, Object> animate;
    private Map<String, String> background;
    private Object bevel;
    private Map<String, String> border; 
    private Map<String, Object> marker;
    private Map<String, Object> hoverMarker;
    private Map<String, Object> tooltip;
    private Object shadow;
    /**
     * Each inner list is one point: [value], [item, value] or [item, value, z, ...]; all points
     * must have the same size.
     */
    private List<List<Object>> data;
    private String scales;
    private String markerStyle;
    private String dataLabelStyle;

    /**
     * Maps each accepted lowercase marker name to the marker type written to the series; several
     * names share a target, e.g. "rectangle" and "square" both give "square", and "letterx" and
     * "snow" give "circle".
     */
    private static HashMap<String, String> markerStyles = new HashMap<String, String>(14);
    static {
        markerStyles.put("rectangle", "square");
        markerStyles.put("triangle", "triangle");
        markerStyles.put("diamond", "diamond");
        markerStyles.put("circle", "circle");
        markerStyles.put("square", "square");
        markerStyles.put("plus", "plus");
        markerStyles.put("letterx", "circle");
        markerStyles.put("cross", "cross");
        markerStyles.put("mcross", "cross");
        markerStyles.put("snow", "circle");
        markerStyles.put("rcross", "cross");
        markerStyles.put("none", "none");
    }

    /**
     * Lowercases again before the lookup, so mixed case passes; a null style throws
     * NullPointerException.
     */
    private boolean isValidMarkerStyle(String style) {
        if (markerStyles.containsKey(style.toLowerCase())) {
            return true;
        }
        return false;
    }
    
    /**
     * Known data label names map to themselves, so the lookup in setDataLabelStyle only normalizes
     * casing, e.g. "RowLabel" becomes "rowlabel".
     */
    private static HashMap<String, String> dataLabelStyles;
    static {
        dataLabelStyles = new HashMap<String, String>(6);
        dataLabelStyles.put("none", "none");
        dataLabelStyles.put("value", "value");
        dataLabelStyles.put("rowlabel", "rowlabel");
        dataLabelStyles.put("columnlabel", "columnlabel");
        dataLabelStyles.put("pattern", "pattern");
    }
    
    /**
     * Only the three main lists are created here; the chartData lists stay null until addDataPoint
     * is called, and processChartDataPoints checks for that.
     */
    public ChartSeries() {
        super();
        valueList = new ArrayList<Object>();
        itemList = new ArrayList<Object>();
        zcolumnList = new ArrayList<Object>();
    }

    public String getChartType() {
        return type;
    }

    public void setShow3D(boolean show3d) {
        show3D = show3d;
    }

    private String getZColumn() {
        return zColumn;
    }


   /**
    * Sets the query.
    */
   @Override
   public void setQuery(java.sql.ResultSet query) {
      this.query = query;
   }


   /**
    * Gets the query.
    */

   public java.sql.ResultSet getQuery() {
      return query;
   }
   
   /**
    * Gets the series label.
    */

   public String getLabel() {
      return label;
   }

   /**
    * Sets the series label.
    */
   @Override
   public void setLabel(String label) {
      this.label = label;
   }
   
   /**
    * Gets the value list.
    */

   public List<Object> getValueList() {
      return valueList;
   }

   /**
    * Replaces the list itself, so later addValue calls and processSeriesData append to the
    * caller's list.
    */
   public void setValueList(List<Object> valueList) {
      this.valueList = valueList;
   }
   
   public void addValue(Object value){
	   valueList.add(value);
   }
   
   public void addZValue(Object value){
	   zcolumnList.add(value);
   }
   
   public List<Object> getItemList() {
      return itemList;
   }
   
   public void setItemList(List<Object> itemList){
	   this.itemList = itemList;
   }
   
   public void addItem(Object item){
	   itemList.add(item);
   }

   public void setAlpha(double alpha) {
       this.alpha = alpha;
   }

   public void setAspect(String aspect) {
       this.aspect = aspect;
   }

   public void setAnimate(Map<String,Object> animate) {
       this.animate = animate;
   }

   public void setBackground(Map<String,String> background) {
       this.background = background;
   }

   public void setBevel(Object bevel) {
       this.bevel = bevel;
   }

   public void setBorder(Map<String,String> border) {
       this.border = border;
   }

   public void setMarker(Map<String, Object> marker) {
       this.marker = marker;
    }
   
   public void setHovermarker(Map<String, Object> hoverMarker) {
       this.hoverMarker = hoverMarker;
    }
   
   public void setTooltip(Map<String, Object> tooltip) {
       this.tooltip = tooltip;
   }
   
   public void setShadow(Object shadow) {
       this.shadow = shadow;
   }

    /**
     * Every point adds one entry to each of the three lists, even when its z value is null, so the
     * lists keep equal sizes; values and z values are converted, items are kept as given.
     */
    @Override
    public void addDataPoint(GraphDataPoint dataPoint) {
        if(chartDataItemList == null) {
            chartDataItemList = new ArrayList<String>();
        }
        if(chartDataValueList == null) {
            chartDataValueList = new ArrayList<Object>();
        }
        if(chartDataZValueList == null) {
            chartDataZValueList = new ArrayList<Object>();
        }
        chartDataItemList.add(dataPoint.getItem());
        chartDataValueList.add(convertToNumber(dataPoint.getValue()));
        chartDataZValueList.add(convertToNumber(dataPoint.getZValue()));
    }
    
   /**
    * Only query and itemColumn are inherited from the chart when this series has none; valueColumn
    * and zColumn must be set on the series itself. Call this once before mergeSeries, since
    * processData appends the data points again on each call.
    */
   public void processSeriesData(InteractiveChart interactiveChart) {
       if(query == null && interactiveChart.getQuery() != null){
           query = interactiveChart.getQuery();
       }
       if(itemColumn == null && interactiveChart.getItemColumn() != null){
           itemColumn = interactiveChart.getItemColumn();
       }
       /*
        * 1. Process query dataPoints
        * 2. Process supplied form of data 
        * 3. Process chart data points  
        */
       processQueryData();
       // The order fixes where each source's points land in the lists: query rows first, then
       // data, then added points, whose null padding depends on how many values came before.
       processData();
       processChartDataPoints();
   }

    /**
     * Example: data [["a",1],["b","2"]] adds items a and b and values 1 and 2 (the string
     * converted to 2L); [[5]] adds value 5 and no item; ["a",1,3] also adds z value 3. Empty
     * points add nothing.
     */
    private void processData() {
        if(data!=null) {
            int lastPointDimension = -1;
            Iterator<List<Object>> dataPointsIterator = data.iterator();
            while (dataPointsIterator.hasNext()) {
                List<Object> dataPoint = dataPointsIterator.next();
                int pointDimension = dataPoint.size();
                // Compares each point with the one before it; on a mismatch, the points already
                // processed stay in the lists when the exception is thrown.
                if(lastPointDimension != -1 && pointDimension != lastPointDimension) {
                    throw new DataPointException(data);
                }
                if(pointDimension == 1) {
                    addValue(convertToNumber(dataPoint.get(0)));
                } else if(pointDimension > 1) {
                    addItem(dataPoint.get(0));
                    addValue(convertToNumber(dataPoint.get(1)));
                }
                
                if(pointDimension >= 3) {
                    addZValue(convertToNumber(dataPoint.get(2)));
                }
                lastPointDimension = pointDimension;
            }
        }
    }

    private void processChartDataPoints() {
        if(chartDataZValueList != null) {
            if(chartDataZValueList.size() > 0 && getZColumn() == null) { 
                Object[] filler = new Object[valueList.size()];
                Arrays.fill(filler, null);
                zcolumnList.addAll(Arrays.asList(filler));
            }
            zcolumnList.addAll(chartDataZValueList);
        }
        if(chartDataItemList != null) {
            itemList.addAll(chartDataItemList);
        }
        if(chartDataValueList != null) {
            valueList.addAll(chartDataValueList);
        }
        
    }

    /**
     * Columns are located by name with ResultSet.findColumn; an unknown column raises an
     * SQLException, which is rethrown wrapped in RuntimeWrapper, as are errors while reading rows.
     */
    private void processQueryData() {
        // This local shadows the field of the same name; both refer to the same result set here.
        ResultSet query = getQuery();
        if(query != null) {
            if( getItemColumn() != null 
                    || getValueColumn() != null 
                    || getZColumn() != null) { 
                try {
                    int itemColumnIndex = -1;
                    int valueColumnIndex = -1;
                    int zColumnIndex = -1;
                    if (getItemColumn() != null) {
                        itemColumnIndex = query.findColumn(getItemColumn());
                    }
                    if (getValueColumn() != null) {
                        valueColumnIndex = query.findColumn(getValueColumn());
                    }
                    if (getZColumn() != null) {
                        zColumnIndex = query.findColumn(getZColumn());
                    }
        
                    // Reads rows from the cursor's current position to the end, taking every
                    // column as a string and converting it, so a numeric string such as "12.0"
                    // becomes 12L.
                    while(query.next()) {
                        if (itemColumnIndex != -1) {
                            String item = query.getString(itemColumnIndex);
                            addItem(convertToNumber(item));
                        }
        
                        if (zColumnIndex != -1) {
                            String z = query.getString(zColumnIndex);
                            addZValue(convertToNumber(z));
                        }
        
                        if (valueColumnIndex != -1) {
                            String value = query.getString(valueColumnIndex);
                            addValue(convertToNumber(value));
                        }
                    }
                } catch (Exception sqle) {
                    throw new RuntimeWrapper(sqle);
                }
            }
        }
    }

    private boolean isZValueChart(Map<String, Object> graph) {
        return (isInstanceOfChart(graph, "bubble") ||
                isInstanceOfChart(graph, "gauge"));
    }
   
   /**
    * Sets the item column.
    */

   @Override
   public void setItemColumn(String itemColumn) {
      this.itemColumn = itemColumn;
   }
   
   @Override
   public void setZColumn(String zColumn) {
      this.zColumn = zColumn;
   }

   /**
    * Gets the item column.
    */
   public String getItemColumn() {
      return itemColumn;
   }
   
   public List<Object> getZcolumnList() {
	      return zcolumnList;
	   }

   @Override
   public void setValueColumn(String valueColumn) {
      this.valueColumn = valueColumn;
   }

   /**
    * Gets the value column.
    */

   public String getValueColumn() {
      return valueColumn;
   }

   /**
    * Validates the lowercased name, throwing InvalidChartTypeException for unknown types; a null
    * type throws NullPointerException. The stored type is whatever handleOldChartTypes returns for
    * the lowercased name.
    */
   @Override
   public void setChartType(String type) {
      originalSeriesType = type;
      type = type.toLowerCase();
      if(!InteractiveChart.isValidChartType(type)){
          throw new GraphCommon.InvalidChartTypeException(type);
      }
      this.type = InteractiveChart.handleOldChartTypes(type);
   }

   /**
    * Mutates graph and returns the series map handled last, or null when the per-value branch runs
    * over an empty value list. seriesNum picks the slot in graph's "series" list; size is compared
    * only with 1 to choose the per-value branch.
    */
   Map<String, Object> mergeSeries(int seriesNum, Map<String, Object> graph, int size, String outerChartType, String originalChartType) {
       List<Object> values = getValueList();
       List<Map<String, Object>> seriesList = (ArrayList)graph.get("series");
       //single series whose values each become a series of their own
       Map<String, Object> series = null;
       // A pie counts only when it has items (an item column, added points or data); gauge, venn
       // and funnel always count. The trailing size==1 applies to the whole group, because &&
       // binds tighter than || inside the parentheses.
       if(//pie chart with data items
               (isPieChart(graph) && (getItemColumn() != null ||
               (chartDataValueList !=null && chartDataValueList.size()>0) ||
               data != null) ||
               //gauges
               isInstanceOfChart(graph, "gauge") ||
               //venns
               isVennChart(graph) ||
               //funnels
               isFunnelChart(graph))
          && size==1) {
          if (seriesList == null) {
              seriesList = new ArrayList<Map<String, Object>>(values.size());
          }
          graph.put("series", seriesList);
              
          // Each value i reuses series i if it exists; otherwise ArrayList.get throws and a new
          // map is appended, which lands at index i when the list held exactly i entries.
          for (int i = 0; i < values.size(); i++) {
             try {
               series = seriesList.get(i);  
             } catch (IndexOutOfBoundsException ioe) {
               series = new HashMap<String, Object>(); 
               seriesList.add(series);
             }
             setChartType(series, outerChartType);             

             // Runs before the values, text and colors are put below, so those puts replace any of
             // the same keys it wrote.
             StyleApplicator.applyStyle(i, graph, series, outerChartType);

             // Each value becomes a one-element series: values [10, 20] give series 0 with values
             // [10] and series 1 with [20].
             List<Object> valueVector = new ArrayList<Object>(1);
             valueVector.add(convertToNumber(values.get(i)));
             series.put("values", valueVector);
             
               // Item i becomes the series text; when itemList is shorter, the existing text
               // stays.
               try {
                  setSeriesLabel(series, Cast._String(itemList.get(i)));
               } catch (IndexOutOfBoundsException e) {
                  //item list might be shorter than the value list
               }

                try {
                    setSeriesLabel(series, Cast._String(itemList.get(i)));
                 } catch (IndexOutOfBoundsException e) {
                    //item list might be shorter than the value list
                 }
                
               // A missing index or a null entry leaves the series without size or join; the catch
               // also hides any other error in this block.
               List<Object> zColumnList = getZcolumnList();
               if(zColumnList != null) {
                   try {
                	   if (zColumnList.get(i) != null) {
	                       if (isInstanceOfChart(graph, "gauge")) { //processing size attribute for gauge
	                           series.put("size", zColumnList.get(i));
	                       } else if (isVennChart(graph)) {
	                           List<Object> joinVector = new ArrayList<Object>(1);
	                           joinVector.add(zColumnList.get(i));
	                           series.put("join", joinVector);
	                       }
                       }
                   } catch (Throwable e) {
                       // In case there values not present in zcolumnlist
                   }
               }
               // pie and singleSeries are passed as true for gauge, venn and funnel too, so colors
               // come from colorList by index and no marker colors are set.
               setSeriesColor(series, true, false, i, true);
            // These three steps run after values and colors so that direct attributes can replace
            // them; the marker style follows the marker map placed by the first step.
            mergeDirectChartingEngineAttributes(series);
            handleMarkerStyle(series);
            handleDataLabelStyle(series);
          }
      } else {
          // Multi-series path: one series map at seriesNum carries all the values.
          if (seriesList == null) {
              seriesList = new ArrayList<Map<String, Object>>(size);
              graph.put("series", seriesList);
          }
          // Each color adds one plot rule keyed by its position, e.g. colors "red,blue" add rules
          // "%i==0" and "%i==1" with those colors as given, without hex conversion; rules go into
          // the plot's existing list, so every call appends another set.
          if(colorList != null) {
              Map<String, Object> plot = InteractiveChart.retrieveMapFragment(graph, "plot", true);
              List<Map<String, Object>> rules = ((ArrayList)plot.get("rules"));
              if(rules == null) {
                  rules = new ArrayList<Map<String,Object>>(colorList.size());
                  plot.put("rules", rules);
              }
              for(int i = 0; i < colorList.size(); i++) {
                  Map<String, Object> rule = new HashMap<String, Object>();
                  String color = (String)colorList.get(i);
                  rule.put("rule", "%i==" + i);
                  rule.put("background-color", color);
                  rule.put("background-color-2", color);
                  rule.put("line-color", color);
              
                  rules.add(rule);
              }
          }

          // Same reuse-or-append pattern as above, keyed by seriesNum instead of the value index.
          try {
              series = seriesList.get(seriesNum);  
            } catch (IndexOutOfBoundsException ioe) {
              series = new HashMap<String, Object>(); 
              seriesList.add(series);
            }
  
          setChartType(series, outerChartType);         

          StyleApplicator.applyStyle(seriesNum, graph, series, outerChartType);

          // Scatter and bubble get point lists built from items and values; other types get
          // valueList itself, not a copy.
          if (isInstanceOfChart(graph, "scatter")) {
            List pointsList = constructScatterChartValues();
            series.put("values", pointsList);
          } else if (isInstanceOfChart(graph, "bubble")) {
            List pointsList = constructBubbleChartValues();
            series.put("values", pointsList);
          } else {
            series.put("values", values);
          }

          // The whole z list becomes the bullet goals, one per value position.
          if(isBulletChart(graph)) {
              if(getZcolumnList() != null && getZcolumnList().size() > 0) {//this is for bullet chart
                  series.put("goals", getZcolumnList());
              }
          }
          
          if(isVennChart(graph)) {
              if(getZcolumnList() != null && getZcolumnList().size() > 0) {
                  series.put("join", getZcolumnList());
              }
          }
          
          // A null label leaves any existing text in place.
          setSeriesLabel(series, label);
          
          // singleSeries is false here, so even a pie takes seriesColor rather than colorList;
          // line types also get border-color.
          setSeriesColor(series, isPieChart(graph), isInstanceOfChart(graph, "line"), seriesNum, false);
  
          // The series' own original type wins over the chart's, e.g. "curve" or "Curve3D" sets
          // aspect "spline" and "step3d" sets "stepped"; a later setAspect value replaces these in
          // mergeDirectChartingEngineAttributes.
          if(isCurveChart(graph, originalSeriesType != null ? originalSeriesType : originalChartType)) {
              series.put("aspect", "spline");
          } else if (isStepChart(graph, originalSeriesType != null ? originalSeriesType : originalChartType)) {
              series.put("aspect", "stepped");
          }
          // Cone, cylinder and pyramid set their aspect and a default alpha of "0.75" (a string)
          // when none is present; an alpha set through setAlpha replaces it later.
          if(isConeChart(graph, originalSeriesType != null ? originalSeriesType : originalChartType)) {
              series.put("aspect", "cone");
              Object alpha = series.get("alpha");
              if(alpha == null) {
                  series.put("alpha", "0.75");
              }
          } else if (isCylinderChart(graph, originalSeriesType != null ? originalSeriesType : originalChartType)) {
              series.put("aspect", "cylinder");
              Object alpha = series.get("alpha");
              if(alpha == null) {
                  series.put("alpha", "0.75");
              }
          } else if (isPyramidChart(graph, originalSeriesType != null ? originalSeriesType : originalChartType)) {
              series.put("aspect", "pyramid");
              Object alpha = series.get("alpha");
              if(alpha == null) {
                  series.put("alpha", "0.75");
              }
          }
          
        mergeDirectChartingEngineAttributes(series);
        handleMarkerStyle(series);
        handleDataLabelStyle(series);
      }
      
      return series;
    }

    /**
     * With no style set, nothing happens unless the series already has a value-box; in that case
     * the style becomes "none" and the label text is cleared. That assignment is kept in the
     * field, so later calls on this object also use "none". "columnlabel" and "pattern" check this
     * series' own type for "pie", not the graph's type.
     */
    private void handleDataLabelStyle(Map<String, Object> series) {
        if(dataLabelStyle == null) {
            if(InteractiveChart.retrieveMapFragment(series, "value-box", false) == null) {
                return;
            } else {
                dataLabelStyle = "none";
            }
        }
        
        Map<String, Object> seriesValueBox  = InteractiveChart.retrieveMapFragment(series, "value-box");
        if("value".equalsIgnoreCase(dataLabelStyle)) {
            seriesValueBox.put("text", "%v");
        } else if ("columnlabel".equalsIgnoreCase(dataLabelStyle)) {
            if ("pie".equalsIgnoreCase(type)) {
                seriesValueBox.put("text", "%t");
            } else {
                seriesValueBox.put("text", "%k");
            }
        } else if ("pattern".equalsIgnoreCase(dataLabelStyle)) {
            if ("pie".equalsIgnoreCase(type)) {
                seriesValueBox.put("text", "%v , %t");
            } else {
                seriesValueBox.put("text", "%v , %k");
            }
        } else if ("none".equalsIgnoreCase(dataLabelStyle)) {
            seriesValueBox.put("text", "");
        } else if ("rowlabel".equalsIgnoreCase(dataLabelStyle)) {
            // The series label becomes the label text, or an empty text when the label is null.
            seriesValueBox.put("text", label!=null?label:"");
        } else {
            // A style not in dataLabelStyles is written as the literal label text.
            seriesValueBox.put("text", dataLabelStyle);
        }
    }

    /**
     * "none" removes any marker type; other styles write the mapped name from markerStyles, since
     * setMarkerStyle stores only mapped values.
     */
    private void handleMarkerStyle(Map<String, Object> series) {
        if(markerStyle == null) {
            return;
        }
        Map<String, Object> marker  = InteractiveChart.retrieveMapFragment(series, "marker");
        if("none".equalsIgnoreCase(markerStyle)) {
            marker.remove("type");
        } else {
            marker.put("type", markerStyle);
        }
    }

    /**
     * Copies the attributes set directly on the series into the series map after the values and
     * colors, so any of them replaces a value already under the same key. marker and tooltip are
     * put as the caller's own map objects, not copies.
     */
    private void mergeDirectChartingEngineAttributes(Map<String, Object> series) {
        if(alpha != -1) {
            series.put("alpha", alpha);
        }
       
        if(aspect != null) {
            series.put("aspect",aspect);
        }
       
        // Any animate map turns animation on; an effect that ChartAttributeMapper maps to -1
        // removes "effect" instead of writing it, and speed is copied as given.
        if(animate!=null) {
            series.put("animate", true);
            Object effect = animate.get("effect");
            if(effect!=null) {
                int mappedEffect = ChartAttributeMapper.getAnimateEffect((String)effect);
                if(mappedEffect != -1) {
                     series.put("effect", mappedEffect);
                } else {
                    series.remove("effect");
                }
            }
            Object speed = animate.get("speed");
            if(speed != null) {
                series.put("speed",  speed);
            }
        }
       
        InteractiveChart.handleDoubleLevelMappedAttributes(series, background, "background");
       
        // A map turns bevel on and passes its entries on; any other value is cast to boolean, and
        // values Cast._boolean rejects are ignored, leaving bevel unset.
        if(bevel!=null) {
            if(bevel instanceof Map) {
                series.put("bevel", true);
                InteractiveChart.handleDoubleLevelMappedAttributes(series, (Map)bevel, "bevel");
            } else {
                try {
                    boolean bev = Cast._boolean(bevel);
                    series.put("bevel", bev);
                } catch (Exception e) {
                    //can throw exception
                }
            }
       }
       
       InteractiveChart.handleDoubleLevelMappedAttributes(series, border, "border");
       
       if(marker != null) {
           series.put("marker", marker);
       }
       
       if(hoverMarker != null) {
           InteractiveChart.handleSingleLevelMappedAttributes(series, hoverMarker, "hovermarker");
       }
       
       if(tooltip != null) {
           series.put("tooltip", tooltip);
       }
       
       // Same handling as bevel: a map enables the shadow with sub-attributes, and other values
       // are cast to boolean or ignored if they can't be.
       if(shadow != null) {
           if(shadow instanceof Map) {
               series.put("shadow", true);
               InteractiveChart.handleDoubleLevelMappedAttributes(series, (Map)shadow, "shadow");
           } else {
               try {
                   boolean shdw = Cast._boolean(shadow);
                   series.put("shadow", shdw);
               } catch (Exception e) {
                   //can throw exception
               }
           }
       }
       
       if(scales != null) {
            InteractiveChart.handleScales(series, scales, true);  
       }
    }

    /**
     * Pairs items with values by index up to the shorter list, e.g. 3 items and 2 values give 2
     * points [item, value]; extra entries are dropped.
     */
    private List constructScatterChartValues() {
        List<Object> values = getValueList();
        List<Object> items = getItemList();

		int valuesSize = values.size();
		int itemsSize = items.size();
		int size = (valuesSize < itemsSize ? valuesSize : itemsSize);        
        List<List> pointsList = new ArrayList<List>(size);
        for (int i = 0; i < size; i++) {
            List point2D = new ArrayList<Object>(2);
            point2D.add(items.get(i));
            point2D.add(convertToNumber(values.get(i)));
            pointsList.add(point2D);
        }
        return pointsList;
    }

    /**
     * Like the scatter points, but each point also gets its z value when present; a missing or
     * null z leaves a two-element point.
     */
    private List constructBubbleChartValues() {
        List<Object> values = getValueList();
        List<Object> items = getItemList();
        List<Object> zColumnList = getZcolumnList();

		int valuesSize = values.size();
		int itemsSize = items.size();
		int size = (valuesSize < itemsSize ? valuesSize : itemsSize);        

        List<List> pointsList = new ArrayList<List>(size);
        for (int i = 0; i < size; i++) {
            List point2D = new ArrayList<Object>(2);
            point2D.add(items.get(i));
            point2D.add(convertToNumber(values.get(i)));
            if (zColumnList != null) {
				try {
                	if (zColumnList.get(i) != null) {
						point2D.add(convertToNumber(zColumnList.get(i)));
					}
				} catch (Throwable e) {
                    // In case there values not present in zcolumnlist
                }
            }
            pointsList.add(point2D);
        }
        return pointsList;
    }

    /**
     * Pie, nested pie, 3D pie and radar outer charts skip the 3D handling completely; otherwise
     * the series' own type is used in preference to the outer type.
     */
    private void setChartType(Map<String, Object> series, String outerChartType) {
        /*Pie and radar outer charts skip the 3D handling*/
        if (("pie".equalsIgnoreCase(outerChartType) ||
                "nestedpie".equalsIgnoreCase(outerChartType) ||
                "pie3d".equalsIgnoreCase(outerChartType) ||
                "radar".equalsIgnoreCase(outerChartType))) {
            return;
        }
        String chartSeriesType = null;
        if(type != null) {
            chartSeriesType = type;
        } else if(outerChartType != null) {
            chartSeriesType = outerChartType;
        }
        if (chartSeriesType != null) {
            InteractiveChart.handleShow3D(series, show3D, chartSeriesType);
        }
    }

    /**
     * Only a non-null string is written as the series "text"; null leaves the map unchanged.
     */
    private void setSeriesLabel(Map<String, Object> series, String type){
        if(type != null){
            series.put("text", type);
        }
    }

    /**
     * Example: a single pie series with colorList "red,blue" and index 1 gets toHexColor("blue"),
     * while an index past the list leaves color null. If colorList is null the method returns at
     * once, before any border handling.
     */
    private void setSeriesColor(Map<String, Object> series, boolean pie, boolean line, int index, boolean singleSeries) {
        String color = null;
        //for a single pie series the color comes from the color list,
        //otherwise from the series color
        if(pie && singleSeries) {
            try {
                if(colorList == null) {
                    return;
                }
                color = (String)colorList.get(index);
                if(color != null) {
                    if(!color.startsWith("#")) { //named colors are converted to hex
                        color = toHexColor(color);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                //do not set any color
            }
        } else {
            color = seriesColor;
            if(color != null) {
                if(!color.startsWith("#")) {
                    //named colors are converted to hex
                    color = toHexColor(color);
                }
            }
        }
        
        // Non-pie series also get the color on the marker fill, and bullet series on the goal; the
        // bullet check reads this series' type, falling back to the series map's "type".
        if(color != null){
            series.put("line-color", color);
            series.put("background-color", color);
            series.put("background-color-2", color);
            if(!pie){
                Map marker = InteractiveChart.retrieveMapFragment(series, "marker");
                marker.put("background-color", color);
                marker.put("background-color-2", color);
                if (isBulletChart(series)) {
                    Map goal = InteractiveChart.retrieveMapFragment(series, "goal");
                    goal.put("background-color", color);
                    goal.put("background-color-2", color);
                }
            }
        }

        // Line series use the chosen color as border-color, or copy an existing line-color when no
        // color was chosen.
        if(line){
            if(color != null){
                series.put("border-color", color);
            } else {
                Object lineColor = series.get("line-color");
                if(lineColor != null){
                    series.put("border-color", lineColor);
                }
            }
        }
    }
    
    /**
     * Colors that GraphCommon.getHexColor can't map are returned unchanged, so hex values and
     * unknown strings pass through to the engine.
     */
    static String toHexColor(String aColor) {
        String color = aColor;
        try {
            color = GraphCommon.getHexColor(aColor);
        } catch (GraphCommon.UnsupportedColorException e) {
            //this means it could be a hex number or some garbage value
            //charting engine will handle these accordingly
        }
        return color;
    }

    
    /**
     * Any exception from _convertToNumber returns the input unchanged, so a value that fails to
     * convert stays as it was.
     */
    private static Object convertToNumber(Object value) {
        try {
        return _convertToNumber(value);
        } catch (Exception e) {
            //do nothing
            return value;
        }
    }
    
    /**
     * this will first check if the incoming value is an instance of Number 
     * or String. If the value is not an instance of Number or String it
     * will return the value as-is.
     * 
     * if the value is an instance of String & can be converted to a valid Number
     * it will return that number thereafter. 
     * 
     * if the value is an instance of Number or a valid Number,
     * if it has zero precision it will be converted to a long and returned
     * else the number will be returned as a Number
     * @param value 
     * @return Object value
     */
    static Object _convertToNumber(Object value){
       // Examples: "3.0" gives 3L, "2.5" gives 2.5, "1e3" gives 1000L, Integer 7 gives 7L, "abc"
       // gives "abc", and null or other types are returned as is.
       double convertedValue = 0.0;
       if (value instanceof String) {
          String strValue = (String) value;
          try {
             convertedValue  = Double.parseDouble(strValue); 
          } catch (Throwable t) {
             // if this fails for any reason 
             return strValue;
          }
       } else if (value instanceof Number) {
          convertedValue = ((Number)value).doubleValue();
       } else {
          return value;
       }
       // The strict bounds exclude values at or beyond the long range: 2^63 casts to
       // Long.MAX_VALUE, which converts back to the same double, so equality alone would pass it.
       // NaN fails the equality and stays a double.
       long iConvertedValue = (long)convertedValue;
       if((iConvertedValue == convertedValue)
             && (convertedValue > ((double) Long.MIN_VALUE))
             && (convertedValue < ((double) Long.MAX_VALUE))){
             return ((long)convertedValue);
       }
       return convertedValue;
    }

    /**
     * Uses the series' own type, or the graph's "type" when the series has none, and matches the
     * name or the name plus "3d", e.g. "bubble" matches "Bubble3D"; a null type never matches.
     */
    private boolean isInstanceOfChart(Map<String, Object> chartJsonMap, String type) {
        //the series' own type takes precedence over the graph type
        String chartType = this.type;

        if (chartType == null) {
            chartType = (String) chartJsonMap.get("type");
        }

        if (!type.equalsIgnoreCase(chartType) &&
            !(type+"3d").equalsIgnoreCase(chartType)) {
            return false;
        }
        return true;
    }

    /**
     * Matches "pie", "pie3d" and "nestedpie" in any case, taking the series type before the
     * graph's.
     */
    private boolean isPieChart(Map<String, Object> graph) {
        //the series' own type takes precedence over the graph type
        String chartType = this.type;
        if(chartType == null){
            chartType = (String)graph.get("type");
        }
        if (!"pie".equalsIgnoreCase(chartType) &&
                !"pie3d".equalsIgnoreCase(chartType) &&
                !"nestedpie".equalsIgnoreCase(chartType)) {
            return false;
        }
        return true;
    }

    /**
     * Checks only the given type name, matching "curve" or "curve3d" in any case.
     */
    private boolean isCurveChart(Map<String, Object> graph, String chartType) {
       if (!"curve".equalsIgnoreCase(chartType) &&
                !"curve3d".equalsIgnoreCase(chartType)) {
            return false;
       }
       return true;
    }
    
    /**
     * Matches "step" or "step3d" in any case from the given type name alone.
     */
    private boolean isStepChart(Map<String, Object> graph,String chartType) {
       if (!"step".equalsIgnoreCase(chartType) &&
                !"step3d".equalsIgnoreCase(chartType)) {
            return false;
       }
       return true;
    }
    
    private boolean isConeChart(Map<String, Object> graph, String chartType) {
        if ("cone".equalsIgnoreCase(chartType)) {
                return true;
        }
        return false;
    }

    private boolean isCylinderChart(Map<String, Object> graph, String chartType) {
        if("cylinder".equalsIgnoreCase(chartType)) {
            return true;
        }
        return false;
    }

    private boolean isPyramidChart(Map<String, Object> graph, String chartType) {
        if("pyramid".equalsIgnoreCase(chartType)) {
            return true;
        }
        return false;
    }
    
    /**
     * Matches "bullet", "vbullet" and "hbullet"; setSeriesColor also passes a series map here in
     * place of the graph.
     */
    private boolean isBulletChart(Map<String, Object> graph) {
        //the series' own type takes precedence over the graph type
        String chartType = this.type;
        if(chartType == null){
            chartType = (String)graph.get("type");
        }
        if (!"vbullet".equalsIgnoreCase(chartType) &&
                !"hbullet".equalsIgnoreCase(chartType) &&
                !"bullet".equalsIgnoreCase(chartType)) {
            return false;
        }
        return true;
    }

    private boolean isVennChart(Map<String, Object> graph) {
        //the series' own type takes precedence over the graph type
        String chartType = this.type;
        if(chartType == null){
            chartType = (String)graph.get("type");
        }
        if ("venn".equalsIgnoreCase(chartType)) {
            return true;
        }
        return false;
    }

    /**
     * Matches "funnel", "vfunnel" and "hfunnel" in any case.
     */
    private boolean isFunnelChart(Map<String, Object> graph) {
        //the series' own type takes precedence over the graph type
        String chartType = this.type;
        if(chartType == null){
            chartType = (String)graph.get("type");
        }
        if (!"vfunnel".equalsIgnoreCase(chartType) &&
                !"hfunnel".equalsIgnoreCase(chartType) &&
                !"funnel".equalsIgnoreCase(chartType)) {
            return false;
        }
        return true;
    }

    @Override
    public void setForeColor(String seriesColor) {
        this.seriesColor = seriesColor;
    }
    
    // This is for color list shared between Graph & ChartSeries
    @Override
    public void setColorList(String colorList) {
        // Splits the comma-separated string, e.g. "red,#00FF00" gives two entries, one per series
        // index or plot rule.
        this.colorList = ListFunc.ListToArray(colorList, ",");
    }
    
    public void setData(List<List<Object>> data) {
        this.data = data;
    }
    
    public void setScales(String scales) {
        this.scales = scales;
    }
    
    @Override
    public void setPaintStyle(String paintStyle) {
        //ignored
    }
    
    /**
     * Example: "MCross" is looked up as "mcross" and stored as "cross"; a name not in markerStyles
     * throws InvalidMarkerStyleException with the name as passed.
     */
    @Override
    public void setMarkerStyle(String markerStyle) {
        String mStyle = markerStyle.toLowerCase();
        if(isValidMarkerStyle(mStyle)) {
            this.markerStyle = markerStyles.get(mStyle);
        } else {
            throw new GraphCommon.InvalidMarkerStyleException(markerStyle);
        }
    }
    
    @Override
    public void setDataLabelStyle(String dataLabelStyle) {
        // Known names are stored in lowercase, e.g. "Value" becomes "value"; a null style throws
        // NullPointerException.
        String dataStyle = dataLabelStyle.toLowerCase();
        String mappedDataStyle = dataLabelStyles.get(dataStyle);
        if(mappedDataStyle != null) {
            this.dataLabelStyle = mappedDataStyle;
        } else {
            //unknown styles are used as the label text as-is
            this.dataLabelStyle = dataLabelStyle;
        }
    }
    
    private Logger logger = CFLogs.APPLICATION_LOG;

}
