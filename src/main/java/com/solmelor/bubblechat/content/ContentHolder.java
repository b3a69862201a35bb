/*
 * Wraps one of three payloads (a server message, a client request or a connection error) with a
 * tag naming which one it is, so all three can travel through one channel. Holders are made only
 * through the newHolderFor overloads, which pick the tag from the argument's static type. A reader
 * checks getType and then unwraps with the matching asX method.
 */
package com.solmelor.bubblechat.content;

import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.request.ClientRequest;

public class ContentHolder {

	public enum ContentType {
		SERVER_MESSAGE, CLIENT_REQUEST, CONNECTION_UPDATE
	}

	private static final String CLASSTAG = ContentHolder.class.getSimpleName();

	private final ContentType mType;
	private final Object mContent;

	private ContentHolder(BubbleProtocol.ServerMessage serverMessage) {
		mType = ContentType.SERVER_MESSAGE;
		mContent = serverMessage;
	}

	private ContentHolder(ClientRequest clientRequest) {
		mType = ContentType.CLIENT_REQUEST;
		mContent = clientRequest;
	}

	private ContentHolder(Connection.Error connectionError) {
		mType = ContentType.CONNECTION_UPDATE;
		mContent = connectionError;
	}

	public ContentType getType() {
		return mType;
	}

	/**
	 * A holder of another type makes the cast fail, which is logged as a warning and turned into
	 * null. A null holder throws NullPointerException instead, and a null payload simply comes
	 * back as null.
	 */
	public static final BubbleProtocol.ServerMessage asServerMessage(
			ContentHolder holder) {
		BubbleProtocol.ServerMessage serverMessage;
		try {
			serverMessage = (BubbleProtocol.ServerMessage) holder.mContent;
		} catch (ClassCastException cce) {
			Logger.w(true, CLASSTAG, cce);
			serverMessage = null;
		}
		return serverMessage;
	}

	public static final ClientRequest asClientRequest(ContentHolder holder) {
		ClientRequest clientRequest;
		try {
			clientRequest = (ClientRequest) holder.mContent;
		} catch (ClassCastException cce) {
			Logger.w(true, CLASSTAG, cce);
			clientRequest = null;
		}
		return clientRequest;
	}

	public static final Connection.Error asConnectionUpdate(
			ContentHolder holder) {
		Connection.Error connectionError;
		try {
			connectionError = (Connection.Error) holder.mContent;
		} catch (ClassCastException cce) {
			Logger.w(true, CLASSTAG, cce);
			connectionError = null;
		}
		return connectionError;
	}

	/**
	 * The overload is chosen at compile time, so a plain null argument needs a cast to pick the
	 * type.
	 */
	public static ContentHolder newHolderFor(BubbleProtocol.ServerMessage serverMessage) {
		return new ContentHolder(serverMessage);
	}

	public static ContentHolder newHolderFor(ClientRequest clientRequest) {
		return new ContentHolder(clientRequest);
	}

	public static ContentHolder newHolderFor(Connection.Error error) {
		return new ContentHolder(error);
	}
}
