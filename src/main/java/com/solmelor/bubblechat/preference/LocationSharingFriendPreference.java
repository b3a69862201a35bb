/*
 * Checkbox for sharing location with the FRIEND group. A tap flips the box, disables it and queues
 * a location-sharing modification carrying the new state. Session updates and
 * onLocationSharingNotification write the server's value back and enable the box again. Each of
 * these paths calls notifyChanged so that the settings list redraws the row. The value is never
 * persisted locally.
 */
package com.solmelor.bubblechat.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionUpdatable;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.request.LocationSharingModificationRequest;

public class LocationSharingFriendPreference extends CheckBoxPreference implements SessionUpdatable {
    private static final String CLASSTAG = LocationSharingFriendPreference.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** Unique key for the LocationSharingFriendPreference. */
    public static final String PREF_KEY = "pref_key_location_sharing_friend";

    private PreferenceFragment mPreferenceFragment;

    public LocationSharingFriendPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public LocationSharingFriendPreference(final Context context, final AttributeSet attrs,
                                    final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // Not persisted, so the check state comes only from the session and from server
        // notifications.
        setPersistent(false);
        bindToPreferenceFragment();
    }

    @Override
    protected void onSetInitialValue(final boolean restorePersistedValue,
                                     final Object defaultValue) {
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray typedArray, final int index) {
        String name = typedArray.getString(index);
        if(name == null) {
            name = "";
        }
        return name;
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        Logger.d(DEBUG, CLASSTAG, "onBindView");
        // Only an enabled box is refreshed from the session when its row is bound. A tap disables
        // it until the server answers, and the cached value would undo the user's choice.
        if (isEnabled()) {
            onSessionUpdate(ContentManager.getTemporary(getContext()).getSession());
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        // After super.onClick has toggled the box, isChecked() already holds the new state, so the
        // request carries what the user just chose. The box stays disabled until the server value
        // comes back.
        setEnabled(false);
        Pair<LocationSharingModificationRequest.Group, Boolean> withFriends
            = new Pair<>(LocationSharingModificationRequest.Group.FRIEND, isChecked());
        ClientRequest request = ClientRequest.newLocationSharingModification(withFriends);
        ContentManager.getInstance(getContext()).offerClientRequest(request);
    }

	/* --------------------------------
	 * SessionUpdatable interface
	 * --------------------------------*/

    @Override
    public void onSessionUpdate(final Session session) {
        Logger.d(DEBUG, CLASSTAG, "onSessionUpdate");
        Session.Status status;
        Session.Type type;
        // The initial false is always replaced under the lock; the cached value may still be null
        // when no setting is known.
        Boolean locShareWithFriends = false;
        synchronized (session) {
            status = session.getStatus();
            type = session.getType();
            locShareWithFriends
                    = session.getCachedLocationSharing(LocationSharingModificationRequest
                                                               .Group.FRIEND);
        }
        if(status == Session.Status.LOGGED_IN_UNSYNCHRONIZED) {
            if(type == Session.Type.IDENTIFIED) {
                // For an identified session an unknown value is shown as unchecked, and the box is
                // enabled in both branches so the user can still set it.
                if(locShareWithFriends != null) {
                    setChecked(locShareWithFriends);
                    setEnabled(true);
                } else {
                    setChecked(false);
                    setEnabled(true);
                }
            } else if(type == Session.Type.ANONYMOUS) {
                // Anonymous and logged-out sessions always show an unchecked, disabled box.
                setChecked(false);
                setEnabled(false);
            }
        } else if(status == Session.Status.LOGGED_OUT) {
            setChecked(false);
            setEnabled(false);
        }
        // Makes the list redraw the row with the new check and enabled state.
        this.notifyChanged();
    }

    /**
     * Looks up the PreferenceFragment hosting this Preference.
     */
    private void bindToPreferenceFragment() {
        try {
            mPreferenceFragment = (PreferenceFragment)
                    ((FragmentActivity)getContext())
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_settings_fragment);
            Logger.d(DEBUG, CLASSTAG, "bindToPreferenceFragment() success.");
        } catch (ClassCastException cce) {
            Logger.w(DEBUG, CLASSTAG, cce);
        }
    }

    private PreferenceFragment getPreferenceFragment() {
        return mPreferenceFragment;
    }

    /**
     * Updates the checkbox with the current location sharing setting for FRIENDs and
     * re-enables it.
     */
    public void onLocationSharingNotification(final boolean locShareWithFriends) {
        // Takes the server's value as final, enabling the box again after a tap had disabled it.
        this.setChecked(locShareWithFriends);
        setEnabled(true);
        notifyChanged();
    }

}
