// Stand-in for the maker's usage tracking tools.
package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import java.util.Properties;

/** The product's side of usage tracking: the data to send and where to keep the answer. */
public interface ZCDataHandler
{
	ApplicationData uploadData();

	void uploadODData(long tagId);

	void setResponse(Response response);

	Response getRecentResponse();

	int getProductVersion();

	Properties getInstallationDetails();

	String getMultiQueryFile();
}
