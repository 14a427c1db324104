/*
 * Callback that LargeDataSetHandler invokes once per streamed batch of rows.
 */
package com.adventnet.zoho.db.grid;

import com.zoho.reports.framework.query.TableDatasetModel;

public interface DataSetIterator {
	public void iterate(TableDatasetModel tdm,int index,int batch);

}
