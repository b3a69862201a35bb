/*
 * Pins PackageHandler's wire format and message builders without any connection: length-prefixed
 * frames, login requests, bubble creation and the conversion of ACRA crash data into REPORT
 * messages. Each test builds a protobuf message and checks its fields; report() assembles
 * CrashReportData from a stack trace and custom data, and the constants below are the custom data
 * lines that mark a report as a bug or a feature request.
 */
package com.solmelor.bubblechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.solmelor.bubblechat.BubbleProtocol.ClientMessage;
import com.solmelor.bubblechat.BubbleProtocol.ClientMessage.Report.ReportType;
import com.solmelor.bubblechat.BubbleProtocol.LoginRequest;
import com.solmelor.bubblechat.BubbleProtocol.ServerMessage;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionCredentials;
import com.solmelor.bubblechat.request.BubbleCreationRequest;

import java.util.Arrays;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ACRA is set up by BubbleChatApp, as buildReport needs. */
@RunWith(RobolectricTestRunner.class)
public class PackageHandlerTest {

	/**
	 * Custom data is written as "key = value" lines; these are the lines buildReport reads the
	 * type and comment from.
	 */
	private static final String BUG = BubbleProtocolSender.CustomData.REPORT_TYPE + " = " + BubbleProtocolSender.CustomData.BUG_REPORT + "\n";
	private static final String FEATURE = BubbleProtocolSender.CustomData.REPORT_TYPE + " = " + BubbleProtocolSender.CustomData.FEATURE_REQUEST + "\n";
	private static final String COMMENT = BubbleProtocolSender.CustomData.USER_COMMENT + " = Nice\n";

	@Test
	public void framesAreABigEndianLengthThenTheMessage() {
		// A 300-character name makes the message longer than 255 bytes, so the third header byte
		// is at least 1 and byte order matters.
		char[] name = new char[300];
		Arrays.fill(name, 'a');
		ServerMessage message = ServerMessage.newBuilder().setMessageType(ServerMessage.MessageType.DISPLAY_NAME_NOTIFICATION)
				.setDisplayNameNotification(ServerMessage.DisplayNameNotification.newBuilder().setDisplayName(new String(name))).build();
		byte[] frame = PackageHandler.serializeMessageWithHeader(message);
		// Everything after the 4-byte header is the message.
		int length = frame.length - 4;
		// For a length L the header is {0, 0, L >> 8, L & 0xff}, the high bytes zero for any
		// message under 65536 bytes.
		assertArrayEquals(new byte[] { 0, 0, (byte) (length >> 8), (byte) length }, Arrays.copyOf(frame, 4));
		assertEquals(length, PackageHandler.unpackHeader(Arrays.copyOf(frame, 4)));
		assertEquals(message, PackageHandler.unpackServerMessage(Arrays.copyOfRange(frame, 4, frame.length)));

		// An empty header is four zero bytes, that is length 0.
		assertArrayEquals(new byte[4], PackageHandler.packEmptyHeader());
		// Four 0xff bytes read as the signed big-endian int -1.
		assertEquals(-1, PackageHandler.unpackHeader(new byte[] { -1, -1, -1, -1 }));
		// A header shorter than four bytes yields 0.
		assertEquals(0, PackageHandler.unpackHeader(new byte[3]));
		// A body that does not parse as a ServerMessage yields null.
		assertNull(PackageHandler.unpackServerMessage(new byte[] { (byte) 0xff, 1 }));
	}

	@Test
	public void loginRequestCarriesTheCredentialsOfItsTypeAndOnlyAValidLocation() {
		SessionCredentials anonymous = new SessionCredentials("installation", "chat.server.example", 60000);
		// A Location with nothing set is left out of the request.
		LoginRequest request = PackageHandler.buildLoginRequest(Session.Type.ANONYMOUS, anonymous, "1.0", new Location("?"));
		assertEquals(LoginRequest.LoginType.ANONYMOUS, request.getLoginType());
		assertEquals("installation", request.getAnonymousLogin().getInstallationId());
		assertEquals("1.0", request.getClientVersion());
		assertFalse(request.hasIdentifiedLogin());
		assertFalse(request.hasLocation());

		// Identified credentials take account name and password before host and port.
		request = PackageHandler.buildLoginRequest(Session.Type.IDENTIFIED,
				new SessionCredentials("me@example.com", "secret1", "chat.server.example", 60000), "1.0", here());
		assertEquals(LoginRequest.LoginType.IDENTIFIED, request.getLoginType());
		assertEquals("me@example.com", request.getIdentifiedLogin().getAccountName());
		assertEquals("secret1", request.getIdentifiedLogin().getAccountPassword());
		assertFalse(request.hasAnonymousLogin());
		assertEquals(45.5, request.getLocation().getLatitude(), 0.0);
		assertEquals(12f, request.getLocation().getAccuracy(), 0f);
		// here() sets no altitude, so none is sent.
		assertFalse(request.getLocation().hasAltitude());

		// An uninitialized session has no login to build, so null.
		assertNull(PackageHandler.buildLoginRequest(Session.Type.UNINITIALIZED, anonymous, "1.0", here()));
	}

