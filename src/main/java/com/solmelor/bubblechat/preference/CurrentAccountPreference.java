/*
 * Read-only row that shows which account is signed in, rewriting its title and summary from the
 * session on each onSessionUpdate call. Identified sessions show the account name, anonymous ones
 * a formatted login time, and a logged-out session restores the default texts. The hosting
 * fragment is looked up at construction in the same way as the other preferences here, but nothing
 * in this class reads it.
 */
package com.solmelor.bubblechat.preference;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.util.AttributeSet;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.content.SessionUpdatable;

import java.util.Locale;

import org.joda.time.DateTime;

public class CurrentAccountPreference extends Preference implements SessionUpdatable {
    private static final String CLASSTAG = CurrentAccountPreference.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** Unique key for the CurrentAccountPreference. */
    public static final String PREF_KEY = "pref_key_current_account";

    private PreferenceFragment mPreferenceFragment;

    public CurrentAccountPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CurrentAccountPreference(final Context context, final AttributeSet attrs,
                             final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setPersistent(false);
        // The row is disabled so it cannot be clicked, while setShouldDisableView(false) keeps it
        // drawn like an enabled row instead of greyed out.
        setShouldDisableView(false);
        setEnabled(false);
        bindToPreferenceFragment();
    }

    /** Looks up the PreferenceFragment hosting this Preference. */
    private void bindToPreferenceFragment() {
        try {
            mPreferenceFragment = (PreferenceFragment)
                    ((FragmentActivity) getContext())
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_settings_fragment);
            Logger.d(DEBUG, CLASSTAG, "bindToPreferenceFragment() success.");
        } catch (ClassCastException cce) {
            Logger.w(DEBUG, CLASSTAG, cce);
        }
    }

	/* --------------------------------
	 * SessionUpdatable
	 * --------------------------------*/

    @Override
    public void onSessionUpdate(final Session session) {
        // Unlike the other preferences here, the status and type are read without locking the
        // session.
        Session.Status status = session.getStatus();
        Session.Type type = session.getType();
        if(status == Session.Status.LOGGED_IN_UNSYNCHRONIZED) {
            if(type == Session.Type.IDENTIFIED) {
                // Identified accounts show the account name as the summary under the default
                // title, which an earlier anonymous session may have replaced.
                setTitle(R.string.pref_current_account_title);
                setSummary(session.copyCredentials().getAccountName());
            } else if(type == Session.Type.ANONYMOUS) {
                setTitle(R.string.pref_current_account_title_anonymous);
                final DateTime loginTime = session.copyLoginToken().getLoginDateTime();
                final String timeString;
                // Logins after the start of today, in the default time zone, show only hour and
                // minute, such as a 09:05 login giving "09:05"; older ones get an abbreviated
                // month and day in front. isAfter is strict, so a login exactly at midnight takes
                // the longer form. Locale.US keeps the month abbreviation independent of the
                // device language.
                if(loginTime.isAfter(DateTime.now().withTimeAtStartOfDay())) {
                    timeString = loginTime.toString("HH:mm", Locale.US);
                } else {
                    timeString = loginTime.toString("MMM-dd HH:mm", Locale.US);
                }
                setSummary(getContext().getString(R.string
                                                  .pref_current_account_summary_anonymous_login_timestamp,
                                                  timeString));
            }
        } else if(status == Session.Status.LOGGED_OUT) {
            // Logging out restores both default texts, undoing either signed-in variant.
            setTitle(R.string.pref_current_account_title);
            setSummary(R.string.pref_current_account_summary_default);
        }
    }

}
