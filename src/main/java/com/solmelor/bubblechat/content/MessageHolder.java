/*
 * Carries one chat message: ids for the message, bubble and avatar, the bubble's display name, the
 * text, a timestamp in seconds, and a ParticipationSnapshot with the sender's id, name and meta
 * ordering. All fields are final and are set either by the public constructor or from a Parcel, in
 * the order writeToParcel writes them. getDisplayableString renders a one-line view with a
 * relative time, and toString reuses it. Sorting prefers message ids when both are positive and
 * falls back to timestamps otherwise.
 */
package com.solmelor.bubblechat.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmelor.bubblechat.Logger;

import java.util.Comparator;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public final class MessageHolder implements Parcelable, Comparable<MessageHolder> {
	private final int mId;
	private final int mBubbleId;
	private final int mAvatarId;
	private final String mBubbleDisplayName;
	private final ParticipationSnapshot mParticipationSnapshot;
	private final boolean mIsParticipantAnonymous;
	/** the text of the message */
	private final String mMessage;
	private final long mTimestamp;
	
	
	/**
	 * participationId, participationDisplayName and metaOrdering are bundled into a new
	 * ParticipationSnapshot instead of being stored as separate fields.
	 */
	public MessageHolder(int bubbleId, int participationId, int avatarId, int messageId, String bubbleDisplayName, String participationDisplayName, String messageText, long timestamp, int metaOrdering, boolean isParticipantAnonymous) {
		mId = messageId;
		mBubbleId = bubbleId;
		mAvatarId = avatarId;
		mBubbleDisplayName = bubbleDisplayName;
		mMessage = messageText;
		mTimestamp = timestamp;
		mParticipationSnapshot = new ParticipationSnapshot(metaOrdering, participationId, participationDisplayName);
		mIsParticipantAnonymous = isParticipantAnonymous;
	}
	
	
	/**
	 * @return the id of the bubble this message belongs to.
	 */
	public int getBubbleId() {
		return mBubbleId;
	}


	public int getParticipationId() {return mParticipationSnapshot.getParticipationId();}


	public int getAvatarId() {return mAvatarId;}


	public int getId() {
		return mId;
	}


	public String getBubbleDisplayName() {
		return mBubbleDisplayName;
	}


	public String getSenderDisplayName() {
		return mParticipationSnapshot.getDisplayName();
	}


	public String getMessageBody() {
		return mMessage;
	}
	
	
	/**
	 * @return the timestamp in seconds since the epoch.
	 */
	public Long getTimestamp() {
		return mTimestamp;
	}


	public ParticipationSnapshot getParticipationSnapshot() {
		return mParticipationSnapshot;
	}
	
	
	public boolean isParticipantAnonymous() {
		return mIsParticipantAnonymous;
	}
	
	public int getMetaOrdering() {return mParticipationSnapshot.getMetaOrdering();}


	public String getDisplayableString(int index) {
		// The seconds are multiplied by 1000 because DateTime takes milliseconds, and both
		// instants are cut to local midnight, so the count is in calendar days, not 24-hour spans.
		DateTime widthZeroTime = (new DateTime(mTimestamp*1000)).withTimeAtStartOfDay();
		DateTime widthCurrentTime = (new DateTime()).withTimeAtStartOfDay();
		Days days = Days.daysBetween(widthZeroTime.toInstant(), widthCurrentTime.toInstant());
		// A positive index adds a "#n" suffix; e.g. sender "Ann", index 2, sent at 23:50 yesterday
		// and viewed at 00:05 today gives days 1 and "Ann#2 [Yesterday]: hi".
		String dName = index > 0? getSenderDisplayName() + "#" + index : getSenderDisplayName();
		Logger.d(false, "MessageHolder", "index:"+index + "/partId:" + getParticipationId() + "/name:"+getSenderDisplayName());
		final StringBuilder sb = new StringBuilder();
		if (days.getDays() == 0) {
			// A same-day message shows its 24-hour clock time, formatted with Locale.US.
			sb.append(dName + " [" + (new DateTime(mTimestamp * 1000)).toString("HH:mm", Locale.US) + "]: " + mMessage);
		} else if (days.getDays() == 1) {
			sb.append(dName + " [Yesterday]: " + mMessage);
		} else {
			sb.append(dName + " [" + days.getDays() + " days ago]: " + mMessage);
		}
		return sb.toString();
	}


	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Covers every field except the anonymity flag, in step with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mAvatarId;
		result = prime * result + ((mBubbleDisplayName == null) ? 0 : mBubbleDisplayName.hashCode());
		result = prime * result + mBubbleId;
		result = prime * result + ((mParticipationSnapshot == null) ? 0 : mParticipationSnapshot.hashCode());
		result = prime * result	+ ((mMessage == null) ? 0 : mMessage.hashCode());
		result = prime * result + mId;
		result = prime * result + (int) (mTimestamp ^ (mTimestamp >>> 32));
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		// The anonymity flag is not compared, so two holders that differ only there are equal.
		boolean e = true;
		if (this == obj) {
			/*Identity*/
		} else if (obj == null) {
			e = false;
		} else if (!(obj instanceof MessageHolder)) {
			e = false;
		} else {
			MessageHolder other = (MessageHolder) obj;
			if (mAvatarId != other.mAvatarId) {
				e = false;
			} else if (mBubbleDisplayName == null) {
				if (other.mBubbleDisplayName != null) return false;
			} else if (!mBubbleDisplayName.equals(other.mBubbleDisplayName)) return false;
			if (mBubbleId != other.mBubbleId) {
				e = false;
			} else if (mParticipationSnapshot == null) {
				if (other.mParticipationSnapshot != null) return false;
			} else if (!mParticipationSnapshot.equals(other.mParticipationSnapshot)) return false;
			if (mMessage == null) {
				if (other.mMessage != null) return false;
			} else if (!mMessage.equals(other.mMessage)) return false;
			if (mId != other.mId) {
				e = false;
			} else if (mTimestamp != other.mTimestamp) {
				e = false;
			}
			
		}
		return e;
	}

	@Override
	public String toString() {
		// Uses index 0, so there is no "#" suffix, and each call also writes the debug log line.
		return getDisplayableString(0);
	}
	
	
	public static class Comparators {
		public static Comparator<MessageHolder> ID = new Comparator<MessageHolder>() {
			@Override
			public int compare(MessageHolder mh1, MessageHolder mh2) {
				final int c;
				if (mh1 == null || mh2 == null) {
					c = 0;
				} else {
					c = mh1.mId - mh2.mId;
				}
				return c;
			}
		};
		
		/**
		 * Compares with < and > rather than subtracting, since the difference of two longs need
		 * not fit the int result; equal times or any null give 0.
		 */
		public static Comparator<MessageHolder> TIME = new Comparator<MessageHolder>() {
			@Override
			public int compare(MessageHolder mh1, MessageHolder mh2) {
				int c = 0;
				if (mh1 != null && mh2 != null) {
					if (mh1.mTimestamp < mh2.mTimestamp) {
						c = -1;
					} else if (mh1.mTimestamp > mh2.mTimestamp) {
						c = 1;
					}
				}
				return c;
			}
		};
		
		/** If both ids > 0, compare ids. Else, compare times unless equal, then compare ids. */
		public static Comparator<MessageHolder> VALID_ID_ELSE_TIME = new Comparator<MessageHolder>() {
			@Override
			public int compare(MessageHolder mh1, MessageHolder mh2) {
				int t = 0;
				if (mh1 != null && mh2 != null) {
					// For example, id 0 at time 100 against id 5 at time 90 takes the time branch
					// and returns 1, placing the id-0 message after.
					if (mh1.mId > 0 && mh2.mId > 0) {
						t = ID.compare(mh1, mh2);
					} else {
						t = TIME.compare(mh1, mh2);
						if (t == 0) t = ID.compare(mh1, mh2);
					}
				}
				return t;
			}
		};
		
	}
	
	/* natural ordering: VALID_ID_ELSE_TIME */
	@Override
	public int compareTo(MessageHolder another) {
		// A null argument compares as equal instead of throwing.
		return another == null? 0 : Comparators.VALID_ID_ELSE_TIME.compare(this, another);
	}



	public static final Parcelable.Creator<MessageHolder> CREATOR = new Parcelable.Creator<MessageHolder>() {
	    @Override
        public MessageHolder createFromParcel(Parcel in) {
	        return new MessageHolder(in);
	    }

	    @Override
        public MessageHolder[] newArray(int size) {
	        return new MessageHolder[size];
	    }
	};



	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // Parcel reads values back by position, so this order must match the Parcel constructor.
	    dest.writeInt(mId);
	    dest.writeInt(mBubbleId);
	    dest.writeInt(mAvatarId);
	    dest.writeString(mBubbleDisplayName);
		dest.writeString(mMessage);
		dest.writeLong(mTimestamp);
		dest.writeParcelable(mParticipationSnapshot, 0);
		dest.writeByte((byte) (mIsParticipantAnonymous? 1 : 0));
	}



	private MessageHolder(Parcel in) {
	    mId = in.readInt();
	    mBubbleId = in.readInt();
	    mAvatarId = in.readInt();
	    mBubbleDisplayName = in.readString();
	    mMessage = in.readString();
	    mTimestamp = in.readLong();
	    // ParticipationSnapshot's own class loader finds its creator; the framework's would not.
	    mParticipationSnapshot = in.readParcelable(ParticipationSnapshot.class.getClassLoader());
	    mIsParticipantAnonymous = in.readByte() == 1;
	}
}
