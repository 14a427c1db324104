package com.adventnet.zoho.db.common;

import com.adventnet.persistence.ZDBPackageAccessUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A wrapper to allow the HttpServlet objects to process requests in a transaction
 * 
 */
public abstract class TxnServlet extends HttpServlet implements ZDBPackageAccessUtil.InvokeInsideTransaction {

   /**
    * You should override serviceInTxn() instead of service().
    * 
    */
   @Override
   public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // ServletException and IOException are rethrown unchanged. Any other exception is wrapped in
      // a ServletException, because service() may throw only those two.
      try {
         ZDBPackageAccessUtil.invokeInTransaction(this, new Object[]{request, response});
      }
      catch (ServletException ex) {
         throw ex;
      }
      catch (IOException ex) {
         throw ex;
      }
      catch (Exception ex) {
         throw new ServletException(ex);
      }
   }

   /**
    * Do not call this method directly
    */
   @Override
   public boolean executeCode(Object callBackDataArg) throws Exception {
      // Slot 0 is the request and slot 1 the response, as built in service().
      Object[] callBackData = (Object[]) callBackDataArg;
      serviceInTxn((HttpServletRequest) callBackData[0], (HttpServletResponse) callBackData[1]);
      return true;
   }

   /**
    * Override this method instead of servlet's service() method.
    */
   public abstract void serviceInTxn(HttpServletRequest request, HttpServletResponse response) throws ServletException,
           IOException;
}
