/*
 * Represents one friendship as a contact. The friendship id, status, display name and avatar are
 * fixed at construction, while the online flag and a FriendLocation hold the friend's presence and
 * position. Instances come from the protocol's friend record through newFromFriend, or from a
 * Parcel through CREATOR. setLocation later copies a new fix into the same FriendLocation object
 * rather than replacing it. Sorting is offered by id (the natural order), by name, or by status,
 * online-ness and name, while equality and hashing cover the base contact plus every field except
 * the location.
 */
package com.solmelor.bubblechat.content;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.Logger;

import java.util.Comparator;

public final class FriendContact extends BaseContact implements Comparable<FriendContact>, Parcelable {
    private static final String CLASSTAG = FriendContact.class.getSimpleName();

    /**
     * Each comparator returns 0 when either argument is null, so a null compares as equal to
     * anything instead of throwing.
     */
    public static class Comparators {
        public static Comparator<FriendContact> ID = new Comparator<FriendContact>() {
            @Override
            public int compare(FriendContact fc1, FriendContact fc2) {
                final int c;
                if (fc1 == null || fc2 == null) {
                    c = 0;
                } else {
                    // Ascending by friendship id; for example ids 3 and 7 give -4, so id 3 sorts
                    // first.
                    c = fc1.mFriendshipId - fc2.mFriendshipId;
                }
                return c;
            }
        };

        public static Comparator<FriendContact> DISPLAY_NAME = new Comparator<FriendContact>() {
            @Override
            public int compare(FriendContact fc1, FriendContact fc2) {
                final int c;
                if (fc1 == null || fc2 == null) {
                    c = 0;
                } else {
                    // Requires a non-null display name on fc1; String.compareTo is case-sensitive,
                    // so "bob" sorts after "Zoe".
                    c = fc1.mDisplayName.compareTo(fc2.mDisplayName);
                }
                return c;
            }
        };

        /**
         * Status order follows the enum's declaration order, so INBOUND sorts before ACTIVE before
         * OUTBOUND; for example an ACTIVE online "Zed" against an ACTIVE offline "Amy" yields -1,
         * so Zed precedes Amy whatever their names.
         */
        public static Comparator<FriendContact> STATUS_THEN_DISPLAY_NAME = new Comparator<FriendContact>() {
            @Override
            public int compare(FriendContact fc1, FriendContact fc2) {
                // non-null friends, sorted by status, then online-ness, then display name.
                int c = 0;
                if (fc1 != null && fc2 != null) {
                    c = fc1.mFriendshipStatus.compareTo(fc2.mFriendshipStatus);
                    if (c == 0) {
                        // If same status, then if active, sort online before offline.
                        if (fc1.mFriendshipStatus == FriendshipStatus.ACTIVE) {
                            if (fc1.mIsOnline != fc2.mIsOnline) {
                                c = fc1.mIsOnline? -1 : 1;
                            }
                            // If same online-ness, then by name.
                            if (c == 0) {
                                c = fc1.mDisplayName.compareTo(fc2.mDisplayName);
                            }
                        } else {
                            // If pending or requested, name.
                            c = fc1.mDisplayName.compareTo(fc2.mDisplayName);
                        }
                    }
                }
                return c;
            }
        };
    }

    /**
     * Each overload defaults what it omits (isOnline false, location null) and ends in the private
     * constructor with ContactType.FRIEND.
     */
    FriendContact(int id, FriendshipStatus status, String displayName, int avatarId) {
        this(id, status, displayName, avatarId, false);
    }

    FriendContact(int id, FriendshipStatus status, String displayName, int avatarId, boolean isOnline) {
        this(id, status, displayName, avatarId, isOnline, null);
    }

    FriendContact(int id, FriendshipStatus status, String displayName, int avatarId, boolean isOnline, Location location) {
        this(Contact.ContactType.FRIEND, id, status, displayName, avatarId, isOnline, location);
    }

    private FriendContact(Contact.ContactType type, int id, FriendshipStatus status, String displayName, int avatarId, boolean isOnline, Location location) {
        super(type);
        mFriendshipId = id;
        mFriendshipStatus = status;
        mDisplayName = displayName;
        mAvatarId = avatarId;
        mIsOnline = isOnline;
        // An offline friend's location is tagged OFFLINE from the start, an online one starts as
        // OK, and a null location becomes a placeholder that reports no fix.
        if (mIsOnline) {
            mLocation = new FriendLocation(mFriendshipId, location);
        } else {
            mLocation = new FriendLocation(mFriendshipId, location, FriendLocation.Status.OFFLINE);

        }
    }

    private final int mFriendshipId;
    private final FriendshipStatus mFriendshipStatus;
    private final String mDisplayName;
    private final int mAvatarId;
    private boolean mIsOnline;
    private FriendLocation mLocation;

    @Override
    public int getId() {return mFriendshipId;}

    public FriendshipStatus getFriendshipStatus() {return mFriendshipStatus;}

    public String getDisplayName() {return mDisplayName;}

    public int getAvatarId() {return mAvatarId;}

    @Override
    public boolean isOnline() {return mIsOnline;}

    /**
     * Delegates to FriendLocation, which reports false while it holds the placeholder provider.
     */
    @Override
    public boolean hasLocation() { return mLocation.hasLocation();}

    @Override
    public ContactLocation getLocation() {return mLocation;}

