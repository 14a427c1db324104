package com.adventnet.zoho.db.grid;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataReqScanner;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The request of a grid: the request it came with, whose parameters the scanner (the grid's
 * settings sent as XML) adds to and overrides.
 */
public class ZDBGridRequest extends ZDBRequest {
    public final ZDBDataReqScanner scanner;

    public final ZDBRequest request;

    public ZDBGridRequest(ZDBRequest request, ZDBDataReqScanner scanner) {
        this.request = request;
        this.scanner = scanner;
    }

    @Override
    protected String[] getOriginalParameterValues(String name) {
        if (scanner != null && scanner.getParameter(name) != null) {
            return new String[] {scanner.getParameter(name)};
        }
        return request.getParameterValues(name);
    }

    @Override
    protected Map<String, String[]> getOriginalParameterMap() {
        return getFullParameterMap();
    }

    /** The parameters of the request and of the scanner, the scanner's winning. */
    public Map<String, String[]> getFullParameterMap() {
        Map<String, String[]> map = new HashMap<String, String[]>(request.getParameterMap());
        if (scanner != null) {
            for (Map.Entry<String, String> e : scanner.getParameters().entrySet()) {
                map.put(e.getKey(), new String[] {e.getValue()});
            }
        }
        return map;
    }

    @Override
    public Object getAttribute(String name) {
        Object value = scanner != null ? scanner.getAttribute(name) : null;
        return value != null ? value : request.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        request.removeAttribute(name);
    }

    @Override
    public long getZUID() {
        return request.getZUID();
    }

    @Override
    public long getZSOID() {
        return request.getZSOID();
    }

    @Override
    public String getEmailId() {
        return request.getEmailId();
    }

    @Override
    public String getFullName() {
        return request.getFullName();
    }

    @Override
    public String getZAID() {
        return request.getZAID();
    }

    @Override
    public String getDomainName() {
        return request.getDomainName();
    }

    @Override
    public String getScheme() {
        return request.getScheme();
    }

    @Override
    public int getServerPort() {
        return request.getServerPort();
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public String getRequestURI() {
        return request.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() {
        return request.getRequestURL();
    }

    @Override
    public Locale getRequestLocale() {
        return request.getRequestLocale();
    }

    @Override
    public String getZDBAction() {
        return request.getZDBAction();
    }

    @Override
    public String getServerURL() {
        return request.getServerURL();
    }
}
