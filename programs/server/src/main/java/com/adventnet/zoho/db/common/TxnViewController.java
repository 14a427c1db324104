package com.adventnet.zoho.db.common;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.ZDBPackageAccessUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * A view controller whose view models are updated and whose events are processed in a
 * transaction: override updateViewModelInTxn and processEventInTxn instead of updateViewModel and
 * processEvent.
 */
public class TxnViewController extends DefaultViewController implements ZDBPackageAccessUtil.InvokeInsideTransaction {

	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		ZDBPackageAccessUtil.invokeInTransaction(this, new Object[]{viewCtx});
	}

	/** Updates the view model inside the transaction started by updateViewModel. */
	public void updateViewModelInTxn(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}

	@Override
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
		return processEvent(viewCtx, request, response, eventType, 0);
	}

	/** As processEvent; a transaction it starts may last timeOut seconds at most (0 or less: no limit). */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType, int timeOut) throws Exception {
		Object[] callBackData = new Object[]{viewCtx, request, response, eventType, null};
		ZDBPackageAccessUtil.invokeInTransaction(this, callBackData, timeOut);
		return (ActionForward) callBackData[4];
	}

	/**
	 * The work of a transaction: the callback data holds the view context alone for a view model
	 * update, or the event's four arguments and a fifth slot that gets the forward back.
	 */
	@Override
	public boolean executeCode(Object callBackData) throws Exception {
		Object[] data = (Object[]) callBackData;
		if (data.length == 1) {
			updateViewModelInTxn((ViewContext) data[0]);
		} else {
			data[4] = processEventInTxn((ViewContext) data[0], (HttpServletRequest) data[1], (HttpServletResponse) data[2], (String) data[3]);
		}
		return true;
	}

	/**
	 * Runs the event inside the transaction started by processEvent; by default as the plain
	 * controller does.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
		return super.processEvent(viewCtx, request, response, eventType);
	}
}
