/*
 * Renders a single chart view to a PNG or JPEG image and delivers it as a download, a
 * password-protected zip, an email attachment or inline mail image, or a QA comparison result.
 * service validates permissions, gathers sizing and visibility options into a parameter map, and
 * hands it to getImage, which has the custom exporter render a file and redraws it onto a canvas
 * of the requested size. getJsonData and getZAExportDO build the chart model and its data object,
 * adding legend placement, filter notes, drill-down state and a powered-by logo. initialize must
 * run before on-premise chart models are built, because getJsonData reads the static filePath it
 * sets. The dashboard layout and widget helpers create uniquely named files under the export
 * directory for the renderer to write.
 */
package com.adventnet.zoho.za.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.TxnServlet;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDElement;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtils;
import com.adventnet.zoho.db.domain.ReportsDomainMap;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.exportutil.ZDBImageExport;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.qa.TestEngineServlet;
import com.adventnet.zoho.db.qa.ZAImageChecker;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAChartConfigUtil;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZADOParser;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.ZALegendUtil;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.components.MetaComponent;
import com.adventnet.zoho.za.drilldown.DrillDownModel;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.adventnet.zoho.za.sheet.SheetViewController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.phantomjs.export.api.CustomExport;
import com.zoho.reports.analytics.filter.vmfilter.ZAVMFilterDataUtil;
import com.zoho.reports.analytics.interactions.raf.ZARAFUtil;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.framework.customexport.ZRCustomExportInfo;
import com.zoho.reports.framework.customexport.ZRCustomExporter;
import com.zoho.reports.framework.phantomjs.PhantomExportAPI;
import com.zoho.reports.framework.phantomjs.PhantomServerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Servlet entry point for image exports; it implements the constant interfaces so that error codes
 * such as DATA_EMPTY and NO_PERMISSION and graph constants such as TABLE_CHART can be used
 * unqualified.
 */
public class MashupImageServlet extends TxnServlet implements ZDBSecurityConstants, ZAConstants, ZDBSecurityErrorCodes, ZDBMailErrorCodes, ZDBExportErrorCodes {

    /**
     * Shared by every static helper here; the email loop and the render steps log through it.
     */
    private static Logger logger = Logger.getLogger(MashupImageServlet.class.getName());

    /**
     * Powered-by logo loaded by initialize; it stays null until initialize has run.
     */
    public static Image image = null;
    /**
     * Absolute path of the chosen logo file; getJsonData turns it into a file URL for on-premise
     * builds, so initialize must run first there.
     */
    private static String filePath;

    /**
     * Picks the logo in this order: the build-type default, then the default domain's configured
     * URL when it is non-empty, then the image used when isFuji holds, which overrides both.
     */
    public static void initialize() throws Exception {
        final String meImgPath = File.separator + FilesListUtil.getHashedURL("serverimages" + File.separator + "poweredbylogoforOP.gif");
        final String zohoImgPath = File.separator + FilesListUtil.getHashedURL("serverimages" + File.separator + "poweredbyzoho.gif");

        String imgPath = ZDBUtil.IS_ONPREMISE_BUILD ? meImgPath : zohoImgPath;

        final ReportsDomainMap domain = ZDBDomainAPI.defInst;
        final String serverImage = domain.getServePwdByLogoURL();

        imgPath = ((serverImage == null) || serverImage.equals("")) ? imgPath : serverImage;

        if (domain.isFuji()) {
            imgPath = File.separator + FilesListUtil.getHashedURL("serverimages" + File.separator + "poweredbyfuji.gif");
        }

        filePath = AppResources.getProperty("app.contextPath") + imgPath;

        // getImage only starts loading; prepareImage asks the toolkit to begin decoding at the
        // image's natural size, signalled by -1, -1.
        image = Toolkit.getDefaultToolkit().getImage(filePath);
        Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);

