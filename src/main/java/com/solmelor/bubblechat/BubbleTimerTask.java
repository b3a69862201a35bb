/*
 * Runs one timed job, chosen by the code fixed at construction: asking the server for updates,
 * requesting a location fix, or handling a server response timeout. Each branch reaches the
 * running service through BubbleChatService.getService() and sends nothing when that returns null.
 */
package com.solmelor.bubblechat;

import android.content.Intent;
import android.os.Bundle;

import com.solmelor.bubblechat.activity.ConnectionStatusBroadcastReceiver;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;

import java.util.TimerTask;

public class BubbleTimerTask extends TimerTask{
	
	private static final String CLASSTAG = BubbleTimerTask.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Timer schedules a TimerTask only once, so each scheduling needs a new instance carrying its
	 * code.
	 */
	private final int code;
	
	/**
	 * Subclass of TimerTask used for timed server requests and location updates
	 * 
	 * @param code timer code selecting the action to run
	 */
	protected BubbleTimerTask(final int code){
		this.code = code;
	}
	
	public int getCode(){
		return this.code;
	}
	
	@Override
	public void run() {
		switch (this.code){
		case Action.REQUEST_UPDATE:
			Logger.d(DEBUG, CLASSTAG, "REQUEST_UPDATE");
			// These defaults mean "unknown". A loginId of 0 means no login, and -1 means the
			// database gave no id or was not reached.
			int loginId = 0;
			int lastKnownMessageId = -1;
			int lastActiveBubbleId = -1;
			int lastPoppedBubbleId = -1;
			boolean hasCredentials = false;
			if ( BubbleChatService.getService() != null ) {
				Logger.d(DEBUG, CLASSTAG, "Found Instance of NetworkingService");
				if ( BubbleChatService.getService().getCurrentSession() != null ) {
					Logger.d(DEBUG, CLASSTAG, "Found Instance of currentSession");
					loginId = BubbleChatService.getService().getCurrentSession().getLoginId();
					hasCredentials = BubbleChatService.getService().getCurrentSession().hasValidCredentials();
					if ( BubbleChatService.getService().getContentManager()!= null && BubbleChatService.getService().getContentManager().getDatabase() != null) {
						lastKnownMessageId = BubbleChatService.getService().getContentManager().getDatabase().selectNewestMessageId();
						lastActiveBubbleId = BubbleChatService.getService().getContentManager().getDatabase().selectNewestActiveBubbleId();
						lastPoppedBubbleId = BubbleChatService.getService().getContentManager().getDatabase().selectNewestPoppedBubbleId();
					}
				}
			}
			// An update request needs a login and all three newest ids. For example, loginId 7
			// with message 12, active bubble 3 and popped -1 sends nothing.
			if ( 	loginId > 0 
					&& lastKnownMessageId > -1
					&& lastActiveBubbleId > -1
					&& lastPoppedBubbleId > -1 ) {
				Logger.d(DEBUG, CLASSTAG, 
						"Sending UpdateRequest/last-mId:" + lastKnownMessageId 
						+ "/last-act-Id:" + lastActiveBubbleId 
						+ "/last-pop-Id:" + lastPoppedBubbleId);
				BubbleProtocol.ClientMessage outgoingRequest = PackageHandler.buildUpdateRequest(
						loginId, lastKnownMessageId, lastActiveBubbleId, lastPoppedBubbleId);
				if ( BubbleChatService.getService() != null ) {
					BubbleChatService.getService().getConnection().offerOutgoingMessage(outgoingRequest);
				}
			} else if (loginId == 0 && hasCredentials
					&& BubbleChatService.getService() != null) {
				Connection connection = BubbleChatService.getService().getConnection();
				if ( connection != null ) {
					connection.offerRequest(Connection.Request.INITIALIZE_SOCKET_ADDRESS);
				}
			}
			break;
			
		case Action.SINGLE_LOCATION_UPDATE:
			Logger.d(DEBUG, CLASSTAG, "SINGLE_LOCATION_UPDATE");
			if ( BubbleChatService.getService() != null && LocationService.getLocationService() != null ) { 
				LocationService.getLocationService().getLastKnowLocationOrRequestSingleUpdate( 
						100.0F, 60000L);
			}
			break;
			
		case Action.SERVER_RESPONSE_TIMEOUT:
			Logger.d(DEBUG, CLASSTAG, "SERVER_RESPONSE_TIMEOUT");
			if ( BubbleChatService.getService() != null && BubbleChatService.getService().getConnection() != null ) {
				Connection.Status connectionStatus = BubbleChatService.getService().getConnection().getStatus();
				Session.Status sessionStatus = BubbleChatService.getService().getCurrentSession().getStatus();
				
				// Only the case of a live server connection with a logged-out session is handled.
				// The connection is asked to disconnect, and receivers get a broadcast carrying
				// ERROR_SERVER_UNAVAILABLE in a bundle.
				if ( connectionStatus == Connection.Status.CONNECTED_TO_SERVER
						&& sessionStatus == Session.Status.LOGGED_OUT ) {
					BubbleChatService.getService().getConnection().offerRequest(Connection.Request.DISCONNECT_FROM_SERVER);
					Bundle connectionStatusBundle = new Bundle();
					connectionStatusBundle.putParcelable(ContentManager.KEY_CONNECTION_STATUS, 
							Connection.Status.ERROR_SERVER_UNAVAILABLE);
					Intent intent = new Intent(
							ConnectionStatusBroadcastReceiver.CONNECTION_STATUS_INTENT_FILTER_ACTION);
					intent.putExtra(ContentManager.KEY_BUNDLE, connectionStatusBundle);
					BubbleChatService.getService().sendBroadcastFromOutsideNetworkingService(intent);
				}
			}
			break;
		}
	}
}
