/*
 * Base type of every client request, holding only its Type tag, plus static factories that build
 * each request kind. Most factories forward to the matching subclass's own factory, which holds
 * that kind's payload; bubble listing and message listing carry no data and are bare ClientRequest
 * instances. getRequestType exposes the tag that tells the kinds apart.
 */
package com.solmelor.bubblechat.request;

import android.util.Pair;

import com.solmelor.bubblechat.content.BubbleHolder;

public class ClientRequest {
    
    private final Type mType;
    
    /**
     * Protected, so only subclasses and code in this package create requests; the type stays fixed
     * for the object's lifetime.
     */
    protected ClientRequest(Type type) {
        mType = type;
    }
    
    /**
     * bubbleRange becomes the radius of a public bubble.
     */
    public static ClientRequest newPublicBubble(String bubbleName,
            int bubbleRange, String message) {
        return BubbleCreationRequest.newPublicBubbleRequest(bubbleName, bubbleRange, message);
    }
    
    public static ClientRequest newPrivateBubbleWithParticipant(String bubbleName,
            String bubbleMessage, int participationId) {
        return BubbleCreationRequest.newPrivateBubbleWithParticipantRequest(bubbleName, bubbleMessage, participationId);
    }
    
    public static ClientRequest newPrivateBubbleWithFriend(String bubbleName,
            String bubbleMessage, int friendshipId) {
        return BubbleCreationRequest.newPrivateBubbleWithFriendRequest(bubbleName, bubbleMessage, friendshipId);
    }
    
    public static ClientRequest newMessagePublishing(int bubbleId, String bubbleName,
            String message) {
        return MessagePublishingRequest.newMessagePublishingRequest(bubbleId, bubbleName, message);
    }
    
    /**
     * No payload: the type tag alone identifies this request.
     */
    public static ClientRequest newBubbleListing() {
        return new ClientRequest(Type.BUBBLE_LISTING);
    }
    
    public static ClientRequest newMessageListing() {
        return new ClientRequest(Type.MESSAGE_LISTING);
    }

    public static ClientRequest newAccountInfo(AccountInfoRequest.Info info) {
        return AccountInfoRequest.newAccountInfoRequest(info);
    }
    
    public static ClientRequest newDisplayNameModification(String requestDisplayName) {
        return DisplayNameModificationRequest.newDisplayNameModificationRequest(requestDisplayName);
    }

    public static ClientRequest newAvatarUpload(byte[] avatarBytes) {
        return AvatarUploadRequest.newAvatarUploadRequest(avatarBytes);
    }

    public static ClientRequest newPasswordModification(String oldPassword, String newPassword) {
        return PasswordModificationRequest.newPasswordModificationRequest(oldPassword, newPassword);
    }
    
    public static ClientRequest newBubbleViewUpdate(BubbleHolder bubbleHolder,
            BubbleViewUpdateRequest.UpdateType updateType) {
        return BubbleViewUpdateRequest.newBubbleViewUpdateRequest(bubbleHolder, updateType);
    }

    public static ClientRequest newAvatarDownload(int avatarId) {
        return AvatarDownloadRequest.newAvatarDownloadRequest(avatarId);
    }

    /**
     * Propagates IllegalArgumentException from AvatarModificationRequest for any id that is zero
     * or positive.
     */
    public static ClientRequest newAvatarModification(int avatarId) throws IllegalArgumentException {
        return AvatarModificationRequest.newAvatarModificationRequest(avatarId);
    }

    public static ClientRequest newFriendship(int participationId) {
        return FriendshipRequest.newFriendshipRequest(participationId);
    }
    
    public static ClientRequest newFriendshipModification(int friendshipId,
            FriendshipModificationRequest.Modification modification) {
        return FriendshipModificationRequest.newFriendshipModificationRequest(friendshipId, modification);
    }
    
    public static ClientRequest newFriendLocation(int friendshipId) {
        return FriendLocationRequest.newFriendLocationRequest(friendshipId);
    }
    
    /**
     * Each pair sets one group's sharing flag; if a group appears twice the later pair wins, since
     * the subclass stores them in a map.
     */
    public static ClientRequest newLocationSharingModification(
            Pair<LocationSharingModificationRequest.Group, Boolean>... modifications) {
        
        return LocationSharingModificationRequest.newLocationSharingModificationRequest(modifications);
    }
    
    public Type getRequestType() {
        return mType;
    }
    
    /**
     * One tag per request kind; each subclass passes its fixed value to the constructor, and among
     * the factories here only BUBBLE_LISTING and MESSAGE_LISTING produce a bare ClientRequest.
     */
    public enum Type {
        BUBBLE_LISTING,
        MESSAGE_LISTING,
        BUBBLE_VIEW_UPDATE,
        BUBBLE_CREATION,
        MESSAGE_PUBLISHING,
        FRIENDSHIP,
        FRIENDSHIP_MODIFICATION,
        FRIEND_LOCATION_REQUEST,
        ACCOUNT_INFO,
        DISPLAY_NAME_MODIFICATION,
        PASSWORD_MODIFICATION,
        AVATAR_DOWNLOAD,
        AVATAR_UPLOAD,
        AVATAR_MODIFICATION,
        LOCATION_SHARING_MODIFICATION,
    }
}