        // In SAS builds, checkImage is polled every 100 ms until the ALLBITS flag is set, so the
        // caller returns only once the image is fully decoded; other builds return while loading
        // may still be in progress.
        if (ZDBUtil.IS_SAS_BUILD) {
            // wait until the image is fully loaded
            while ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) & ImageObserver.ALLBITS) == 0) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Defaults shared by all servlet instances because they are static; init may overwrite them
     * from servlet init parameters.
     */
    private static Integer defWidth = 500;
    private static boolean defLegend = true;

    /**
     * Reads DEFAULT_WIDTH and DEFAULT_LEGEND before delegating to the superclass; a non-numeric
     * DEFAULT_WIDTH makes parseInt throw and the servlet fails to initialise.
     */
    @Override
    public void init(ServletConfig sc) throws ServletException {

        final String strWidth = sc.getInitParameter("DEFAULT_WIDTH");

        if (strWidth != null) {
            defWidth = Integer.parseInt(strWidth);
        }

        final String strLegend = sc.getInitParameter("DEFAULT_LEGEND");

        if (strLegend != null) {
            defLegend = Boolean.parseBoolean(strLegend);
        }

        super.init(sc);
    }

    /**
     * Handles one image request from checks to output; any non-servlet exception is wrapped in a
     * ServletException so the container sees a single exception type.
     */
    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        long startMilli = System.currentTimeMillis();
        try {
            ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(req);
            // OBJID is required; without it the request fails before any permission check runs.
            Long viewId = request.getRequiredLongParam("OBJID");

            String contentTypeParam = request.getParam("EXPORTAS", "png");
            final String action = request.getParameter("ZDBACTION");
            boolean isEmail = request.getBooleanParam("ISEMAIL", false);

            // Non-null only for QA clients that pass REFFILENAME, and it then switches the
            // response to the comparison branch below.
            String checkWithFile = getCheckFileName(request);
            boolean setPassword = request.getBooleanParam("SETPASSWORD", false);
            String password = setPassword ? request.getParameter("EXPPASSWORD") : null;

            // For downloads, export permission and the dashboard export setting are checked before
            // any header is written, so a refused request never gets a file-download disposition.
            if ("EXPORTIMG".equals(action)) {
                ZDBSecurityAPI.validateIfOperationAllowed(viewId, request, "CANEXPORT", " " + I18NAPI.getValForRequest(request, "zrpt.za.throw_exception.export_graph"));
                ZDBDashboardUtils.checkDashboardSettingsForOperationPermission(request, "dash.export.image", I18NAPI.getValForRequest(request, "zrpt.za.throw_exception.export_report"));

                // Attachment headers are set only when the image itself is streamed back; QA
                // checks write text and email sends write nothing to the body.
                if (checkWithFile == null && !isEmail) {
                    setExportHeaders(request, resp, setPassword);
                }

                ZDBImageExport.allowedPwdLogoOptInImg(viewId, request);
                ZDBImageExport.setExportSettings(request);
            }

            // ImageIO and the MIME type both use the name jpeg, so only jpg is mapped; any other
            // EXPORTAS value, such as gif, still produces PNG data.
            String contentType = "png";

            if ("jpg".equals(contentTypeParam)) {
                contentType = "jpeg";
            }

            // The read check applies to every action, including email and QA, unlike the export
            // check above.
            ZDBSecurityAPI.validateIfOperationAllowed(viewId, request,
                    "CANREAD", " " + I18NAPI.getValForRequest(request, "zrpt.za.throw_exception.view_graph"));
            HashMap reqParams = getRequestParams(request);
            
            // The directory is created up front because the renderer and the email path both write
            // temporary files into it.
            File exportDir = new File(ZDBExportUtil.EXPORT_DIR);
            
            if(!exportDir.exists()){
            	exportDir.mkdirs();
            }

            if (checkWithFile == null) {
                if (isEmail) {
                    handleImgEmail(request, viewId, contentType, contentTypeParam, reqParams);
                } else {
                    BufferedImage bufferedImage = (BufferedImage) getImage(request, reqParams);
                    // With a password, the image is encoded straight into a single encrypted zip
                    // entry named after OUTFILE plus the image extension, for example report.png;
                    // finish writes the zip trailer, and without it the archive is incomplete.
                    if (setPassword) {
                        ZipOutputStream zos = new ZipOutputStream(resp.getOutputStream());
                        ZipParameters settings = ZDBExportAPI.setZipParams(password);
                        String fileName = ZDBExportUtil.getValidFileName(request.getRequiredParam("OUTFILE"));
                        fileName = ZDBExportUtil.getValidFilename(fileName, ZDBGeneralUtil.getBrowser(request.request));
                        settings.setFileNameInZip(fileName + "." + contentType);
                        zos.putNextEntry(null, settings);
                        ImageIO.write(bufferedImage, contentType, zos);
                        resp.setContentType("application/zip");
                        zos.closeEntry();
                        zos.finish();
                    } else {
                        // The image is encoded into memory first so that Content-Length can be set
                        // to the exact byte count before any body bytes reach the client.
                        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
                        ImageIO.write(bufferedImage, contentType, bufStream);
                        final int size = bufStream.size();
                        resp.setIntHeader("Content-Length", size);
                        resp.setContentType("image/" + contentType);
                        bufStream.writeTo(resp.getOutputStream());
                    }
                }
            } else {
                // QA output is the marker text, for example $fileType_png$ for a PNG export, then
                // CHECKSUCCEDED once checkIfChartMatches returns without throwing.
                resp.getWriter().append("$fileType_" + contentTypeParam + "$");
                BufferedImage bufferedImage = (BufferedImage) getImage(request, reqParams);
                ZAImageChecker.checkIfChartMatches(viewId, checkWithFile + "." + contentTypeParam, request, bufferedImage);
                resp.getWriter().append("CHECKSUCCEDED");
            }
            long endMilli = System.currentTimeMillis();
            logger.log(Level.INFO, "CHROME_EXPORT_IMGMASHUP_MILLI= " + (endMilli - startMilli));
            // Only when an EXPORTSETTINGS attribute exists and the caller is not a public user
            // does control reach the inherited service; serviceInTxn reads that same attribute to
            // save it.
            if ((req.getAttribute("EXPORTSETTINGS") != null) && (!ZDBSecurityAPI.isPublicUser())) {
                super.service(req, resp);
            }
        } catch (Exception ex) {
            if (ex instanceof ServletException) {
                throw (ServletException) ex;
            }
            throw new ServletException(ex);
        }
    }

    /**
     * Saves the export settings held in the EXPORTSETTINGS request attribute through the named
     * ZDBUpdateExportProps update, using the current user's organisation id for the adapter; any
     * failure is wrapped in a ServletException.
     */
    @Override
    public void serviceInTxn(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            Long zuId = ZDBSecurityAPI.getZUID();
            SQLQueryAPI.executeUpdate("ZDBUpdateExportProps", new Object[][]{{"VALUESTR", req.getAttribute("EXPORTSETTINGS")}}, new RptSQLAdapter(ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString()), true);
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Returns null for clients without QA enabled, so REFFILENAME is ignored for ordinary users.
     */
    public static String getCheckFileName(ZDBRequestHttpImpl req) {
        if (!TestEngineServlet.isQAEnabledForClient(req.request)) {
            return null;
        }
        return req.getParam("REFFILENAME");
    }

    /**
     * When CONOBJID names a dashboard, that dashboard's theme and colour palette are passed on so
     * the chart matches it; otherwise both stay null and the legend is not collapsed.
     */
    public static Image getImage(ZDBRequest req, HashMap reqParams) throws Exception {
        JSONObject dashThemeConfig = null;
        JSONObject paletteDetails = null;
        if (req.getOptionalLongParam("CONOBJID") != null) {
            final DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(req.getOptionalLongParam("CONOBJID"), req);
            dashThemeConfig = dvc.getThemeConfig();
            paletteDetails = dvc.getDashClrPalette(req);
        }
        return getImage(req, reqParams, dashThemeConfig, paletteDetails, false);
    }

    /**
     * Keeps smart sizing off and leaves block size and legend position unset, so the renderer
     * falls back to the request values.
     */
    public static Image getImage(ZDBRequest req, HashMap reqParams, JSONObject dashThemeConfig, JSONObject paletteDetails, boolean collapseLegend) throws Exception {
        return getImage(req, reqParams, dashThemeConfig, paletteDetails, false, 0, 0, null, collapseLegend);
    }

    /**
     * reqParams must hold the keys that getRequestParams writes; a missing WIDTH, HEIGHT or
     * boolean key fails on unboxing.
     */
    public static Image getImage(ZDBRequest req, HashMap reqParams, JSONObject dashThemeConfig, JSONObject paletteDetails, boolean applyIntelligence, int blockWidth, int blockHeight, String legendPosition, boolean collapseLegend) throws Exception {
        int width = (Integer) reqParams.get("WIDTH");
        int height = (Integer) reqParams.get("HEIGHT");
        // For the IGOOGLE source, height is 80 percent of width with a floor of 200: width 500
        // gives 400, and width 200 gives 160, which is raised to 200.
        if ("IGOOGLE".equals(req.getParameter("PSRC"))) {
            height = (int) (width * 0.8);
            if (height < 200) {
                height = 200;
            }
        }
        Boolean titleVisibility = (Boolean) reqParams.get("TITLEVISIBILITY");
        Boolean descVisibility = (Boolean) reqParams.get("DESCVISIBILITY");
        boolean showUFCr = (boolean) reqParams.get("SHOWUFCR");
        boolean showDrillFlow = (boolean) reqParams.get("SHOWDRILLFLOW");
        Long viewId = (Long) reqParams.get("VIEWID");
        boolean logoOptAllowed = (boolean) reqParams.get("PWD_LOGO_OPTION_ALLOWED");
        File file = getFileFromCustomExport(req, viewId, width, height, titleVisibility, descVisibility, logoOptAllowed, showUFCr, showDrillFlow, dashThemeConfig, paletteDetails, applyIntelligence, blockWidth, blockHeight, legendPosition, collapseLegend);
        Image img = null;
        // The rendered file is redrawn onto a fresh TYPE_INT_RGB canvas of the requested size,
        // which drops any alpha channel so the result can also be written as JPEG; areas the
        // render does not cover stay black.
        img = ImageIO.read(file);
        BufferedImage buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = buffImg.createGraphics();
        g2.drawImage(img, 0, 0, null);
        g2.dispose();
        // The temporary render is deleted once it has been copied into memory, so repeated exports
        // do not pile up files in the export directory.
        file.delete();
        return buffImg;
    }

    /**
     * Builds a unique PNG path from a random UUID and the request-specific unique name, then has
     * the renderer turn the given HTML into that file.
     */
    public static File getFileFromCustomExportForOldDashLayout(String htmlSource, ZDBRequest req) throws Exception {
        UUID uid = UUID.randomUUID();
        String exportType = "DashLayoutExport";
        String filename = ZDBExportUtil.EXPORT_DIR + ZDBExportUtil.getUniqueName(exportType + uid, req) + ".png";

        CustomExport custExp = PhantomServerUtil.getCustomExportInfoForOldDashLayout(htmlSource, filename);
        return PhantomExportAPI.getFileResponse(custExp, null);
    }
    
    /**
     * Same naming scheme as the old layout, but the renderer is given the layout JSON as a string
     * instead of HTML.
     */
    public static File getFileFromCustomExportForNewDashLayout(JSONObject layoutJSONData, ZDBRequest req) throws Exception {
        UUID uid = UUID.randomUUID();
        String exportType = "DashLayoutExport";
        String filename = ZDBExportUtil.EXPORT_DIR + ZDBExportUtil.getUniqueName(exportType + uid, req) + ".png";
        CustomExport custExp = PhantomServerUtil.getCustomExportInfoForNewDashLayout(layoutJSONData.toString(), filename);
        return PhantomExportAPI.getFileResponse(custExp, null);
    }

    /**
     * Convenience overload with smart sizing off, no block size and no fixed legend position.
     */
    public static File getFileFromCustomExport(ZDBRequest req, Long viewId, int width, int height, boolean titleVisibility, boolean descVisibility, boolean logoOptAllowed, boolean showUFCr, boolean showDrillFlow, JSONObject dashThemeJSON, JSONObject paletteDetails, Boolean collpaseLegend) throws Exception {
        return getFileFromCustomExport(req, viewId, width, height, titleVisibility, descVisibility, logoOptAllowed, showUFCr, showDrillFlow, dashThemeJSON, paletteDetails, false, 0, 0, null, collpaseLegend);
    }

    public static File getFileFromCustomExport(ZDBRequest req, Long viewId, int width, int height, boolean titleVisibility, boolean descVisibility, boolean logoOptAllowed, boolean showUFCr, boolean showDrillFlow, JSONObject dashThemeJSON, JSONObject paletteDetails, boolean applyIntelligence, int blockWidth, int blockHeight, String legendPosition, Boolean collpaseLegend) throws Exception {
        logger.log(Level.INFO, "getFileFromCustomExport, viewId {0}", viewId);
        // The literal false is a fixed constructor flag that callers of this method cannot change;
        // the exporter chosen by the factory renders the chart and returns the file it wrote.
        ZRCustomExportInfo expInfo = new ZRCustomExportInfo(req, viewId, width, height, titleVisibility, descVisibility, logoOptAllowed, showUFCr, showDrillFlow, dashThemeJSON, paletteDetails, false, applyIntelligence, blockWidth, blockHeight, legendPosition, collpaseLegend);
        ZRCustomExporter ce = APIFactoryProvider.getZRCustomExportUtil().getCustomExportObj(expInfo);
        return ce.getExportedFile();
    }
    
    /**
     * Adds three keys to the caller's confJSON in place, so the same object is later serialised
     * with the layout, export type and styles included.
     */
    private static void appendTO_confJSON(JSONObject confJSON,JSONObject layoutJSONData,String exportType, String dynamicDashboardStyles){
        confJSON.put("layoutJson", layoutJSONData);
        confJSON.put("exportType", exportType);
        confJSON.put("dynamicCssStyles", dynamicDashboardStyles);
    }
    
    /**
     * Mutates confJson before serialising it twice, once for the export descriptor and once as the
     * request body, so both copies carry the same layout and styles.
     */
    public static String getHTMLFromCustomExportForDashboardExport(JSONObject dashJson, ZDBRequest req, String exportAs, String dynamicDashboardStyles, JSONObject confJson) throws Exception{
        UUID uid = UUID.randomUUID();
        String exportType = "DashboardLayoutExport";
        String fileName = ZDBExportUtil.getUniqueName(exportType + uid, req) + ".html";
        String fileDirPath = ZDBExportUtil.EXPORT_DIR + fileName;
        
        appendTO_confJSON(confJson, dashJson, exportAs, dynamicDashboardStyles);
        CustomExport custExp = PhantomServerUtil.getCustomExportInfoForNewDashLayout(confJson.toString(), fileDirPath);
        return	PhantomExportAPI.getStringResponse(custExp, confJson.toString(), fileDirPath, req);
    }
    
    /**
     * Writes a JPEG whose name combines a UUID and the request's unique name, so concurrent inline
     * mails do not overwrite each other.
     */
    public static File getDashboardInlineLayoutImage(String content, ZDBRequest req, String folderName,String serverPortCtx, String serverPath ) throws Exception{
        UUID uid = UUID.randomUUID();
        String exportType = "DashboardLayoutInlineMail";
        String fileName = ZDBExportUtil.getUniqueName(exportType + uid, req) + ".jpg";
        String fileDirPath = ZDBExportUtil.EXPORT_DIR + fileName;	
        CustomExport custExp = PhantomServerUtil.getInlineImageForNewDashLayout(content, fileDirPath, folderName, serverPortCtx, serverPath);
        return PhantomExportAPI.getFileResponse(custExp, null);
    }
    
    /**
     * Widget exports name the file with the current time in milliseconds rather than a UUID; the
     * extension follows EXPORTAS and defaults to .png.
     */
    public static File getFileFromCustomExportForWidget(ZDBRequest req, JSONObject jsonData, int width, int height, JSONObject legendValueStyleJSON, String bgColor, String widgetFontColor, String themeColor, String dashFontColor, String chartLegendColor, String fontFamily) throws Exception {
        String contentType = req.getParam("EXPORTAS", "png");
        String exportAs = "." + contentType;
        String exportType = "ImageChart";

        String filename = ZDBExportUtil.EXPORT_DIR + ZDBExportUtil.getUniqueName(exportType + System.currentTimeMillis() , req) + exportAs;
         return PhantomServerUtil.getFileFromCustomExportForWidget(req, jsonData, width, height, filename, legendValueStyleJSON, bgColor, widgetFontColor, themeColor, dashFontColor, chartLegendColor, fontFamily);
    }

    /**
     * Leaves legend placement to the data or dashboard element, keeps the legend expanded, and
     * lets QA clients hide the legend.
     */
    public static JSONObject getJsonData(ZDBRequest req, Long viewId, int width, int height, boolean titleVisibility, boolean descVisibility, boolean logoOptAllowed, boolean showUFCr, boolean showDrillFlow, DataObject data, JSONObject paletteDetails) throws Exception {
        return getJsonData(req, viewId, width, height, titleVisibility, descVisibility, logoOptAllowed, showUFCr, showDrillFlow, data, paletteDetails, null, false, true);
    }

    /**
     * Turns the analysis data object into a JSON chart model for the renderer, resolving fonts,
     * legend placement, notes, logo and metadata; it edits rows of data in place.
     */
    public static JSONObject getJsonData(ZDBRequest req, Long viewId, int width, int height, boolean titleVisibility, boolean descVisibility, boolean logoOptAllowed, boolean showUFCr, boolean showDrillFlow, DataObject data, JSONObject paletteDetails, String legendPos, Boolean collapseLegend, Boolean legendDisableForQa) throws Exception {

        // Preprocessing runs before fonts are remapped and before the best chart is chosen,
        // because both read rows it may change.
        ZADOParser.preProcessInputDO(data, req);
        Iterator<Row> fontProps = data.getRows("ZAFontProp");
        while (fontProps.hasNext()) {
            Row fontProp = fontProps.next();
            String fontFamily = (String) fontProp.get("FONTNAME");
            // Old font names found in OLD_TO_NEW_FONT_FAMILY are replaced by their new names;
            // unknown names are written back unchanged and null names are left alone.
            if ((fontFamily != null) && (ZADataConstants.OLD_TO_NEW_FONT_FAMILY.containsKey(fontFamily))) {
                fontFamily = ZADataConstants.OLD_TO_NEW_FONT_FAMILY.get(fontFamily);
            }
            if (fontFamily != null) {
                fontProp.set("FONTNAME", fontFamily);
            }
        }

        ChartContext ctx = ZDBAnalysisUtil.getBestChart(data, req);
        ZAChartConfigUtil.setSubGraphTypeToView(ctx, req);
        Row viewRow = data.getRow("ZAAnalysisView");
        ZAChartConfigUtil.setSubGraphTypeToView(ctx, req);
        // The sub-graph type is read back from the view row after the context has written it
        // there, keeping the context and the row in agreement.
        String subGraphType = (String) viewRow.get("SUBGRAPHTYPE");
        ctx.setSubGraphType(subGraphType);

        boolean editMode = req.getBooleanParam("EDITMODE", false);
        // An explicit legendPos always wins; otherwise the current dashboard element's position
        // overrides the stored one and is written into column 8 of the view row so later readers
        // see the same value.
        if(legendPos == null) {
            String legPosInData = data.getFirstValue("ZAAnalysisView", 8).toString();

            ZDBDElement elem = (ZDBDElement) req.getAttribute("CURRENT_DASHBOARD_ELEM");
            if (elem == null) {
                legendPos = legPosInData;
            } else {
                legendPos = elem.getLegendPos(req);
                Row row = data.getRow("ZAAnalysisView");
                row.set(8, legendPos);
            }

            if(legendPos == null) {
                logger.log(Level.INFO, "legendPos is null for ViewId - {0}", viewId);
                //treat this as immediate dashboard change... give legendPos from data and update viewrow's legendPos too
                Row row = data.getRow("ZAAnalysisView");
                row.set(8, legPosInData);
            }
        }
        // The resolved position and the edit-mode flag decide which legends the chart shows;
        // lm.legendPos, not the argument, drives the legend styling further down.
        ZALegendUtil.MultiLegendMetaInfo lm = ZALegendUtil.getLegendInfo(ctx, legendPos, viewRow, editMode);
        ctx.setLegendInfo(lm);
        ctx.getChartDimension().setDimensions(width, height, "AUTO");
        // The chart area is sized to the full width and height with legend space turned off, since
        // legend placement is handled in the JSON model instead.
        ctx.getChartDimension().setHasLegend(false);
        ctx.addInContext("COLLAPSE_LEGEND", collapseLegend);
        // RAF criteria are placed in the context only around getChart and cleared straight after
        // it.
        ZARAFUtil.updateRAFCriteriaInChartContext(ctx, data, req);
        MetaComponent metaComp = ZDBAnalysisUtil.getChart(data, ctx);
        ZARAFUtil.clearRAFCriteriaInChartContext(req);
        metaComp.setImgMashup(true);
        JSONObject chartModel = (JSONObject) metaComp.getModel();
        // Map charts keep their own colours, so the dashboard palette is attached only to other
        // chart types.
        if ((ctx.isMapChart() == false) && (paletteDetails != null)) {
            chartModel.put("ZRCLRPALETTE", paletteDetails);
        }
        // With CANCELMAILONNODATA set, an empty chart raises DATA_EMPTY instead of producing an
        // image, letting email callers skip sending a blank chart.
        Boolean suppressEmail = req.getBooleanParam("CANCELMAILONNODATA", false);
        if (suppressEmail && metaComp.isNoData()) {
            throw new ZDBException(DATA_EMPTY, null, null);
        }

        // JSOND3 keeps a current selection; each select call changes which node the following attr
        // calls write to, so the order of select and attr calls below matters.
        JSOND3 d3 = new JSOND3(chartModel);

        if (titleVisibility) {
            d3.selectFromRoot("canvas", "title").
                    attr("show", true).
                    attr("fontColor", "#736F6E").
                    attr("marginLeft", 0).
                    attr("marginBottom", 2).
                    attr("hAlign", "center");
        }
        
        // The subtitle is shown only when a description exists, taken from chart properties or the
        // data object by getChartDescription.
        if (descVisibility) {
            String description = getChartDescription(data, ctx.getPropContext());
            if (description != null) {
                d3.selectFromRoot("canvas", "subtitle").attr("show", true);
            }
        }

        // Builds one HTML note at the bottom of the chart; for user filters Region = East the text
        // becomes a bold heading, a line break, then <b>Region:</b>East followed by four
        // non-breaking spaces before the next filter.
        if (showUFCr || showDrillFlow) {
            d3.selectFromRoot("notes").attr("enabled", true);
            StringBuilder crStr = new StringBuilder();
            if (showUFCr) {
                Map<String, List> criteriaObject = ZDBExportUtil.getDFCrList(req);
                List ufCrit = criteriaObject.get("UF_CRITERIA_FOR_EXPORT");
                if (ufCrit != null && ufCrit.size() > 0) {
                    crStr.append("<b>" + I18NAPI.get(req).f("zrpt.export.pdf.user_filter_crit", "") + "</b><br>");
                    for (int i = 0; i < ufCrit.size(); i++) {
                        String[] str = (String[]) ufCrit.get(i);
                        String lblName = str[0];
                        crStr.append("<b>" + lblName + ":</b>");
                        String cr = str[1];
                        crStr.append(cr).append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    }
                }
            }
            if (showDrillFlow) {
                crStr.append("<br><b>" + I18NAPI.get(req).f("zrpt.export.pdf.drill_flow", "") + "</b>" + ZDBExportServlet.getDrillDetAsStr(req));
            }

            // These two arrays are paired by index, so each attribute name must sit at the same
            // position as its value.
            String[] notesAttr = new String[]{"htmlEl", "hAlign", "vAlign", "type", "overflow"};
            Object[] notesProp = new Object[]{crStr.toString(), "left", "bottom", "customNote", "clip"};
            // Creates a single notes block and makes it the current selection, so the attr loop
            // below fills that block.
            d3.selectAllFromRoot("notes", "blockValues").data(1).enter();

            for (int i = 0; i < notesAttr.length; i++) {
                d3.attr(notesAttr[i], notesProp[i]);
            }

            PropertyContext propCtx = ctx.getPropContext();
            Font convFont = propCtx.getConversionLabelFont();
            if (convFont != null) {
                // Alpha is masked away and the colour is padded to six hex digits: an opaque red
                // paint with RGB value 0xFFFF0000 becomes #ff0000.
                d3.attr("fontFamily", convFont.getFamily())
                        .attr("fontSize", convFont.getSize())
                        .attr("fontColor", "#" + String.format("%06x", propCtx.getConversionLabelPaint().getRGB() & 0x00FFFFFF));
                d3.attr("fontWeight", "normal");
                d3.attr("fontStyle", "normal");
            } else {
                d3.attr("fontSize", 12)
                        .attr("fontColor", "#000000")
                        .attr("fontWeight", "bold");
            }
        }

        //New Legend UI
        String legPos = lm.legendPos;

        d3.selectFromRoot("legend");

        // Legend styling applies only when legend info was produced; the position string is
        // matched by substring, so TOPLEFT gives top alignment, a 15% height cap and left
        // alignment.
        if (lm.legends != null) {
            // An AUTO legend on a butterfly chart is moved to TOPCENTER; any other AUTO legend
            // gets the vertical, right-aligned layout below.
            if (legPos.equals(("AUTO")) && (ctx.getSubGraphType().hashCode() == ZAConstants.ST_BUTTERFLY)) { //TO support for butterfly chart in image
                legPos = "TOPCENTER";
            }

            if (legPos.equals("DEF")) {
                legPos = "RIGHT";
            }

            if (legPos.contains("TOP")) {
                d3.attr("vAlign", "top");
                d3.attr("maxHeight", "15%");
            } else if (legPos.contains("BOTTOM")) {
                d3.attr("vAlign", "bottom");
                d3.attr("maxHeight", "15%");
            } else {
                d3.attr("vAlign", "center");
            }

            // Side positions, and AUTO, override the vertical alignment chosen above: RIGHT ends
            // up top-aligned, vertical and right-aligned.
            if (legPos.equals("LEFT") || legPos.equals("RIGHT") || (legPos.equals("AUTO")) || (legPos.equals("DEF"))) {
                d3.attr("vAlign", "top");
                d3.attr("layout", "vertical");
            }

            if (legPos.contains("LEFT")) {
                d3.attr("hAlign", "left");
            } else if (legPos.contains("CENTER")) {
                d3.attr("hAlign", "center");
            } else {
                // A position containing NONE disables the legend and falls through to right
                // alignment.
                if (legPos.contains("NONE")) {
                    d3.attr("enabled", false);
                }
                d3.attr("hAlign", "right");
            }
        }

        // A non-zero option means a powered-by logo is wanted; logoOpt returns 0 whenever any rule
        // suppresses it.
        int logoPwOpt = logoOpt(data, req, logoOptAllowed);
        if (logoPwOpt != 0) {
            ZDBDomainMap dm = req.getDomainMap();
            String logoURL = dm.getPwdByLogoURL(logoPwOpt, req);
            if (logoURL != null) {
                // On-premise builds point the credits at the local logo file through a file URL
                // built from filePath; other builds use the domain's logo URL. Both are drawn at
                // 170 by 25.
                d3.selectFromRoot("credits").attr("enabled", true).
                        attr("imageUrl", ZDBUtil.IS_ONPREMISE_BUILD ? "file:///" + new File(filePath).getCanonicalPath() : logoURL).
                        attr("imageHeight", 25).attr("imageWidth", 170);
            }
        }
        // QA clients get the legend disabled when the caller allows it, keeping reference images
        // stable.
        if (TestEngineServlet.isQAEnabledForClient(req) && legendDisableForQa) {
            d3.selectFromRoot("legend");
            d3.attr("enabled", false);
        }
        d3.selectFromRoot("metadata").attr("charttype", ctx.getGraphType());
        // BUTTERFLYPOS is a comma-separated list of integers, for example 10,20 becomes the array
        // [10, 20]; a non-numeric part makes parseInt throw.
        String bflyPos = req.getParam("BUTTERFLYPOS");
        if (bflyPos != null) {
            int[] pos = Arrays.stream(bflyPos.split(",")).mapToInt(Integer::parseInt).toArray();
            d3.selectFromRoot("metadata").attr("bflypos", pos);
        }

        return d3.getRoot();
    }

    /**
     * Returns the powered-by logo option for this chart, where 0 means no logo.
     */
    private static int logoOpt(DataObject data, ZDBRequest req, boolean logoOptAllowed) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();

        Long dbId = (Long) data.getFirstValue("ZDBDBObject", 7);
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        int logoPwOpt = 0;

        // For scheduled emails and export actions, the option comes from ZOHO_PWD_LOGO_OPTION and
        // defaults to 1; any other request uses the domain's setting.
        if (logoOptAllowed) {
            boolean isEmailSchedule = req.getBooleanParam("ISEMAILSCHEDULE", false);
            if (isEmailSchedule || ("EXPORT").equals(req.getParameter("ZDBACTION")) || ("EXPORTIMG").equals(req.getParameter("ZDBACTION")) || ("EXPORT").equals(req.getParameter("ZOHO_ACTION"))) {
                logoPwOpt = req.getIntParam("ZOHO_PWD_LOGO_OPTION", 1);
            } else {
                logoPwOpt = dm.showPwdLogoOpt();
            }
        }

        // Each of the rules below can only force the option to 0, so a snapshot request, a
        // database created by an integration service, or POWERED_BY_ZDB set to the string false
        // removes the logo whatever was chosen above.
        if ((req.getAttribute("ZROPSNAPSHOT") != null) && ((boolean) req.getAttribute("ZROPSNAPSHOT"))) {
            logoPwOpt = 0;
        }

        if (ZDBMetaDataAPI.INTEGSERVICELIST.contains(dbConfig.getCreatedByService())) {
            logoPwOpt = 0;
        }

        // Only the exact string false turns the logo off; a missing property keeps it on.
        boolean addPwZDB = !"false".equals(dbConfig.getDBProp("POWERED_BY_ZDB"));

        if (!addPwZDB) {
            logoPwOpt = 0;
        }

        return logoPwOpt;
    }

    /**
     * Applies drill-down state for this view when DRILLDOWNDET is sent, and otherwise returns
     * basedata unchanged.
     */
    private static DataObject checkForDrillDownNupdatedo(Long viewId, ZDBRequest req, DataObject basedata) throws Exception {
        String drilldet = req.getParameter("DRILLDOWNDET");
        if ((drilldet == null) || (drilldet.trim().equals(""))) {
            return basedata;
        }
        DataObject dao = basedata;
        Type token = new TypeToken<Map<String, Map<String, String>>>() {
        }.getType();
        Gson gson1 = new GsonBuilder().create();
        // DRILLDOWNDET is a JSON object keyed by view id; for {"123": {"DRILLLEVEL": "2", ...}}
        // and view 123, a DrillDownModel at level 2 is built from that entry's criteria, path and
        // axis flag.
        Map<String, Map> drillDt = gson1.fromJson(drilldet, token);
        Map<String, String> viewDrillDet = drillDt.get(viewId.toString());
        // Views absent from the map keep the base data; a present entry without DRILLLEVEL makes
        // parseInt throw.
        if (viewDrillDet != null) {
            DrillDownModel dm = new DrillDownModel(Integer.parseInt(viewDrillDet.get("DRILLLEVEL")), viewDrillDet.get("DRILLCRITERIA"), viewDrillDet.get("DRILLPATH"), Boolean.parseBoolean(viewDrillDet.get("DRILLBYX")), req, basedata);
            dao = dm.getDrillDownConfig();
        }
        return dao;
    }

    /**
     * Builds the data object to export, either parsed from the ZADO XML in the request or loaded
     * for the stored view, then adds legend, filter and drill-down criteria.
     */
    public static DataObject getZAExportDO(ZDBRequest req, Long viewId) throws Exception {
        DataObject data = null;
        String exportType = req.getParameter("EXPORTTYPE");
        boolean isMultiView = "true".equalsIgnoreCase(req.getParameter("MULTIVIEW"));
        String zdbAction = req.getZDBAction();
        boolean vmlistcheck = req.getBooleanParam("VMLISTQA", false);
        boolean isEmailSchedule = req.getBooleanParam("ISEMAILSCHEDULE", false);
        boolean applyDefaultUf = ZDBExportUtil.getDefaultUFParam(req);
        String whichView = req.getParameter("WHICHVIEW");
        boolean isDashBoard = whichView != null && whichView.equals("DASHBOARD");
        //Parsed From the db
        Boolean dataFromDatabase = (isEmailSchedule || ((exportType == null) && (zdbAction != null)) ? true : !isMultiView ? isDashBoard : isMultiView);
      
        // VMLISTQA always forces the request XML path, whatever the checks above decided.
        if(vmlistcheck) {
            dataFromDatabase = false;
        }
		String graphType = req.getParameter("VIEWTYPE");
        if (!dataFromDatabase) {
            final String dataObj = req.getParameter("ZADO");
            final InputSource source = new InputSource(new StringReader(dataObj));
            final Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "ZDBDataReqScanner.scanRequest", req);
            final Element element = doc.getDocumentElement();
            final NodeList nodes = element.getChildNodes();
            // Each zadata child element is converted in turn, so when several are present the last
            // one wins.
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    final Element el = (Element) nodes.item(i);
                    if (el.getTagName().trim().toLowerCase().equals("zadata")) {
                        data = ZDBAnalysisUtil.getDOFromXML(el, (ZDBRequestHttpImpl) req);
                    }
                }
            }
        } else {
        	// With default user filters applied, a data object already placed in CURRENTDO, as
        	// doImgEmail does per recipient, is used instead of loading the view again.
        	if(applyDefaultUf && req.getAttribute("CURRENTDO")!=null) {
        		data = (DataObject) req.getAttribute("CURRENTDO");
            }
            else {
            	 data = ZDBMetaDataFetchUtil.getDOForAnalysis(req, viewId);
            }
            if (data.size("ZAAnalysisView") == 0) {
                throw new ServletException("There is no such chart view with the given objid" + viewId);
            }
            logger.log(Level.FINE, "Persisted ZA for viewID {0} is /n  {1}", new Object[]{viewId, data});
			// For stored views, the graph type comes from column 3 of the view row, overriding the
			// VIEWTYPE parameter.
			graphType = (String) data.getFirstValue("ZAAnalysisView", 3);
        }
        // A table chart cannot be drawn as an image, so its graph type is switched to BEST and a
        // chart type is chosen automatically.
        if ((graphType != null) && graphType.equals(ZAConstants.STRGRAPH[TABLE_CHART])) {
                data.set("ZAAnalysisView", "GRAPHTYPE", "BEST");
        }
        // Criteria are layered in a fixed order: legend and filter rows for single views,
        // view-filter criteria, default user filters, then drill-down, which is applied last to
        // the fully filtered data.
        if (!isMultiView) {
            ZADOParser.addLegendNDFCrRows(data, viewId, req);
        }
        ZAVMFilterDataUtil.addVMFilterCriteriaIfNeededForExport(data, viewId, req);
        if (applyDefaultUf) {
        	SheetViewController.addDefaultUserFilterCriteriaInBaseDO(viewId, data, req);
        }
        data = checkForDrillDownNupdatedo(viewId, req, data);
        return data;
    }

    /**
     * Uses the chart.description property when properties exist and it is non-null; otherwise
     * falls back to column 3 of the database-object row.
     */
    private static String getChartDescription(DataObject data, PropertyContext propCtx) throws Exception {
        boolean isProps = propCtx.containsProperty();
        String description = (String) data.getFirstValue("ZDBDBObject", 3);
        String propDesc = propCtx.getStringProp("chart.description", "static");
        description = (isProps && (propDesc != null)) ? propDesc : description;
        return description;
    }

    /**
     * Builds the attachment name from OUTFILE, sanitised generally and then for the requesting
     * browser; it ends in .zip for password exports and otherwise in the raw EXPORTAS value, which
     * must be present here.
     */
    private void setExportHeaders(ZDBRequestHttpImpl req, HttpServletResponse resp, boolean isPasswordProtected) throws Exception {
        ZDBExportServlet.fix_IE_ExportIssue(resp, req.request);
        String fileName = ZDBExportUtil.getValidFileName(req.getRequiredParam("OUTFILE"));
        fileName = ZDBExportUtil.getValidFilename(fileName, ZDBGeneralUtil.getBrowser(req.request));
        fileName = fileName + "." + ( isPasswordProtected ? "zip" : req.getRequiredParam("EXPORTAS"));
        ZDBExportServlet.setContentDisposition(req.request, resp, fileName);
    }

    /**
     * Collects the sizing and visibility options into the map that getImage and invokeImgEmail
     * read; absent values fall back to the servlet defaults or false, and LP defaults to
     * NOTAVAILABLE.
     */
    public static HashMap getRequestParams(ZDBRequest request) {
        int width = request.getIntParam("WIDTH", defWidth);
        int height = request.getIntParam("HEIGHT", defWidth);
        Boolean titleVisibility = request.getBooleanParam("TITLE", false);
        Boolean descVisibility = request.getBooleanParam("DESCRIPTION", false);
        boolean showLegend = request.getBooleanParam("LEGEND", defLegend);
        boolean showUFCr = request.getBooleanParam("SHOWUFCR", false);
        boolean showDrillFlow = request.getBooleanParam("SHOWDRILLFLOW", false);
        String legendPos = request.getParam("LP", "NOTAVAILABLE");
        Long viewId = request.getRequiredLongParam("OBJID");
        boolean setPassword = request.getBooleanParam("SETPASSWORD", false);
        String password = request.getParam("EXPPASSWORD");

        HashMap reqParams = new HashMap();
        reqParams.put("WIDTH", width);
        reqParams.put("HEIGHT", height);
        reqParams.put("TITLEVISIBILITY", titleVisibility);
        reqParams.put("DESCVISIBILITY", descVisibility);
        reqParams.put("SHOWLEGAND", showLegend);
        reqParams.put("VIEWID", viewId);
        reqParams.put("LEGENDPOS", legendPos);
        // This path always allows the logo option; logoOpt can still turn the logo off.
        reqParams.put("PWD_LOGO_OPTION_ALLOWED", true);
        reqParams.put("SHOWUFCR", showUFCr);
        reqParams.put("SHOWDRILLFLOW", showDrillFlow);
        reqParams.put("SETPASSWORD", setPassword);
        // The password is stored only when SETPASSWORD is true, so readers must check SETPASSWORD
        // before reading EXPPASSWORD.
        if (setPassword) {
            reqParams.put("EXPPASSWORD", password);
        }
        return reqParams;
    }

    /**
     * Checks that the view owner's settings permit emailing, gathers recipients, then delegates to
     * doImgEmail.
     */
    public static void handleImgEmail(ZDBRequest req, Long viewId, String contentType, String contentTypeParam, HashMap reqParams) throws Exception {

        Long zuId = ZDBZIDUtil.getZUIDFromObjId(viewId, req);
        boolean isEmailingAllowed = ZDBPermissionsHandler.isEmailingAllowed(viewId, zuId, req, false);
        if (!isEmailingAllowed) {
            throw new ZDBException(NO_PERMISSION, null, null);
        }
        List<String> emailIdList = ZDBMailScheduleAction.getEmailIdsFromReq(req.getRequiredLongParam("DBID"), req);
        String[] emailIds = emailIdList.stream().toArray(String[]::new);
        // Addresses are lower-cased and de-duplicated before the count limit is checked, so
        // repeated addresses count only once.
        emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
        req.getBooleanParam("SETPASSWORD", false);
        ZDBExportServlet.throwExcepifSendMailIdCountExceeded(emailIds.length, req);
        Boolean isAplyShrCrFrEmail = req.getBooleanParam("APPLYSHARECRITERIA", false);
        Boolean emailAsInline = req.getBooleanParam("EMAILASINLINE", false);
        // Inline emails always carry a .jpg file name.
        contentTypeParam = emailAsInline ? "jpg" : contentTypeParam;
        // With APPLYSHARECRITERIA, the BCC list is copied into the EMAILADD attribute for later
        // stages of the send.
        if (isAplyShrCrFrEmail) {
            String emailadd = req.getParam("BCC");
            req.setAttribute("EMAILADD", emailadd);
        }
        String fileName = req.getRequiredParam("OUTFILE");
        fileName = ZDBExportUtil.convertToFileNameFriendly(fileName);
        doImgEmail(emailIds, req, fileName, viewId, contentType, contentTypeParam, emailAsInline, reqParams);

    }

    /**
     * When a default user filter uses a variable, each recipient gets a separate mail built from a
     * fresh clone of the view's data, so criteria added for one recipient never reach the next;
     * otherwise one mail goes to all recipients.
     */
    public static void doImgEmail(String[] emailIds, ZDBRequest req, String fileName, Long viewId, String contentType, String contentTypeParam,boolean emailAsInline, HashMap reqParams) throws Exception {
        if (ZDBExportUtil.isDefaultUFWithVariableExists(req)) {
            DataObject dbObj = ZDBMetaDataFetchUtil.getDOForAnalysis(req, viewId);
            for (int i = 0; i < emailIds.length; i++) {
                logger.log(Level.INFO, "IMG Single view:Default user filter with variable applied Emailing");
                // CURRENTEMAILID and CURRENTDO are overwritten on every pass, so each render sees
                // only the current recipient and its own data copy.
                req.setAttribute("CURRENTEMAILID", emailIds[i]);
                DataObject data = (DataObject) dbObj.clone();
                req.setAttribute("CURRENTDO", data);
                invokeImgEmail(new String[]{emailIds[i]}, req, fileName, contentType, "." + contentTypeParam,reqParams, emailAsInline);
                Thread.sleep(2000);//Thread.sleep for delay in milliseconds....
            }

        } else {
            invokeImgEmail(emailIds, req, fileName, contentType, "." + contentTypeParam, reqParams, emailAsInline);
        }
    }

    /**
     * Renders the image to a file in the export directory and mails it, zipped with a password
     * when one was requested.
     */
    public static void invokeImgEmail(String[] emailIds, ZDBRequest req, String fileName, String contentType, String fileExt, HashMap reqParams, boolean emailAsInline) throws Exception {
        // Inline images are never password protected, even when SETPASSWORD is true.
        boolean setPassword = emailAsInline ? false : (boolean) reqParams.get("SETPASSWORD");
        String password = setPassword ? reqParams.get("EXPPASSWORD").toString() : null;
        String extn = (setPassword) ? ".zip" : fileExt;
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        // The current time in milliseconds is inserted between name and extension, for example
        // sales1700000000000.png, so repeated sends with the same OUTFILE do not collide.
        File newFile = new File(ZDBExportUtil.EXPORT_DIR + fileName+System.currentTimeMillis()+fileExt);
        try {
            BufferedImage bufferedImage = (BufferedImage) getImage(req, reqParams);
            ImageIO.write(bufferedImage, contentType, bufStream);
            try (FileOutputStream fileStream = new FileOutputStream(newFile)) {
                bufStream.writeTo(fileStream);
            }
            // The img tag's content id is the attachment file name, which is how an inline mail
            // body refers to the attached image.
            req.setAttribute("HTMLCONTENT", "<img src='cid:"+newFile.getName()+"'>");
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so any error from it is ignored.
                bufStream.close();
            } catch (Exception e) {
            }
        }
        // With a password, the image file is zipped first and sent with a .zip extension;
        // otherwise the image file itself is attached.
        ZDBExportServlet.sendMail(req, setPassword ? ZDBExportAPI.zipFileWithPassword(fileName,newFile, password, fileExt) : newFile , emailIds, fileName, extn);
    }
}
