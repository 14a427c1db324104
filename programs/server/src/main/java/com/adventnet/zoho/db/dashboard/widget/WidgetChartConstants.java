/*
 * Holds constants for configuring bullet and dial widget charts. Most strings are dotted property
 * paths into a chart configuration, some with array indexes such as yaxis[0] or
 * levelMarker.value[3], under the roots chart, canvas, notes and legend. Numeric defaults are kept
 * as text, and RANGES gathers the five level-marker value paths in index order so callers can walk
 * them by position.
 */
package com.adventnet.zoho.db.dashboard.widget;

public interface WidgetChartConstants {
  String KEYVALMAP = "KEYVALMAP";
  int THRESHOLD_IDX = 1;
  int MAXIMUM_RANGE_IDX = 2;
  /**
   * Percent defaults are strings, not numbers, so a caller must parse "150" or "100" before doing
   * arithmetic with them.
   */
  String MAXIMUM_RANGE_PERCENT = "150";
  String DEFAULT_PERCENT = "100";
  String CONSTANT_VALUE = "0";
  String LEGEND_GROUPBY_OPERATION = "chart.legend.operation";
  String LEGEND_VALUE = "chart.legend.value";
  String LEGEND_VALUE_UNITS = "chart.legend.units";
  String TARGET_MARKER_GROUPBY_OPERATION = "chart.targetMarker.operation";
  String MAXIMUM_RANGE_GROUPBY_OPERATION = "chart.maxRange.operation";
  String TARGET_MARKER_VALUE_UNITS = "chart.targetMarker.units";
  String MAXIMUM_RANGE_VALUE = "chart.axes.yaxis[0].maxRange";
  String MAXIMUM_RANGE_VALUE_UNITS = "chart.maxRange.units";
  String LEVEL_MARKER_UNITS = "chart.leverMarker.units";
  String TARGET_MARKER_VALUE = "chart.targetMarker.value";
  String RANGES_ENABLE = "chart.ranges.enabled";
  String RANGES_UNITS = "chart.ranges.units";
  /**
   * Level-marker color slot 0 goes with the maximum range, while slots 1 to 5 pair with the five
   * range values, so RANGE_ONE and RANGE_ONE_COLOR share index 1.
   */
  String MAXIMUM_RANGE_COLOR = "chart.plot.plotoptions.bullet.levelMarker.color[0]";
  String RANGE_ONE = "chart.plot.plotoptions.bullet.levelMarker.value[1]";
  String RANGE_ONE_COLOR = "chart.plot.plotoptions.bullet.levelMarker.color[1]";
  String RANGE_TWO = "chart.plot.plotoptions.bullet.levelMarker.value[2]";
  String RANGE_TWO_COLOR = "chart.plot.plotoptions.bullet.levelMarker.color[2]";
  String RANGE_THREE = "chart.plot.plotoptions.bullet.levelMarker.value[3]";
  String RANGE_THREE_COLOR = "chart.plot.plotoptions.bullet.levelMarker.color[3]";
  String RANGE_FOUR = "chart.plot.plotoptions.bullet.levelMarker.value[4]";
  String RANGE_FOUR_COLOR = "chart.plot.plotoptions.bullet.levelMarker.color[4]";
  String RANGE_FIVE = "chart.plot.plotoptions.bullet.levelMarker.value[5]";
  String RANGE_FIVE_COLOR = "chart.plot.plotoptions.bullet.levelMarker.color[5]";
  String TITLE_TEXT = "canvas.title.text";
  String ANNOTATION_TEXT = "notes.chartValues.annotation.text";
  String LEGEND_COLORS = "legend.colors";
  String LEGEND_BANDWIDTH = "chart.plot.plotoptions.bullet.bandWidth";
  String TARGET_MARKER_LABEL_ENABLE = "chart.plot.plotoptions.bullet.targetMarker.label.enabled";
  String TARGET_MARKER_DASH_STYLE = "chart.plot.plotoptions.bullet.targetMarker.dashStyle";
  String TARGET_MARKER_COLOR = "chart.plot.plotoptions.bullet.targetMarker.color";
  String TARGET_MARKER_SIZE = "chart.plot.plotoptions.bullet.targetMarker.size";
  String NEEDLE_TYPE = "chart.plot.plotoptions.dial.needle.type";
  String NEEDLE_STROKE_COLOR = "chart.plot.plotoptions.dial.needle.strokeColor";
  String NEEDLE_FILL_COLOR = "chart.plot.plotoptions.dial.needle.fillColor";
  String NEEDLE_WIDTH = "chart.plot.plotoptions.dial.needle.width";
  String ORIENTATION = "chart.axes.rotated";
  String TICK_LABEL = "chart.axes.yaxis[0].show";
  String MIN_MAX_LABEL = "chart.plot.plotoptions.dial.minmaxlabels.show";
  String DATA_LABEL = "chart.plot.plotoptions.bullet.datalabels.show";
  String LEVER_MARKER_BANDWIDTH = "chart.plot.plotoptions.bullet.levelMarker.bandWidth";
  String LEVEL_MARKER_PADDING = "chart.plot.plotoptions.dial.levelMarker.padding";
  String FULL_DIAL_CHART_SUBTYPE = "full_dial_chart_subtype";
  /**
   * RANGES[i] is the value path at level-marker index i + 1: RANGES[0] ends in value[1] and
   * RANGES[4] in value[5]. It holds only the value paths, not the matching color paths.
   */
  String[] RANGES = {RANGE_ONE, RANGE_TWO, RANGE_THREE, RANGE_FOUR, RANGE_FIVE};
  /**
   * These unit selectors are the strings "1" and "0", so they match only in string comparisons,
   * unlike the int constants THRESHOLD_IDX and MAXIMUM_RANGE_IDX.
   */
  String VALUE_UNIT_IDX = "1";
  String PERCENT_UNIT_IDX = "0";
}
