/*
 * Adapts the servlet-based PCConfigAction to ZDBRequest. The request context is built around a
 * ZDBRequest wrapper, and the servlet-facing hooks are made final and forwarded to
 * ZDBRequest-taking abstract methods that subclasses implement. Those forwarding methods read the
 * wrapper from the context rather than from their servlet argument. A built-in licenseinfo action
 * answers with license details, and any other action goes to handleAction. A failure that gets
 * past the subclass hook ends as a ZDBException carrying the support mail id.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.common.action;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPNodeErrorCodes;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.pc.action.PCConfigAction;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class ZAOPConfigAction<E extends Entity<Long>, RC extends ZAOPActionContext> extends PCConfigAction<Long, E, RC> {
  private static final Logger LOGGER = Logger.getLogger(ZAOPConfigAction.class.getName());

  @Nonnull
  @Override
  protected final RC createRequestContext(HttpServletRequest httpServletRequest) {
    // The subclass builds its context from the wrapper first, and the wrapper is then stored here.
    // The context's setter is package-private, so subclasses outside this package cannot set it
    // themselves.
    ZDBRequest zdbRequest = new ZDBRequestHttpImpl(httpServletRequest);
    RC requestContext = createRequestContext(zdbRequest);
    requestContext.setZdbRequest(zdbRequest);
    return requestContext;
  }

  @Nonnull
  protected abstract RC createRequestContext(ZDBRequest zdbRequest);

  @Override
  protected final HttpResponse executeAction(HttpServletRequest servletRequest) throws Exception {
    // Overridden only to make it final; the behavior is the parent's.
    return super.executeAction(servletRequest);
  }

  /**
   * This method should not be overridden. It handles the license info action; if actions need to
   * perform additional operations, make use of method {@link #handleAction(ZDBRequest, String)}.
   */
  @Override
  protected final HttpResponse handlePCAction(HttpServletRequest request, String action) throws Exception {
    switch (action) {
    case "licenseinfo":
      JSONObject resp = new JSONObject();
      // With no license manager, which is what getLicenseManager returns by default, the response
      // is {"license":{}}.
      getLicenseManager().ifPresentOrElse(lm -> {
        CodeBlockExecutor.runAsUnchecked(() -> resp.put("license", lm.fetchLicenseInfoAsJson()));
      }, () -> resp.put("license", new JSONObject()));
      return HttpResponse.create(resp, HttpContentType.APPLICATION_JSON, HttpStatus.OK);
    default:
      return handleAction(request, action);
    }
  }

  @Nonnull
  @Override
  protected final E applyNewValuesAndGet(HttpServletRequest httpServletRequest, E oldEntity) throws Exception {
    // The servlet argument is ignored; the values come from the ZDBRequest that
    // createRequestContext stored in the context.
    return applyNewValuesAndGet(getZDBRequest(), oldEntity);
  }

  @Nonnull
  @Override
  protected final E convertAndGet(HttpServletRequest httpServletRequest) throws Exception {
    return convertAndGet(getZDBRequest());
  }

  @Override
  protected final HttpResponse handleException(HttpServletRequest req, Exception exception) {
    LOGGER.log(Level.SEVERE, "Exception occurred during zaop configuration action, ERR : ",
               exception);
    // The subclass hook runs before the generic error is raised, so a hook that throws its own
    // exception replaces the generic one.
    this.handleException(getZDBRequest(), exception);
    String supportMail = CodeBlockExecutor.executeSilently(()->getZDBRequest().getDomainMap().getSupportMailId(getZDBRequest()));
    // Every path that gets past the hook ends in this throw, so no response is ever returned from
    // here. The support mail id is passed as the error's message argument.
    throw new ZDBException(OPNodeErrorCodes.DIST_UNEXPECTED_ERROR_OCCURRED.getErrorCode(), new Object[]
      { supportMail }, exception, new Object[0]);
  }

  protected abstract void handleException(ZDBRequest request, Exception exception);

  @Nonnull
  protected abstract E applyNewValuesAndGet(ZDBRequest request, E e) throws Exception;

  @Nonnull
  @Override
  protected final Long convert(String idStr) {
    // A non-numeric id such as "abc" makes parseLong throw NumberFormatException, while "42"
    // becomes 42L.
    return Long.parseLong(idStr);
  }

  /**
   * Builds the entity from the values of the given request and returns it.
   *
   * @param request request from which the entity values are obtained
   */
  @Nonnull
  protected abstract E convertAndGet(ZDBRequest request) throws Exception;

  public ZDBRequest getZDBRequest() {
    return getRequestContext().getZdbRequest();
  }

  public <T> T getOrDefault(T newVal, T defaultValue) {
    return NullSafeExecutor.getOrDefault(newVal, defaultValue);
  }

  /**
   * This method can be overridden to handle additional actions apart from the actions defined in
   * {@link #handlePCAction(HttpServletRequest, String)}.
   */
  @Nonnull
  protected HttpResponse handleAction(ZDBRequest request, String action) throws Exception {
    // By default, the context's servlet request is handed back to the parent's action handling for
    // any action not recognised here.
    return super.handlePCAction(getRequestContext().getRequest(), action);
  }

  protected Optional<LicenseManager> getLicenseManager() {
    return Optional.empty();
  }
}
