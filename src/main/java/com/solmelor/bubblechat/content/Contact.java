package com.solmelor.bubblechat.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact held in the {@link ContactManager} cache: an id unique in that cache, a type used to
 * pick the listeners it is reported to, an online flag, and a location that is updated in place.
 */
public interface Contact extends Parcelable {

	/**
	 * Type of a contact. ALL stands for any type, so a listener set for ALL receives every contact.
	 */
	public enum ContactType implements Parcelable {

		/**
		 * New constants go after the existing ones so that ordinals already parcelled keep their
		 * meaning.
		 */
		FRIEND,
		ALL;

		/** Required for parcelable implementation. */
		public static final Parcelable.Creator<ContactType> CREATOR = new Parcelable.Creator<ContactType>() {
			@Override
			public ContactType createFromParcel(final Parcel in) {
				// Decodes the ordinal written by writeToParcel; the constant order of this enum is
				// part of the parcel format.
				return ContactType.values()[in.readInt()];
			}

			@Override
			public ContactType[] newArray(final int size) {
				return new ContactType[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			// Only the ordinal is written, so a parcel is readable only where the constants are in
			// the same order. An unknown ordinal makes createFromParcel throw
			// ArrayIndexOutOfBoundsException.
			out.writeInt(ordinal());
		}
	};

	public int getId();

	public ContactType getType();

	public boolean isOnline();

	public boolean hasLocation();

	public ContactLocation getLocation();

}
