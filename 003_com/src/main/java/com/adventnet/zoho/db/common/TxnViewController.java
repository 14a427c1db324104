package com.adventnet.zoho.db.common;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.ZDBPackageAccessUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * A view controller whose events are processed in a transaction: override processEventInTxn
 * instead of processEvent.
 */
public class TxnViewController extends DefaultViewController {

	/**
	 * The arguments travel in a five-slot array; the forward comes back in slot 4.
	 */
	@Override
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
		return processEvent(viewCtx, request, response, eventType, 0);
	}

	/** As processEvent; a transaction it starts may last timeOut seconds at most (0 or less: no limit). */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType, int timeOut) throws Exception {
		Object[] callBackData = new Object[]{viewCtx, request, response, eventType, null};
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackDataArg) throws Exception {
				Object[] data = (Object[]) callBackDataArg;
				data[4] = processEventInTxn((ViewContext) data[0], (HttpServletRequest) data[1], (HttpServletResponse) data[2], (String) data[3]);
				return true;
			}
		}, callBackData, timeOut);
		return (ActionForward) callBackData[4];
	}

	/**
	 * Runs the event inside the transaction started by processEvent; by default as the plain
	 * controller does.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
		return super.processEvent(viewCtx, request, response, eventType);
	}
}