    /**
     * @param location to update current instance with, otherwise null. */
    public void setLocation(FriendLocation location) throws IllegalArgumentException{
        // A null argument leaves the current location untouched; a non-null one is copied into the
        // existing FriendLocation, which throws IllegalArgumentException if the friendship ids
        // differ.
        if (location != null) {
            mLocation.set(location);
        }
    }

    /**
     * Returns null both for a null argument, since casting null succeeds, and for a contact of
     * another class, the latter after logging the failed cast.
     */
    @Nullable
    public static FriendContact castFrom(Contact contact) {
        FriendContact fc;
        try {
            fc = (FriendContact)contact;
        } catch (ClassCastException cce) {
            Logger.w(true, CLASSTAG, cce);
            fc = null;
        }
        return fc;
    }

    /**
     * Maps the protocol's friendship status onto the local enum; any other status yields null, so
     * callers must check. The contact starts with the placeholder location.
     */
    public static FriendContact newFromFriend(BubbleProtocol.Friend friend){
        final FriendContact fc;
        switch (friend.getFriendshipStatus()) {
            case ACTIVE:
                fc = new FriendContact(friend.getFriendshipId(),
                        FriendshipStatus.ACTIVE,
                        friend.getDisplayName(),
                        friend.getAvatarId(),
                        friend.getOnline());
                break;
            case INBOUND:
                fc = new FriendContact(friend.getFriendshipId(),
                        FriendshipStatus.INBOUND,
                        friend.getDisplayName(),
                        friend.getAvatarId(),
                        friend.getOnline());
                break;
            case OUTBOUND:
                fc = new FriendContact(friend.getFriendshipId(),
                        FriendshipStatus.OUTBOUND,
                        friend.getDisplayName(),
                        friend.getAvatarId(),
                        friend.getOnline());
                break;
            default:
               fc = null;
        }
        return fc;
    }

    public String getDisplayableString() {
        return mDisplayName;
    }

    @Override
    public String toString() {
        return "FriendContact [mDisplayName=" + mDisplayName + "]";
    }

    @Override
    public int hashCode() {
        // Mixes the base-contact hash with every field except the location, so a location update
        // leaves the hash unchanged; 1231 and 1237 are the values Boolean.hashCode uses for true
        // and false.
        final int prime = 92821;
        int result = super.hashCode();
        result = prime * result + mAvatarId;
        result = prime * result + ((mDisplayName == null)? 0 : mDisplayName.hashCode());
        result = prime * result + mFriendshipId;
        result = prime * result + ((mFriendshipStatus == null)? 0 : mFriendshipStatus.hashCode());
        result = prime * result + ((mIsOnline)? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Starts as equal and turns false at the first mismatch; the base-class check runs before
        // the type check.
        boolean e = true;
        if (this == obj) {
            /* identity */
        } else if (!super.equals(obj)) {
            e = false;
        } else if (!(obj instanceof FriendContact)) {
            e = false;
        } else {
            FriendContact other = (FriendContact)obj;
            if (mAvatarId != other.mAvatarId) {
                e = false;
            } else if (mDisplayName == null) {
                if (other.mDisplayName != null) return false;
            } else if (!mDisplayName.equals(other.mDisplayName)
                    ) return false;
            if (mFriendshipId != other.mFriendshipId) {
                e = false;
            } else if (
                    mFriendshipStatus != other.mFriendshipStatus) {
                e = false;
            } else if (mIsOnline != other.mIsOnline) {
                e = false;
            }
        }
        return e;
    }

    @Override
    public int compareTo(FriendContact another) {
        // Natural ordering is by friendship id; a null argument compares as equal instead of
        // throwing.
        return another == null? 0 : Comparators.ID.compare(this, another);
    }

    public static final Creator<FriendContact> CREATOR = new Creator<FriendContact>() {
        @Override
        public FriendContact createFromParcel(Parcel source) {
            return new FriendContact(source);
        }

        @Override
        public FriendContact[] newArray(int size) {
            return new FriendContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel reads values back by position, so this write order must match the Parcel
        // constructor exactly.
        super.writeToParcel(dest, flags);
        dest.writeInt(mFriendshipId);
        dest.writeParcelable(mFriendshipStatus, 0);
        dest.writeString(mDisplayName);
        dest.writeInt(mAvatarId);
        dest.writeByte((byte) (mIsOnline? 1 : 0));
        dest.writeParcelable(mLocation, 0);
    }

    private FriendContact(Parcel source) {
        super(source);
        mFriendshipId = source.readInt();
        // Reads status and location with this class's loader so that their CREATOR fields can be
        // found.
        mFriendshipStatus = source.readParcelable(getClass().getClassLoader());
        mDisplayName = source.readString();
        mAvatarId = source.readInt();
        mIsOnline = source.readByte() == 1;
        // The location comes back as the parceled FriendLocation itself and is not rebuilt from
        // the online flag, as the other constructors do.
        mLocation = source.readParcelable(getClass().getClassLoader());
    }

    /**
     * Parceled as its ordinal, so reordering the constants changes both the status sort order and
     * how parceled values are read back.
     */
    public enum FriendshipStatus implements Parcelable {
        INBOUND, ACTIVE, OUTBOUND;

        public static final Creator<FriendshipStatus> CREATOR = new Creator<FriendshipStatus>() {
            @Override
            public FriendshipStatus createFromParcel(Parcel in) {
                // Indexes values() by the stored ordinal; a value outside 0..2 throws
                // ArrayIndexOutOfBoundsException.
                return FriendshipStatus.values()[in.readInt()];
            }

            @Override
            public FriendshipStatus[] newArray(int size) {
                return new FriendshipStatus[size];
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
