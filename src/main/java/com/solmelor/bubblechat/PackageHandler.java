/*
 * Builds the protobuf messages the client sends to the server and decodes the ones it receives.
 * Each request builder fills a nested request, wraps it in a ClientMessage tagged with a message
 * type and the login id, and returns it. Account creation and login are built as their own
 * top-level messages. serializeMessageWithHeader frames any message as a four-byte length header
 * followed by its bytes; on receipt, unpackHeader reads the length first and the unpack methods
 * then parse just the body. Locations go through one shared helper and are left out when null or
 * when their provider is "?", and crash reports are mapped field by field from ACRA data.
 */
package com.solmelor.bubblechat;

import android.location.Location;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UninitializedMessageException;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionCredentials;
import com.solmelor.bubblechat.request.BubbleCreationRequest;
import com.solmelor.bubblechat.request.LocationSharingModificationRequest;
import com.solmelor.bubblechat.util.Utilities;

import java.nio.ByteBuffer;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;

/**
 * All members are static and no state is kept between calls, so the methods can be called in any
 * order and need no setup.
 */
public final class PackageHandler {

    /**
     * Flag combined into the debug log calls below; it is compile-time constant, so changing it
     * means rebuilding.
     */
    private static final boolean DEBUG = false;
    /**
     * Log tag for every Logger call here, taken from the simple class name.
     */
    private static final String CLASSTAG = PackageHandler.class.getSimpleName();


    /**
     * Private so the class is never instantiated; everything is reached through the static
     * methods.
     */
    private PackageHandler() { }

    /**
     * Delegates with no avatar bytes, so the avatar part is chosen from avatarId alone.
     */
    public static BubbleProtocol.AccountCreationRequest buildAccountCreationRequest(String accountName,
                                                                                    String accountPassword,
                                                                                    String accountDisplayName,
                                                                                    int avatarId) {
        return buildAccountCreationRequest(accountName, accountPassword, accountDisplayName, avatarId, null);
    }

    public static BubbleProtocol.AccountCreationRequest buildAccountCreationRequest(String accountName,
                                                                                    String accountPassword,
                                                                                    String accountDisplayName,
                                                                                    byte[] avatarBytes) {
        // Passes 0 as the id so the id branch in the shared builder is skipped: non-null bytes
        // become an avatar upload, and null bytes fall back to AvatarManager.DEFAULT_AVATAR_ID.
        return buildAccountCreationRequest(accountName, accountPassword, accountDisplayName, 0, avatarBytes);
    }


    /**
     * Sets name, password and display name, then attaches one avatar part, picked in this order: a
     * modification with avatarId when it is negative, else an upload when bytes are given, else a
     * modification with the default avatar id.
     */
    private static BubbleProtocol.AccountCreationRequest buildAccountCreationRequest(String accountName,
                                                                                     String accountPassword,
                                                                                     String accountDisplayName,
                                                                                     int avatarId,
                                                                                     byte[] avatarBytes) {
        BubbleProtocol.AccountCreationRequest.Builder accountCreationRequestBuilder =
                BubbleProtocol.AccountCreationRequest.newBuilder()
                        .setAccountName(accountName)
                        .setAccountPassword(accountPassword)
                        .setAccountDisplayName(accountDisplayName);

        if (avatarId < 0) {
            BubbleProtocol.ClientMessage.AvatarModificationRequest.Builder avatarModificationRequestBuilder =
                    BubbleProtocol.ClientMessage.AvatarModificationRequest.newBuilder()
                            .setAvatarId(avatarId);
            accountCreationRequestBuilder.setAvatarModificationRequest(avatarModificationRequestBuilder);
        } else if (avatarBytes != null) {
            // ByteString.copyFrom copies the array, so later changes to avatarBytes by the caller
            // do not alter the request.
            ByteString avatarByteString = ByteString.copyFrom(avatarBytes);
            BubbleProtocol.ClientMessage.AvatarUploadRequest.Builder avatarUploadRequestBuilder =
                    BubbleProtocol.ClientMessage.AvatarUploadRequest.newBuilder()
                            .setAvatar(avatarByteString);
            accountCreationRequestBuilder.setAvatarUploadRequest(avatarUploadRequestBuilder);
        } else { // Default avatar
            BubbleProtocol.ClientMessage.AvatarModificationRequest.Builder avatarModificationRequestBuilder =
                    BubbleProtocol.ClientMessage.AvatarModificationRequest.newBuilder()
                            .setAvatarId(AvatarManager.DEFAULT_AVATAR_ID);
            accountCreationRequestBuilder.setAvatarModificationRequest(avatarModificationRequestBuilder);
        }
        // Generated protobuf setters reject null with NullPointerException, so a null name,
        // password or display name fails at the setter before this build call.
        BubbleProtocol.AccountCreationRequest accountCreationRequest = accountCreationRequestBuilder.build();
        return accountCreationRequest;
    }

