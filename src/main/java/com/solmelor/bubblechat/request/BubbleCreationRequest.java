/*
 * Describes a bubble to create, tagged BUBBLE_CREATION: either public with a radius, or private
 * with one partner given by participation id or by friendship id. The three factories fill unused
 * fields with fixed markers: a private bubble has radius 0 and -1 for whichever partner id it does
 * not use, while a public bubble has -1 for both ids.
 */
package com.solmelor.bubblechat.request;

public class BubbleCreationRequest extends ClientRequest {
    
    private final String mBubbleName;
    private final boolean mIsPrivate;
    private final int mRadius;
    private final String mInitialMessage;
    private final int mFriendshipId;
    private final int mParticipationId;
    
    /**
     * participationId comes before friendshipId in this parameter list; the factories rely on that
     * order, so swapping arguments would silently exchange the two ids.
     */
    private BubbleCreationRequest(String bubbleName, boolean isPrivate, int bubbleRange,
            String message, int participationId, int friendshipId) {
        super(Type.BUBBLE_CREATION);
        mBubbleName = bubbleName;
        mIsPrivate = isPrivate;
        mRadius = bubbleRange;
        mInitialMessage = message;
        mFriendshipId = friendshipId;
        mParticipationId = participationId;
    }
    
    public static BubbleCreationRequest newPublicBubbleRequest(String bubbleName,
            int bubbleRadius, String message) {
        return new BubbleCreationRequest(bubbleName, false, bubbleRadius, message, -1, -1);
    }
    
    public static BubbleCreationRequest newPrivateBubbleWithParticipantRequest(String bubbleName,
            String bubbleMessage, int participationId) {
        // Example: a call with id 42 yields private true, radius 0, participationId 42 and
        // friendshipId -1.
        return new BubbleCreationRequest(bubbleName, true, 0, bubbleMessage, participationId, -1);
    }
    
    public static BubbleCreationRequest newPrivateBubbleWithFriendRequest(String bubbleName,
            String bubbleMessage, int friendshipId) {
        return new BubbleCreationRequest(bubbleName, true, 0, bubbleMessage, -1, friendshipId);
    }
    
    public String getBubbleName() {
        return mBubbleName;
    }
    
    public boolean isPrivate() {
        return mIsPrivate;
    }
    
    public int getBubbleRadius() {
        return mRadius;
    }
    
    public String getMessage() {
        return mInitialMessage;
    }
    
    public int getFriendshipId() {
        return mFriendshipId;
    }
    
    public int getParticipationId() {
        return mParticipationId;
    }

}
