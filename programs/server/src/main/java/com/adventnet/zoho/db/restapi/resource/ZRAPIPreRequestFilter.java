/*
 * Rewrites each REST request's path before resource matching so that every path segment is
 * percent-encoded. filter first builds a ZDBRequestHttpImpl for the request, then encodes the
 * absolute path segment by segment with getEncodedUrl and sets the result as the request URI. A
 * ZDBException passes through as it is; any other failure is logged and turned into an internal
 * server error.
 */
package com.adventnet.zoho.db.restapi.resource;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseProperties;
import com.adventnet.zoho.db.util.ZDBParseUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * Replaces path URL with encoded url at REST API level
 */
@Provider
@PreMatching
public class ZRAPIPreRequestFilter implements ContainerRequestFilter, ZDBCommonErrorCodes, ZRAPIResponseProperties
{
    // Get request object
    @Context
    private HttpServletRequest request;
    
    private static final Logger LOGGER = Logger.getLogger(ZRAPIPreRequestFilter.class.getName());

    @Override
    public void filter(ContainerRequestContext requestContext)
    {
        try
        {
            // Constructed only for its side effects on the current request
            new ZDBRequestHttpImpl(request);
            
            UriInfo uriInfo = requestContext.getUriInfo();
            String abPath = uriInfo.getAbsolutePath().getPath();
            String updatedUri = getEncodedUrl(abPath);
            // Because the class is @PreMatching, this new URI is the one JAX-RS matches against
            // the resource paths.
            requestContext.setRequestUri(new URI(updatedUri));
        }
        catch(ZDBException zdbEx)
        {
            // Rethrown unchanged, so it keeps its own error code rather than becoming the generic
            // internal error below.
            throw zdbEx;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "ZRAPIPreRequestFilter - Exception occurred while replacing RESTAPI URL : ", ex);
            throw new ZDBException(INTERNAL_SERVER_ERROR, null, null);
        }
    }

    public static boolean isMatch(String url, String pattern)
    {
        // Compiles the pattern on every call, and matches() needs the whole url to fit the
        // pattern, not just part of it.
        Pattern patt = Pattern.compile(pattern);
        Matcher matcher = patt.matcher(url);
        return matcher.matches();
    }

    /**
     * Get encoded URL value.
     * **/
    private static String getEncodedUrl(String url) throws Exception
    {
        String encodedUrl = "";
        // For example, "/a b/x(/)y" becomes "/a b/x%2Fy" before splitting, so "x%2Fy" stays a
        // single segment.
        String[] urlRes = ZDBParseUtil.splitString(url.replace("(/)", "%2F"), '/', '\0');    // "(/)" marks a slash that belongs inside a path segment
        // Starts at 1 to skip the piece before the leading slash.
        for(int i = 1; i < urlRes.length; i++)
        {
            // Each segment has its "%2F" put back as "/" and is then encoded, which turns "/" into
            // "%2F" and a space into "+". A literal "+" is encoded as "%2B", so the final replace
            // only turns spaces into "%20". For example, "a b" gives "a%20b" and "x%2Fy" gives
            // "x%2Fy".
            encodedUrl += "/" + URLEncoder.encode(urlRes[i].replace("%2F", "/"), "UTF-8").replace("+", "%20");
        }
        return encodedUrl;
    }

}
