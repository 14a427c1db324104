/*
 * Stateless static helpers for the server. They read a connector attribute from a server XML file,
 * turn a matching framework error code into a ZDBException, format byte counts, and pull the SSL
 * root certificate path out of the default datasource URL. None of them share state, so they can
 * be called in any order.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.util;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPErrorCodes;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.errorcode.EFWException;
import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.errorcode.ErrorCodes;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PCCommonUtils {

    /**
     * Searches Connector elements at any depth under the root and returns the key attribute of the
     * first one whose scheme attribute equals scheme. The result is an empty string when no
     * connector matches, and also when the matching connector lacks that attribute, because DOM
     * getAttribute returns "" for absent attributes.
     */
    public static String getPropertyFromServerXMLFile(String key, String scheme, String fileName) throws IOException, SAXException {

        File file = new File(fileName);

        DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();

        Document document = documentBuilder.parse(file);

        Element root = document.getDocumentElement();

        NodeList connectorList = root.getElementsByTagName("Connector");

        for (int i = 0; i < connectorList.getLength(); i++) {
            Element connectorEl = (Element) connectorList.item(i);
            if (connectorEl.getAttribute("scheme").equals(scheme)) {
                return connectorEl.getAttribute(key);
            }
        }

        return "";
    }
    /**
     * The handler runs only for EFWException instances; any other exception is ignored without
     * effect.
     */
    public static void handleIfEFWException(final Exception exception, Consumer<EFWException> handler){
        if(exception instanceof EFWException) {
            handler.accept(InstanceFactory.typecastAndGet(EFWException.class, exception));
        }
    }

    /**
     * Throws a ZDBException carrying opError's code and values, chained to exception, only when
     * actualErrorCode equals the code of errorCodes. Otherwise it returns normally, so callers can
     * run several checks in a row.
     */
    public static void checkAndThrowZDB(final Exception exception, final ErrorCode actualErrorCode, final ErrorCodes<?, ?> errorCodes, final OPErrorCodes opError, final Object[] values) {

        if (actualErrorCode.equals(errorCodes.getErrorCode())) {
            throw new ZDBException(opError.getErrorCode(), values, exception);
        }
    }

    public static void checkAndThrowZDB(final Exception exception, final ErrorCode actualErrorCode, final ErrorCodes<?, ?> errorCodes, final OPErrorCodes opError) {
        checkAndThrowZDB(exception, actualErrorCode, errorCodes, opError, null);
    }

    /**
     * For example, 1610612736 bytes gives "1.5". String.format uses the default locale, so the
     * decimal separator can differ, and a null argument fails on unboxing.
     */
    public static String convertBytesToGB(final Long bytes) {
        return String.format("%.1f", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    /**
     * Divides by 1024 while the value exceeds 1023 and counts the steps. For example, 1536 becomes
     * 1.5 after one step, giving "1.5 KB", while 1023 stays "1023 B". Values of 1024^5 or more
     * reach range 5, and getValue throws.
     */
    public static String convertBytesToHumanReadable(final Long bytes) {
        double v = bytes;
        int range = 0;
        while (v > 1023) {
            v /= 1024;
            ++range;
        }
        return getValue(v, range);
    }

    private static String getValue(final double value, final int range) {
        String strVal = String.format("%.1f", value);
        switch (range) {
            case 0:
                // Bytes are shown as a truncated whole number with no decimal part.
                return "" + (int) value + " B";
            case 1:
                return strVal + " KB";
            case 2:
                return strVal + " MB";
            case 3:
                return strVal + " GB";
            case 4:
                return strVal + " TB";
            default:
                throw new RuntimeException("Unsupported size range type");
        }
    }

    /**
     * Takes the sslrootcert value from the default datasource URL, ending at the next '&' or at
     * the end of the string, and returns it relative to the server home. For example,
     * "...?sslrootcert=/opt/app/conf/ca.crt&x=1" with server home /opt/app yields "conf/ca.crt".
     * If only one of the two paths is absolute, relativize throws IllegalArgumentException.
     */
    public static Optional<String> getSslCertFilePathIfPresent(){

        final DBParams dbParams = DBParams.getWithDefaultDS();

        final String url = dbParams.getURL();

        final int paramIndex = url.indexOf("sslrootcert=");

        if (paramIndex != -1) {
            int endIndex = url.indexOf('&', paramIndex);

            if (endIndex == -1) {
                endIndex = url.length();
            }

            final String sslRootCertValue = url.substring(paramIndex + "sslrootcert=".length(), endIndex);

            final Path sslRootCetPath = Paths.get(sslRootCertValue);

            final String sslCertRelativePath = PCUtil.getServerHome().relativize(sslRootCetPath).toString();

            return Optional.of(sslCertRelativePath);
        }

        return Optional.empty();
    }
}
