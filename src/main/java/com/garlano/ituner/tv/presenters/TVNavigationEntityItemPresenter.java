/*
 * Builds and binds leanback image cards for NavigationEntityItem rows. onCreateViewHolder makes a
 * focusable white ImageCardView and wraps it in the inner ViewHolder. onBindViewHolder then sizes
 * the card by item type, sets its texts and colours, and asks the holder to load the image. The
 * holder resolves the image either as a bundled resource name or through Picasso into a Target it
 * owns, cancelling any earlier request first. The presenter and each holder keep the context only
 * weakly, so work that needs it is skipped once the context has been collected.
 */
package com.garlano.ituner.tv.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.ImageCardView;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.State;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class TVNavigationEntityItemPresenter extends Presenter {

    private static final int CARD_WIDTH = 250;
    private static final int CARD_HEIGHT = 250;
    /**
     * Cards without an image are wider and get a zero image height, so the image area collapses
     * and the card shows only its text area.
     */
    private static final int CARD_NO_IMAGE_WIDTH = 400;
    private static final int CARD_NO_IMAGE_HEIGHT = 0;
    /**
     * Country cards use a shorter 250x170 image instead of the 250x250 square used by other cards
     * with images.
     */
    private static final int COUNTRY_CARD_WIDTH = 250;
    private static final int COUNTRY_CARD_HEIGHT = 170;

    private final WeakReference<Context> mContext;

    public TVNavigationEntityItemPresenter(Context context) {
        mContext = new WeakReference<>(context);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object itemData) {

        if (itemData instanceof NavigationEntityItem && holder instanceof ViewHolder) {
            // If the context has already been collected, the holder is left unbound and no
            // exception is raised.
            if (mContext.get() != null) {
                NavigationEntityItem content = (NavigationEntityItem) itemData;
                ViewHolder cardViewHolder = (ViewHolder) holder;

                // Card size depends on the item type
                int height;
                int width;
                // Sizes are chosen in order: first the no-image types, then Country, then the
                // default. A Genre, for example, gets 400x0 and no image request, while a Country
                // gets 250x170.
                boolean hasImage = !shouldHideImage(content);

                if (!hasImage) {
                    width = CARD_NO_IMAGE_WIDTH;
                    height = CARD_NO_IMAGE_HEIGHT;
                } else if (content instanceof Country) {
                    width = COUNTRY_CARD_WIDTH;
                    height = COUNTRY_CARD_HEIGHT;
                } else {
                    width = CARD_WIDTH;
                    height = CARD_HEIGHT;
                }

                cardViewHolder.mImageCardView.setTitleText(content.getTitle(mContext.get()));
                cardViewHolder.mImageCardView.setContentText(content.getSubTitle(mContext.get()));
                cardViewHolder.mImageCardView.setMainImageDimensions(width, height);
                // Binding switches the scale type to CENTER_CROP, replacing the FIT_CENTER set
                // when the card was created.
                cardViewHolder.mImageCardView.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
                cardViewHolder.mImageCardView.setInfoAreaBackgroundColor(ContextCompat.getColor(mContext.get(), R.color.mytuner_main_color));
                cardViewHolder.mImageCardView.setBackgroundColor(Color.WHITE);

                if (hasImage)
                {
                    String imageRes = content.getImageURL(true, 300);
                    cardViewHolder.setImage(mContext.get(), imageRes);
                }
            }
        } else {
            // Reached when the item is not a NavigationEntityItem or when the holder was not
            // created by this presenter.
            throw new RuntimeException("item must be a DisplayObject instance!");
        }
    }

    /**
     * Podcast episodes, genres, cities and states are shown as text-only cards. The method is
     * public and static, so it can be used without a presenter instance.
     */
    public static boolean shouldHideImage(NavigationEntityItem item)
    {
        return (item instanceof PodcastEpisode || item instanceof Genre || item instanceof City || item instanceof State);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        ImageCardView cardView = new ImageCardView(mContext.get());
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(Color.WHITE);
        cardView.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ViewHolder(cardView, mContext.get());
    }

    private class ViewHolder extends Presenter.ViewHolder {
        private final WeakReference<Context> mContext;
        private final ImageCardView mImageCardView;
        /**
         * Kept in a field so the holder holds a strong reference to the target, because Picasso
         * references targets only weakly. cancelRequest also needs this same instance on the next
         * bind.
         */
        private final Target mTarget = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Placeholder and error images are set without the fade, while a loaded bitmap
                // uses the card's default fade.
                mImageCardView.setMainImage(placeHolderDrawable, false);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                if (mContext.get() != null) {
                    Drawable drawable = new BitmapDrawable(mContext.get().getResources(), bitmap);
                    mImageCardView.setMainImage(drawable);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mImageCardView.setMainImage(errorDrawable, false);
            }
        };

        public ViewHolder(View view, Context context) {
            super(view);
            this.mImageCardView = (ImageCardView) view;
            this.mContext = new WeakReference<>(context);
        }

        public void setImage(Context context, String imageRes)
        {
            // Cancels any load still pending from an earlier bind, so a recycled card can't later
            // receive the previous item's bitmap.
            Picasso.with(context).cancelRequest(mTarget);
            if (imageRes != null && !imageRes.isEmpty()) {

                Drawable placeholder = AppCompatDrawableManager.get().getDrawable(
                        context, R.drawable.mytuner_vec_placeholder_stations);

                // The string is first tried as a resource name in this package. Because no default
                // type is given, it must carry its type, e.g. "drawable/flag_it". getIdentifier
                // returns 0 when no such resource exists, and the string is then loaded by Picasso
                // as a URL or path.
                int resID = context.getResources().getIdentifier(imageRes, null, context.getPackageName());
                if (resID != 0) {
                    Drawable drawable = AppCompatResources.getDrawable(context, resID);
                    mImageCardView.setMainImage(drawable);
                } else {
                    Picasso.with(context)
                            .load(imageRes)
                            .error(placeholder)
                            .placeholder(placeholder)
                            .into(mTarget);
                }
            } else {
                // A null or empty string shows the station placeholder directly, without any
                // Picasso request.
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations);
                mImageCardView.setMainImage(drawable);
            }
        }
    }

}
