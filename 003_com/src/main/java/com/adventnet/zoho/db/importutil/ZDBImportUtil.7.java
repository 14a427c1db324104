package com.adventnet.zoho.db.importutil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLException;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class ZDBImportUtil implements SQLQueryColConstants, ZDBCommonErrorCodes, ZDBImportErrorCodes, ZDBIntegErrorCodes, ZDBIntegConstants
{
	private static Logger logger = Logger.getLogger(ZDBImportUtil.class.getName());
	
	public static String getFTPFile(ZDBRequest request, boolean isPermanStore, Long objId, String fileType, String fileNamePrefix, boolean isFromScheduleOrRefetch, FTPClient ftpClient, HashMap properties) throws Exception
	{
		Long zuId = request.getZUID();

		String path = (String) properties.get("FTPPATH");
		String server = (String) properties.get("FTPHOST");
		String user = (String) properties.get("FTPUSERNAME");
		String pass = (String) properties.get("FTPPASSWORD");
		String url = (String) properties.get("URL");
		boolean isFTPS = (Boolean) properties.get("ISFTPS");

		boolean loggedin = false;
		boolean checkForFile = request.getAttribute("CHECKFORFILE") != null ? (Boolean)request.getAttribute("CHECKFORFILE") : false ;
		File storedFile = null;
		int port = (int)properties.get("FTPPORT");
		OutputStream ftpFileStream = null;
		
		int fileIndex = path.lastIndexOf("/");
		String filename = path.substring(fileIndex+1);
		path = path.substring(0, fileIndex+1);
		
		if (path.equals("") || path.equals(" "))
		{
			path = ".";
		}
		
		if(objId != null && zuId.equals(-2L))
		{
			zuId = getCustomerZuId(objId);
		}

		ZDBDomainMap dm = request.getDomainMap();

		try
		{
			checkPrivateIPAndThrowException(server);
			int urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", request, ZDBGlobalSettings.get("web.url.read.time")));
			ftpClient.setConnectTimeout(urlTimeOut);
			ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);
			ftpClient.connect(server, port);
			ftpClient.setSoTimeout(urlTimeOut);
			ftpClient.setDataTimeout(urlTimeOut);
			ftpClient.enterLocalPassiveMode();
			ftpClient.setControlKeepAliveTimeout(300);

			if(user == null && isFromScheduleOrRefetch)
			{
				throw new ZDBException(UNAUTHORIZED_ACCESS, new Object[]{null}, null, url);
			}
			loggedin = ftpClient.login(user, pass);
			if(!loggedin)
			{
				String msg = ftpClient.getReplyString();
				int code = ftpClient.getReplyCode();
				throw new ZDBException(FTP_LOGIN_ERROR, null, new Exception(msg), url);
			}

			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			
			if (canUseFTPExtendedPassiveMode(request))
			{
				logger.log(Level.INFO, "Using FTP extended passive mode.");
				ftpClient.setUseEPSVwithIPv4(true);
			}
			
			boolean dirchange = ftpClient.changeWorkingDirectory(path);
			if(!dirchange)
			{
				String msg = ftpClient.getReplyString();
				int code = ftpClient.getReplyCode();
				if(code == 550)
				{
					throw new ZDBException(UNABLE_TO_GET_FILE, null, new Exception(msg), url);
				}
				throw new ZDBException(UNABLE_TO_IMPORT, null, new Exception(msg), url);
			}

			if(isFTPS)
			{
				((FTPSClient)ftpClient).execPBSZ(0);
				((FTPSClient)ftpClient).execPROT("P");
			}

			ftpFileStream = new ByteArrayOutputStream();
			boolean fileExists = checkForFTPFile(ftpClient, filename, zuId, dm.getSupportMailId(request), request);
			
			if(checkForFile)
			{
				if(fileExists)
				{
					return "";
				}
				else
				{
					String msg = ftpClient.getReplyString();
					throw new ZDBException(UNABLE_TO_GET_FILE, null, new Exception(msg), url);
				}
			}
			boolean done = ftpClient.retrieveFile(filename, getCountingOutputStream((ByteArrayOutputStream)ftpFileStream, request));
			if(!done)
			{
				int code = ftpClient.getReplyCode();
				String msg = ftpClient.getReplyString();
				if(code == 550)
				{
					throw new ZDBException(UNABLE_TO_GET_FILE, null, new Exception(msg), url);
				}
				throw new Exception(msg);
			}
			
			storedFile = getFileName(getConvertedStream(ftpFileStream, url, fileType), url, fileNamePrefix, fileType, isPermanStore, zuId, dm.getSupportMailId(request), null);

			checkTempFileValidation(storedFile, zuId, true, url, dm.getSupportMailId(request));
			ftpClient.logout();

			return storedFile.getName();
		}
		catch(SSLException ssle)
		{
			throw new ZDBException(FTP_SSL_ERROR, null, ssle, url);
		}
		catch(UnknownHostException uke)
		{
			throw new ZDBException(FTP_COMMUNICATION_FAILURE_UNKNOWNHOST, null, uke, url);
		}
		catch(ConnectException ce)
		{
			throw new ZDBException(UNABLE_TO_CONNECT_TO_PORT, null, ce, url);
		}
		catch (SocketTimeoutException e) 
		{
			throw new ZDBException(URL_CONNECTION_TIMEOUT, null, e, url);
		} 
		catch(ZDBException ze)
		{
			throw ze;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Stack Trace : ", e);
			throw new ZDBException(UNABLE_TO_IMPORT, null, e, url);
		}
		finally
		{
			try
			{
				if(ftpFileStream != null)
				{
					ftpFileStream.close();
				}
				if (ftpClient.isConnected())
				{
					ftpClient.disconnect();
				}
			}
			catch (IOException ioe)
			{
			}
		}
	}
	
	private static boolean canUseFTPExtendedPassiveMode(ZDBRequest req)
	{
		boolean canuseEPSV = false;
		try
		{
			if(req.getAttribute("ZDB_VIEW_OWNER_ZU_ID") != null)
			{
				try
				{
					Long zuid = (Long)req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
					canuseEPSV = Boolean.parseBoolean(ZDBUserProps.getUserProp("ftp.use.epsv", req, ZDBGlobalSettings.get("ftp.use.epsv"), zuid));
				}
				catch(ClassCastException e)
				{
					canuseEPSV = Boolean.parseBoolean(ZDBUserProps.getUserProp("ftp.use.epsv", req, ZDBGlobalSettings.get("ftp.use.epsv")));
				}
			}
			else
			{
				canuseEPSV = Boolean.parseBoolean(ZDBUserProps.getUserProp("ftp.use.epsv", req, ZDBGlobalSettings.get("ftp.use.epsv")));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occurred while checking whether epsv mode canbe use", e);
			canuseEPSV = false;
		}
		return canuseEPSV;
	}
	
	
	private static String getSFTPFile(ZDBRequest request, boolean isPermanStore, Long objId, String fileType, String fileNamePrefix, boolean isFromScheduleOrRefetch, HashMap properties) throws Exception
	{
		JSch jsch = new JSch();

		Long zuId = request.getZUID();

		String path = (String) properties.get("FTPPATH");
		String server = (String) properties.get("FTPHOST");
		String user = (String) properties.get("FTPUSERNAME");
		String pass = (String) properties.get("FTPPASSWORD");
		String url = (String) properties.get("URL");

		boolean checkForFile = request.getAttribute("CHECKFORFILE") != null ? (Boolean)request.getAttribute("CHECKFORFILE") : false ;
		String sftpAuthType = (String) properties.get("SFTPAUTHTYPE");

		File storedFile = null;
		int port = (int)properties.get("FTPPORT");
		InputStream is = null;
		
		int fileIndex = path.lastIndexOf("/");
		String filename = path.substring(fileIndex+1);
		path = path.substring(0, fileIndex+1);
		
		if (path.equals("") || path.equals(" "))
		{
			path = ".";
		}
		
		if(objId != null && zuId.equals(-2L))
		{
			zuId = getCustomerZuId(objId);
		}

		ZDBDomainMap dm = request.getDomainMap();
		Session session = null;
		Channel channel = null;
		ChannelSftp channelSftp = null;

		try
		{
			checkPrivateIPAndThrowException(server);
			if(user == null && isFromScheduleOrRefetch)
			{
				throw new ZDBException(UNAUTHORIZED_ACCESS, new Object[]{null}, null, url);
			}
			
			if(sftpAuthType.equalsIgnoreCase("KEY"))
			{
				String keyLoc = getSSHPrivateKeyLoc();
				jsch.addIdentity(keyLoc, getPassPhrase());
				session = jsch.getSession(user, server, port);
			}
			else
			{
				session = jsch.getSession(user, server, port);
				session.setPassword(pass);
			}
			checkAndSetHostKeyCheck(jsch, session);
			checkAndSetProxy(session);
			
			try
			{
				int urlTimeOut = Integer.parseInt(ZDBUserProps.getUserProp("URLCONNTIMEOUT", request, ZDBGlobalSettings.get("web.url.read.time")));
				session.setTimeout(urlTimeOut);

				jsch.getHostKeyRepository();

				ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.Connecting"), false);

				session.connect();
				session.setServerAliveInterval(urlTimeOut);
			}
			catch(JSchException jschEx)
			{
				Throwable e = (Exception) jschEx.getCause();
				if(e != null && e.getClass() == UnknownHostException.class)
				{
					throw new ZDBException(FTP_COMMUNICATION_FAILURE_UNKNOWNHOST, null, e, e.getMessage(), url);
				}
				else if(e != null && e.getClass() == ConnectException.class)
				{
					throw new ZDBException(UNABLE_TO_CONNECT_TO_PORT, null, e, e.getMessage(), url);
				}
				checkAndThrowHostKeyError(jsch, session, jschEx, properties, request);
			}
			channel = session.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp) channel;
			channelSftp.cd(path);

			boolean fileExists = checkForSFTPFile(channelSftp, filename, zuId, dm.getSupportMailId(request), request);
			
			if(checkForFile)
			{
				if(fileExists)
				{
					return "";
				}
				else
				{
					throw new ZDBException(UNABLE_TO_GET_FILE, null, null, url);
				}
			}
			
			is = channelSftp.get(filename);
			is = checkAndGetCountingStream(is, request);
			
			storedFile = getFileName(is, url, fileNamePrefix, fileType, isPermanStore, zuId, dm.getSupportMailId(request), null);
			checkTempFileValidation(storedFile, zuId, true, url, dm.getSupportMailId(request));

			return storedFile.getName();
		}
		catch(SftpException sftpe)
		{
			if(sftpe.id == ChannelSftp.SSH_FX_PERMISSION_DENIED || sftpe.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
			{
				throw new ZDBException(UNABLE_TO_GET_FILE, null, sftpe, sftpe.getMessage(), url);
			}
			throw new ZDBException(UNABLE_TO_IMPORT, null, sftpe, sftpe.getMessage(), url);
		}
		catch(ZDBException ze)
		{
			throw ze;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Stack Trace : ", e);
			throw new ZDBException(UNABLE_TO_IMPORT, null, e, e.getMessage(), url);
		}
		finally
		{
			if(is != null)
			{
				is.close();
			}
			if(channelSftp != null)
			{
				channelSftp.exit();
			}
			if(session != null && session.isConnected())
			{
				session.disconnect();
			}
			
			if(channelSftp != null && channelSftp.isConnected())
			{
				channelSftp.disconnect();
			}
		}
    }
	
	private static void checkAndThrowHostKeyError(JSch jsch, Session session, JSchException jschEx, HashMap properties, ZDBRequest req) throws Exception
	{
		HostKey hk = session.getHostKey();
		String addsshKey = (String) properties.get("ADDSSHKEY");
		String server = (String) properties.get("FTPHOST");
		String user = (String) properties.get("FTPUSERNAME");
		String pass = (String) properties.get("FTPPASSWORD");
		String sftpAuthType = (String) properties.get("SFTPAUTHTYPE");
		int port = (int)properties.get("FTPPORT");

		if(hk != null && (!getKnownHostCheck(properties).equals("NO")))
		{
			String host = hk.getHost();
			String key = hk.getKey();
			SSHKnownHostsUtil repo = (SSHKnownHostsUtil) jsch.getHostKeyRepository(); 
			int checkResult = repo.check(host, key);
			if(checkResult == HostKeyRepository.NOT_INCLUDED || checkResult == HostKeyRepository.CHANGED)
			{
				if(checkToAdd(addsshKey))
				{
					try
					{
						String acceptedSSHFingerPrint = (String) properties.get("SSHFINGERPRINT");
						if(acceptedSSHFingerPrint != null && !hk.getFingerPrint(jsch).equals(acceptedSSHFingerPrint))
						{
							Object[] valsToReplace = new Object[2];
							valsToReplace[0] = hk.getHost();
							valsToReplace[1] = acceptedSSHFingerPrint;
							throw new ZDBException(SSH_ACCEPTED_KEY_CHANGED, valsToReplace, null, jschEx.getMessage(), hk.getFingerPrint(jsch));
						}
						if(addsshKey.equalsIgnoreCase("REPLACE"))
						{
							repo.remove(hk.getHost(), hk.getType());
							repo.add(hk, jsch);
						}
						else
						{
							repo.add(hk, jsch);
						}
						session = closeSessionAndOpenNew(session, jsch, user, server, port, pass, sftpAuthType);
						session.connect();
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "Stack Trace : ", e);
						throw new ZDBException(UNABLE_TO_IMPORT, null, e, e.getMessage());
					}
				}
				else
				{
					Object[] valsToReplace = SSHKnownHostsUtil.getHostKeyFields(hk, jsch);
					throw new ZDBException(SSH_UNKNOWN_HOSTKEY, new Object[]{valsToReplace[0], valsToReplace[1], ZDBDomainAPI.getProductName(req)}, jschEx, jschEx.getMessage(), hk.getFingerPrint(jsch));
				}
			}
			else if(checkResult == -1)
			{
				throw new ZDBException(LocalDatabaseErrorCodes.INTERNAL_SFTP_FAIL, null, jschEx, jschEx.getMessage());
			}
			else
			{
				logger.log(Level.SEVERE, "Stack Trace : ", jschEx);
				throw new ZDBException(UNABLE_TO_IMPORT, null, jschEx, jschEx.getMessage());
			}
		}
		else
		{
			logger.log(Level.SEVERE, "Stack Trace : ", jschEx);
			throw new ZDBException(UNABLE_TO_IMPORT, null, jschEx, jschEx.getMessage());
		}
	}
	
	private static String getKnownHostCheck(HashMap properties)
	{
		String knownHostsCheck = ZDBGlobalSettings.get("ssh.knownHostsCheck","NO");
		return knownHostsCheck;
	}
	
	private static boolean checkToAdd(String addsshKey)
	{
		String knownHostsCheck = ZDBGlobalSettings.get("ssh.knownHostsCheck") != null ? ZDBGlobalSettings.get("ssh.knownHostsCheck"):"NO";
		return (addsshKey != null && (addsshKey.equals("ADD") || addsshKey.equals("REPLACE"))) || knownHostsCheck.equals("ASK"); 
	}
	
	private static void checkAndSetHostKeyCheck(JSch jsch, Session session) throws JSchException
	{
		String knownHostsCheck = ZDBGlobalSettings.get("ssh.knownHostsCheck","NO");
		switch(knownHostsCheck)
		{
			case "NO" :
				session.setConfig("StrictHostKeyChecking","no");
				break;
			case "ASK" :
				jsch.setHostKeyRepository(new SSHKnownHostsUtil());
				session.setConfig("StrictHostKeyChecking","no");
				break;
			case "YES" :
				jsch.setHostKeyRepository(new SSHKnownHostsUtil());
				session.setConfig("StrictHostKeyChecking","yes");
				break;
		}
	}
	
	private static String getPassPhrase() throws Exception
	{
		String passPhrase = null;
		try
		{
			if(ZDBGlobalSettings.get("ssh.privateKey.passPhrase") != null)
			{
				passPhrase = ZDBGlobalSettings.get("ssh.privateKey.passPhrase");
				passPhrase = getDecryptedPassword(passPhrase);
			}
		}
		catch(Exception e)
		{
			throw new ZDBException(INTERNAL_SFTP_FAIL, null, e);
		}
		return passPhrase;
	}
	
	private static String getSSHPrivateKeyLoc()
	{
		String privateKeyLoc = AppResources.getProperty("service.startPath")+ File.separator + ".sshproxy" + File.separator + "sshproxy";
		if(ZDBGlobalSettings.get("ssh.privateKey.location")!= null)
		{
			privateKeyLoc = ZDBGlobalSettings.get("ssh.privateKey.location");
		}
		return privateKeyLoc;
	}
	
	private static void checkAndSetProxy(Session session) throws Exception
	{
		boolean useProxy = Boolean.parseBoolean(ZDBGlobalSettings.get("import.sftp.useProxy", "false"));

		String proxy = null;
		int proxyPort = 0;
		String proxyUser = null;
		String proxyPassword = null;
		if(useProxy)
		{
			proxy = ConnectorUtil.ProxySettings.getHost();
			proxyPort = ConnectorUtil.ProxySettings.getPort();
			proxyUser = ConnectorUtil.ProxySettings.getUsername();
			proxyPassword = ConnectorUtil.ProxySettings.getPassword();
			
			ProxyHTTP proxyHttp = new ProxyHTTP(proxy, proxyPort);
			proxyHttp.setUserPasswd(proxyUser, proxyPassword);
			session.setProxy(proxyHttp);
		}
	}
	
	public static Session closeSessionAndOpenNew(Session session, JSch jsch, String user, String server, int port, String pass, String sftpAuthType) throws Exception
	{
		if(session != null && session.isConnected())
		{
			session.disconnect();
		}
		if(sftpAuthType.equalsIgnoreCase("KEY"))
		{
			jsch.addIdentity(getSSHPrivateKeyLoc(), getPassPhrase());
			session = jsch.getSession(user, server, port);
		}
		else
		{
			session = jsch.getSession(user, server, port);
			session.setPassword(pass);
		}
		checkAndSetProxy(session);
		return session;
	}
	public static boolean[] getFTPSSLMODE(String ftpProtocol)
	{
		boolean[] isFTPSisImplicit = new boolean[2];
		if("ftps".equals(ftpProtocol))
		{
			isFTPSisImplicit[0] = true;
			isFTPSisImplicit[1] = true;
		}
		else if("ftpes".equals(ftpProtocol))
		{
			isFTPSisImplicit[0] = true;
			isFTPSisImplicit[1] = false;
		}
		else
		{
			isFTPSisImplicit[0] = false;
			isFTPSisImplicit[1] = false;
		}
		return isFTPSisImplicit;
	}
}
