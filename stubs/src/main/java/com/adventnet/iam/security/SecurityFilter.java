// Stand-in for the sign-in service's request filter: plain, the signed-in user is whoever the request headers X-ZUID, X-User-Name and X-User-Email name, else the user of the API token that the request carries as the parameter authtoken, issued by the sign-in service's pages (SignInPages, which this filter answers under the sign-in service's address) (none: a public visitor), and the request's ticket (X-Ticket) is noted as that user's; the request is held per thread, with an id, for the sign-in calls and handed on wrapped; a multipart request is parsed by the servlet container (Jetty) and its files are handed on in the attribute MULTIPART_FORM_REQUEST. Each request carries, in the attribute urlrule, the first rule of the security configuration (conf/security.xml under server.home: url elements whose path, a regular expression, matches the request's path) as the service's security provider (the class that the setting iam.security.provider names) reads it. The provider is asked whether the rule's request needs a signed-in user (isAuthenticationRequired, which also makes the provider's per-request settings, such as the request's address); this stand-in signs no one in there, so a request without the headers or a token goes on as a public visitor. The service's handler of its users (the class that the setting iam.handler names) is told of each signed-in user at the user's first request since the start, as the sign-in service tells it of a user's first sign-in.
package com.adventnet.iam.security;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.SignInPages;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class SecurityFilter implements Filter {

  /** The request attribute under which Jetty looks for the multipart settings of a request that no servlet configures. */
  private static final String CONTAINER_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

  /** The users whom the handler has been told of since this filter started. */
  private final Set<Long> handledUsers = ConcurrentHashMap.newKeySet();
  private IAMHandler handler;
  private DefaultSecurityProvider provider;
  private final Map<Pattern, ActionRule> rules = new LinkedHashMap<Pattern, ActionRule>();

  public void init(FilterConfig filterConfig) throws ServletException {
    String handlerClass = AppResources.getProperty("iam.handler");
    try {
      handler = handlerClass == null ? null : (IAMHandler) Class.forName(handlerClass, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ServletException("Unable to create the sign-in handler " + handlerClass, e);
    }
    String providerClass = AppResources.getProperty("iam.security.provider");
    File config = new File(AppResources.getProperty("server.home"), "conf/security.xml");
    if (providerClass != null && config.isFile()) {
      try {
        provider = (DefaultSecurityProvider) Class.forName(providerClass, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config).getElementsByTagName("url");
        for (int i = 0; i < urls.getLength(); i++) {
          Element url = (Element) urls.item(i);
          rules.put(Pattern.compile(url.getAttribute("path")), provider.getActionRule(url));
        }
      } catch (Exception e) {
        throw new ServletException("Unable to read the security configuration " + config, e);
      }
    }
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    if (SignInPages.serves(request)) {
      SignInPages.answer(request, (HttpServletResponse) res);
      return;
    }
    SecurityUtil.CURRENT_REQUEST.set(request);
    SecurityUtil.CURRENT_REQUEST_ID.set(UUID.randomUUID().toString());
    if (request.getHeader("X-ZUID") != null) {
      CreatorUser.remember(Long.valueOf(request.getHeader("X-ZUID")), request.getHeader("X-User-Name"), request.getHeader("X-User-Email"));
      if (request.getHeader("X-Ticket") != null) {
        TicketManager.remember(request.getHeader("X-Ticket"), Long.parseLong(request.getHeader("X-ZUID")));
      }
    }
    String path = rules.isEmpty() ? null : request.getRequestURI().substring(request.getContextPath().length());
    for (Map.Entry<Pattern, ActionRule> rule : rules.entrySet()) {
      if (rule.getKey().matcher(path).matches()) {
        request.setAttribute("urlrule", rule.getValue());
        break;
      }
    }
    ArrayList<UploadedFileItem> files = null;
    try {
      if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
        files = parseMultipart(request);
      }
      User tokenUser = request.getHeader("X-ZUID") == null ? SignInPages.getTokenUser(request.getParameter("authtoken")) : null;
      if (tokenUser != null) {
        request.setAttribute(IAMUtil.TOKEN_USER, tokenUser.getZUID());
      }
      Long signedIn = tokenUser != null ? tokenUser.getZUID() : request.getHeader("X-ZUID") != null ? Long.valueOf(request.getHeader("X-ZUID")) : null;
      if (handler != null && signedIn != null && handledUsers.add(signedIn)) {
        handler.handleUser(IAMUtil.getCurrentUser(), request, (HttpServletResponse) res);
      }
      if (request.getAttribute("urlrule") != null) {
        provider.isAuthenticationRequired(request, (ActionRule) request.getAttribute("urlrule"));
      }
      chain.doFilter(new SecurityRequestWrapper(request), res);
    } finally {
      SecurityUtil.CURRENT_REQUEST.remove();
      SecurityUtil.CURRENT_REQUEST_ID.remove();
      IAMUtil.setCurrentUser(null);
      if (files != null) {
        for (UploadedFileItem item : files) {
          if (item.getUploadedFile() != null) {
            item.getUploadedFile().delete();
          }
        }
      }
    }
  }

  /** The file parts, each copied to a temporary file; the text parts become request parameters (the container adds them). */
  private static ArrayList<UploadedFileItem> parseMultipart(HttpServletRequest request) throws IOException, ServletException {
    request.setAttribute(CONTAINER_MULTIPART_CONFIG, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
    ArrayList<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
    for (Part part : request.getParts()) {
      if (part.getSubmittedFileName() != null) {
        File file = File.createTempFile("upload", null);
        try (InputStream in = part.getInputStream()) {
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
          files.add(new UploadedFileItem(part.getName(), part.getSubmittedFileName(), part.getContentType(), file));
        } catch (IOException e) {
          file.delete();
          files.add(new UploadedFileItem(part.getName(), part.getSubmittedFileName(), e));
        }
      }
    }
    request.setAttribute("MULTIPART_FORM_REQUEST", files);
    return files;
  }

  public void destroy() {
  }
}
