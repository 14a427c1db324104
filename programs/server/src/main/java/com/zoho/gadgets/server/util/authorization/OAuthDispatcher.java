/*
 * Handles the OAuth callback served under /tpa/. On an on-premise build, when a state parameter is
 * present and the path names sharepoint, it has Office365OAuth check the state, exchange the code
 * for tokens and store them, and then replies with that handler's success HTML. Any other outcome
 * leaves the reply as "/error".
 */
package com.zoho.gadgets.server.util.authorization;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.gadgets.server.util.authorization.services.Office365OAuth;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OAuthDispatcher extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String resp = "/error";
        PrintWriter out = null;
        boolean errorResponse = false;
        try {
        	// Lowercasing comes first, so a URI such as /TPA/SharePoint becomes /tpa/sharepoint
        	// and the replace leaves "sharepoint".
        	String integration = request.getRequestURI().toLowerCase().replace("/tpa/", "");
        	String state = request.getParameter("state");
        	if(state != null && ZDBUtil.IS_ONPREMISE_BUILD) {
        		if (integration.contains("sharepoint")) {
					Office365OAuth office365OAuth = new Office365OAuth(request);
					if (office365OAuth.verifyState(state)) {
						JSONObject tokens = office365OAuth.getTokensUsingCode(request.getParameter("code"));
						if (office365OAuth.tokenOperations(tokens)) {
							resp = office365OAuth.getGetServiceTeamSuccessHtml();
						}
					} else {
						// Only a failed state check marks the reply 400; a failed token step or an
						// exception still answers 200 with "/error".
						errorResponse = true;
					}
        		}
        	}
        }
        catch (Exception e) {
        	GadgetsLogger.LOGGER.log(Level.SEVERE,null, e);
		}
        finally {
            // When the callback carries a code, resp is written as the HTML body. Without one,
            // resp is treated as a path, escaped for a JavaScript string, and the browser is sent
            // there by script.
            if (request.getParameter("code") != null) {
                response.setContentType("text/html");
                if (errorResponse) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                out = response.getWriter();
                out.print(resp);
            }
            else {
                response.setContentType("text/html");
                out = response.getWriter();
                out.print("<html><body><script>window.location.href=\"" + IAMEncoder.encodeJavaScript(resp) + "\"</script></body></html>");
            }
        }
	}
}
