/*
 * Carries a message to post to a bubble identified by both id and name, tagged MESSAGE_PUBLISHING;
 * all three values are stored exactly as given, and instances come only from the static factory.
 */
package com.solmelor.bubblechat.request;

public class MessagePublishingRequest extends ClientRequest {
    
    private final String message;
    private final String bubbleName;
    private final int bubbleId;
    
    /**
     * Argument order bubbleId, bubbleName, message matches the factory and
     * ClientRequest.newMessagePublishing.
     */
    private MessagePublishingRequest(int bubbleId, String bubbleName, String message) {
        super(Type.MESSAGE_PUBLISHING);
        this.bubbleId = bubbleId;
        this.bubbleName = bubbleName;
        this.message = message;
    }
    
    public static MessagePublishingRequest newMessagePublishingRequest(int bubbleId,
            String bubbleName, String message) {
        return new MessagePublishingRequest(bubbleId, bubbleName, message);
    }
    
    public int getBubbleId() {
        return bubbleId;
    }
    
    public String getBubbleName() {
        return bubbleName;
    }
    
    public String getMessage() {
        return message;
    }
    
}
