package com.adventnet.zoho.db.onpremise.ssl;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.service.WebAppClient;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;

/**
 * The certificate import and the SSL settings through the running web app behind the licence filter, as its administrator: both
 * rewrite the shipped conf/server.xml, which is put back after.
 */
public class SSLWebAppTest
{
	private static final Path CONF = Paths.get(System.getProperty("server.home"), "conf");
	private static byte[] shipped;
	private static String imported;
	private static File dir;

	@BeforeClass
	public static void importAKeystore() throws Exception
	{
		shipped = Files.readAllBytes(CONF.resolve("server.xml"));
		WebAppClient.start("_ssl");
		// the installation's encryption key, under which the imported keystore's password is kept
		ZDBGlobalSettings.addSettings("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[16]));
		// A site certificate issued by an intermediate of a root that this JVM trusts (its trust store, for the test alone)
		dir = Files.createTempDirectory("ssl").toFile();
		keytool(dir, "-genkeypair", "-alias", "root", "-dname", "CN=Test Root", "-ext", "bc:c", "-keystore", "root.p12");
		keytool(dir, "-exportcert", "-alias", "root", "-keystore", "root.p12", "-file", "root.crt", "-rfc");
		keytool(dir, "-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", "ca.p12");
		keytool(dir, "-certreq", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.csr");
		keytool(dir, "-gencert", "-alias", "root", "-keystore", "root.p12", "-infile", "ca.csr", "-outfile", "ca.crt", "-ext", "bc:c", "-rfc");
		keytool(dir, "-genkeypair", "-alias", "site", "-dname", "CN=localhost", "-keystore", "site.pfx");
		keytool(dir, "-certreq", "-alias", "site", "-keystore", "site.pfx", "-file", "site.csr");
		keytool(dir, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "site.csr", "-outfile", "site.crt", "-rfc");
		keytool(dir, "-importcert", "-alias", "root", "-keystore", "site.pfx", "-file", "root.crt", "-noprompt");
		keytool(dir, "-importcert", "-alias", "ca", "-keystore", "site.pfx", "-file", "ca.crt", "-noprompt");
		keytool(dir, "-importcert", "-alias", "site", "-keystore", "site.pfx", "-file", "site.crt");
		keytool(dir, "-importcert", "-alias", "root", "-keystore", "trust.p12", "-file", "root.crt", "-noprompt");
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret123");
		File pfx = new File(dir, "site.pfx");
		imported = upload("/ImportSSLServlet", "certificateEndReply", pfx, "keystorePassword", "secret123");
	}

	@AfterClass
	public static void putTheShippedFileBack() throws Exception
	{
		WebAppClient.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		Files.write(CONF.resolve("server.xml"), shipped);
		for (String made : new String[] {"ZAOP.pfx", "restart.lock"})
			Files.deleteIfExists(CONF.resolve(made));
		for (String folder : new String[] {"SSLBackup", "SSLSelfSignedBackup"})
			for (File file : CONF.resolve(folder).toFile().listFiles() == null ? new File[0] : CONF.resolve(folder).toFile().listFiles())
				file.delete();
		Files.deleteIfExists(CONF.resolve("SSLBackup"));
		Files.deleteIfExists(CONF.resolve("SSLSelfSignedBackup"));
	}

	private static void keytool(File dir, String... args) throws Exception
	{
		java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(args));
		command.add(0, Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		command.addAll(java.util.Arrays.asList("-keyalg", "RSA", "-storepass", "secret123"));
		if (!args[0].equals("-genkeypair"))
			command.subList(command.size() - 4, command.size() - 2).clear();
		assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}

	private static String connector(String attribute)
	{
		return ZDBFileUtil.getPropValueFromXMLFile(CONF.resolve("server.xml").toString(), "Connector", attribute);
	}

	/** The administrator's multipart POST of one file and the fields; the body of the answer. */
	private static String upload(String path, String field, File file, String... fields) throws Exception
	{
		String boundary = "----ssl" + System.nanoTime();
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2)
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field).append("\"; filename=\"").append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		HttpURLConnection con = (HttpURLConnection) new URL(WebAppClient.base + path).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("X-ZUID", String.valueOf(WebAppClient.admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", WebAppClient.admin.getPrimaryEmail());
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream())
		{
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			out.write(Files.readAllBytes(file.toPath()));
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	/** An imported PKCS#12 keystore is copied into conf/ and named, with its password encrypted, by the https connector. */
	@Test
	public void importedKeystoreIsNamedByTheHttpsConnector() throws Exception
	{
		assertEquals("SUCCESS", new JSONObject(imported).getString("status"));
		assertEquals("conf/ZAOP.pfx", connector("keystoreFile"));
		assertEquals("pkcs12", connector("keystoreType"));
		assertEquals("secret123", EARUtil.decrypt(connector("keystorePass")));
		assertTrue(Files.exists(CONF.resolve("ZAOP.pfx")) && Files.exists(CONF.resolve("SSLBackup/server.xml")));
		// a self-signed certificate (the root's own keystore) is refused, and the connector keeps the imported keystore
		assertEquals("Failed", new JSONObject(upload("/ImportSSLServlet", "certificateEndReply", new File(dir, "root.p12"), "keystorePassword", "secret123")).getString("status"));
		assertEquals("conf/ZAOP.pfx", connector("keystoreFile"));
		JSONObject current = new JSONObject(request("GET", "/ImportSSLServlet", "task", "getCurrentInfo")[1]);
		assertEquals(current.toString(), "RSA", current.getJSONObject("summaryInformationJSON").getJSONObject("end_certificate").getString("Key_Algorithm"));
		assertEquals(WebAppClient.admin.getPrimaryEmail(), current.getJSONObject("summaryInformationJSON").getJSONObject("import_details").getString("imported_by"));
	}

	/** The SSL settings start as the https connector names them; the chosen protocols and ciphers are written to the connectors when a cipher fits the keystore's RSA key; an EC-only choice is refused. */
	@Test
	public void sslSettingsAreWrittenToTheConnectors() throws Exception
	{
		// the start read the shipped connector's protocols
		assertEquals("[\"TLSv1.2\",\"TLSv1.3\"]", new JSONObject(request("GET", "/zropapi/policy/secControls", "action", "sslconfig")[1]).getJSONObject("result").getJSONArray("tls").toString());
		String[] refused = request("POST", "/zropapi/policy/secControls/add", "action", "sslconfig", "config", "{\"tls\":[\"TLSv1.2\"],\"ciphers\":[\"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256\"]}");
		assertEquals(refused[1], "failure", new JSONObject(refused[1]).getString("status"));
		String[] saved = request("POST", "/zropapi/policy/secControls/add", "action", "sslconfig", "config", "{\"tls\":[\"TLSv1.2\",\"SSLv3\"],\"ciphers\":[\"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256\"]}");
		assertEquals(saved[1], "success", new JSONObject(saved[1]).getString("status"));
		assertEquals("TLSv1.2", connector("sslEnabledProtocols"));
		assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", connector("ciphers"));
		JSONObject read = new JSONObject(request("GET", "/zropapi/policy/secControls", "action", "sslconfig")[1]).getJSONObject("result");
		assertEquals("[\"TLSv1.2\"]", read.getJSONArray("tls").toString());
	}
}
