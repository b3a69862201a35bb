/*
 * Walks a new user through a six-page swipeable tour, then hands off to login or the bubble list.
 * A ViewPager fed by IntroductoryTourAdapter shows one IntroductoryTourFragment per entry of
 * mFragmentsLayouts. Each fragment inflates its layout, adds page-specific setup, and forwards
 * clicks to the activity's onClick. The activity shares PREF_KEY_DISPLAY_INTRODUCTORY_TOUR with
 * LauncherActivity: dismissing the tour or swiping onto the final empty page writes it false, and
 * onResume reroutes at once when it is already false. Reaching the empty page also starts an
 * anonymous login through BubbleChatService, and onLoginConfirmation then opens
 * BubbleListActivity.
 */
package com.solmelor.bubblechat.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.Installation;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * It serves as an introduction tour to the app and the bubble chat paradigm.
 *
 */
public class IntroductoryTourActivity extends GenericActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * One tour page. It needs its layout id in the arguments Bundle, so it must be built through
     * newInstance and attached to an IntroductoryTourActivity.
     */
    public static class IntroductoryTourFragment extends Fragment implements View.OnClickListener {

        /**
         * Set in onAttach and used as the target for clicks forwarded from this page.
         */
        private IntroductoryTourActivity mTourActivity;

        /**
         * Stores the layout id under LAYOUT_ID so onCreateView can read it back, including after
         * the framework recreates the fragment from its saved arguments.
         */
        public static IntroductoryTourFragment newInstance(int layoutId) {
            IntroductoryTourFragment tourFragment = new IntroductoryTourFragment();
            Bundle args = new Bundle();
            args.putInt(LAYOUT_ID, layoutId);
            tourFragment.setArguments(args);
            return tourFragment;
        }

        /**
         * The framework needs this public no-argument constructor to re-create the fragment. A
         * fragment built only through it has no arguments, which onCreateView rejects.
         */
        public IntroductoryTourFragment(){}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // getInt yields 0 for a missing key, and no layout resource id is 0, so this catches
            // fragments not built through newInstance.
            if(getArguments() == null || getArguments().getInt(LAYOUT_ID) == 0) {
                throw new IllegalStateException("Use newInstance method instead of calling the constructor directly.");
            }
            int resourceId = getArguments().getInt(LAYOUT_ID);
            // attachToRoot is false because the ViewPager adds the returned view itself.
            View rootView = inflater.inflate(resourceId, container, false);

            initFragmentFromLayout(resourceId, rootView);

            return rootView;
        }

        @SuppressWarnings("deprecation")
        private void initFragmentFromLayout(int layoutId, View layoutView) {
            switch (layoutId) {
            case R.layout.introductory_tour_fragment_reach_others:
                TextView textViewDescription = (TextView)layoutView.findViewById(R.id.fragment_reach_others_text_view_description);
                Drawable iconFront = getResources().getDrawable(R.drawable.ic_create_bubble);

                // Sizes the icon to a square one text line high, so it sits inline like a
                // character.
                iconFront.setBounds(0, 0, textViewDescription.getLineHeight(), textViewDescription.getLineHeight());

                String firstPart = getResources().getString(R.string.tour_reach_others_description);
                SpannableStringBuilder span = new SpannableStringBuilder(firstPart);
                ImageSpan imageSpan = new ImageSpan(iconFront, ImageSpan.ALIGN_BOTTOM);
                // The description string must contain the marker. The image span covers exactly
                // its six characters; for example, a marker found at index 10 gives a span from 10
                // to 16.
                int startIndex = firstPart.indexOf(ICON_SUBSTRING);
                span.setSpan(imageSpan,
                        startIndex, startIndex+ICON_SUBSTRING.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                textViewDescription.setText(span);
                // falls through: the button lookup below finds nothing in this layout
            case R.layout.introductory_tour_fragment_whats_next:
                // findViewById returns null when the layout lacks the button, which is what the
                // null check handles in the fall-through case.
                View v = layoutView.findViewById(R.id.fragment_whats_next_button_create_account);
                if(v != null) {
                    v.setOnClickListener(this);
                }
                break;

            default:
                break;
            }
        }

        @Override
        public void onClick(View v) {
            // The create-account button is handled by the activity, next to the dismiss button.
            mTourActivity.onClick(v);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // A host of any other type fails here with a clearer message than a later cast
                // error.
                mTourActivity = (IntroductoryTourActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must be an IntroductoryTourActivity.");
            }
        }

    }

    /**
     * Reports as many pages as mFragments holds, but builds a fresh fragment per position from
     * mFragmentsLayouts.
     */
    private static class IntroductoryTourAdapter extends FragmentPagerAdapter {

        public IntroductoryTourAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment for each activity, so none keeps a destroyed activity's views
            return IntroductoryTourFragment.newInstance(mFragmentsLayouts[position]);
        }
    }


    /**
     * Argument key for the layout id, read both by the fragment and by onPageSelected.
     */
    private final static String LAYOUT_ID = "IntroductoryTourFragment.layoutId";

    /**
     * Tour pages in display order. The last, empty layout is the one onPageSelected reacts to.
     */
    private final static int mFragmentsLayouts[] = {
        R.layout.introductory_tour_fragment_welcome,
        R.layout.introductory_tour_fragment_what_is,
        R.layout.introductory_tour_fragment_reach_others,
        R.layout.introductory_tour_fragment_be_social,
        R.layout.introductory_tour_fragment_whats_next,
        R.layout.introductory_tour_fragment_empty
    };

    /**
     * Marker in the reach-others description that is replaced by the icon.
     */
    private static final String ICON_SUBSTRING = "#ICON#";

    /**
     * Built once at class load, one fragment per layout, and made unmodifiable. Only getCount and
     * onPageSelected read it, taking each page's layout id from its arguments rather than
     * displaying these instances.
     */
    private static final List<IntroductoryTourFragment> mFragments;
    static {
        List<IntroductoryTourFragment> tempList = new ArrayList<IntroductoryTourFragment>(mFragmentsLayouts.length);

        for(int i : mFragmentsLayouts) {
            tempList.add(IntroductoryTourFragment.newInstance(i));
        }

        mFragments = Collections.unmodifiableList(tempList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introductory_tour);

        // Gives the tour the full screen; onResume hides the bar again if it has reappeared.
        getSupportActionBar().hide();

        ViewPager viewPager = (ViewPager)findViewById(R.id.introductory_tour_view_pager);
        viewPager.setAdapter(new IntroductoryTourAdapter(getSupportFragmentManager()));

        CirclePageIndicator circleIndicator = (CirclePageIndicator)findViewById(R.id.introductory_tour_page_indicator);
        // Page changes reach onPageSelected through the listener set on the indicator.
        circleIndicator.setViewPager(viewPager);
        circleIndicator.setSnap(true);
        circleIndicator.setOnPageChangeListener(this);

        findViewById(R.id.introductory_tour_button_dismiss).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        }
        // check if we need to display the tour, if not we immediately launch the relevant activity
        SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
        // Defaults to true, so a fresh install sees the tour.
        boolean displayTour = settings.getBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true);
        if (!displayTour) {
            // With the flag already false, a logged-out and disconnected user goes to login and
            // anyone else to the bubble list.
            if (isLoggedOutAndDisconnected()) {
                startActivityWithBroadcastCodeAndFinish(LoginActivity.class, 0);
            } else {
                startActivityWithBroadcastCodeAndFinish(BubbleListActivity.class, 0);
            }
            return;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.introductory_tour_button_dismiss:
            // Goes through LauncherActivity, whose onCreate then finds the flag false and routes
            // onward.
            dismissTourAndLaunchActivity(LauncherActivity.class, null);
            break;

        case R.id.fragment_whats_next_button_create_account:
            // Launches LoginActivity and then AccountCreationActivity. Each call clears the tour
            // flag and calls finish.
            dismissTourAndLaunchActivity(LoginActivity.class, null);
            dismissTourAndLaunchActivity(AccountCreationActivity.class, null);
            break;

        }
    }

    /**
     * Clears the tour flag before starting the target, so LauncherActivity and onResume skip the
     * tour from then on.
     */
    private void dismissTourAndLaunchActivity(Class<? extends GenericActivity> activityClass, String action) {
        if(action == null) {
            // A null action becomes the literal string "null", which is both logged and set as the
            // intent action.
            action = "null";
        }

        Logger.d(false, "dismissTourAndLaunchActivity", "action:" + action);
        SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the next activity reads it.
        settings.edit()
            .putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false)
            .commit();
        Intent intent = new Intent(this, activityClass);
        intent.setAction(action);
        // If an instance of the target already exists in the task, the activities above it are
        // removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions follow the order of mFragmentsLayouts; for example, position 5 holds the empty
        // layout.
        Bundle args = mFragments.get(position).getArguments();
        // Only the final empty page gets here. It ends the tour like dismissing does, but logs in
        // anonymously instead of leaving.
        if(args != null && args.getInt(LAYOUT_ID) == R.layout.introductory_tour_fragment_empty) {
            SharedPreferences settings = getSharedPreferences(LauncherActivity.PREFS_NAME, MODE_PRIVATE);
            settings.edit()
                .putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false)
                .commit();

            mGenericProgressDialog.setTitle(R.string.dialog_connectingToServerPleaseWait);
            mGenericProgressDialog.show();
            // Builds the same anonymous request as LoginActivity, with the test-server flag off.
            sendAnonymousLoginToBubbleChatService(false);
        }
    }

    /**
     * Carries this installation's id and the test-server choice to the service's login attempt.
     */
    private void sendAnonymousLoginToBubbleChatService(boolean connectToTestServer) {
        Intent intent = new Intent(this, BubbleChatService.class);
        intent.setAction(BubbleChatService.LOGIN_ATTEMPT);
        intent.putExtra(LoginActivity.KEY_LOGIN_TYPE, LoginActivity.ANONYMOUS_LOGIN);
        intent.putExtra(LauncherActivity.PREF_KEY_INSTALLATION_ID, Installation.id(this));
        intent.putExtra(LauncherActivity.PREF_KEY_CONNECT_TO_TEST_SERVER, connectToTestServer);
        startService(intent);
    }

    @Override
    protected void onLoginConfirmation(Bundle contentBundle, int intentCode) {
        super.onLoginConfirmation(contentBundle, intentCode);
        // Opens the bubble list with the received code and closes the tour.
        startActivityWithBroadcastCodeAndFinish(BubbleListActivity.class, intentCode);
    }

 }
