package com.solmelor.bubblechat;

import android.content.Context;

import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionLoginToken;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Sends crash reports through the app's own connection; a report needs a login id.
 */
public final class BubbleProtocolSender implements ReportSender {

	private static final String CLASSTAG = BubbleProtocolSender.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	public static final class CustomData {
		public static final String REPORT_TYPE = "com.solmelor.bubblechat.CustomData.REPORT_TYPE";
		public static final String USER_COMMENT = "com.solmelor.bubblechat.CustomData.USER_COMMENT";
		public static final String BUG_REPORT = "com.solmelor.bubblechat.CustomData.BUG_REPORT";
		public static final String CRASH_REPORT = "com.solmelor.bubblechat.CustomData.CRASH_REPORT";
		public static final String FEATURE_REQUEST = "com.solmelor.bubblechat.CustomData.FEATURE_REQUEST";
	}
	
	public static final String NULL_EXCEPTION = "Report requested by developer";
	public static final ReportField[] BUBBLE_PROTOCOL_REPORT_FIELDS = {
			ReportField.REPORT_ID, // Generated report ID
	        ReportField.APP_VERSION_CODE, // applicationVersionCode from Application manifest
	        ReportField.APP_VERSION_NAME, // applicationVersionName from Application manifest
	        ReportField.PACKAGE_NAME, // Application package name

	        ReportField.FILE_PATH, // Path of application files
	        ReportField.PHONE_MODEL, // android.os.Build.MODEL
	        ReportField.BRAND, // android.os.Build.BRAND
	        ReportField.PRODUCT, // android.os.Build.PRODUCT
	        ReportField.ANDROID_VERSION, // android.os.Build.VERSION (API level)

	        ReportField.BUILD, // android.os.Build.DISPLAY and BUILD_NUMBER
	        ReportField.TOTAL_MEM_SIZE, // Total physical memory size (in bytes)
	        ReportField.AVAILABLE_MEM_SIZE, // Available physical memory (in bytes)

	        ReportField.CUSTOM_DATA, // Custom key/value data added by the app
	        ReportField.IS_SILENT, // No UI notification on report submission ?
	        ReportField.STACK_TRACE, // Exception stack trace
	        ReportField.INITIAL_CONFIGURATION, // app configuration when the process started
	        ReportField.CRASH_CONFIGURATION, // configuration when the crash happened
	        ReportField.DISPLAY, // coordinates and dimension
	        ReportField.USER_COMMENT, // A comment typed in by the user
	        ReportField.USER_APP_START_DATE, // Process start date
	        ReportField.USER_CRASH_DATE, // Crash date
	        ReportField.DUMPSYS_MEMINFO, // results of running on the device: dumpsys meminfo
	        ReportField.LOGCAT, // The device logs
	        ReportField.INSTALLATION_ID, // A unique ID for the application installation on the device (a new id is generated if the user clears application data)
	        ReportField.DEVICE_FEATURES, // Features available on the device
	        ReportField.ENVIRONMENT, // android.os.Environment values
	        ReportField.SHARED_PREFERENCES, // BubbleChat Shared Preferences Contents
	        ReportField.SETTINGS_SYSTEM, // android.provider.Settings.System Content
	        ReportField.SETTINGS_SECURE // android.provider.Settings.Secure Contents
	};

	private final Context mContext;
	
	public BubbleProtocolSender(Context context) {
		this.mContext = context;
	}
	
	@Override
	public void send(final CrashReportData errorContent) throws ReportSenderException {
		Logger.d(DEBUG, CLASSTAG, "send()");
		// Uses the temporary content manager's session, so it does not depend on the running
		// service.
		Session tempSession = ContentManager.getTemporary(mContext).getSession();
		SessionLoginToken tempSessionLoginToken = tempSession.copyLoginToken();
		BubbleProtocol.ClientMessage outgoingReport;
		
		if ( tempSessionLoginToken.hasLoginId() ) {	
			outgoingReport = PackageHandler.buildReport(tempSessionLoginToken.getLoginId(), errorContent);
		} else {
			Logger.d(DEBUG, CLASSTAG, "Cannot send ClientMessage.Report to Server, No LoginId.");
			// Throwing lets ACRA treat the report as not sent.
			throw new ReportSenderException("No LoginId", null);
		}
		
		// When the service is not running, the report is dropped without an error.
		if ( (BubbleChatService.getService() != null) && (outgoingReport != null) ) {
			Logger.d(DEBUG, CLASSTAG, "Sending ClientMessage.Report to Server");
			BubbleChatService.getService().getConnection().offerOutgoingMessage(outgoingReport);
		}
	}
}