    /**
     * Builds the first message of a session: the client version, an optional starting location and
     * one of two login forms picked by loginType.
     */
    public static BubbleProtocol.LoginRequest buildLoginRequest(Session.Type loginType,
                                                                SessionCredentials sessionCredentials,
                                                                String clientVersion, Location initialLocation) {
        BubbleProtocol.LoginRequest.Builder loginRequestBuilder = BubbleProtocol.LoginRequest.newBuilder()
                .setClientVersion(clientVersion);

        // A provider of "?" marks a location as invalid, so such a location is left out exactly
        // like null; every other location check in this class uses the same test.
        if (initialLocation != null && !"?".equals(initialLocation.getProvider())) {
            loginRequestBuilder.setLocation(buildLocation(initialLocation));
        }

        switch (loginType) {
            case ANONYMOUS: {
                // Anonymous logins reuse the credentials' account name as the installation id and
                // send no password.
                BubbleProtocol.LoginRequest.AnonymousLogin.Builder anonymousLoginBuilder =
                        BubbleProtocol.LoginRequest.AnonymousLogin.newBuilder()
                                .setInstallationId(sessionCredentials.getAccountName());
                loginRequestBuilder.setLoginType(BubbleProtocol.LoginRequest.LoginType.ANONYMOUS)
                        .setAnonymousLogin(anonymousLoginBuilder);
            } break;

            case IDENTIFIED: {
                // Identified logins send both account name and password from the stored
                // credentials.
                BubbleProtocol.LoginRequest.IdentifiedLogin.Builder identifiedLoginBuilder =
                        BubbleProtocol.LoginRequest.IdentifiedLogin.newBuilder()
                                .setAccountName(sessionCredentials.getAccountName())
                                .setAccountPassword(sessionCredentials.getAccountPassword());
                loginRequestBuilder.setLoginType(BubbleProtocol.LoginRequest.LoginType.IDENTIFIED)
                        .setIdentifiedLogin(identifiedLoginBuilder);
            } break;

            // Any other session type builds nothing and returns null, before the log line below,
            // so callers must handle a null result.
            default:
                return null;
        }

        // Logs type, account name and version only; the password is not part of the line.
        Logger.d(true, CLASSTAG, "LoginRequest{"
                + loginType + ", " + sessionCredentials.getAccountName() + ", " + clientVersion + "}");

        return loginRequestBuilder.build();
    }

