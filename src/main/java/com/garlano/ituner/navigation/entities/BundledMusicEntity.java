/*
 * Navigation entity listing the songs packaged in the app's `music.json` asset. `getEntityItems`
 * parses the JSON array into `BundledMusic` objects and sorts them by their natural order. It then
 * chains neighbours through previous/next playable links so playback can step through the list.
 * The list is shown by `BundledMusicNavigationListFragment` with toggle rows, and it is filterable
 * but not refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.application.fragments.navigation.BundledMusicNavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundledMusicEntity extends NavigationEntity<BundledMusic> {

    private static final long serialVersionUID = 3452018825802442875L;

    public BundledMusicEntity() {
        super();
    }

    public BundledMusicEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    /**
     * Never returns null. A null context gives an empty list, and an I/O or JSON error returns a
     * fresh empty list instead of any partly parsed items. Array entries that are not objects are
     * skipped, and missing keys fall back to 0, "" or false.
     */
    @Override
    public List<BundledMusic> getEntityItems(Context context, Bundle args) {

        ArrayList<BundledMusic> items = null;
        try {
            items = new ArrayList<>();

            if (context != null) {

                InputStream is = context.getAssets().open("music.json");
                // The asset is read with a single `read` call into a buffer sized by
                // `available()`, then decoded as UTF-8.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String json = new String(buffer, "UTF-8");

                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject item = jsonArray.optJSONObject(i);
                    if (item != null) {
                        BundledMusic bm = new BundledMusic();
                        bm.mId = item.optLong("id", 0);
                        bm.mTitle = item.optString("title", "");
                        bm.mArtist = item.optString("author", "");
                        bm.mImageUrl = item.optString("image", "");
                        bm.mFileName = item.optString("filename", "");
                        bm.mWikiUrl = item.optString("wikipedia", "");
                        bm.mFreeVersion = item.optBoolean("free", false);
                        items.add(bm);
                    }
                }

                // Sorting happens before linking so the playable chain follows display order. For
                // example, sorted [A, B, C] gives A.next = B, B.prev = A, B.next = C and C.prev =
                // B; A gets no previous and C no next from this loop.
                Collections.sort(items);

                BundledMusic previous = null;
                for (BundledMusic bm : items) {
                    if (previous != null) {
                        previous.setNextPlayable(bm);
                        bm.setPreviousPlayable(previous);
                    }
                    previous = bm;
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new ArrayList<BundledMusic>();
        }

        return items;

    }

    @Override
    public Fragment getFragment() {
        return BundledMusicNavigationListFragment.newInstance(this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_toggle;
    }

    @Override
    public String getTitle(Context context) {
        // An empty string fills the format argument of the header title.
        return context != null ? context.getString(R.string.TRANS_HEADER_TITLE_OFFLINE_SONGS, "") : "";
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

}
