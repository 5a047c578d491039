/*
 * Handles clicks on TV browse cards. Each click first runs the ad manager's TV preroll and routes
 * the item only once the preroll reports that it has finished. Playable items start playback
 * through the running MediaService and open the player screen. Podcasts, "more" entries and other
 * navigation items open a grid screen, with the next NavigationEntity passed as an extra, and the
 * preference item opens country choice. The listener's own entity is the fallback parent when the
 * clicked row does not carry one.
 */
package com.garlano.ituner.tv.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.MenuEntityItem;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.tv.activities.TVCountryChoiceActivity;
import com.garlano.ituner.tv.activities.TVNavigationGridActivity;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.model.TVEntityMoreObject;
import com.garlano.ituner.tv.model.TVPreferenceObject;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

import java.lang.ref.WeakReference;

public class TVItemViewClickedListener implements OnItemViewClickedListener {

    /**
     * Held weakly so that a pending preroll callback does not keep the context alive.
     */
    private final WeakReference<Context> mContext;
    private final NavigationEntity<? extends NavigationEntityItem> mEntity;

    public TVItemViewClickedListener(Context context, NavigationEntity<? extends NavigationEntityItem> entity) {
        mContext = new WeakReference<>(context);
        mEntity = entity;
    }

    @Override
    public void onItemClicked(final Presenter.ViewHolder itemViewHolder, final Object item, final RowPresenter.ViewHolder rowViewHolder, final Row row) {
        // With no context the click is dropped and no preroll is shown.
        if(mContext.get() != null)
        {
            AdManager.getInstance().showTvPreroll(new AdManager.TVPrerollHandler() {
                @Override
                public void onFinished() {
                    // Navigation waits for this callback, so if onFinished never fires, the click
                    // has no effect.
                    handleClick(item, row);
                }
            });
        }

    }

    private void handleClick(Object item, Row row) {
        Context context = mContext.get();
        // Checked again because the preroll may finish after the context has been collected.
        if (context == null)
            return;
        if (item instanceof NavigationEntityItem)
        {
            NavigationEntityItem entityItem = (NavigationEntityItem) item;
            // Favourites are unwrapped so that they route exactly like the item they wrap.
            if (entityItem instanceof FavoriteEntityItem) {
                entityItem = ((FavoriteEntityItem)entityItem).getItem();
            }

            // The branches are tried in order, and the first matching type wins.
            if (entityItem instanceof Playable) {
                // When the service is not running, the click does nothing, not even opening the
                // player.
                if (MediaService.sService != null) {
                    MediaService.sService.open((Playable) entityItem, "ANDROID_TV");
                    Intent i = new Intent(context, TVPlayerActivity.class);
                    context.startActivity(i);
                }
            }
            else if (entityItem instanceof Podcast)
            {
                PodcastEpisodeEntity navEntity = new PodcastEpisodeEntity();
                navEntity.setFilters(null, entityItem);
                Intent i = new Intent(context, TVNavigationGridActivity.class);
                i.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", navEntity);
                context.startActivity(i);

            }
            else if (entityItem instanceof TVEntityMoreObject) {
                Intent i = new Intent(context, TVNavigationGridActivity.class);
                // A "more" entry already carries the entity to show, so that entity is passed on
                // as is.
                i.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", ((TVEntityMoreObject)entityItem).mEntity);
                context.startActivity(i);
            }
            else if (entityItem instanceof TVPreferenceObject) {
                Intent i = new Intent(context, TVCountryChoiceActivity.class);
                context.startActivity(i);
            }
            else
            {
                NavigationEntity prevEntity;
                // Rows of type TVNavigationEntityListRow carry their own entity, which takes
                // priority over the one given to this listener.
                if(row instanceof TVNavigationEntityListRow)
                    prevEntity = ((TVNavigationEntityListRow) row).getEntity();
                else
                    prevEntity = mEntity;

                NavigationEntity entity = null;
                // Menu items name their next entity themselves, while other items move to whatever
                // follows the previous entity. If neither yields an entity, nothing opens.
                if (entityItem instanceof MenuEntityItem)
                    entity = ((MenuEntityItem) entityItem).getNextEntity();
                else if (prevEntity != null)
                    entity = prevEntity.getNextEntity();

                if (entity != null) {
                    // Filters are set before the entity goes into the intent, so the grid screen
                    // receives them together with the entity.
                    entity.setFilters(prevEntity, entityItem);
                    Intent i = new Intent(context, TVNavigationGridActivity.class);
                    i.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", entity);
                    context.startActivity(i);
                }
            }
        }

    }
}
