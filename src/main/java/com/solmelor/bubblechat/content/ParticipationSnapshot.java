/*
 * Records a sender's participation id, display name and meta ordering at the time a message was
 * built; MessageHolder creates one per message and exposes its fields. Instances are immutable and
 * are parceled field by field in a fixed order. Equality and hashing use all three fields, while
 * sorting uses meta ordering alone.
 */
package com.solmelor.bubblechat.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class ParticipationSnapshot implements Parcelable, Comparable<ParticipationSnapshot> {
	private final int mMetaOrdering;
	private final int mParticipationId;
	private final String mDisplayName;
	
	
	/**
	 * Package-private, so code outside this package gets instances only from a Parcel through
	 * CREATOR.
	 */
	ParticipationSnapshot(int metaOrdering, int participationId, String participationDisplayName) {
		mMetaOrdering = metaOrdering;
		mParticipationId = participationId;
		mDisplayName = participationDisplayName;
	}
	
	public int getMetaOrdering() {return mMetaOrdering;}
	public int getParticipationId() {return mParticipationId;}
	public String getDisplayName() {return mDisplayName;}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
		result = prime * result + mMetaOrdering;
		result = prime * result + mParticipationId;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// All three fields must match; two null display names count as equal.
		boolean e = true;
		if (this == obj) {
			/*Identity*/
		} else if (obj == null) {
			e = false;
		} else if (!(obj instanceof ParticipationSnapshot)) {
			e = false;
		} else {
			ParticipationSnapshot other = (ParticipationSnapshot) obj;
			if (mDisplayName == null) {
				if (other.mDisplayName != null) return false;
			} else if (!mDisplayName.equals(other.mDisplayName)) return false;
			if (mMetaOrdering != other.mMetaOrdering) {
				e = false;
			} else if (mParticipationId != other.mParticipationId) {
				e = false;
			}
		}
		return e;
	}
	
	
	public static class Comparators {
		public static Comparator<ParticipationSnapshot> META_ORDER = new Comparator<ParticipationSnapshot>() {
			@Override
			public int compare(ParticipationSnapshot ps1, ParticipationSnapshot ps2) {
				int t = 0;
				// Ascending by meta ordering; e.g. 2 against 5 gives -3, so 2 sorts first, and
				// either argument being null gives 0.
				if (ps1 != null && ps2 != null) { t = ps1.mMetaOrdering - ps2.mMetaOrdering; }
				return t;
			}
		};
	}
	
	
	/* natural ordering: META_ORDER, ascending */
	@Override
	public int compareTo(ParticipationSnapshot another) {
		// Can return 0 for snapshots that equals treats as different, such as the same meta
		// ordering with different names.
		return another == null? 0 : Comparators.META_ORDER.compare(this, another);
	}

	public static final Parcelable.Creator<ParticipationSnapshot> CREATOR = new Parcelable.Creator<ParticipationSnapshot>() {
	    @Override
        public ParticipationSnapshot createFromParcel(Parcel in) {
	        return new ParticipationSnapshot(in);
	    }

	    @Override
        public ParticipationSnapshot[] newArray(int size) {
	        return new ParticipationSnapshot[size];
	    }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // Order must match the Parcel constructor: meta ordering, participation id, then display
	    // name.
	    dest.writeInt(mMetaOrdering);
	    dest.writeInt(mParticipationId);
	    dest.writeString(mDisplayName);
	}



	private ParticipationSnapshot(Parcel in) {
	    mMetaOrdering = in.readInt();
	    mParticipationId = in.readInt();
	    mDisplayName = in.readString();
	}
}
