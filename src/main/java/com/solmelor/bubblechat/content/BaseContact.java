/*
 * Base for contacts that stores only a ContactType, parcels just that type, and defines equality
 * and hashing by type alone. Any two BaseContact instances with the same type, even of different
 * subclasses, compare equal. Subclasses that parcel more fields must keep the type first, since
 * the parcel constructor reads it before anything else.
 */
package com.solmelor.bubblechat.content;

import android.os.Parcel;

public abstract class BaseContact implements Contact {

    private final ContactType mType;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mType, 0);
    }

    protected BaseContact(Parcel source) {
        // Reads with the runtime class's loader, matching the single writeParcelable in
        // writeToParcel.
        mType = source.readParcelable(this.getClass().getClassLoader());
    }

    protected BaseContact(ContactType type) {
        mType = type;
    }

    @Override
    public ContactType getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        final int prime = 92821;
        int result = 1;
        // With a null type the hash is 92821 * 1 + 0 = 92821.
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof BaseContact)) return false;
        BaseContact other = (BaseContact) obj;
        // Types are compared by reference, not with equals.
        if (mType != other.mType) return false;
        return true;
    }
}
