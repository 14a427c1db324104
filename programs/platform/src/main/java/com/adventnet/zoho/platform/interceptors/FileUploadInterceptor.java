/*
 * Before the action runs, gathers uploaded file items that were stored on the request, groups them
 * by form field name, and appends them to the action parameters as a file array plus matching
 * content-type and file-name arrays. The rest of the interceptor chain is then invoked.
 */
package com.adventnet.zoho.platform.interceptors;

import com.adventnet.iam.security.UploadedFileItem;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.zoho.creator.live.util.LiveUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.HttpParameters;
import org.apache.struts2.dispatcher.Parameter;

public class FileUploadInterceptor extends org.apache.struts2.interceptor.FileUploadInterceptor
{
		private static final long serialVersionUID = -2090260370040868396L;
		private static final Logger LOGGER = Logger.getLogger(FileUploadInterceptor.class.getName());
		@Override
		public String intercept(ActionInvocation invocation) throws Exception {
			final ActionContext ac = invocation.getInvocationContext();
			final HttpServletRequest request = ServletActionContext.getRequest();
			HttpParameters parameters  =ac.getParameters();
			// Sets this flag to true on every request, whether or not it has uploads; this method
			// does not reset it.
			LiveUtil.checkC5AccountProperty.set(true);
		    // A null attribute means no upload list is present, so the loop is skipped and the
		    // chain runs unchanged.
		    final ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");//No I18N			
		    if(filesList!=null) {
		    	for (Iterator iterator = filesList.iterator(); iterator.hasNext();) {
		    		UploadedFileItem uploadedFileItem = (UploadedFileItem) iterator.next();
		    		String inputName = uploadedFileItem.getFieldName();
		    		// Items without a field name cannot be mapped to a parameter key and are
		    		// ignored.
		    		if(inputName!=null) {
		    			// Only fill in file fields that are not already present as parameters
		    			if(!parameters.contains(inputName)) {
		    				uploadedFileItem.getUploadedFile();
				    		List<String> contentTypes = new ArrayList<String>();
				    		List<String> fileNames = new ArrayList<String>();
				    		List<File> files = new ArrayList<File>();
			    			// Rescans the whole list so that every item sharing this field name is
			    			// collected. For example, two items named "doc" give arrays of length
			    			// 2. Once those are appended, "doc" is present, so the second "doc"
			    			// item is skipped at the contains check.
			    			for (Iterator iterator2 = filesList.iterator(); iterator2.hasNext();) {
			    				UploadedFileItem fileItem = (UploadedFileItem) iterator2.next();
			    				String fieldName = fileItem.getFieldName();
			    				if(inputName.equals(fieldName)) {
			    					files.add(fileItem.getUploadedFile());
			    					contentTypes.add(fileItem.getRequestContentType());
			    					fileNames.add(fileItem.getFileName());
			    				}
			    			}
				    		// The request's parameters take no put: the three are appended together.
				    		Map<String, Parameter> uploaded = new HashMap<String, Parameter>();
				    		// Keys follow the field name, fieldName + "ContentType", and fieldName
				    		// + "FileName". Index i in each array describes the same file.
				    		uploaded.put(inputName, new Parameter.Request(inputName, files.toArray()));
				    		uploaded.put(inputName+"ContentType", new Parameter.Request(inputName+"ContentType",contentTypes.toArray()));
				    		uploaded.put(inputName+"FileName", new Parameter.Request(inputName+"FileName",fileNames.toArray()));
				    		parameters.appendAll(uploaded);
		    			}
		    		}
				}
		    } 
			// Runs only after all appends, so the action sees the upload parameters.
			return invocation.invoke();
		}
}
