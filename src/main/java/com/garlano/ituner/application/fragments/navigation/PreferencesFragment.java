/*
 * Builds and maintains a settings screen from a preference XML resource. It fills dynamic lists
 * (countries, equalizer presets, alarm radio choices) from the database and the audio framework,
 * and keeps summaries, enabled states and row visibility in step with the stored values. onStart
 * runs every setup step and registers a broadcast receiver, so purchase, badge, playback,
 * user-selection and login events refresh the matching rows; onStop unregisters it. While the
 * fragment is resumed, a shared-preference listener updates list summaries, reports analytics and
 * applies side effects: alarm changes reschedule the weekly alarm, and sleep timer changes arm or
 * cancel a close command through AlarmManager with an ongoing notification. Row taps are
 * dispatched by preference key to logout, login, purchase, email, onboarding or invite flows.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.NotificationCompat;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.LoginActivity;
import com.garlano.ituner.application.activities.OnboardingActivity;
import com.garlano.ituner.application.activities.SuggestRadioActivity;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.ExpandableListPreference;
import com.garlano.ituner.preference.ImageListPreference;
import com.garlano.ituner.preference.NumberPickerPreference;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.preference.TimePreference;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.ituner.utils.AppInviteUtils;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.UIUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.helper.StringUtil;

/**
 * Fragment showing the preferences available for this app
 */
