/*
 * Carries the participation id a friendship is asked for, tagged FRIENDSHIP, and defines
 * DenialMotive, a set of denial reasons that can be written to and read from a Parcel.
 */
package com.solmelor.bubblechat.request;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendshipRequest extends ClientRequest {
    
    private final int mParticipationId;
    
    protected FriendshipRequest(int participationId) {
        super(Type.FRIENDSHIP);
        mParticipationId = participationId;
    }
    
    public static ClientRequest newFriendshipRequest(int participationId) {
        return new FriendshipRequest(participationId);
    }
    
    public int getParticipationId() {
        return mParticipationId;
    }
    
    /**
     * Parceled by ordinal: writeToParcel stores ordinal() and createFromParcel indexes values(),
     * so writer and reader must share the same constant order. Reordering or inserting constants
     * changes what a stored int means, and an int outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public enum DenialMotive implements Parcelable {
        
        PENDING_INVITATION,
        CURRENTLY_ACTIVE,
        ALREADY_REFUSED,
        SELF;
        
        public static final Parcelable.Creator<DenialMotive> CREATOR = new Parcelable.Creator<DenialMotive>() {

            @Override
            public DenialMotive createFromParcel(Parcel source) {
                return DenialMotive.values()[source.readInt()];
            }

            @Override
            public DenialMotive[] newArray(int size) {
                return new DenialMotive[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
        
    }
}
