package com.adventnet.zoho.db.importutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/** An FTPS client whose control and data connections go through an HTTP proxy (CONNECT tunnels). */
public class FTPSHTTPClient extends FTPSClient {
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;

    public FTPSHTTPClient(String proxyHost, int proxyPort, String proxyUser, String proxyPassword, boolean isImplicit) {
        super(isImplicit);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        setSocketFactory(new TunnelSocketFactory());
    }

    public FTPSHTTPClient(String proxyHost, int proxyPort, String proxyUser, String proxyPassword, boolean isImplicit, SSLContext sslContext) {
        super(isImplicit, sslContext);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        setSocketFactory(new TunnelSocketFactory());
    }

    /** Trusts any server certificate (the setting import.ftp.ssl.trustAll). */
    public void initContext() {
        setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
    }

    /** A socket that, asked to connect, connects to the proxy and opens a tunnel to the address. */
    private class TunnelSocket extends Socket {
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            InetSocketAddress target = (InetSocketAddress) endpoint;
            super.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
            String hostPort = target.getHostString() + ":" + target.getPort();
            StringBuilder req = new StringBuilder("CONNECT ").append(hostPort).append(" HTTP/1.1\r\nHost: ").append(hostPort).append("\r\n"); // No I18N
            if (proxyUser != null && !proxyUser.isEmpty()) {
                String auth = proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword);
                req.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8))).append("\r\n"); // No I18N
            }
            req.append("\r\n");
            OutputStream out = getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = getInputStream();
            String status = readLine(in);
            if (status == null || !status.matches("HTTP/\\d\\.\\d 2\\d\\d.*")) { // No I18N
                close();
                throw new IOException("The proxy did not open a tunnel to " + hostPort + ": " + status); // No I18N
            }
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // the rest of the proxy's answer head
            }
        }

        private String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return c == -1 && line.length() == 0 ? null : line.toString();
        }
    }

    private class TunnelSocketFactory extends SocketFactory {
        @Override
        public Socket createSocket() {
            return new TunnelSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket s = new TunnelSocket();
            s.connect(InetSocketAddress.createUnresolved(host, port));
            return s;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket s = new TunnelSocket();
            s.bind(new InetSocketAddress(localHost, localPort));
            s.connect(InetSocketAddress.createUnresolved(host, port));
            return s;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket s = new TunnelSocket();
            s.connect(new InetSocketAddress(host, port));
            return s;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket s = new TunnelSocket();
            s.bind(new InetSocketAddress(localAddress, localPort));
            s.connect(new InetSocketAddress(address, port));
            return s;
        }
    }
}
