/*
 * Posts Android TV home-screen recommendations built from the user's data. makeRecommendations
 * gathers candidates in this order: favourite radios, recently played radios, top radios for the
 * default country and location, and that country's podcasts. A LinkedHashSet removes duplicates,
 * and the list is shuffled before it goes to recommend. recommend runs on a new thread, downloads
 * each cover synchronously and posts one notification per item under a shared tag, with ids
 * counting up from 0. It then cancels the higher ids up to a fixed bound. The database and API
 * calls in makeRecommendations run on the calling thread.
 */
package com.garlano.ituner.tv.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.app.recommendation.ContentRecommendation;
import android.support.v4.content.ContextCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.activities.SplashActivity;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.ImageHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecommendationFactory {

    private static final String TAG = RecommendationFactory.class.getSimpleName();
    /**
     * Caps how many items each source adds; the total can be larger because several sources are
     * combined.
     */
    private static final int MAX_RECOMMENDATIONS = 3;

    /**
     * Builds an intent that opens the splash screen. Setting the action to the object id keeps
     * intents for different items distinct when they are wrapped as pending intents. Any item that
     * is not a Radio is treated as a podcast.
     */
    private static Intent buildPendingIntent(Context context, NavigationEntityItem item) {
        Intent detailsIntent = new Intent(context, SplashActivity.class);
        detailsIntent.setAction(Long.toString(item.getObjectId()));
        if(item instanceof Radio) {
            detailsIntent.putExtra("intent_radio_id", item.getObjectId());
        } else {
            detailsIntent.putExtra("intent_podcast_id", item.getObjectId());
        }
        return detailsIntent;
    }

    public static void makeRecommendations(final Context context) {
        // Build list of 3 extra recommendations...
        final DaoSession session = MyApplication.getInstance().getDaoSession();

        final List<UserSelectedEntity> favourites = UserSelectedEntity.getAll(session, UserSelectedEntity.SUBTYPE_FAVORITE, new int[]{UserSelectedEntity.TYPE_RADIO});
        final List<UserSelectedEntity> listened = UserSelectedEntity.getAll(session, UserSelectedEntity.SUBTYPE_RECENT, new int[]{UserSelectedEntity.TYPE_RADIO});
        final Country country = Preferences.getDefaultCountry();

        final Set<NavigationEntityItem> recommendations = new LinkedHashSet<>();

        //...from favourites..
        if(favourites != null && !favourites.isEmpty()) {
            // Takes only the first three favourites; for example, five favourites give three
            // candidates.
            for (int i = 0; i < Math.min(favourites.size(), MAX_RECOMMENDATIONS); i++) {
                recommendations.add(favourites.get(i).getObject(session));
            }
        }

        //... from recently listened..
        if(listened != null && !listened.isEmpty() && recommendations.size() < MAX_RECOMMENDATIONS) {
            for (int i = 0; i < Math.min(listened.size(), MAX_RECOMMENDATIONS); i++) {
                recommendations.add(listened.get(i).getObject(session));
            }
        }

        if(country != null) {
            // top radios
            final Double lat = MytunerLocationManager.getLatitude();
            final Double lon = MytunerLocationManager.getLongitude();

            // Asks for at most MAX_RECOMMENDATIONS top stations for the default country near the
            // current coordinates.
            List<Radio> radios = Radio.getTopForNearestState(session, country.getId(), lat, lon, MAX_RECOMMENDATIONS);
            if(radios != null && recommendations.size() < MAX_RECOMMENDATIONS) {
                for (int i = 0; i < Math.min(radios.size(), MAX_RECOMMENDATIONS); i++) {
                    recommendations.add(radios.get(i));
                }
            }

            // local podcasts
            List<Podcast> podcasts = API.getPodcasts(country.getCode());
            // Podcasts are added without checking how full the set is, so up to three join
            // whenever the API returns any.
            if(podcasts != null) {
                for (int i = 0; i < Math.min(podcasts.size(), MAX_RECOMMENDATIONS); i++) {
                    recommendations.add(podcasts.get(i));
                }
            }
        }

        List<NavigationEntityItem> finalRecommendations = new ArrayList<>(recommendations);
        // Shuffling changes which item gets which notification id on each run.
        Collections.shuffle(finalRecommendations);

        recommend(context, finalRecommendations);
    }

    /**
     * Downloads the image synchronously, so it must run off the main thread. Returns null for a
     * missing URL or on an IOException. When blurring, the original bitmap is recycled and
     * replaced by the blurred copy.
     */
    private static Bitmap prepareBitmap(Context context, String imageUrl, boolean isDarkBackground) {
        Bitmap coverBitmap = null;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                coverBitmap = Picasso.with(context).load(imageUrl).get();
                if (isDarkBackground) {
                    Bitmap blurBitmap = ImageHelpers.fastblur(coverBitmap, 1, 50, true);
                    if (!coverBitmap.isRecycled()) coverBitmap.recycle();
                    coverBitmap = blurBitmap;
                }
            } catch (IOException e) {
                // no image; the recommendation is shown without one
            }
        }
        return coverBitmap;
    }

    private static void recommend(final Context context, final List<NavigationEntityItem> items) {
        // A null context or list posts nothing and cancels nothing.
        if(context == null || items == null) return;

        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Next notification id; after the loop it equals the number of items posted, and
                // stale cancellation starts there.
                int id = 0;

                try {
                    for(int i = 0; i < items.size(); i++) {
                        final NavigationEntityItem item = items.get(i);

                        String group = "Other";
                        String sortKey = "0.3";

                        // Group and sort key follow the runtime type: radios get 1.0, podcasts 0.7
                        // and anything else 0.3.
                        if(item instanceof Radio) {
                            group = "Radio";
                            sortKey = "1.0";
                        } else if(item instanceof Podcast) {
                            group = "Podcast";
                            sortKey = "0.7";
                        }

                        // Construct recommendation object ...
                        final ContentRecommendation.Builder rec =
                                new ContentRecommendation.Builder()
                                        .setBadgeIcon(R.drawable.ic_status)
                                        .setIdTag(item.getClass().getSimpleName() + item.getObjectId())
                                        .setTitle(item.getTitle(context).toString())
                                        .setGroup(group)
                                        .setSortKey(sortKey)
                                        .setText("Recommended by myTuner")
                                        .setColor(ContextCompat.getColor(context, R.color.mytuner_main_color))
                                        .setStatus(0)
                                        .setSourceName(context.getString(R.string.app_name))
                                        .setContentIntentData(1,
                                                buildPendingIntent(context, item), 0, null);

                        // set bitmap
                        Bitmap bitmap = prepareBitmap(context, item.getImageURL(true, 600), false);
                        // Without an image the recommendation is still posted.
                        if(bitmap != null) {
                            rec.setContentImage(bitmap);
                        }

                        // build!
                        final Notification notification = rec.build().getNotificationObject(context);
                        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Reusing the same tag and id replaces the notification already in that
                        // slot from an earlier run.
                        notificationManager.notify(TAG, id++, notification);
                    }
                } catch (Exception e) {
                    // Any exception ends the posting loop early. For example, a failure on the
                    // third item leaves ids 0 and 1 posted, and the loop below cancels 2 through
                    // 11.
                    e.printStackTrace();
                }

                // Cancel ids left over from a larger previous batch. Four sources, each capped at
                // MAX_RECOMMENDATIONS, bound the highest id ever posted.
                final NotificationManager staleManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // For example, posting five items cancels ids 5 through 11.
                for (int stale = id; stale < MAX_RECOMMENDATIONS * 4; stale++) {
                    staleManager.cancel(TAG, stale);
                }
            }
        }).start();
    }
}
