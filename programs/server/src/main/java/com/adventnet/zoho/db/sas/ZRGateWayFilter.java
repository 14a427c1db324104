/*
 * Servlet filter that checks each request against per-owner allowances before passing it down the
 * chain. init loads the limits through ZRGateWayUtil. Each request is wrapped as a ZDBRequest and
 * its owner is found. The request then goes to the user check, or, for URIs under /api/, to the
 * API checks. The API checks first call RequestLogUtil.canAllow, then return early for a matching
 * skip agent, and otherwise check per-minute, per-second and per-type counts in Redis. Those
 * limits are scaled by the owner's multiplier, and breaking one throws the unchecked ZDBException.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.qa.RequestLogFilter;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.bi.serverframework.redis.utility.RedisThresholder;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ZRGateWayFilter implements Filter
{
	public static final Logger LOGGER = Logger.getLogger(ZRGateWayFilter.class.getName());

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOGGER.log(Level.INFO,"ZRGateWayFilter init started");
		// Must run before requests arrive, since the API checks read the maps it fills.
		ZRGateWayUtil.init();
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		ZDBRequest req = new ZDBRequestHttpImpl((HttpServletRequest)servletRequest, false);
		// Runs before the chain, so an exception thrown here skips the rest of the chain.
		validateReq(req);
		if(filterChain != null) {
			LOGGER.log(Level.FINEST,"Inside doFilter of ThresholdFilter");
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	@Override
	public void destroy() {
		;
	}

	private static void validateReq(ZDBRequest req) {
		Long ownerZuId;
		try {
			ownerZuId = RequestLogFilter.getOwnerZuId(req);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"ZRGateway exception while getting ownerzuid ",e);
			// If the owner cannot be found, the request goes on with no checks.
			return;
		}
		String url = req.getRequestURI();
		if(url.startsWith("/api/")) {
			String action = req.getRequiredParam("ZOHO_ACTION");
			validateAPIReq(ownerZuId, action, req);
		} else {
			validateUserReq(ownerZuId);
		}
	}

	private static void validateUserReq(Long ownerZuId) {
		 RequestLogUtil.canAllow(ownerZuId, false);
	}

	private static void validateAPIReq(Long ownerZuId,String action,ZDBRequest request) {
		// The allowance check runs even for skip agents; only the frequency check is bypassed.
		RequestLogUtil.canAllow(ownerZuId, true);
		if (isSkipAgentRequest(request))
		{
			return;
		}
		validateAPIFrequency(ownerZuId, action);
	}

	private static void validateAPIFrequency(Long ownerZuId,String action) {
		boolean isAPIFreqInLimits = true;
		String apiType = ZRGateWayUtil.getAPIType(action);
		// Example: a base minute limit of 100 with factor 1.5 gives 150; the int casts truncate,
		// so factor 1.25 on a limit of 3 gives 3.
		float mulFactor = ZRGateWayUtil.getAPIMulFactor(ownerZuId);
		final int apiTypeLimit = ZRGateWayUtil.getAPITypeLimit(action, mulFactor);
		// Passes the owner id as text, the API type, the scaled minute, second and type limits,
		// the seconds window and RedisUtil.dateString.
		try {isAPIFreqInLimits = RedisThresholder.canAllowAPI(RedisConstants.CRITICAL, ownerZuId+"",apiType,ZRGateWayUtil.getAPIMinuteLimit(mulFactor),ZRGateWayUtil.getAPISecLimit(mulFactor),apiTypeLimit,ZRGateWayUtil.getAPISecondsWindow(),RedisUtil.dateString);}
		catch (Exception e) {
			// A Redis failure leaves isAPIFreqInLimits true, so the request is allowed.
			LOGGER.log(Level.SEVERE,"ZRGateWayFilter validate api frequency exception ",e);
		}
		if(!isAPIFreqInLimits) {
			throw new ZDBException(ZDBPaymentErrorCodes.EXCEEDING_USR_PLN_API_FREQ_COUNT, null , null);
		}
	}
	private static boolean isSkipAgentRequest(ZDBRequest request)
	{
		ArrayList<String[]> skipAgentList = ZRGateWayUtil.getSkipAgentList();
		// Each entry is {checkparam, checkvalue, agent name}; the first entry whose parameter
		// matches exactly and whose agent validates skips the frequency check.
		for(String[] skipAgent : skipAgentList)
		{
			if (request.getParam(skipAgent[0], null) != null && request.getParam(skipAgent[0]).equals(skipAgent[1]))
			{
				if(validateSkipAgentRequest(request, skipAgent[2]))
				{
					return true;
				}
				
			}
		}
		return false;
	}
	private static boolean validateSkipAgentRequest (ZDBRequest request, String skipAgentName)
	{
		boolean isValid = false;
		// Only "zragent" is handled; any other name leaves isValid false.
		switch (skipAgentName)
		{
		case "zragent" :
			try 
			{
				Long ownerZuId = request.getZUID();
				String agentId = request.getParam("agentUniqueID",null);
				if(agentId != null)
				{
					ZRAgent agent =  ZRAgentAPI.getAgentObj(Long.parseLong(agentId));
					// Valid only when the agent with the given agentUniqueID belongs to the
					// requesting user; a non-numeric id or a failed lookup falls to the catch and
					// yields false.
					if(agent.getOwnerZUID()==ownerZuId.longValue())
					{
						isValid = true;
					}
				}
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE,"ZRGateway exception while getting validating Skip Agent ",e);
			}
			break;
		}
		
		return isValid;
		
	}
}
