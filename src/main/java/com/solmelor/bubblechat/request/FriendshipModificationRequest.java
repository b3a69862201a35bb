/*
 * Pairs one friendship id with one action from Modification under the FRIENDSHIP_MODIFICATION tag,
 * so a single request changes one friendship in one way.
 */
package com.solmelor.bubblechat.request;

public class FriendshipModificationRequest extends ClientRequest {
    
    private final int mFriendshipId;
    private final Modification mModification;
    
    protected FriendshipModificationRequest(int friendshipId,
            Modification modification) {
        super(Type.FRIENDSHIP_MODIFICATION);
        mFriendshipId = friendshipId;
        mModification = modification;
    }
    
    public static ClientRequest newFriendshipModificationRequest(int friendshipId,
            Modification modification) {
        return new FriendshipModificationRequest(friendshipId, modification);
    }
    
    public int getFriendshipId() {
        return mFriendshipId;
    }
    
    public Modification getModification() {
        return mModification;
    }
    
    /**
     * Four possible actions; nothing here checks that an action fits the friendship's current
     * state.
     */
    public enum Modification {
        
        ACCEPT,
        REFUSE,
        CANCEL,
        REMOVE,
        
    }
}
