package com.zoho.reports.erdg;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.rel.display.RelInfoSet;
import com.zoho.sas.container.AppResources;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/** Relation diagrams: the tables and relations to draw are laid out by the diagram server (setting erdg.server.url). */
public class ERDGUtil implements ZDBDataErrorCodes
{
	private static final Logger LOGGER = Logger.getLogger(ERDGUtil.class.getName());

	/** Throws when there is no table to draw ("DATABASE" or "TABLE" diagrams) or more than erdg.max.tables (100 by default). */
	public static void validateRelInfoSet(RelInfoSet rs, String diagramType) throws ZDBException
	{
		if (rs.isEmpty())
		{
			throw new ZDBException("DATABASE".equals(diagramType) ? NO_TABLE_IN_DATABASE : NO_TABLE_IN_VIEW);
		}
		if (rs.getTables().size() > Integer.parseInt(ZDBGlobalSettings.get("erdg.max.tables", "100")))
		{
			throw new ZDBException(ERDG_LIMIT_EXCEEDED);
		}
	}

	/** The layout the diagram server gives for the tables and relations, as its JSON text. */
	public static String getJsonResponseFromERDGServer(ZDBRequest req, RelInfoSet rs) throws Exception
	{
		TargetURL post = new TargetURL(getServerURL() + "/layout", TargetURL.Method.POST); // No I18N
		post.setEntity(new StringEntity(rs.toJSON().toString(), ContentType.APPLICATION_JSON));
		int status;
		try
		{
			status = post.execute();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Diagram server unreachable", e); // No I18N
			throw new ZDBException(ERDG_SERVER_NOT_RUNNING);
		}
		if (status == 503)
		{
			throw new ZDBException(ERDG_CONNECTIONPOOL_EXHAUSTED);
		}
		if (status != 200)
		{
			throw new ZDBException(ERDG_SERVER_NOT_RUNNING);
		}
		return post.getResponseAsString();
	}

	static String getServerURL()
	{
		String url = AppResources.getProperty("erdg.server.url", "");
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
