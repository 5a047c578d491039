/*
 * Fills a side panel with the current account state: either a login button, or the profile picture
 * and user name. It also shows the default country's flag and how many badge tasks are left.
 * setupViews reads everything fresh from LoginUtils, Preferences and BadgesHelpers. It runs on
 * every onStart, and again whenever a login, logout, country-change or badge-task broadcast
 * arrives between onStart and onStop. Clicks open the login screen, the country picker dialog or
 * the badges screen.
 */
package com.garlano.ituner.application.fragments.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.ituner.application.activities.BadgesActivity;
import com.garlano.ituner.application.activities.LoginActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.utils.picasso.transformations.CircleImageTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

/**
 * Fragment showing the user's name and profile pic, the login button, the country flag and the badges progress.
 */
public class SideLoginFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Views bound in onCreateView. setupViews null-checks each one before use; onCreateView itself
     * does not check all of them.
     */
    private TextView mTvUserName;
    private ImageView mIvProfilePic;
    private Button mBtnLogin;
    private ImageButton mIbChooseCountry;
    private TextView mTvTasksLeft;
    private ProgressBar mPbTasksLeft;

    @SuppressWarnings("WeakerAccess")
    public SideLoginFragment() {
        // Required empty public constructor.
    }

    private void setupViews() {
        // Makes a late refresh harmless, such as a runnable posted by the receiver that runs after
        // the view is gone.
        if (getView() == null) {
            return;
        }
        // A single login check drives both visibilities, so the login button and the picture/name
        // pair are shown in opposite states.
        final boolean isLogged = LoginUtils.isLogged();

        // Login button
        if (mBtnLogin != null) {
            mBtnLogin.setVisibility(isLogged ? View.GONE : View.VISIBLE);
        }

        // Profile pic
        if (mIvProfilePic != null) {
            mIvProfilePic.setVisibility(isLogged ? View.VISIBLE : View.GONE);
            final String profilePic = LoginUtils.getUserPictureUrl();

            // The same placeholder is used while Picasso loads, when loading fails, and directly
            // when the URL is null or empty. In every branch the previous image is replaced.
            final Drawable placeholder = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_user_placeholder);
            if (profilePic != null && !profilePic.isEmpty()) {
                Picasso.with(getContext())
                        .load(profilePic)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .transform(new CircleImageTransformation())
                        .into(mIvProfilePic);
            } else {
                mIvProfilePic.setImageDrawable(placeholder);
            }
        }

        // User message
        if (mTvUserName != null) {
            String userName = LoginUtils.getUserName();
            // A null name becomes an empty string, so the text view is cleared rather than keeping
            // an earlier user's name.
            if (userName == null || userName.isEmpty()) {
                userName = "";
            }
            mTvUserName.setText(userName);
            mTvUserName.setVisibility((isLogged ? View.VISIBLE : View.GONE));
        }

        // Country flag
        try {
            // Any exception during the flag lookup is printed and swallowed, so the badge section
            // below still updates.
            final Country country = Preferences.getDefaultCountry();
            if (mIbChooseCountry != null && country != null) {
                // With a null type, the name returned by getImageURL(false) must itself carry the
                // resource type. getIdentifier returns 0 when no such resource exists, and the
                // button then keeps its current image.
                final int flag = getResources().getIdentifier(country.getImageURL(false), null, getContext().getPackageName());
                if (flag != 0) {
                    Picasso.with(getContext()).load(flag).into(mIbChooseCountry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Badges status
        final int tasksCompleted = BadgesHelpers.getCompleteTasksCount();
        final int totalTasks = BadgesHelpers.BADGES.length;

        if (mTvTasksLeft != null) {
            // Example: with 10 badges and 7 completed, leftTasks is 3 and the plural message
            // receives "3". With 9 completed the single-task message is used, and with 10 the
            // all-completed one.
            final int leftTasks = totalTasks - tasksCompleted;
            String tasksLeftMessage;
            if (leftTasks == 0) {
                tasksLeftMessage = getString(R.string.TRANS_TASKS_ALL_COMPLETED);
            } else if (leftTasks == 1) {
                tasksLeftMessage = getString(R.string.TRANS_TASKS_MISSING_ONE);
            } else {
                tasksLeftMessage = getString(R.string.TRANS_TASKS_MISSING, String.valueOf(leftTasks));
            }

            mTvTasksLeft.setText(tasksLeftMessage);
        }
        if (mPbTasksLeft != null) {
            // The max is set before the progress because ProgressBar clamps progress to the
            // current max.
            mPbTasksLeft.setMax(totalTasks);
            mPbTasksLeft.setProgress(tasksCompleted);
        }

    }

    @Override
    public void onClick(final View view) {
        final int viewId = view.getId();

        // Login button
        // Open new Activity
        if (viewId == R.id.btn_login) {
            startActivity(new Intent(getActivity(), LoginActivity.class));

            // Country choose button
            // Show dialog
        } else if (viewId == R.id.ib_choose_country) {
            Utils.showCountriesDialog(getContext(), false);
        } else if (viewId == R.id.side_login_container) {
            // A tap anywhere on the container, outside the child buttons that handle their own
            // clicks, opens the badges screen.
            startActivity(new Intent(getContext(), BadgesActivity.class));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_login_side, container, false);

        // Find views
        mTvUserName = (TextView) root.findViewById(R.id.tv_user_name);
        mIvProfilePic = (ImageView) root.findViewById(R.id.iv_profile_pic);
        // The container, login button and country button are used without null checks, so the
        // layout must contain those ids.
        root.findViewById(R.id.side_login_container).setOnClickListener(this);

        mBtnLogin = (Button) root.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);

        mIbChooseCountry = (ImageButton) root.findViewById(R.id.ib_choose_country);
        mIbChooseCountry.setOnClickListener(this);

        mTvTasksLeft = (TextView) root.findViewById(R.id.tv_tasks_left);
        mPbTasksLeft = (ProgressBar) root.findViewById(R.id.pb_tasks_left);

        return root;
    }

    @Override
    public void onStart() {
        // Views are refreshed before the receiver is registered, so the panel is current even if
        // no event arrives. Registration is paired with the unregister in onStop.
        super.onStart();

        // Setup content
        setupViews();

        // Register events receiver
        EventsHelper.registerReceiver(getContext(), mEventReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN",
                "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");
    }

    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        // The Handler is created when the fragment is constructed and uses that thread's Looper.
        // Posting to it runs setupViews there instead of inside onReceive.
        private final Handler handler = new Handler();

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = null;
            // A null intent or a null action is ignored.
            if (intent != null) {
                action = intent.getAction();
            } else {
                return;
            }
            if (action == null) {
                return;
            }

            switch (action) {
                // All four actions fall through to the same full refresh; any other action does
                // nothing.
                case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                case "com.garlano.mytuner.events.LOGIN_LOGGEDOUT":
                case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setupViews();
                        }
                    });
                    break;
            }
        }
    };
}