public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = PreferencesFragment.class.getSimpleName();

    /**
     * Notification ID used as reference for the sleep timer notification
     */
    public static final int SLEEP_TIMER_NOTIFICATION_ID = 3;

    /**
     * Argument keys for the bundle built by newInstance. When a key is absent, getBgColorRes and
     * getPreferencesRes fall back to the default color and the default preferences XML.
     */
    private static final String ARG_BG_COLOR_RES = "PreferencesFragment.ARG_BG_COLOR_RES";
    private static final String ARG_PREFS_RES = "PreferencesFragment.ARG_PREFS_RES";

    /**
     * Cached by setupLoginLogoutPreferences so the login and logout rows can be added back after
     * being removed from their category. Once a row is removed, findPreference can no longer reach
     * it, so without this cache it could not be restored.
     */
    private Preference mLoginPreference, mLogoutPreference, mRegisterPreference;

    /**
     * Registered in onStart and unregistered in onStop. Each action maps to the setup method whose
     * rows depend on that event, so the screen refreshes in place without being rebuilt.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    // A purchase or a completed badge can change whether the buy-pro row and the
                    // equalizer row are shown, so both are recomputed.
                    case "com.garlano.mytuner.events.IN_APP_SUCCESSFUL":
                    case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                        setupVersionPreference();
                        setupEqualizerSetting();
                        break;
                    // The sleep timer row is enabled only during playback, so a play state change
                    // re-evaluates it.
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                        setupTimerPreference();
                        break;
                    // Favorites and recents feed the alarm radio choices; setupAlarmPreference
                    // rebuilds them through setupAlarmRadioPreference and then reschedules.
                    case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                        setupAlarmPreference();
                        break;
                    // Any login state change swaps the login and logout rows to match the stored
                    // token.
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDOUT":
                    case "com.garlano.mytuner.events.LOGIN_IN_PROGRESS":
                        setupLoginLogoutPreferences();
                        break;
                }
            }
        }
    };

    /**
     * Sets up all the preference items of the fragment
     */
    private void init() {
        // setupListPreferencesSummary runs last because it reads each ListPreference's current
        // entry. The country and equalizer entries must already be filled, or getEntry finds no
        // label for the stored value and the summary is null.
        setupDefaultCountryPreference();
        setupVersionPreference();
        setupLoginLogoutPreferences();
        setupTimerPreference();
        setupAlarmPreference();
        setupEqualizerSetting();
        setupListPreferencesSummary();
    }

    /**
     * Creates a new instance of the fragment with the default background and preferences
     *
     * @return a new instance of the preference fragment
     */
    public static PreferencesFragment newInstance() {
        return newInstance(R.color.backgroundcolor, R.xml.preferences);
    }

    /**
     * A negative color or a non-positive XML resource is left out of the arguments, so the getters
     * use defaults. For example, newInstance(-1, 0) behaves like newInstance(). A color of 0 is
     * still stored, but a prefs resource of 0 is not.
     */
    public static PreferencesFragment newInstance(int bgColorRes, int prefsRes) {
        Bundle args = new Bundle();
        if (bgColorRes >= 0)
            args.putInt(ARG_BG_COLOR_RES, bgColorRes);
        if (prefsRes > 0)
            args.putInt(ARG_PREFS_RES, prefsRes);

        PreferencesFragment fragment = new PreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Setup the alarm setting selection UI
     */
    @SuppressWarnings("deprecation")
    private void setupAlarmPreference() {
        // This method runs from broadcasts and preference changes as well as from init, and it
        // does nothing unless the fragment is attached, since getString and findPreference need
        // it.
        if (isAdded()) {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

            CheckBoxPreference alarmPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_alarm));
            MultiSelectListPreference alarmDaysPref =
                    (MultiSelectListPreference) findPreference(getString(R.string.pref_key_alarm_days));
            TimePreference alarmTime = (TimePreference) findPreference(getString(R.string.pref_key_alarm_time));
            ExpandableListPreference alarmRadio =
                    (ExpandableListPreference) findPreference(getString(R.string.pref_key_alarm_radio));

            // The enabled states form a chain: the days row is editable only when the alarm is on,
            // and the time and radio rows only when at least one day is also chosen.
            if (alarmPref != null && alarmRadio != null && alarmDaysPref != null) {
                boolean alarmOn = Preferences.getBooleanSetting(R.string.pref_key_alarm, false);
                Set<String> days = alarmDaysPref.getValues();

                if (alarmOn) {
                    alarmPref.setSummary(getString(R.string.TRANS_GENERAL_ON));
                    alarmDaysPref.setEnabled(true);

                    if (!days.isEmpty()) {
                        alarmTime.setEnabled(true);
                        alarmRadio.setEnabled(true);
                    } else {
                        alarmTime.setEnabled(false);
                        alarmRadio.setEnabled(false);
                    }
                } else {
                    alarmPref.setSummary(getString(R.string.TRANS_GENERAL_OFF));
                    alarmDaysPref.setEnabled(false);
                    alarmTime.setEnabled(false);
                    alarmRadio.setEnabled(false);
                }

                // "0" is the value of the 'last radio' entry built by setupAlarmRadioPreference.
                // Any other value is a radio id looked up in the database; if no radio matches,
                // the previous summary stays.
                CharSequence currentId = alarmRadio.getValue();
                if (currentId.equals("0"))
                    alarmRadio.setSummary(getString(R.string.TRANS_PREF_ALARM_LAST_RADIO));
                else {
                    DaoSession session = MyApplication.getInstance().getDaoSession();
                    Radio r = Radio.get(session, Long.parseLong(currentId.toString()));
                    if (r != null)
                        alarmRadio.setSummary(r.getName());
                }

                int hour, minute;
                // An empty stored time means none has been chosen yet and shows midnight. An
                // unparsable time, where getHour or getMinute returns -1, also shows midnight.
                String alarmTimeStr = Preferences.getStringSetting(R.string.pref_key_alarm_time, "");

                if (alarmTimeStr == null || alarmTimeStr.isEmpty())    //not yet set
                    alarmTime.setSummary("00:00");
                else {
                    hour = TimePreference.getHour(alarmTimeStr);
                    minute = TimePreference.getMinute(alarmTimeStr);

                    if (hour == -1 || minute == -1)
                        alarmTime.setSummary("00:00");
                    else {
                        String hourStr, minuteStr;
                        // The zero-padding is done by hand to give HH:MM; for example, hour 7 and
                        // minute 5 become "07:05".
                        hourStr = (hour < 10) ? "0" + hour : String.valueOf(hour);
                        minuteStr = (minute < 10) ? "0" + minute : String.valueOf(minute);
                        alarmTime.setSummary(hourStr + ":" + minuteStr);
                    }
                }

                // Days are stored as numeric strings and sorted as strings before being turned
                // into names. For example, {"3","1"} becomes ["1","3"], then two day names joined
                // by ", ". An empty set shows " - ".
                if (!days.isEmpty()) {
                    List<String> sortedDays = new ArrayList<>(days);
                    Collections.sort(sortedDays);
                    List<String> dayNames = new ArrayList<>();
                    for (int i = 0; i < sortedDays.size(); ++i)
                        dayNames.add(Utils.getWeekDayFromInt(Integer.parseInt(sortedDays.get(i))));
                    alarmDaysPref.setSummary(StringUtil.join(dayNames, ", "));
                } else {
                    alarmDaysPref.setSummary(" - ");
                }

                // This runs on every refresh while the alarm is on, not only when the switch
                // itself changes.
                if (alarmOn) {
                    BadgesHelpers.setTaskCompleted(R.string.badge_alarm);
                }
            }

            // These two calls run even if the alarm rows were not found. The radio list is rebuilt
            // and the weekly schedule is re-applied from the stored settings, so every
            // alarm-related change ends in a reschedule.
            setupAlarmRadioPreference();
            scheduleAlarm(sharedPreferences);
        }
    }

    /**
     * Setup the alarm radio preference UI
     */
    private void setupAlarmRadioPreference() {
        if (isAdded()) {
            DaoSession session = MyApplication.getInstance().getDaoSession();

            Preference pref = findPreference(getResources().getString(R.string.pref_key_alarm_radio));

            if (pref != null && pref instanceof ExpandableListPreference) {
                ExpandableListPreference lp = (ExpandableListPreference) pref;

                // The favorite subtype feeds the favorites group and the recent subtype the recents
                // group; either list may be null and then counts as empty.
                List<UserSelectedEntity> userFavorites = UserSelectedEntity.getAll(session, UserSelectedEntity.SUBTYPE_FAVORITE, new int[]{UserSelectedEntity.TYPE_RADIO});
                List<UserSelectedEntity> userRecents = UserSelectedEntity.getAll(session, UserSelectedEntity.SUBTYPE_RECENT, new int[]{UserSelectedEntity.TYPE_RADIO});

                // The arrays get one slot per favorite and per recent, plus the 'last radio'
                // entry, plus one more for the currently chosen radio when its id is not 0. For
                // example, 3 favorites, 2 recents and a chosen id of 42 give 3 + 2 + 2 = 7 slots.
                int currentId = Integer.parseInt(lp.getValue().toString());
                int c = ((userFavorites != null) ? userFavorites.size() : 0) +
                        ((userRecents != null) ? userRecents.size() : 0) + ((currentId == 0) ? 1 : 2);

                CharSequence[] entries = new CharSequence[c];
                CharSequence[] values = new CharSequence[c];
                CharSequence[] images = new CharSequence[c];
                CharSequence[] entryGroups = new CharSequence[c];

                // currentIndex is both the write position and the count of filled slots. It
                // advances only when an item resolves to an object.
                int currentIndex = 0;

                // The chosen radio is listed first with an empty group, so the stored value stays
                // among the entry values even when it is no longer a favorite or recent. The same
                // radio may then also appear inside a group.
                if (currentId != 0) {
                    Radio current = Radio.get(session, currentId);
                    if (current != null) {
                        entries[currentIndex] = current.getTitle(getContext());
                        values[currentIndex] = "" + current.getId();
                        images[currentIndex] = current.getImageURL(false);
                        entryGroups[currentIndex] = "";
                        ++currentIndex;
                    }
                }

                // The 'last radio' entry is always added, with value "0" and no image or group,
                // which is the value setupAlarmPreference checks for.
                entries[currentIndex] = getString(R.string.TRANS_PREF_ALARM_SELECT_LAST_RADIO);
                values[currentIndex] = "0";
                images[currentIndex] = "";
                entryGroups[currentIndex] = "";
                ++currentIndex;

                if (userFavorites != null) {
                    for (UserSelectedEntity ue : userFavorites) {
                        UserSelectable r = ue.getObject(session);
                        if (r != null) {
                            entries[currentIndex] = r.getTitle(getContext());
                            // Values are object ids as strings, the form that setupAlarmPreference
                            // parses back with Long.parseLong.
                            values[currentIndex] = r.getObjectId() + "";
                            images[currentIndex] = r.getImageURL(false);
                            entryGroups[currentIndex] = getString(R.string.TRANS_HOME_HEADER_FAVORITES);
                            ++currentIndex;
                        }
                    }
                }

                if (userRecents != null) {
                    for (UserSelectedEntity ue : userRecents) {
                        NavigationEntityItem r = ue.getObject(session);
                        if (r != null) {
                            entries[currentIndex] = r.getTitle(getContext());
                            values[currentIndex] = r.getObjectId() + "";
                            images[currentIndex] = r.getImageURL(false);
                            // Recents carry their own group label, so the list shows the current
                            // radio and the 'last radio' entry ungrouped, followed by the
                            // favorites and then the recents.
                            entryGroups[currentIndex] = getString(R.string.TRANS_HOME_HEADER_RECENTS);
                            ++currentIndex;
                        }
                    }
                }

                // Entries that did not resolve leave slots at the end unused; only the filled
                // ones are passed on.
                lp.setEntries(Arrays.copyOf(entries, currentIndex));
                // All four arrays are trimmed to the same length, so entry, value, image and group
                // stay aligned by index.
                lp.setEntryValues(Arrays.copyOf(values, currentIndex));
                lp.setEntryImages(Arrays.copyOf(images, currentIndex));
                lp.setEntryGroups(Arrays.copyOf(entryGroups, currentIndex));
            }
        }
    }

    /**
     * Setup the default country picker UI
     */
    private void setupDefaultCountryPreference() {
        if (isAdded()) {
            // If the preference is missing or of another type, nothing is filled and the inflated
            // row stays as it is.
            Preference pref = findPreference(getResources().getString(R.string.pref_key_default_country));
            if (pref != null && pref instanceof ImageListPreference) {
                ImageListPreference lp = (ImageListPreference) pref;

                // If the database returns null, the entries defined in the XML are kept.
                List<Country> listCountries = Country.getAll(MyApplication.getInstance().getDaoSession());

                if (listCountries != null) {
                    int size = listCountries.size();

                    CharSequence[] entries = new CharSequence[size];
                    CharSequence[] values = new CharSequence[size];
                    CharSequence[] images = new CharSequence[size];

                    // The three arrays are parallel, indexed by each country's position in the
                    // database list. The values are country codes, and the selected one becomes
                    // the stored default country.
                    for (int i = 0; i < size; ++i) {
                        entries[i] = listCountries.get(i).getName();
                        values[i] = listCountries.get(i).getCode();
                        images[i] = listCountries.get(i).getImageURL(false);
                    }

                    lp.setEntries(entries);
                    lp.setEntryValues(values);
                    lp.setEntryImages(images);
                }
            }
        }
    }

    /**
     * Setup the equalizer preference UI (fills the list with the available presets)
     */
    @SuppressWarnings("deprecation")
    private void setupEqualizerSetting() {
        if (isAdded()) {

            // Presets are offered to paid users, and to free users who have finished all badge
            // tasks or completed an invite. Otherwise the equalizer row is removed from its
            // category.
            if (!AppSettingsManager.getInstance().isFree() || BadgesHelpers.allTasksFinished() || PreferencesHelpers.didInviteSuccsessfuly(getContext())) {
                // This Equalizer, with priority 0 on audio session 0, is created only to read the
                // preset names. It is disabled and released right after.
                Equalizer equalizer = new Equalizer(0, 1);

                short numberOfPresets = equalizer.getNumberOfPresets();
                // The arrays are one longer than the preset count. Index 0 is "Off" with value
                // "-1", and preset i sits at i + 1 with value i; with 5 presets, the values run
                // "-1", "0" through "4".
                String[] equalizerPresets = new String[numberOfPresets + 1];
                String[] equalizerPresetValues = new String[numberOfPresets + 1];

                equalizerPresets[0] = "Off";
                equalizerPresetValues[0] = "-1";
                for (short i = 0; i < numberOfPresets; i++) {
                    equalizerPresets[i + 1] = equalizer.getPresetName(i);
                    equalizerPresetValues[i + 1] = String.valueOf(i);
                }
                Preference equalizerPreference = findPreference(getString(R.string.pref_key_eq));
                if (equalizerPreference instanceof ListPreference) {
                    ListPreference list = (ListPreference) equalizerPreference;
                    list.setEntries(equalizerPresets);
                    list.setEntryValues(equalizerPresetValues);
                }
                equalizer.setEnabled(false);
                equalizer.release();
            } else {
                // The row is removed only when the category is a PreferenceCategory. After
                // removal, later calls find no row and skip this step.
                Preference category = findPreference(getString(R.string.pref_cat_key_start_settings));
                Preference pref = findPreference(getString(R.string.pref_key_eq));

                if (pref != null && category instanceof PreferenceCategory) {
                    ((PreferenceCategory) category).removePreference(pref);
                }
            }
        }
    }

    /**
     * Refreshes all the summary section of the list preference items
     */
    private void setupListPreferencesSummary() {
        // Only keys already written to shared preferences are visited, so a list preference that
        // has never been saved keeps the summary from its XML.
        if (isAdded()) {
            Map<String, ?> prefsMap = getPreferenceManager().getSharedPreferences().getAll();
            Set<String> prefsSet = prefsMap.keySet();
            for (String pref : prefsSet) {
                Preference preference = findPreference(pref);
                if (preference instanceof ListPreference) {
                    preference.setSummary(((ListPreference) preference).getEntry());
                }
            }
        }
    }

    /**
     * Setup the login/logout preference buttons
     */
    private void setupLoginLogoutPreferences() {
        if (isAdded()) {

            // A missing or empty token means logged out, which shows the login row and hides the
            // logout row.
            String loginToken = Preferences.getStringSetting(R.string.pref_key_other_login_user_token);

            PreferenceCategory prefCat = (PreferenceCategory) findPreference(getString(R.string.pref_cat_key_account_settings));

            if (prefCat != null) {
                // The first call comes from init, while the rows are still in the hierarchy. Later
                // calls reuse the cached references because removed rows can no longer be found.
                // The register row is cached here but never added or removed.
                if (mLoginPreference == null) mLoginPreference = findPreference(getString(R.string.pref_key_login));
                if (mRegisterPreference == null) mRegisterPreference = findPreference(getString(R.string.pref_key_register));
                if (mLogoutPreference == null) mLogoutPreference = findPreference(getString(R.string.pref_key_logout));

                if (loginToken == null || loginToken.isEmpty()) {
                    // addItemFromInflater puts the login row back into the category after a
                    // logged-in state removed it.
                    prefCat.addItemFromInflater(mLoginPreference);
                    prefCat.removePreference(mLogoutPreference);
                } else {
                    prefCat.removePreference(mLoginPreference);
                    prefCat.addItemFromInflater(mLogoutPreference);

                    String name = Preferences.getStringSetting(R.string.pref_key_other_login_user_name);

                    // The logout row's summary shows the stored user name, if one exists.
                    if (name != null) {
                        mLogoutPreference.setSummary(name);
                    }
                }
            }
        }
    }

    /**
     * Setup the timer preference UI
     */
    private void setupTimerPreference() {
        if (isAdded()) {
            NumberPickerPreference pref = (NumberPickerPreference) findPreference(getString(R.string.pref_key_sleep_timer));

            if (pref != null) {
                // sService is a static field on the media service. With no service, or when
                // nothing is playing, the timer row is disabled and its value reset to 0, so the
                // summary reads off.
                if (MediaService.sService != null) {
                    if (MediaService.sService.isPlaying()) {
                        pref.setEnabled(true);
                    } else {
                        pref.setEnabled(false);
                        pref.setValue(0);
                    }
                } else {
                    pref.setEnabled(false);
                    pref.setValue(0);
                }

                // For example, a value of 30 is formatted into the sleep-timer summary string,
                // while 0 shows the off label.
                int val = pref.getValue();
                pref.setSummary(val == 0 ? getString(R.string.TRANS_GENERAL_OFF)
                                         : getString(R.string.TRANS_PREF_SLEEP_TIMER_SUMMARY, String.valueOf(val)));
            }
        }
    }

    /**
     * Falls back to the default color when there are no arguments or the key was not stored by
     * newInstance.
     */
    public int getBgColorRes() {
        return getArguments() != null ? getArguments().getInt(ARG_BG_COLOR_RES, R.color.backgroundcolor) : R.color.backgroundcolor;
    }

    public int getPreferencesRes() {
        // Falls back to the default preferences XML in the same way, which covers a prefsRes of 0
        // that newInstance left out.
        return getArguments() != null ? getArguments().getInt(ARG_PREFS_RES, R.xml.preferences) : R.xml.preferences;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so an invite started by startInviteFlow can finish, which
        // setupEqualizerSetting later checks.
        AppInviteUtils.onInviteResult(requestCode, resultCode, data);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy is inflated here, before onStart calls init, which looks up every row by
        // key.
        addPreferencesFromResource(getPreferencesRes());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // The view may be null, and then no background is applied.
            v.setBackgroundResource(getBgColorRes());
        }
        return v;
    }

    @Override public void onPause() {
        // Pairs with the registration in onResume, so preference changes are handled only while
        // the fragment is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Taps are matched by key and start the matching action; the superclass handling still runs
     * afterwards and its result is returned. A null preference or key returns false without any
     * handling.
     */
    @Override public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        String key = (preference != null) ? preference.getKey() : null;
        if (key != null) {
            if (key.equals(getString(R.string.pref_key_logout))) {
                LoginUtils.logout(getActivity());
                // The rows are swapped right away instead of waiting for a logout broadcast.
                setupLoginLogoutPreferences();
            } else if (key.equals(getString(R.string.pref_key_suggest_radio))) {
                Intent i = new Intent(getActivity(), SuggestRadioActivity.class);
                startActivity(i);
            } else if (key.equals(getString(R.string.pref_key_login))) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            } else if (key.equals(getString(R.string.pref_key_register))) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            } else if (key.equals(getString(R.string.pref_key_suggest_radio))) {
                Intent i = new Intent(getActivity(), SuggestRadioActivity.class);
                startActivity(i);
            } else if (key.equals(getString(R.string.pref_key_buy_pro))) {
                // The pro URL from the app settings is passed to the purchase call as the item id.
                final String itemId = AppSettingsManager.getInstance().getProUrl();
                Utils.buyPro(getActivity(), itemId, "pro_upgrade");

                // Checkout steps 1 and 2 are both reported as soon as the purchase starts.
                AnalyticsManager.getInstance().reportEcommerceCheckoutStep(1);
                AnalyticsManager.getInstance().reportEcommerceCheckoutStep(2);
            } else if (key.equals(getString(R.string.pref_key_desktop_version))) {
                // The message resource becomes the mail body and the subject resource the subject.
                // The bare mailto: URI leaves the recipient empty, and the chooser lists apps that
                // handle ACTION_SENDTO.
                String to = getString(R.string.TRANS_DESKTOP_EMAIL_MESSAGE);
                String subject = getString(R.string.TRANS_DESKTOP_EMAIL_SUBJECT);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, to);
                emailIntent.setData(Uri.parse("mailto:"));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.TRANS_PREF_DESKTOP_VERSION)));
            } else if (key.equals(getString(R.string.pref_key_tutorial))) {
                Intent i = new Intent(getContext(), OnboardingActivity.class);
                // Launches onboarding with the boolean extra EXTRA_FROM_PREFERENCES set to true.
                i.putExtra("EXTRA_FROM_PREFERENCES", true);
                startActivity(i);
            } else if (key.equals(getString(R.string.pref_key_invite_friend))) {
                // The invite result comes back through onActivityResult.
                AppInviteUtils.startInviteFlow(this);
            }
            return super.onPreferenceTreeClick(screen, preference);
        }
        return false;
    }

    @Override public void onResume() {
        // Registered before super.onResume, and mirrored by unregistering in onPause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    /**
     * Runs on every key change while resumed. The list summary is refreshed first, and then the
     * key selects at most one side effect.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (isAdded()) {
            Preference pref = findPreference(key);
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }

            String locKey = getString(R.string.pref_key_default_country);
            String key_timer = getString(R.string.pref_key_sleep_timer);
            String key_alarm = getString(R.string.pref_key_alarm);
            String key_alarm_days = getString(R.string.pref_key_alarm_days);
            String key_alarm_time = getString(R.string.pref_key_alarm_time);
            String key_alarm_radio = getString(R.string.pref_key_alarm_radio);
            String key_equalizer = getString(R.string.pref_key_eq);
            String key_night_mode = getString(R.string.pref_key_night_mode);

            if (key.equals(locKey)) {
                // If the key has no value, "unknown" is reported as the country code.
                String countryCode = sharedPreferences.getString(locKey, "unknown");
                AnalyticsManager.getInstance().reportEvent("PREFERENCE_CHANGED",
                        "CHANGED_COUNTRY",
                        countryCode, 0L);

                AnalyticsManager.getInstance().reportGoalReached(
                        "CHANGED_COUNTRY",
                        7, R.string.pref_key_goal_changed_country);

                BadgesHelpers.setTaskCompleted(R.string.badge_location);
            } else if (key.equals(key_timer)) {
                int time = sharedPreferences.getInt(key_timer, 0);
                // A zero value is not reported but still goes to setupTimer, which then cancels
                // any running timer.
                if (time != 0) {
                    AnalyticsManager.getInstance().reportEvent("PREFERENCE_CHANGED",
                            "TIMER",
                            "", time);
                }

                setupTimer(sharedPreferences);
            } else if (key.equals(key_alarm) || key.equals(key_alarm_days) || key.equals(key_alarm_time) || key.equals(key_alarm_radio)) {
                AnalyticsManager.getInstance().reportEvent("PREFERENCE_CHANGED",
                        "ALARM",
                        "", 0L);
                setupAlarmPreference();
            } else if (key.equals(key_equalizer)) {
                // Nothing is applied to audio here; this only broadcasts that the preset changed.
                EventsHelper.sendEvent(getContext(), "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED");
            } else if (key.equals(key_night_mode)) {
                UIUtils.applyNightMode(getContext());
            }
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Because init runs on every start, returning to the screen refreshes every row before the
        // receiver starts delivering events.
        init();

        EventsHelper.registerReceiver(getContext(), mReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN",
                "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.LOGIN_IN_PROGRESS",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.IN_APP_SUCCESSFUL",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");
    }

    @Override public void onStop() {
        super.onStop();

        // Mirrors the registration in onStart, so events are handled only between start and stop.
        EventsHelper.unregisterReceiver(getContext(), mReceiver);
    }

    /**
     * Schedule or cancel the alarm for the week
     *
     * @param prefs the shared preferences holding the alarm settings
     */
    @SuppressLint("NewApi")
    public void scheduleAlarm(SharedPreferences prefs) {
        // The time defaults to "00:00" and is split by TimePreference.getHour and getMinute.
        String time = prefs.getString(getString(R.string.pref_key_alarm_time), "00:00");

        // If no days set has ever been stored, nothing is scheduled or cancelled.
        Set<String> daysSet = prefs.getStringSet(getString(R.string.pref_key_alarm_days), null);
        boolean isAlarmSet = prefs.getBoolean(getString(R.string.pref_key_alarm), false);

        if (daysSet != null) {
            // The days repeat every week; switched off, no day is booked and each is cancelled.
            AlarmScheduler.scheduleAlarmForWeek(getContext(), isAlarmSet ? daysSet : Collections.<String>emptySet(),
                    TimePreference.getHour(time), TimePreference.getMinute(time), true);

            if (isAlarmSet) {
                // Only enabled alarms are reported, and the report goes to the Firebase network.
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "SET_ALARM", "", "", 0L);
            }
        }
    }

    public void setupTimer(SharedPreferences sp) {
        // The stored minutes are converted to milliseconds; for example, 45 minutes gives 45 * 60
        // * 1000 = 2,700,000 ms.
        int minutes = sp.getInt(getString(R.string.pref_key_sleep_timer), 0);

        int milliseconds = minutes * 1000 * 60;

        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = MediaServiceCommandHelper.getIntentForCloseCommand(getContext());

        // Each call builds the PendingIntent from the same close-command intent and request code
        // 0. FLAG_CANCEL_CURRENT replaces any earlier one, and AlarmManager.cancel matches alarms
        // by an equal intent, so the zero branch removes the timer set before.
        PendingIntent pi = PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // A value of 0 turns the timer off: the alarm and pending intent are cancelled, the
        // setting is written as 0, and the notification sharing SLEEP_TIMER_NOTIFICATION_ID is
        // dismissed.
        if (milliseconds == 0) {
            am.cancel(pi);
            pi.cancel();

            Preferences.setIntSetting(R.string.pref_key_sleep_timer, 0);

            notificationManager.cancel(SLEEP_TIMER_NOTIFICATION_ID);
        } else {
            // stopAt is wall-clock time. With RTC_WAKEUP, the close command is sent to the service
            // at that moment even if the device is asleep.
            long stopAt = System.currentTimeMillis() + milliseconds;

            am.set(AlarmManager.RTC_WAKEUP, stopAt, pi);

            // The stop time is shown in the locale's default time format, in an ongoing
            // notification that the zero branch clears through the shared ID.
            DateFormat df = SimpleDateFormat.getTimeInstance();
            Date stopAtDate = new Date(stopAt);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
            builder.setContentTitle("myTuner");
            builder.setContentText("myTuner stoping at " + df.format(stopAtDate));
            builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
            builder.setOngoing(true);

            notificationManager.notify(SLEEP_TIMER_NOTIFICATION_ID, builder.build());

            Log.e(TAG, "stopAfter set to : " + df.format(stopAtDate));
        }

        // Refreshes the timer row so its summary matches the value just applied.
        setupTimerPreference();
    }

    /**
     * Setup the version preference
     */
    public void setupVersionPreference() {
        if (isAdded()) {
            // The version name becomes the summary of the version row.
            String version = MyApplication.getInstance().getVersionName();
            Preference pref = findPreference(getResources().getString(R.string.pref_key_app_version));
            if (pref != null) {
                pref.setSummary(version);
            }

            boolean useInAppPurchases = BillingManager.getInstance().shouldUseInApp();
            AppSettingsManager appSettingsHelpers = AppSettingsManager.getInstance();

            final Preference buyProPref = findPreference(getResources().getString(R.string.pref_key_buy_pro));
            String proUrl = appSettingsHelpers.getProUrl();

            if (buyProPref != null) {
                // The buy-pro row is removed from the root screen, not a category, for paid
                // builds, and for free builds when in-app billing is not used and no pro URL
                // exists.
                if (!appSettingsHelpers.isFree() || (!useInAppPurchases && (proUrl == null || proUrl.isEmpty()))) {
                    getPreferenceScreen().removePreference(buyProPref);
                }
            }

            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_cat_key_about));
            Preference tutorialPref = findPreference(getString(R.string.pref_key_tutorial));
            // On tablets the tutorial row is removed from the about category.
            if (MyApplication.getInstance().isTablet() && category != null && tutorialPref != null) {
                category.removePreference(tutorialPref);
            }
        }
    }
}
