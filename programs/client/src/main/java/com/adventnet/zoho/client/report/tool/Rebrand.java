/*
 * Rewrites text that names zoho so it names the configured product instead, taking that product
 * name from the given properties and leaving text as it is when the product counts as zoho.
 */
package com.adventnet.zoho.client.report.tool;

import java.util.Properties;

public class Rebrand
{
	public String prodName;
	public String defaultProd = "zoho";
	private String serverUrl = "";
	private Properties props;
	private static final String PREFIXSCOPE = "ZohoReports";
	private static final String SUFFIXSCOPE = "reportsapi";
	
	public Rebrand(Properties p)
	{
		this.props = p;
		String product = p.getProperty("PRODUCT_NAME");
		if (product == null)
		{
			prodName = "ZOHO";
		}
		else
		{
			prodName = product;
		}
	}
	
	public String getScopeName()
	{
		String service = props.getProperty("SERVICENAME");
		if(service == null)
		{
			// With no SERVICENAME this yields "ZohoReports/reportsapi".
			return PREFIXSCOPE+"/"+SUFFIXSCOPE;
		}
		else
		{
			return service+"/"+SUFFIXSCOPE;
		}
	}
	
	public boolean isZoho()
	{
		// A missing PRODUCT_NAME falls back to "ZOHO", which matches here, so text is then left
		// unchanged.
		return ((serverUrl.indexOf("zoho") != -1 || prodName.equalsIgnoreCase(defaultProd)) ? true : false);
	}
	
	public String replaceWithProdName(String resp)
	{
		if (resp != null && !resp.equals(""))
		{
			if ((isZoho()))
			{
			}
			else
			{
				String product = prodName;
				String smallProd = product.toLowerCase();
				// "Zoho" is listed first in the pattern, so with product "acme" the text
				// "ZohoReports" becomes "AcmeReports".
				resp = resp.replaceAll("ZOHO", product.toUpperCase()).replaceAll("adventnet.zoho", smallProd).replaceAll("zoho",smallProd).replaceAll("Zoho|ZohoReports",alterProdName(product));
			}
			return resp;
		}
		// Both null and empty input give null.
		return null;
	}
	
	// Capitalizes the first character of the product name
	private String alterProdName(String prod)
	{
		// An empty product name throws here.
		char first = prod.charAt(0);
		return prod.replaceAll("^"+first , (""+first).toUpperCase()); 
	}
        
    public String keyReplaceToZoho(String key)
    {
    	// With product "acme", "ACME_KEY" becomes "ZOHO_KEY".
    	return key.replace(this.prodName.toUpperCase(), defaultProd.toUpperCase());
    } 
        
}
