package com.adventnet.zoho.db.framework.server.factory;

import com.adventnet.zoho.db.framework.server.exportutil.PdfGenExport;
import com.adventnet.zoho.db.framework.server.exportutil.ZRViewCustomExportUtil;
import com.adventnet.zoho.db.framework.server.general.ZRGeneralUtil;
import com.adventnet.zoho.db.framework.server.mail.ZRMailAPI;
import com.adventnet.zoho.db.framework.server.persistence.ZRPersistenceAPI;
import com.adventnet.zoho.db.framework.server.pg.ZRPgConnectionAPI;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.RepetitionInfo;
import com.adventnet.zoho.db.framework.server.scheduler.ZRInMemoryTaskExecutor;
import com.adventnet.zoho.db.framework.server.scheduler.ZRSchedulerUtilAPI;
import com.adventnet.zoho.db.framework.server.threadlocal.ZRThreadLocalAPI;
import com.adventnet.zoho.db.framework.server.usermgmt.ZRUserAPI;
import com.adventnet.zoho.db.onpremise.platformai.core.ZROPPlatformAIFactoryUtil;
import com.adventnet.zoho.db.onpremise.server.exportutil.PdfGenExportOP;
import com.adventnet.zoho.db.onpremise.server.general.ZROPCustomExportUtil;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.onpremise.server.instrumentation.ZROPFeatureTrackerAPI;
import com.adventnet.zoho.db.onpremise.server.instrumentation.ZROPFeatureTrackerImpl;
import com.adventnet.zoho.db.onpremise.server.mail.ZROPMailUtil;
import com.adventnet.zoho.db.onpremise.server.persistence.ZROnPremisePersistenceImpl;
import com.adventnet.zoho.db.onpremise.server.pg.ZROnPremisePgConnectionAPI;
import com.adventnet.zoho.db.onpremise.server.sar.ZROPSARRequestProcessorImpl;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZROPInMemoryTaskExecutor;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropOptionalJobProps;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropRepInfo;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.security.ZROPSecurityUtilImpl;
import com.adventnet.zoho.db.onpremise.server.srl.ZROPSRLColTypeUtil;
import com.adventnet.zoho.db.onpremise.server.threadlocal.ZROnPremiseThreadLocalImpl;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUserAPI;
import com.adventnet.zoho.db.platformai.core.PlatformAIFactoryUtil;
import com.adventnet.zoho.db.sar.SARRequestGenerationInterface;
import com.adventnet.zoho.db.sar.SARRequestProcessorInterface;
import com.adventnet.zoho.db.security.ZRSecurityUtilAPI;
import com.adventnet.zoho.db.srl.ZDBSRLColTypeUtil;
import com.adventnet.zoho.db.useranalytics.FeatureTrackerAPI;
import com.adventnet.zoho.db.useranalytics.ZRFeatureTrackerFilterAPI;

/**
 * Hands out the implementations of the server's framework interfaces: those of the on-premise
 * server. Services are made once and shared; the property holders (job, calendar and repetition
 * props) are made afresh on each call, as each caller fills its own.
 */
public class APIFactoryProvider {

	private static ZRGeneralUtil generalUtil;
	private static ZRThreadLocalAPI threadLocalAPI;
	private static ZRMailAPI mailAPI;
	private static ZRPersistenceAPI persistenceAPI;
	private static ZRUserAPI userAPI;
	private static ZRSchedulerUtilAPI schedulerUtil;
	private static PlatformAIFactoryUtil platformAIFactoryUtil;
	private static ZRFeatureTrackerFilterAPI featureTrackerAPI;
	private static FeatureTrackerAPI micsFeatureTrackerAPI;
	private static ZRInMemoryTaskExecutor inMemoryTaskExecutor;
	private static ZDBSRLColTypeUtil srlColTypeUtil;
	private static ZROPSARRequestProcessorImpl sarRequestProcessor;
	private static ZRPgConnectionAPI pgConnectionAPI;
	private static ZRViewCustomExportUtil customExportUtil;
	private static ZRSecurityUtilAPI securityUtilAPI;
	private static PdfGenExport pdfGenAPI;

