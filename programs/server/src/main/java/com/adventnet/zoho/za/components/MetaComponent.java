package com.adventnet.zoho.za.components;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.za.ChartContext;

import org.json.JSONObject;

/**
 * Builds a chart's model and series metadata from a view DataObject and a ChartContext. In
 * AbstractMetaComponent, init stores the context that isNoData and getModel read, so init must run
 * before them.
 */
public interface MetaComponent
{

	/**
	 * To indicate whether Img mashup.
	 *
	 */
	public boolean isImgMashup();

	/**
	 * Sets whether Image Mashup.
	 *
	 * @param imgMashup
	 */
	public void setImgMashup(boolean imgMashup);
	
	/**
	 * To know whether there is no data available in ctx.
	 *
	 * @return true if there is no data
	 */
	public boolean isNoData() throws Exception;

     /**
     * Initializes {@code MetaComponent} instance with required parameters to
     * generate model JSON.
	 * 
	 * @param viewDO
	 * @param ctx
	 */
	public void init(DataObject viewDO, ChartContext ctx) throws Exception;

    /**
     * Generates the model JSON for the given parameters,
     * 
     * @return Object Model object.
     */
    public Object getModel() throws Exception;

    /**
     * Returns the unidentified location details.
     * 
     * @return JSONObject unidentified location data.
     */
    public JSONObject getUnidentifiedLocDet() throws Exception;

	/**
	 * Returns meta information about the series in the chart.
	 * @return String[] - metainformation about the series.
	 * @throws Exception
	 */
	public String[] getSeriesMetaInfo() throws Exception;

	/**
	 * Returns meta information about the series in the chart for the given width and height.
	 * @return String[] - metainformation about the series.
	 * @throws Exception
	 */
	public String[] getSeriesMetaInfo(int width,int height) throws Exception;
}