    /**
     * Returns null when the message cannot be completed, for example a public bubble with no
     * usable location, so callers must check the result before sending.
     */
    @Nullable
    public static BubbleProtocol.ClientMessage buildBubbleCreation(int loginId, BubbleCreationRequest bubbleCreationRequest,
                                                                   Location location) {
        // Reads every field up front; range is used only on the public path and the two ids only
        // on the private path.
        String bubbleDisplayName = bubbleCreationRequest.getBubbleName();
        boolean isPrivate = bubbleCreationRequest.isPrivate();
        int range = bubbleCreationRequest.getBubbleRadius();
        String message = bubbleCreationRequest.getMessage();
        int friendshipId = bubbleCreationRequest.getFriendshipId();
        int participationId = bubbleCreationRequest.getParticipationId();

        BubbleProtocol.ClientMessage.BubbleCreation.Builder bubbleCreationEventBuilder =
                BubbleProtocol.ClientMessage.BubbleCreation.newBuilder()
                        .setBubbleDisplayName(bubbleDisplayName)
                        .setMessage(message);
        if (isPrivate) {
            BubbleProtocol.ClientMessage.BubbleCreation.Private.Builder privatePartBuilder =
                    BubbleProtocol.ClientMessage.BubbleCreation.Private.newBuilder();
            // -1 marks a missing id
            if (friendshipId != -1) {
                // Friendship wins when both ids are present: with friendshipId 5 and
                // participationId 9, only friendship 5 is sent and participation 9 is dropped.
                privatePartBuilder.setFriendshipId(friendshipId);
            } else if (participationId != -1) {
                privatePartBuilder.setParticipationId(participationId);
            }
            // The private part is attached only when its builder reports itself complete;
            // otherwise the creation goes on without it and the final check on the whole message
            // decides whether null is returned.
            if (privatePartBuilder.isInitialized()) {
                bubbleCreationEventBuilder.setPrivate(privatePartBuilder);
            }
        } else {
            BubbleProtocol.ClientMessage.BubbleCreation.Public.Builder publicPartBuilder =
                    BubbleProtocol.ClientMessage.BubbleCreation.Public.newBuilder();

            // The public part gets a location only when there is a valid one. Without it, the part
            // is incomplete and no creation is built.
            publicPartBuilder.setRange(range);
            if (location != null && !"?".equals(location.getProvider())) {
                publicPartBuilder.setLocation(buildLocation(location));
            }

            if (publicPartBuilder.isInitialized()) {
                bubbleCreationEventBuilder.setPublic(publicPartBuilder);
            } else {
                // Returning here skips building the client message, so the caller gets null
                // instead of an exception from build().
                return null;
            }
        }

        BubbleProtocol.ClientMessage.Builder clientMessageBuilder = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.BUBBLE_CREATION)
                .setLoginId(loginId)
                .setBubbleCreation(bubbleCreationEventBuilder);

        // Last gate: a required field still unset anywhere in the message tree turns into a null
        // return rather than an UninitializedMessageException from build().
        if (clientMessageBuilder.isInitialized()) {
            return clientMessageBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Wraps chat text for the given bubble, attaching the latest location only when it is valid;
     * build() is called directly here, with no completeness check like the one in bubble creation.
     */
    public static BubbleProtocol.ClientMessage buildMessagePublishing(int loginId, int activeBubbleId,
                                                               String messageContent, Location latestLocation) {
        BubbleProtocol.ClientMessage.MessagePublishing.Builder messagePublishingBuilder =
                BubbleProtocol.ClientMessage.MessagePublishing
                        .newBuilder().setBubbleId(activeBubbleId)
                        .setMessage(messageContent);

        if (latestLocation != null && !"?".equals(latestLocation.getProvider())) {
            messagePublishingBuilder.setLocation(buildLocation(latestLocation));
        }

        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.MESSAGE_PUBLISHING)
                .setLoginId(loginId)
                .setMessagePublishing(messagePublishingBuilder)
                .build();
        return clientMessage;
    }

