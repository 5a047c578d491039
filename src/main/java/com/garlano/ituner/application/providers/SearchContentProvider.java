/*
 * Serves global search suggestions for radios and podcasts as a read-only content provider. query
 * runs API.search with the app's DAO session, default country, app codename and current locale. It
 * turns each Radio or Podcast result into one suggestion row. Each row's intent data is the search
 * path plus the content type, and its intent data id is the object's id, so the receiver can tell
 * what kind of item was picked. The write methods and getType return fixed values and change
 * nothing.
 */
package com.garlano.ituner.application.providers;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build.VERSION_CODES;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import java.util.List;

/**
 * Content provider to allow searching with global search for radios/podcasts
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
public class SearchContentProvider extends ContentProvider {

    public static final String DATA_PATH_SEARCH = "local_search";
    public static final String DATA_PATH_TYPE_PODCAST = "podcast";
    public static final String DATA_PATH_TYPE_RADIO = "radio";

    /**
     * Columns of the returned cursor; PRODUCTION_YEAR and DURATION are declared but no row fills
     * them, so they read as null.
     */
    private static final String[] CURSOR_COLUMNS = new String[]{
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_DURATION,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    };

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // No setup happens here; the data session is fetched from the application on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor is created first so a null search result still returns an empty cursor rather
        // than null.
        MatrixCursor cursor = new MatrixCursor(CURSOR_COLUMNS);

        DaoSession ds = MyApplication.getInstance().getDaoSession();

        String countryCode = Preferences.getDefaultCountryCode();
        String appCodename = AppSettingsManager.getInstance().getAppCodename();
        // The locale string, e.g. "en_US", is passed as the search language.
        String language = getContext().getResources().getConfiguration().locale.toString();
        // The search term comes from the first selection argument, so selectionArgs must hold at
        // least one element; uri, projection, selection and sortOrder are not used.
        List<NavigationEntityItem> results = API.search(ds, selectionArgs[0], appCodename, countryCode, language);
        if (results != null) {
            MatrixCursor.RowBuilder rowBuilder;
            String contentType;
            for (NavigationEntityItem entityItem : results) {
                // Results that are neither Radio nor Podcast are skipped and produce no row.
                if (entityItem instanceof Radio) {
                    contentType = DATA_PATH_TYPE_RADIO;
                } else if (entityItem instanceof Podcast) {
                    contentType = DATA_PATH_TYPE_PODCAST;
                } else {
                    continue;
                }
                rowBuilder = cursor.newRow();
                rowBuilder.add(SearchManager.SUGGEST_COLUMN_TEXT_1, entityItem.getTitle(getContext()));
                rowBuilder.add(SearchManager.SUGGEST_COLUMN_TEXT_2, entityItem.getSubTitle(getContext()));
                rowBuilder.add(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, contentType);
                // E.g. a radio result gets intent data "local_search/radio".
                rowBuilder.add(SearchManager.SUGGEST_COLUMN_INTENT_DATA, String.format("%s/%s", DATA_PATH_SEARCH, contentType));
                rowBuilder.add(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, entityItem.getObjectId());
                rowBuilder.add(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, entityItem.getImageURL(true, 200));
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
