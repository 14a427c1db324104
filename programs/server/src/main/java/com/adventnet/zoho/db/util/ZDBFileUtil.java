package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.exportutil.ZDBExportUtil;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ZDBFileUtil {
    private static final Logger LOGGER = Logger.getLogger(ZDBFileUtil.class.getName());

    private static final AtomicLong COUNTER = new AtomicLong();

    private static final ScheduledExecutorService CLEANER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ZDBFileCleaner"); // No I18N
        t.setDaemon(true);
        return t;
    });

    /** Reads a file's contents as they are handed over. */
    public interface IPFileStream {
        void readFileStream(InputStream is, Object fileObj) throws Exception;
    }

    /** Copies a file, or a folder with all it holds; each argument is a File or a path. A failure is thrown unchecked. */
    public static void copyFiles(Object source, Object dest) {
        File src = source instanceof File ? (File) source : new File(source.toString());
        File dst = dest instanceof File ? (File) dest : new File(dest.toString());
        if (src.isDirectory()) {
            createDirIfNotExists(dst.getPath());
            String[] children = src.list();
            for (int i = 0; children != null && i < children.length; i++) {
                copyFiles(new File(src, children[i]), new File(dst, children[i]));
            }
        } else {
            try {
                writeFile(src, dst);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static File createDirIfNotExists(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The file at the path, created empty (with its folders) when it is not there. */
    public static File createNewFile(String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        return file;
    }

    public static File createNewFile(String dir, String name) throws IOException {
        return createNewFile(new File(dir, name).getPath());
    }

    /** A new file of a unique name in the folder, kept until it is deleted. */
    public static File createPermanFile(String prefix, String suffix, String dir) throws IOException {
        return createTempFile(prefix, suffix, dir);
    }

    /** A new file of a unique name (prefix, a unique number, suffix) in the folder. */
    public static File createTempFile(String prefix, String suffix, String dir) throws IOException {
        File folder = createDirIfNotExists(dir);
        String name = new File(prefix).getName();
        File file;
        do {
            file = new File(folder, name + "_" + getUniqueNumber() + suffix);
        } while (!file.createNewFile());
        return file;
    }

    /** Deletes the folder with all it holds; true when it is gone. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            deleteDir(file);
        } else {
            file.delete();
        }
    }

    public static void deleteFileIgnoreErrors(File file) {
        try {
            if (file != null) {
                deleteFile(file.getPath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not delete " + file, e);
        }
    }

    /** Deletes the file after the given number of hours (0: at once, in the background). */
    public static void deleteFileInScheduler(File file, int hours) {
        CLEANER.schedule(() -> deleteFileIgnoreErrors(file), hours, TimeUnit.HOURS);
    }

    /** Deletes, in the background, the kept import files older than a day. */
    public static void deletePermanentFileThread() {
        CLEANER.execute(() -> {
            File[] files = new File(ZDBImportUtil.IMPORTED_PERM_FILE_DIR).listFiles();
            long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile() && files[i].lastModified() < limit) {
                    deleteFileIgnoreErrors(files[i]);
                }
            }
        });
    }

    /** Deletes the folder and the zip made of it. */
    public static void deleteZippedFolder(File dir) {
        deleteDir(dir);
        new File(dir.getPath() + ".zip").delete();
    }

    /** Writes the files of the folder (and its sub folders) as a zip to the stream. */
    public static void exportZippedFolder(OutputStream out, File dir) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        addToZip(zip, dir, "");
        zip.finish();
    }

    /** As exportZippedFolder, with every entry AES-256 encrypted with the password. */
    public static void exportZippedFolderWithPassword(OutputStream out, File dir, String password) throws Exception {
        net.lingala.zip4j.io.ZipOutputStream zip = new net.lingala.zip4j.io.ZipOutputStream(out);
        for (File file : listFiles(dir)) {
            ZipParameters params = new ZipParameters();
            params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            params.setEncryptFiles(true);
            params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            params.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            params.setPassword(password);
            params.setSourceExternalStream(true);
            params.setFileNameInZip(dir.toURI().relativize(file.toURI()).getPath());
            zip.putNextEntry(null, params);
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    zip.write(buf, 0, n);
                }
            }
            zip.closeEntry();
        }
        zip.finish();
    }

    public static String getFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Hands the file to the reader. The file lies on this server (the import and export folders
     * are shared by the servers); with delType 1 it is deleted once read.
     */
    public static void getFileStream(String filePath, String encryptedIP, int delType, IPFileStream reader, Object fileObj, String fileSuffix) throws Exception {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException(filePath);
        }
        try (InputStream in = new FileInputStream(file)) {
            reader.readFileStream(in, fileObj);
        }
        if (delType == 1 && !file.equals(fileObj)) {
            file.delete();
        }
    }

    public static String getInputStreamAsString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String getStrFromInputStream(InputStream in) throws IOException {
        return getInputStreamAsString(in);
    }

    /** A number not given before in this server's run: the time and a counter. */
    public static String getUniqueNumber() {
        return System.currentTimeMillis() + "" + COUNTER.incrementAndGet();
    }

    /** Both files hold the same bytes. */
    public static boolean isSameFile(String path1, String path2) throws IOException {
        File f1 = new File(path1);
        File f2 = new File(path2);
        if (!f1.exists() || !f2.exists()) {
            return f1.exists() == f2.exists();
        }
        return Arrays.equals(Files.readAllBytes(f1.toPath()), Files.readAllBytes(f2.toPath()));
    }

    /** Appends the contents of the second file to the first. */
    public static void mergeFiles(String target, String source) throws IOException {
        Files.write(new File(target).toPath(), Files.readAllBytes(new File(source).toPath()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Sets the text of the key in every message file of the sign-in pages. */
    public static void modifyTextInIAMLangFile(String key, String value) throws IOException {
        String langDir = System.getProperty("server.home") + File.separator + "lib" + File.separator + "iam" + File.separator + "resources"; // No I18N
        writeIntoIAMLangFileGroup(langDir, "MessageResources_", key, value); // No I18N
    }

    /** The properties of the file; empty when it is missing or can't be read (logged). */
    public static Properties readPropertiesFile(String path) {
        Properties props = new Properties();
        File file = new File(path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Could not read " + path, e);
            }
        }
        return props;
    }

    /** The YAML file as a map (empty when the file is empty). */
    public static Map<String,Object> readYamlFile(String path) throws IOException {
        try (java.io.Reader in = new java.io.InputStreamReader(new java.io.FileInputStream(path), java.nio.charset.StandardCharsets.UTF_8)) {
            Object data = new org.yaml.snakeyaml.Yaml().load(in);
            return data instanceof Map ? (Map<String, Object>) data : new java.util.LinkedHashMap<String, Object>();
        }
    }

    /** Sends the file of that name from the export folder as a download. */
    public static void sendFile(HttpServletRequest request, HttpServletResponse response, String fileName) throws IOException {
        File file = new File(ZDBExportUtil.EXPORT_DIR, new File(fileName).getName());
        if (!file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/octet-stream"); // No I18N
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\""); // No I18N
        response.setContentLength((int) file.length());
        Files.copy(file.toPath(), response.getOutputStream());
    }

    /** Sets aaaserver."system.configurations".key in the IAM configuration (ZDBUtil.IAM_OPCONF_YAML). A failure is thrown unchecked. */
    public static void setSysConfInIAMYml(String key, String value) {
        try {
            setSysConfInYml(key, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void setSysConfInYml(String key, String value) throws IOException {
        Map<String, Object> conf = readYamlFile(ZDBUtil.IAM_OPCONF_YAML);
        Map<String, Object> aaaServer = (Map<String, Object>) conf.get("aaaserver");
        if (aaaServer == null) {
            aaaServer = new java.util.LinkedHashMap<String, Object>();
            conf.put("aaaserver", aaaServer);
        }
        Map<String, Object> sysConf = (Map<String, Object>) aaaServer.get("system.configurations");
        if (sysConf == null) {
            sysConf = new java.util.LinkedHashMap<String, Object>();
            aaaServer.put("system.configurations", sysConf);
        }
        sysConf.put(key, value);
        writeIntoYamlFile(conf, ZDBUtil.IAM_OPCONF_YAML);
    }

    /** Sets key=value in the properties file, keeping its other lines and comments; adds the key when missing. A failure is thrown unchecked. */
    public static void updateKeyValuePair(String path, String key, String value) {
        try {
            updateKeyValue(path, key, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void updateKeyValue(String path, String key, String value) throws IOException {
        File file = new File(path);
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (!line.startsWith("#") && (line.startsWith(key + "=") || line.startsWith(key + " ") || line.startsWith(key + ":") || line.equals(key))) {
                lines.set(i, key + "=" + value);
                found = true;
            }
        }
        if (!found) {
            lines.add(key + "=" + value);
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    public static void writeFile(File source, File dest) throws IOException {
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Stores the first file uploaded with the (multipart) request at the path. */
    public static void writeFileFromReq(HttpServletRequest request, String path) throws Exception {
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        for (FileItem item : upload.parseRequest(request)) {
            if (!item.isFormField()) {
                File dest = createNewFile(path);
                item.write(dest);
                return;
            }
        }
        throw new FileNotFoundException("No file in the request"); // No I18N
    }

    /** Sets key=value in every properties file of the folder whose name starts with the prefix. */
    public static void writeIntoIAMLangFileGroup(String langDir, String prefix, String key, String value) throws IOException {
        File[] files = new File(langDir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith(prefix) && files[i].getName().endsWith(".properties")) {
                updateKeyValuePair(files[i].getPath(), key, value);
            }
        }
    }

    public static void writeIntoPropertyFile(String path, Properties props) {
        for (String key : props.stringPropertyNames()) {
            updateKeyValuePair(path, key, props.getProperty(key));
        }
    }

    public static void writeIntoPropertyFile(String path, String key, String value) {
        updateKeyValuePair(path, key, value);
    }

    /** Writes the map to the YAML file in block style (replacing it). */
    public static void writeIntoYamlFile(Map<String,Object> map, String path) throws IOException {
        org.yaml.snakeyaml.DumperOptions options = new org.yaml.snakeyaml.DumperOptions();
        options.setDefaultFlowStyle(org.yaml.snakeyaml.DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(path), java.nio.charset.StandardCharsets.UTF_8)) {
            new org.yaml.snakeyaml.Yaml(options).dump(map, out);
        }
    }

    /** The attribute of the first element with that tag in the XML file (e.g. Connector's keystoreFile in server.xml); null when absent or the file can't be read (logged). */
    public static String getPropValueFromXMLFile(String path, String tagName, String attribute) {
        org.w3c.dom.Document doc;
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // No I18N
            factory.setExpandEntityReferences(false);
            doc = factory.newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not read " + path, e);
            return null;
        }
        org.w3c.dom.NodeList nodes = doc.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Element el = (org.w3c.dom.Element) nodes.item(i);
            if (el.hasAttribute(attribute)) {
                return el.getAttribute(attribute);
            }
        }
        return null;
    }

    public static void writeStringAsFile(String path, String content) throws IOException {
        writeStringToTempFile(createNewFile(path), content);
    }

    public static void writeStringToTempFile(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Zips the files of the folder into zipPath; with deleteAfter set the folder is deleted then. */
    public static File zipTheFilesExistInDir(File dir, String zipPath, boolean deleteAfter) throws IOException {
        File zipFile = createNewFile(zipPath);
        try (OutputStream out = new FileOutputStream(zipFile)) {
            exportZippedFolder(out, dir);
        }
        if (deleteAfter) {
            deleteDir(dir);
        }
        return zipFile;
    }

    private static List<File> listFiles(File dir) {
        List<File> files = new ArrayList<File>();
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                files.addAll(listFiles(children[i]));
            } else {
                files.add(children[i]);
            }
        }
        return files;
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File file : listFiles(dir)) {
            zip.putNextEntry(new ZipEntry(prefix + dir.toURI().relativize(file.toURI()).getPath()));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        }
    }
}