    /**
     * Carries only the participation id of the target and the sender's login id.
     */
    public static BubbleProtocol.ClientMessage buildFriendshipRequest(int loginId, int participationId) {
        BubbleProtocol.ClientMessage.FriendshipRequest.Builder friendshipRequestBuilder =
                BubbleProtocol.ClientMessage.FriendshipRequest
                        .newBuilder().setParticipationId(participationId);
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.FRIENDSHIP_REQUEST)
                .setLoginId(loginId)
                .setFriendshipRequest(friendshipRequestBuilder).build();
        return clientMessage;
    }

    /**
     * The modification enum is passed through as given; the friendship id selects which friendship
     * it applies to.
     */
    public static BubbleProtocol.ClientMessage buildFriendshipModificationRequest(int loginId, int friendshipId,
                                                                                  BubbleProtocol.ClientMessage
                                                                                          .FriendshipModificationRequest
                                                                                          .Modification modification) {
        BubbleProtocol.ClientMessage.FriendshipModificationRequest.Builder friendshipModificationRequestBuilder =
                BubbleProtocol.ClientMessage.FriendshipModificationRequest
                        .newBuilder().setFriendshipId(friendshipId)
                        .setModification(modification);

        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.FRIENDSHIP_MODIFICATION_REQUEST)
                .setLoginId(loginId)
                .setFriendshipModificationRequest(friendshipModificationRequestBuilder)
                .build();
        return clientMessage;
    }

    /**
     * Asks for one kind of account info; setter order on a protobuf builder does not change the
     * result, so setting the login id last is equivalent.
     */
    public static BubbleProtocol.ClientMessage buildAccountInfoRequest(int loginId, BubbleProtocol.ClientMessage
            .AccountInfoRequest.AccountInfo requestedAccountInfo) {
        BubbleProtocol.ClientMessage.AccountInfoRequest.Builder accountInfoRequestBuilder =
                BubbleProtocol.ClientMessage.AccountInfoRequest.newBuilder()
                        .setAccountInfo(requestedAccountInfo);

        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.ACCOUNT_INFO_REQUEST)
                .setAccountInfoRequest(accountInfoRequestBuilder)
                .setLoginId(loginId).build();
        return clientMessage;
    }

    /**
     * Carries only the requested display name; the change is made by whoever receives the message.
     */
    public static BubbleProtocol.ClientMessage buildDisplayNameModificationRequest(int loginId, String newDisplayName) {
        BubbleProtocol.ClientMessage.DisplayNameModificationRequest.Builder displayNameModificationRequestBuilder =
                BubbleProtocol.ClientMessage.DisplayNameModificationRequest.newBuilder()
                        .setRequestedDisplayName(newDisplayName);

        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.DISPLAY_NAME_MODIFICATION_REQUEST)
                .setLoginId(loginId)
                .setDisplayNameModificationRequest(displayNameModificationRequestBuilder)
                .build();
        return clientMessage;
    }

    /**
     * Carries both the old and the new password in the same message.
     */
    public static BubbleProtocol.ClientMessage buildPasswordModificationRequest(int loginId,
                                                                                String oldPassword,
                                                                                String newPassword) {
        BubbleProtocol.ClientMessage.PasswordModificationRequest.Builder passwordModificationRequestBuilder =
                BubbleProtocol.ClientMessage.PasswordModificationRequest.newBuilder()
                        .setOldPassword(oldPassword)
                        .setNewPassword(newPassword);
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.PASSWORD_MODIFICATION_REQUEST)
                .setLoginId(loginId)
                .setPasswordModificationRequest(passwordModificationRequestBuilder)
                .build();
        return clientMessage;
    }

    public static BubbleProtocol.ClientMessage buildAvatarUploadRequest(int loginId, byte[] newAvatar) {
        // The array is copied into a ByteString, so the caller may reuse or clear it once this
        // returns.
        ByteString avatarByteString = ByteString.copyFrom(newAvatar);

        BubbleProtocol.ClientMessage.AvatarUploadRequest.Builder avatarUploadRequestBuilder =
                BubbleProtocol.ClientMessage.AvatarUploadRequest.newBuilder()
                        .setAvatar(avatarByteString);

        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.AVATAR_UPLOAD_REQUEST)
                .setLoginId(loginId)
                .setAvatarUploadRequest(avatarUploadRequestBuilder)
                .build();
        return clientMessage;
    }

    /**
     * Selects one of the predefined avatars by id instead of uploading image bytes.
     */
    public static BubbleProtocol.ClientMessage buildAvatarModificationRequest(int loginId, int newAvatarId) {
        BubbleProtocol.ClientMessage.AvatarModificationRequest.Builder avatarModificationRequestBuilder =
                BubbleProtocol.ClientMessage.AvatarModificationRequest.newBuilder()
                        .setAvatarId(newAvatarId);

        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.AVATAR_MODIFICATION_REQUEST)
                .setLoginId(loginId)
                .setAvatarModificationRequest(avatarModificationRequestBuilder)
                .build();

        return clientMessage;
    }

    /**
     * Visits every entry of the map: FRIEND sets the share-with-friends flag and other groups
     * leave the request unchanged. With an empty map the request goes out with no flag set.
     */
    public static BubbleProtocol.ClientMessage buildLocationSharingModificationRequest(int loginId,
                                                                                       Map<LocationSharingModificationRequest.Group, Boolean> locationSharingModifications) {
        BubbleProtocol.ClientMessage.LocationSharingModificationRequest.Builder locationSharingModificationRequestBuilder =
                BubbleProtocol.ClientMessage.LocationSharingModificationRequest.newBuilder();
        for (Map.Entry<LocationSharingModificationRequest.Group, Boolean> mod : locationSharingModifications.entrySet()) {
            switch (mod.getKey()) {
                case FRIEND: {
                    // getValue() is unboxed here, so a null Boolean for FRIEND throws
                    // NullPointerException.
                    locationSharingModificationRequestBuilder.setShareWithFriends(mod.getValue());
                }
                break;
                // TODO Other cases
                default:
                    break;
            }
        }
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.LOCATION_SHARING_MODIFICATION_REQUEST)
                .setLoginId(loginId)
                .setLocationSharingModificationRequest(locationSharingModificationRequestBuilder)
                .build();
        return clientMessage;
    }


    /**
     * Carries nothing but an optional location; with a null or "?" location the pong goes out with
     * an empty body apart from type and login id.
     */
    public static BubbleProtocol.ClientMessage buildPong(int loginId, Location latestLocation) {
        BubbleProtocol.ClientMessage.Pong.Builder pongBuilder = BubbleProtocol.ClientMessage.Pong.newBuilder();
        if (latestLocation != null && !"?".equals(latestLocation.getProvider())) {
            pongBuilder.setLocation(buildLocation(latestLocation));
        }
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.PONG)
                .setLoginId(loginId)
                .setPong(pongBuilder).build();
        return clientMessage;
    }

    /**
     * Same shape as the pong: only an optional valid location alongside the type and login id.
     */
    public static BubbleProtocol.ClientMessage buildSleepNotification(int loginId, Location latestLocation) {
        BubbleProtocol.ClientMessage.SleepNotification.Builder sleepNotificationBuilder =
                BubbleProtocol.ClientMessage.SleepNotification.newBuilder();
        if (latestLocation != null && !"?".equals(latestLocation.getProvider())) {
            sleepNotificationBuilder.setLocation(buildLocation(latestLocation));
        }
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.SLEEP_NOTIFICATION)
                .setLoginId(loginId)
                .setSleepNotification(sleepNotificationBuilder).build();
        return clientMessage;
    }

    /**
     * Passes the three latest ids through as given, with no range or ordering check.
     */
    public static BubbleProtocol.ClientMessage buildUpdateRequest(int loginId, int latestMessageId,
                                                                  int latestActiveBubbleId, int latestPoppedBubbleId) {
        BubbleProtocol.ClientMessage.UpdateRequest.Builder updateRequestBuilder =
                BubbleProtocol.ClientMessage.UpdateRequest.newBuilder()
                        .setLastMessageId(latestMessageId)
                        .setLastActiveBubbleId(latestActiveBubbleId)
                        .setLastPoppedBubbleId(latestPoppedBubbleId);

        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.UPDATE_REQUEST)
                .setLoginId(loginId)
                .setUpdateRequest(updateRequestBuilder).build();
        return clientMessage;
    }

    /**
     * Requests one avatar's image by id; the id is passed through unchanged.
     */
    public static BubbleProtocol.ClientMessage buildAvatarDownloadRequest(int loginId, int pictureId) {
        BubbleProtocol.ClientMessage.AvatarDownloadRequest.Builder avatarRequestBuilder =
                BubbleProtocol.ClientMessage.AvatarDownloadRequest.newBuilder().setAvatarId(pictureId);
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.AVATAR_DOWNLOAD_REQUEST)
                .setLoginId(loginId)
                .setAvatarDownloadRequest(avatarRequestBuilder).build();
        return clientMessage;
    }

    /**
     * Pairs the bubble id with the earliest message id the caller already holds for that bubble.
     */
    public static BubbleProtocol.ClientMessage buildEarlierMessagesRequest(int loginId, int bubbleId, int earliestPresentMessageId) {
        BubbleProtocol.ClientMessage.EarlierMessagesRequest.Builder earlierMessagesRequestBuilder =
                BubbleProtocol.ClientMessage.EarlierMessagesRequest.newBuilder()
                        .setBubbleId(bubbleId)
                        .setEarliestMessageId(earliestPresentMessageId);
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.EARLIER_MESSAGES_REQUEST)
                .setLoginId(loginId)
                .setEarlierMessagesRequest(earlierMessagesRequestBuilder).build();
        return clientMessage;
    }

    /**
     * Carries only the friendship id whose location is wanted.
     */
    public static BubbleProtocol.ClientMessage buildFriendLocationRequest(int loginId, int friendshipId) {
        BubbleProtocol.ClientMessage.FriendLocationRequest.Builder friendLocationRequestBuilder =
                BubbleProtocol.ClientMessage.FriendLocationRequest.newBuilder().setFriendshipId(friendshipId);
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.FRIEND_LOCATION_REQUEST)
                .setLoginId(loginId)
                .setFriendLocationRequest(friendLocationRequestBuilder).build();
        return clientMessage;
    }

    /**
     * Needs no payload: the message type and login id are all it carries.
     */
    public static BubbleProtocol.ClientMessage buildLogoutRequest(int loginId) {
        BubbleProtocol.ClientMessage clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                .setMessageType(BubbleProtocol.ClientMessage.MessageType.LOGOUT_REQUEST)
                .setLoginId(loginId).build();
        return clientMessage;
    }

    /**
     * Returns null for a developer-requested report that has no user comment; otherwise builds a
     * Report whose type comes from the custom data and whose pairs come from the configured report
     * fields.
     */
    public static BubbleProtocol.ClientMessage buildReport(int loginId, CrashReportData report) {
        BubbleProtocol.ClientMessage clientMessage;

        // True if it's a developer request. Check if there's a user comment if it's the case
        // Don't send the report if neither exception nor user comment
        boolean requestedByDeveloper = isRequestedByDeveloper(report);
        // Reports not requested by a developer are always sent, whether or not they carry a
        // comment.
        if (requestedByDeveloper && !hasUserComment(report)) {
            Logger.d(DEBUG && false, CLASSTAG, "Exception is Null and no user comment");
            clientMessage = null;
        } else {
            // Decided from the custom data text before any field is copied; CRASH_REPORT is the
            // fallback.
            BubbleProtocol.ClientMessage.Report.ReportType reportType = getReportTypeFromCrashReportData(report);

            BubbleProtocol.ClientMessage.Report.Builder reportBuilder = BubbleProtocol.ClientMessage.Report.newBuilder()
                    .setReportType(reportType);

            // Retrieving fields to respect the report type
            ReportField[] customFields = ACRA.getConfig().customReportContent();
            ReportField[] reportFields;

            // Fall back to the protocol's fields when no custom report content is configured
            if (customFields.length == 0) {
                // With an empty custom list from the ACRA config, the protocol's own field list
                // decides what is sent.
                reportFields = BubbleProtocolSender.BUBBLE_PROTOCOL_REPORT_FIELDS;
            } else {
                reportFields = customFields;
            }

            report.getProperty(ReportField.CUSTOM_DATA);
            // Matching the ReportFields to the ReportPairData fields
            for (ReportField reportField : reportFields) {
                try {
                    // Fields the report never collected are skipped, so only present values become
                    // pairs.
                    if (report.get(reportField) != null) {
                        BubbleProtocol.ReportDataPair.Builder reportDataPairBuilder =
                                BubbleProtocol.ReportDataPair.newBuilder();
                        Logger.d(DEBUG && false, CLASSTAG, "Setting Key and Value for field " + reportField.name());
                        // The protocol key is looked up by the field's enum name, so every field
                        // in reportFields needs a Key constant with the same name, such as
                        // STACK_TRACE; Key.valueOf throws IllegalArgumentException otherwise.
                        reportDataPairBuilder.setKey(BubbleProtocol.ReportDataPair.Key.valueOf(reportField.name()));
                        reportDataPairBuilder.setValue(report.get(reportField));
                        // Adding a builder builds the pair; if that fails on a missing required
                        // part, the catch below drops just this field and the loop continues with
                        // the rest.
                        reportBuilder.addReportDataPair(reportDataPairBuilder);
                    }
                } catch (UninitializedMessageException e) {
                    /** Excluding field */
                }
            }
            // The login id ties the report to the current session like every other client message.
            clientMessage = BubbleProtocol.ClientMessage.newBuilder()
                    .setMessageType(BubbleProtocol.ClientMessage.MessageType.REPORT)
                    .setLoginId(loginId).setReport(reportBuilder).build();
        }
        return clientMessage;
    }

    /**
     * Writes the header first, then the message bytes. A 300-byte message gives header 00 00 01 2C
     * followed by its 300 bytes, 304 in all; an empty message gets the all-zero header, which
     * unpackHeader reads back as a body of length 0.
     */
    public static byte[] serializeMessageWithHeader(Message message) {
        Logger.d(DEBUG && false, CLASSTAG, "Initialized : " + message.isInitialized() + ". Size : " + message.getSerializedSize());
        byte[] messageBytes = message.toByteArray();
        byte[] headerBytes = packHeader(messageBytes.length);
        return Utilities.concatenateByteArrays(headerBytes, messageBytes);
    }

    /**
     * Copies latitude, longitude and fix time every time, and altitude, accuracy, bearing and
     * speed only when the Location reports having them, so missing values stay unset instead of
     * being sent as zero. Returns null for a null or "?" location; every caller runs the same
     * check before calling.
     */
    private static BubbleProtocol.Location.Builder buildLocation(Location location) {
        Logger.i(DEBUG && false, CLASSTAG, "Building LocationMessage");
        BubbleProtocol.Location.Builder locationBuilder = BubbleProtocol.Location.newBuilder();
        if (location != null && !"?".equals(location.getProvider())) {
            locationBuilder.setLatitude(location.getLatitude())
                    .setLongitude(location.getLongitude())
                    .setTimestamp(location.getTime());

            if (location.hasAltitude()) {
                locationBuilder.setAltitude(location.getAltitude());
            }
            if (location.hasAccuracy()) {
                locationBuilder.setAccuracy(location.getAccuracy());
            }
            if (location.hasBearing()) {
                locationBuilder.setBearing(location.getBearing());
            }
            if (location.hasSpeed()) {
                locationBuilder.setSpeed(location.getSpeed());
            }
        } else {
            // Return null if location is flagged as invalid
            locationBuilder = null;
        }
        return locationBuilder;
    }


    /**
     * Encodes the size as a four-byte int in ByteBuffer's default big-endian order; sizes of zero
     * or below get the empty header instead.
     */
    private static byte[] packHeader(int messageSize) {
        byte[] byteHeader;
        if (messageSize > Integer.MAX_VALUE || messageSize <= 0) {
            byteHeader = packEmptyHeader();
        } else {
            ByteBuffer header = ByteBuffer.allocate(4).putInt(messageSize);
            byteHeader = header.array();
        }
        return byteHeader;
    }

    /**
     * Four zero bytes, which unpackHeader reads back as size 0; public, so other code can send an
     * empty frame without using packHeader.
     */
    public static byte[] packEmptyHeader() {
        return new byte[]{0x0, 0x0, 0x0, 0x0};
    }

    /** This method does NOT return 0 if messageSize is -1 **/
    public static int unpackHeader(byte[] messageHeader) {
        // Any array that is not exactly four bytes long yields 0. Otherwise the bytes are read
        // big-endian: 00 00 01 2C gives 300, and a header with the top bit set gives a negative
        // size.
        int messageSize = 0;
        if (messageHeader.length == 4) {
            ByteBuffer headerBuffer = ByteBuffer.wrap(messageHeader);
            messageSize = headerBuffer.getInt();
        }
        return messageSize;
    }

    /**
     * Expects the body only, without the four-byte header; on malformed bytes or missing required
     * fields the stack trace is printed and null is returned, so callers must check for null.
     */
    public static BubbleProtocol.ServerMessage unpackServerMessage(byte[] messageData) {
        BubbleProtocol.ServerMessage serverMessage = null;
        try {
            serverMessage = BubbleProtocol.ServerMessage.parseFrom(messageData);
        } catch (InvalidProtocolBufferException e) {
            e.getMessage();
            e.printStackTrace();
        } catch (UninitializedMessageException e) {
            e.getMessage();
            e.printStackTrace();
        }
        return serverMessage;
    }

    /**
     * mergeFrom parses the bytes into a fresh builder and build() then checks required fields;
     * either failure prints the stack trace and returns null.
     */
    public static BubbleProtocol.AccountCreationConfirmation unpackAccountCreationConfirmation(byte[] accountCreationConfirmationByteArray) {
        BubbleProtocol.AccountCreationConfirmation accountCreationConfirmation = null;
        try {
            accountCreationConfirmation = BubbleProtocol.AccountCreationConfirmation.newBuilder()
                    .mergeFrom(accountCreationConfirmationByteArray)
                    .build();
        } catch (InvalidProtocolBufferException e) {
            e.getMessage();
            e.printStackTrace();
        } catch (UninitializedMessageException e) {
            e.getMessage();
            e.printStackTrace();
        }

        return accountCreationConfirmation;
    }

    /**
     * Searches the custom data text for the report-type key and a value constant joined by " = ".
     * Bug report is tested first, so text holding both markers gives BUG_REPORT, and text with
     * neither gives CRASH_REPORT.
     */
    private static BubbleProtocol.ClientMessage.Report.ReportType getReportTypeFromCrashReportData(CrashReportData report) {
        String customData = report.getProperty(ReportField.CUSTOM_DATA);
        BubbleProtocol.ClientMessage.Report.ReportType reportType = BubbleProtocol.ClientMessage.Report.ReportType.CRASH_REPORT;
        if (customData.contains(BubbleProtocolSender.CustomData.REPORT_TYPE + " = " + BubbleProtocolSender.CustomData.BUG_REPORT)) {
            reportType = BubbleProtocol.ClientMessage.Report.ReportType.BUG_REPORT;
        } else if (customData.contains(BubbleProtocolSender.CustomData.REPORT_TYPE + " = " + BubbleProtocolSender.CustomData.FEATURE_REQUEST)) {
            reportType = BubbleProtocol.ClientMessage.Report.ReportType.FEATURE_REQUEST;
        }
        return reportType;
    }

    /**
     * True when the custom data holds the user-comment key followed by " = ", whatever follows it,
     * even an empty value.
     */
    private static boolean hasUserComment(CrashReportData report) {
        String customData = report.getProperty(ReportField.CUSTOM_DATA);
        return customData.contains(BubbleProtocolSender.CustomData.USER_COMMENT + " = ");
    }

    /**
     * A report counts as developer-requested when its stack trace contains the NULL_EXCEPTION
     * marker from BubbleProtocolSender; any other stack trace gives false.
     */
    private static boolean isRequestedByDeveloper(CrashReportData report) {
        boolean requestedByDeveloper = false;
        String stackTrace = report.getProperty(ReportField.STACK_TRACE);
        // True if it's a developer request. Check if there's a user comment if it's the case
        if (stackTrace.contains(BubbleProtocolSender.NULL_EXCEPTION)) {
            requestedByDeveloper = true;
        }
        return requestedByDeveloper;
    }
}
