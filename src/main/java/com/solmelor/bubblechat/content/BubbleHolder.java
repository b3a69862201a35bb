/*
 * Immutable, parcelable snapshot of a bubble's id, display name and six boolean flags, with value
 * equality over all fields and ready-made comparators for sorting. Parcel order is id, name, then
 * active, private, global, permanent, followed and earlier-messages as one byte each, and the
 * private constructor must read them back in that same order. The public constructor takes the
 * flags in that order too, with private before global, even though the fields are declared the
 * other way round. newInvalidBubbleHolder gives a placeholder marked by INVALID_ID.
 */
package com.solmelor.bubblechat.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

final public class BubbleHolder implements Parcelable {

    /**
     * Id used by newInvalidBubbleHolder to mark a holder that does not refer to a real bubble.
     */
    public static final int INVALID_ID = -1;

    public static final Parcelable.Creator<BubbleHolder> CREATOR = new Parcelable.Creator<BubbleHolder>() {

        @Override
        public BubbleHolder createFromParcel(Parcel source) {
            return new BubbleHolder(source);
        }

        @Override
        public BubbleHolder[] newArray(int size) {
            return new BubbleHolder[size];
        }
    };

    private final int mId;
    private final String mDisplayName;
    private final boolean mIsActive;
    private final boolean mIsGlobal;
    private final boolean mIsPrivate;
    private final boolean mIsPermanent;
    private final boolean mIsFollowed;
    private final boolean mHasEarlierMessages;

    @Override
    public int describeContents() {
        return 0;
    }

    private BubbleHolder(Parcel source) {
        mId = source.readInt();
        mDisplayName = source.readString();
        // Only a byte equal to 1 reads as true; writeToParcel writes 1 or 0.
        mIsActive = source.readByte() == 1 ? true : false;
        mIsPrivate = source.readByte() == 1 ? true : false;
        mIsGlobal = source.readByte() == 1 ? true : false;
        mIsPermanent = source.readByte() == 1 ? true : false;
        mIsFollowed = source.readByte() == 1 ? true : false;
        mHasEarlierMessages = source.readByte() == 1 ? true : false;
    }

    /**
     * Argument order is id, name, active, private, global, permanent, followed, earlier messages,
     * and swapping the private and global arguments compiles silently.
     */
    public BubbleHolder(int bubbleId, String bubbleDisplayName, boolean isBubbleActive, boolean isBubblePrivate,
            boolean isBubbleGlobal, boolean isBubblePermanent, boolean isBubbleFollowed, boolean bubbleHasEarlierMessages) {
        mId = bubbleId;
        mDisplayName = bubbleDisplayName;
        mIsActive = isBubbleActive;
        mIsPrivate = isBubblePrivate;
        mIsGlobal = isBubbleGlobal;
        mIsPermanent = isBubblePermanent;
        mIsFollowed = isBubbleFollowed;
        mHasEarlierMessages = bubbleHasEarlierMessages;
    }

    public int getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    public boolean isGlobal() {
        return mIsGlobal;
    }

    public boolean isPermanent() {
        return mIsPermanent;
    }

    public boolean isFollowed() {
        return mIsFollowed;
    }

    public boolean hasEarlierMessages() {
        return mHasEarlierMessages;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mDisplayName);
        dest.writeByte((byte) (mIsActive ? 1 : 0));
        dest.writeByte((byte) (mIsPrivate ? 1 : 0));
        dest.writeByte((byte) (mIsGlobal ? 1 : 0));
        dest.writeByte((byte) (mIsPermanent ? 1 : 0));
        dest.writeByte((byte) (mIsFollowed ? 1 : 0));
        dest.writeByte((byte) (mHasEarlierMessages ? 1 : 0));
    }

    @Override
    public String toString() {
        // Returns the display name alone, which is null if the holder was built with a null name.
        return mDisplayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BubbleHolder that = (BubbleHolder) o;

        if (mHasEarlierMessages != that.mHasEarlierMessages) return false;
        if (mId != that.mId) return false;
        if (mIsActive != that.mIsActive) return false;
        if (mIsFollowed != that.mIsFollowed) return false;
        if (mIsGlobal != that.mIsGlobal) return false;
        if (mIsPermanent != that.mIsPermanent) return false;
        if (mIsPrivate != that.mIsPrivate) return false;
        // Names match when both are null or when equals holds; other fields are compared first by
        // value.
        if (mDisplayName != null ? !mDisplayName.equals(that.mDisplayName) : that.mDisplayName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the id, name hash and each flag with the usual multiply-by-31 scheme, so equal
        // holders give equal hashes as equals requires.
        int result = mId;
        result = 31 * result + (mDisplayName != null ? mDisplayName.hashCode() : 0);
        result = 31 * result + (mIsActive ? 1 : 0);
        result = 31 * result + (mIsGlobal ? 1 : 0);
        result = 31 * result + (mIsPrivate ? 1 : 0);
        result = 31 * result + (mIsPermanent ? 1 : 0);
        result = 31 * result + (mIsFollowed ? 1 : 0);
        result = 31 * result + (mHasEarlierMessages ? 1 : 0);
        return result;
    }

    /**
     * Empty name and all flags false alongside INVALID_ID.
     */
    public static BubbleHolder newInvalidBubbleHolder() {
        return new BubbleHolder(INVALID_ID, "", false, false, false, false, false, false);
    }

    /**
     * Each comparator returns 0 when either side is null, treating it as equal to anything.
     */
    public static class Comparators {

        public static Comparator<BubbleHolder> ID = new Comparator<BubbleHolder>() {
            @Override
            public int compare(BubbleHolder bh1, BubbleHolder bh2) {
                if (bh1 == null || bh2 == null) return 0;
                // Orders by ascending id through subtraction, so comparing id 3 with 7 gives -4.
                return bh1.mId - bh2.mId;
            }
        };

        public static Comparator<BubbleHolder> DISPLAY_NAME = new Comparator<BubbleHolder>() {
            @Override
            public int compare(BubbleHolder bh1, BubbleHolder bh2) {
                if (bh1 == null || bh2 == null) return 0;
                // Case-sensitive lexicographic order from String.compareTo.
                return bh1.mDisplayName.compareTo(bh2.mDisplayName);
            }
        };

        public static Comparator<BubbleHolder> SCOPE_THEN_DISPLAY_NAME = new Comparator<BubbleHolder>() {
            @Override
            public int compare(BubbleHolder bh1, BubbleHolder bh2) {
                if (bh1 == null || bh2 == null) return 0;
                // Boolean ordering puts false before true, so public bubbles sort ahead of private
                // ones. A private "a" against a public "z" gives 1 and the public one comes first,
                // while equal scope falls back to display name.
                int result = Boolean.valueOf(bh1.mIsPrivate).compareTo(bh2.mIsPrivate);
                if (result == 0) {
                    result = DISPLAY_NAME.compare(bh1, bh2);
                }
                return result;
            }
        };
    }
}
