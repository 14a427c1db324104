/*
 * Lets a Struts action run its work inside a transaction through
 * ZDBPackageAccessUtil.invokeInTransaction. execute packs its four arguments and an empty result
 * slot into one array and passes itself and the array to invokeInTransaction. executeCode, the
 * InvokeInsideTransaction callback, unpacks the array, calls the subclass's executeInTxn and
 * stores the returned ActionForward in slot 4, which execute then returns.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.persistence.ZDBPackageAccessUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A wrapper to allow StrutsAction objects to execute in a transaction
 * 
 */
public abstract class TxnAction extends Action implements ZDBPackageAccessUtil.InvokeInsideTransaction {

   private Logger logger = Logger.getLogger(TxnAction.class.getName());

   public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
      // Slot 4 starts as null, so if executeCode never runs, execute returns null.
      Object[] callBackData = new Object[]{mapping, form, request, response, null};
      ZDBPackageAccessUtil.invokeInTransaction(this, callBackData);
      return (ActionForward) callBackData[4];
   }

   /**
    * Do not call this method directly
    */
   @Override
   public boolean executeCode(Object callBackDataArg) throws Exception {
      Object[] callBackData = (Object[]) callBackDataArg;
      callBackData[4] = executeInTxn((ActionMapping) callBackData[0], (ActionForm) callBackData[1], (HttpServletRequest) callBackData[2],
              (HttpServletResponse) callBackData[3]);
      // Reports true whatever forward executeInTxn produced.
      return true;
   }

   /**
    * Runs the action inside the transaction started by execute().
    */
   public abstract ActionForward executeInTxn(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
           final HttpServletResponse response) throws Exception;
}
