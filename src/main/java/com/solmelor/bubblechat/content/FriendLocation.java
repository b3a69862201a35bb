/*
 * Holds a friend's position and sharing status, keyed by friendship id. The wrapped Location
 * object is created once and afterwards updated in place through set, so a reference taken from
 * getLocation keeps seeing later fixes. A missing fix is represented by a Location whose provider
 * is "?", which hasLocation checks for. The status is kept apart from the position and is changed
 * only through setStatus.
 */
package com.solmelor.bubblechat.content;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class FriendLocation implements ContactLocation, Parcelable {
    /**
     * Fixed at construction; set refuses updates from a location with a different id.
     */
    private final int mFriendshipId;
    private final android.location.Location mLocation;
    private Status mStatus;

    public FriendLocation(int friendshipId, Location location) {
        this(friendshipId, location, Status.OK);
    }

    public FriendLocation(int friendshipId, Location location, Status status) {
        mFriendshipId = friendshipId;
        // A null argument is replaced by a placeholder with provider "?", so hasLocation reports
        // false until a real fix is set.
        if (location == null) {
            mLocation = new Location("?");
        } else {
            mLocation = location;
        }
        mStatus = status;
    }

    public void setStatus(Status status) {mStatus = status;}
    public Status getStatus() {return mStatus;}

    @Override
    public int getId() {return mFriendshipId;}

    @Override
    public void set(ContactLocation location) throws IllegalArgumentException{
        if (location == null) {
            throw new NullPointerException("FriendLocation is null.");
        } else if (mFriendshipId != location.getId()) {
            throw new IllegalArgumentException(String.format("FriendshipId is different: Expected:%d/Provided:%d",mFriendshipId, location.getId()));
        }
        setLocation(location.getLocation());
    }

    private void setLocation(Location location) {
        if (location == null) {
            // Location.set copies fields into the existing object, so a null update resets it to
            // the placeholder instead of replacing the reference.
            mLocation.set(new Location("?"));
        } else {
            mLocation.set(location);
        }
    }

    public boolean hasLocation() { return !"?".equals(mLocation.getProvider());}

    @Override
    public android.location.Location getLocation() {return mLocation;}

    @Override
    public double getLatitude() {return mLocation.getLatitude();}

    @Override
    public double getLongitude() {return mLocation.getLongitude();}

    @Override
    public float getAccuracy() {return mLocation.getAccuracy();}

    public static interface FriendLocationChanged {
        public void onFriendLocationChanged(Location location);
    }

    public static final Creator<FriendLocation> CREATOR = new Creator<FriendLocation>() {
        @Override
        public FriendLocation createFromParcel(Parcel source) {
            return new FriendLocation(source);
        }

        @Override
        public FriendLocation[] newArray(int size) {
            return new FriendLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: id, status, then location.
        dest.writeInt(mFriendshipId);
        dest.writeParcelable(mStatus, 0);
        dest.writeParcelable(mLocation, 0);
    }

    private FriendLocation(Parcel source) {
        mFriendshipId = source.readInt();
        mStatus = source.readParcelable(getClass().getClassLoader());
        mLocation = source.readParcelable(null);
    }

    public enum Status implements Parcelable {
        OK, OFFLINE, NOT_SHARED, INVALID_FRIENDSHIP;

        public static final Creator<Status> CREATOR = new Creator<Status>() {
            @Override
            public Status createFromParcel(Parcel source) {
                // Indexes values() by the stored ordinal; a value outside 0..3 throws
                // ArrayIndexOutOfBoundsException.
                return Status.values()[source.readInt()];
            }

            @Override
            public Status[] newArray(int size) {
                return new FriendLocation.Status[size];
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