	@Test
	public void bubbleCreationCarriesItsPublicOrPrivatePart() {
		// Login id 7 and range 250.
		ClientMessage.BubbleCreation creation = PackageHandler.buildBubbleCreation(7,
				BubbleCreationRequest.newPublicBubbleRequest("Park", 250, "Hi"), here()).getBubbleCreation();
		assertEquals(250, creation.getPublic().getRange());
		assertEquals(-73.6, creation.getPublic().getLocation().getLongitude(), 0.0);
		assertFalse(creation.hasPrivate());
		// Not without a location
		assertNull(PackageHandler.buildBubbleCreation(7, BubbleCreationRequest.newPublicBubbleRequest("Park", 250, "Hi"), new Location("?")));

		// A bubble with a friend is built even without a location, unlike the public one just
		// above.
		creation = PackageHandler.buildBubbleCreation(7,
				BubbleCreationRequest.newPrivateBubbleWithFriendRequest("Us", "Hi", 3), new Location("?")).getBubbleCreation();
		assertEquals(3, creation.getPrivate().getFriendshipId());
		assertFalse(creation.getPrivate().hasParticipationId());
		assertFalse(creation.hasPublic());

		// A participant id is used instead of a friendship id, and only one of the two is set.
		creation = PackageHandler.buildBubbleCreation(7,
				BubbleCreationRequest.newPrivateBubbleWithParticipantRequest("Us", "Hi", 9), here()).getBubbleCreation();
		assertEquals(9, creation.getPrivate().getParticipationId());
		assertFalse(creation.getPrivate().hasFriendshipId());
	}

	@Test
	public void reportTypeComesFromTheCustomDataMarkers() {
		// The BUG marker decides the type even with a user comment beside it.
		assertEquals(ReportType.BUG_REPORT, PackageHandler.buildReport(5, report("Boom", BUG + COMMENT)).getReport().getReportType());
		assertEquals(ReportType.FEATURE_REQUEST, PackageHandler.buildReport(5, report("Boom", FEATURE)).getReport().getReportType());
		// Without a marker the report is a crash report; type and login id are copied into the
		// message as well.
		ClientMessage crash = PackageHandler.buildReport(5, report("Boom", ""));
		assertEquals(ReportType.CRASH_REPORT, crash.getReport().getReportType());
		assertEquals(ClientMessage.MessageType.REPORT, crash.getMessageType());
		assertEquals(5, crash.getLoginId());
		// Asked for by the developer (a user report): sent only with the user's comment
		assertNull(PackageHandler.buildReport(5, report(BubbleProtocolSender.NULL_EXCEPTION, FEATURE)));
		assertNotNull(PackageHandler.buildReport(5, report(BubbleProtocolSender.NULL_EXCEPTION, COMMENT)));

		// Each field sent has its key in the protocol
		CrashReportData full = new CrashReportData();
		for (ReportField field : BubbleProtocolSender.BUBBLE_PROTOCOL_REPORT_FIELDS) {
			full.put(field, "x");
		}
		// The stack trace is expected unchanged under Key.STACK_TRACE.
		full.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: Boom");
		assertEquals(BubbleProtocolSender.BUBBLE_PROTOCOL_REPORT_FIELDS.length,
				PackageHandler.buildReport(5, full).getReport().getReportDataPairCount());
		assertTrue(PackageHandler.buildReport(5, full).getReport().getReportDataPairList().contains(
				BubbleProtocol.ReportDataPair.newBuilder().setKey(BubbleProtocol.ReportDataPair.Key.STACK_TRACE)
						.setValue("java.lang.IllegalStateException: Boom").build()));
	}

	private static CrashReportData report(String exceptionMessage, String customData) {
		CrashReportData report = new CrashReportData();
		// Shaped like a printed trace, with the exception message in the first line where
		// NULL_EXCEPTION is placed.
		report.put(ReportField.STACK_TRACE, "java.lang.Exception: " + exceptionMessage + "\n\tat Somewhere");
		report.put(ReportField.CUSTOM_DATA, customData);
		return report;
	}

	private static Location here() {
		// Latitude, longitude, accuracy and a time are set, which the tests above treat as a
		// location worth sending.
		Location location = new Location("gps");
		location.setLatitude(45.5);
		location.setLongitude(-73.6);
		location.setAccuracy(12f);
		location.setTime(1000L);
		return location;
	}
}
