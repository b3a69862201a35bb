/*
 * Declares the entry points that hand client requests, connection errors and server messages, each
 * allowed to be null, to a content manager with a boolean result, plus calls that clear incoming
 * server messages and pending connection errors.
 */
package com.solmelor.bubblechat.content;

import android.support.annotation.Nullable;

import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.request.ClientRequest;

public interface IContentManager {
	
	boolean offerClientRequest(@Nullable ClientRequest clientRequest);

	boolean offerConnectionError(@Nullable Connection.Error error);
	
	boolean offerServerMessage(@Nullable BubbleProtocol.ServerMessage serverMessage);

	void clearIncomingServerMessages();
	
    /** Clear all pending connection errors. */
	void clearPendingConnectionErrors();


}