	public static synchronized ZRGeneralUtil getZRGeneralUtil() {
		if (generalUtil == null) {
			generalUtil = new ZROPGeneralUtil();
		}
		return generalUtil;
	}

	public static synchronized ZRThreadLocalAPI getThreadLocalAPI() {
		if (threadLocalAPI == null) {
			threadLocalAPI = new ZROnPremiseThreadLocalImpl();
		}
		return threadLocalAPI;
	}

	public static synchronized ZRMailAPI getZRMailAPI() {
		if (mailAPI == null) {
			mailAPI = new ZROPMailUtil();
		}
		return mailAPI;
	}

	public static synchronized ZRPersistenceAPI getPersistenceAPI() {
		if (persistenceAPI == null) {
			persistenceAPI = new ZROnPremisePersistenceImpl();
		}
		return persistenceAPI;
	}

	public static synchronized ZRUserAPI getZRUserAPI() {
		if (userAPI == null) {
			userAPI = new ZROPUserAPI();
		}
		return userAPI;
	}

	public static synchronized ZRSchedulerUtilAPI getSchedulerUtil() {
		if (schedulerUtil == null) {
			schedulerUtil = new ZropSchedulerUtil();
		}
		return schedulerUtil;
	}

	public static synchronized PlatformAIFactoryUtil getPlatformAIFactoryUtil() {
		if (platformAIFactoryUtil == null) {
			platformAIFactoryUtil = new ZROPPlatformAIFactoryUtil();
		}
		return platformAIFactoryUtil;
	}

	public static synchronized ZRFeatureTrackerFilterAPI getFeatureTrakerAPI() {
		if (featureTrackerAPI == null) {
			featureTrackerAPI = new ZROPFeatureTrackerImpl();
		}
		return featureTrackerAPI;
	}

	public static synchronized FeatureTrackerAPI getMICSFeatureTrakerAPI() {
		if (micsFeatureTrackerAPI == null) {
			micsFeatureTrackerAPI = new ZROPFeatureTrackerAPI();
		}
		return micsFeatureTrackerAPI;
	}

	public static synchronized ZRInMemoryTaskExecutor getZrInMemoryTaskExecutor() {
		if (inMemoryTaskExecutor == null) {
			inMemoryTaskExecutor = new ZROPInMemoryTaskExecutor();
		}
		return inMemoryTaskExecutor;
	}

	public static synchronized ZDBSRLColTypeUtil getZDBSRLColTypeUtil() {
		if (srlColTypeUtil == null) {
			srlColTypeUtil = new ZROPSRLColTypeUtil();
		}
		return srlColTypeUtil;
	}

	private static synchronized ZROPSARRequestProcessorImpl getSARImpl() {
		if (sarRequestProcessor == null) {
			sarRequestProcessor = new ZROPSARRequestProcessorImpl();
		}
		return sarRequestProcessor;
	}

	public static SARRequestGenerationInterface getSARRequestGenerator() {
		return getSARImpl();
	}

	public static SARRequestProcessorInterface getSARRequestProcessor() {
		return getSARImpl();
	}

	public static synchronized ZRPgConnectionAPI getZRPgConnectionAPI() throws Exception {
		if (pgConnectionAPI == null) {
			pgConnectionAPI = new ZROnPremisePgConnectionAPI();
		}
		return pgConnectionAPI;
	}

	public static synchronized ZRViewCustomExportUtil getZRCustomExportUtil() {
		if (customExportUtil == null) {
			customExportUtil = new ZROPCustomExportUtil();
		}
		return customExportUtil;
	}

	public static synchronized ZRSecurityUtilAPI getSecurityUtilAPI() {
		if (securityUtilAPI == null) {
			securityUtilAPI = new ZROPSecurityUtilImpl();
		}
		return securityUtilAPI;
	}

	public static synchronized PdfGenExport getPDFGENAPI() {
		if (pdfGenAPI == null) {
			pdfGenAPI = new PdfGenExportOP();
		}
		return pdfGenAPI;
	}

	public static OptJobProps getOptJobProps() {
		return new ZropOptionalJobProps();
	}

	public static OptCalendarProps getOptCalendarProps() {
		return new OptCalendarProps();
	}

	public static RepetitionInfo getRepInfo() {
		return new ZropRepInfo();
	}
}
