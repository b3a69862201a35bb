/*
 * Wraps a protocol MessageDelivery so deliveries can be ordered by message id. Equality and
 * hashing delegate to the wrapped delivery, while ordering uses only the id comparator. The
 * private constructor is reached only through wrap, which rejects null.
 */
package com.solmelor.bubblechat.util;

import com.solmelor.bubblechat.BubbleProtocol.ServerMessage.MessageDelivery;

import java.util.Comparator;

public final class ComparableMessageDelivery implements Comparable<ComparableMessageDelivery> {

    private final MessageDelivery mMessageDelivery;

    private ComparableMessageDelivery(MessageDelivery messageDelivery) {
        this.mMessageDelivery = messageDelivery;
    }

    public MessageDelivery get() {
        return mMessageDelivery;
    }

    @Override
    public int hashCode() {
        // Built from the wrapped delivery's hash, so wrappers that are equal under equals also
        // hash alike.
        return 31 + (mMessageDelivery == null ? 0 : mMessageDelivery.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (!(obj instanceof ComparableMessageDelivery)) {
            result = false;
        } else {
            ComparableMessageDelivery other = (ComparableMessageDelivery) obj;
            if (mMessageDelivery == null) {
                if (other.mMessageDelivery != null) {
                    result = false;
                }
            } else if (!mMessageDelivery.equals(other.mMessageDelivery)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "ComparableMessageDelivery [messageId=" + mMessageDelivery.getMessageId() + "]";
    }

    @Override
    public int compareTo(ComparableMessageDelivery another) {
        // A null argument compares as 0 instead of throwing.
        return another == null ? 0 : Comparators.ID.compare(this, another);
    }

    public static ComparableMessageDelivery wrap(MessageDelivery messageDelivery) {
        if (messageDelivery == null) {
            throw new NullPointerException("wrap(...) MessageDelivery was null.");
        } else {
            return new ComparableMessageDelivery(messageDelivery);
        }
    }

    public static class Comparators {

        public static Comparator<ComparableMessageDelivery> ID = new Comparator<ComparableMessageDelivery>() {

            @Override
            public int compare(ComparableMessageDelivery m1, ComparableMessageDelivery m2) {
                // Subtracting ids orders ascending: ids 7 and 3 give 4, so 7 sorts after 3.
                // Deliveries with the same id compare as 0 even when equals is false.
                return (m1 == null || m2 == null) ? 0 :
                    m1.mMessageDelivery.getMessageId() - m2.mMessageDelivery.getMessageId();
            }

        };
    }

}
