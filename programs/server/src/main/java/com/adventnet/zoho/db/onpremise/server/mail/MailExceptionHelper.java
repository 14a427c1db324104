/*
 * Builds MailException instances whose message is the localized text for a ZDBErrorCode's
 * errorMsgKey, looked up through I18NAPI for the request. The static helpers turn one code into
 * one exception. createExceptionWithFallback and ExceptionBuilder.build substitute plain text when
 * the lookup throws. The builder collects code, request, params, fallback and cause, and build
 * turns them into the exception.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;

/**
 * Helper class for creating MailException instances with i18n error messages
 */
public class MailExceptionHelper {
    
    /**
     * Get internationalized error message
     */
    public static String getMessage(ZDBErrorCode errorCode, ZDBRequest req) {
        // An empty argument array formats the key with no substitutions.
        return I18NAPI.get(req).f(errorCode.errorMsgKey, new Object[0]);
    }
    
    /**
     * Get internationalized error message with parameters
     */
    public static String getMessage(ZDBErrorCode errorCode, ZDBRequest req, Object... params) {
        return I18NAPI.get(req).f(errorCode.errorMsgKey, params);
    }
    
    /**
     * Create MailException with error code
     */
    public static MailException createException(ZDBErrorCode errorCode, ZDBRequest req) {
        // A call with just a code and a request resolves to this overload rather than the varargs
        // one, because Java prefers the fixed-arity match.
        String message = getMessage(errorCode, req);
        return new MailException(message, errorCode);
    }
    
    /**
     * Create MailException with error code and parameters
     */
    public static MailException createException(ZDBErrorCode errorCode, ZDBRequest req, Object... params) {
        String message = getMessage(errorCode, req, params);
        return new MailException(message, errorCode, params);
    }
    
    /**
     * Create exception with fallback message if i18n fails
     */
    public static MailException createExceptionWithFallback(ZDBErrorCode errorCode, ZDBRequest req, String fallbackMessage) {
        try {
            // Any exception during lookup, including the dereference of a null errorCode, falls
            // back to the given text, and the resulting exception has error code 0.
            String message = getMessage(errorCode, req);
            return new MailException(message, errorCode);
        } catch (Exception e) {
            return new MailException(fallbackMessage);
        }
    }
    
    /**
     * Builder for exceptions with optional context
     */
    public static class ExceptionBuilder {
        private ZDBErrorCode errorCode;
        private ZDBRequest request;
        private Object[] params;
        private String fallbackMessage;
        private Throwable cause;
        
        public ExceptionBuilder errorCode(ZDBErrorCode errorCode) {
            this.errorCode = errorCode;
            return this;
        }
        
        public ExceptionBuilder request(ZDBRequest request) {
            this.request = request;
            return this;
        }
        
        public ExceptionBuilder params(Object... params) {
            this.params = params;
            return this;
        }
        
        public ExceptionBuilder fallback(String fallbackMessage) {
            this.fallbackMessage = fallbackMessage;
            return this;
        }
        
        public ExceptionBuilder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }
        
        public MailException build() {
            String message;
            try {
                // An empty params array is handled the same as no params.
                if (params != null && params.length > 0) {
                    message = getMessage(errorCode, request, params);
                } else {
                    message = getMessage(errorCode, request);
                }
            } catch (Exception e) {
                // For example, build() with no errorCode fails on errorCode.errorMsgKey and ends
                // up with fallbackMessage, or with "Mail operation failed" when no fallback was
                // set.
                message = fallbackMessage != null ? fallbackMessage : "Mail operation failed";
            }
            
            // The cause constructor takes no code, so the code is set afterwards. Without a cause,
            // the code-and-params constructor stores the code, or 0 when it is null.
            if (cause != null) {
                MailException exception = new MailException(message, cause);
                if (errorCode != null) {
                    exception.setErrorCode(errorCode.errorCode);
                }
                return exception;
            }
            
            return new MailException(message, errorCode, params);
        }
    }
    
    /**
     * Get a new ExceptionBuilder instance
     */
    public static ExceptionBuilder builder() {
        return new ExceptionBuilder();
    }
}
