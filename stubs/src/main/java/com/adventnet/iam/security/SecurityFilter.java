// Stand-in for the sign-in service's request filter: plain, the signed-in user is whoever the request headers X-ZUID, X-User-Name and X-User-Email name (none: a public visitor), and the request's ticket (X-Ticket) is noted as that user's; the request is held per thread, with an id, for the sign-in calls and handed on wrapped; a multipart request is parsed by the servlet container (Jetty) and its files are handed on in the attribute MULTIPART_FORM_REQUEST.
package com.adventnet.iam.security;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class SecurityFilter implements Filter {

  /** The request attribute under which Jetty looks for the multipart settings of a request that no servlet configures. */
  private static final String CONTAINER_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

  public void init(FilterConfig filterConfig) {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    SecurityUtil.CURRENT_REQUEST.set(request);
    SecurityUtil.CURRENT_REQUEST_ID.set(UUID.randomUUID().toString());
    if (request.getHeader("X-ZUID") != null) {
      CreatorUser.remember(Long.valueOf(request.getHeader("X-ZUID")), request.getHeader("X-User-Name"), request.getHeader("X-User-Email"));
      if (request.getHeader("X-Ticket") != null) {
        TicketManager.remember(request.getHeader("X-Ticket"), Long.parseLong(request.getHeader("X-ZUID")));
      }
    }
    ArrayList<UploadedFileItem> files = null;
    try {
      if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
        files = parseMultipart(request);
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
