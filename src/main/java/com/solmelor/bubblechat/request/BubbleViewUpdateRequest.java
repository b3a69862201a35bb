package com.solmelor.bubblechat.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmelor.bubblechat.content.BubbleHolder;

/**
 * Carries a user action on a cluster of bubbles together with the holder it applies to.
 */
public final class BubbleViewUpdateRequest extends ClientRequest {

    private final BubbleHolder mBubbleHolder;
    private final UpdateType mUpdateType;

    private BubbleViewUpdateRequest(BubbleHolder bubbleHolder, UpdateType updateType) {
        super(ClientRequest.Type.BUBBLE_VIEW_UPDATE);
        mBubbleHolder = bubbleHolder;
        mUpdateType = updateType;
    }

    public static BubbleViewUpdateRequest newBubbleViewUpdateRequest(BubbleHolder bubbleHolder,
            UpdateType updateType) {
        return new BubbleViewUpdateRequest(bubbleHolder, updateType);
    }

    public BubbleHolder getBubbleHolder() {
        return mBubbleHolder;
    }

    public UpdateType getUpdateType() {
        return mUpdateType;
    }

    /**
     * The type of updates performed by the user on a cluster of bubbles.
     */
    public enum UpdateType implements Parcelable {
        /**
         * Used the resume the follow animation on the associated
         * {@link BubbleView} resumes its activity.
         */
        ACTIVITY_IS_RESUMING,
        /**
         * Used the resume the follow animation on the associated
         * {@link BubbleView} gains the focus.
         */
        FOLLOW_HAS_CHANGED,
        /**
         * Used to notify that a request to retrieve earlier messages has been
         * made for the associated {@link BubbleView}.
         */
        EARLIER_MESSAGES;

        /**
         * Each constant is sent as its ordinal, so reordering or removing constants changes how
         * stored or sent values are read back.
         */
        public static final Parcelable.Creator<UpdateType> CREATOR = new Parcelable.Creator<UpdateType>() {

            @Override
            public UpdateType createFromParcel(Parcel source) {
                // An integer outside 0 to values().length - 1 throws
                // ArrayIndexOutOfBoundsException.
                return UpdateType.values()[source.readInt()];
            }

            @Override
            public UpdateType[] newArray(int size) {
                return new UpdateType[size];
            }

        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes one int; createFromParcel must read exactly one int back.
            dest.writeInt(this.ordinal());
        }
    }
}
