/*
 * Builds an indefinite Snackbar whose stock content is replaced by a custom layout: a message, a
 * close button and a horizontal RecyclerView of item icons. The close button reports
 * callback.onDismissed. Each icon tap goes through ListSnackbarAdapter's OnItemClickListener,
 * opens the item in the running MediaService when it is Playable, and then reports
 * callback.onActionClicked. Either path dismisses the Snackbar. Swipe-to-dismiss is turned off
 * after the first layout pass.
 */
package com.garlano.ituner.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SnackbarUtils {


    public static void showListSnackbar(Context context, final View view, String text,
                                        int bgColor, int txtColor, final List<? extends NavigationEntityItem>items, final Utils.SnackbarCallback callback){

        // A null anchor view makes the call a no-op: nothing is shown and the callback is never
        // invoked.
        if(view != null) {
            final Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);

            final Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();
            snackBarView.setBackgroundColor(bgColor);
            // Clearing the stock children and the padding lets the inflated layout fill the whole
            // Snackbar surface.
            snackBarView.removeAllViews();
            snackBarView.setPadding(0,0,0,0);
            // The layout params are checked at the first global layout, after show() has attached
            // the view; if the parent is not a CoordinatorLayout, no behavior is changed. The
            // listener removes itself, so this runs once.
            snackBarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams lp = snackBarView.getLayoutParams();
                    if(lp instanceof CoordinatorLayout.LayoutParams){
                        final CoordinatorLayout.LayoutParams newLP = (CoordinatorLayout.LayoutParams) lp;
                        // A behavior that refuses every child disables swipe-to-dismiss.
                        newLP.setBehavior(new SwipeDismissBehavior() {
                            @Override
                            public boolean canSwipeDismissView(View child) {
                                return false;
                            }
                        });
                        snackBarView.setLayoutParams(newLP);
                    }

                    snackBarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            LayoutInflater mInflater = LayoutInflater.from(view.getContext());
            // Passing the parent with attachToRoot false resolves the root's layout attributes
            // against SnackbarLayout; addView below attaches it.
            View snackView = mInflater.inflate(R.layout.list_snackbar_layout, snackBarView, false);

            TextView tvMessage = (TextView) snackView.findViewById(R.id.tv_message);
            tvMessage.setTextColor(txtColor);
            tvMessage.setText(text);
            ImageButton btnClose = ((ImageButton) snackView.findViewById(R.id.btn_close));
            btnClose.setColorFilter(txtColor);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onDismissed fires only from the close button, before dismiss() is requested;
                    // the item path reports onActionClicked instead.
                    callback.onDismissed(snackbar);
                    snackbar.dismiss();
                }
            });

            RecyclerView rv = ((RecyclerView) snackView.findViewById(R.id.rv_items));
            rv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            rv.setAdapter(new ListSnackbarAdapter(context, items, new ListSnackbarAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(NavigationEntityItem item) {
                    // When the item is not Playable, or MediaService.sService is null, playback
                    // and the interstitial are skipped, but onActionClicked and dismiss still
                    // happen.
                    if(item instanceof Playable && MediaService.sService != null){
                        MediaService.sService.open((Playable) item, "LIST");
                        AdManager.getInstance().showInterstitialForZapping();
                    }
                    callback.onActionClicked(snackbar);
                    snackbar.dismiss();
                }
            }));

            snackBarView.addView(snackView);
            snackbar.show();
        }
    }

    public static class ListSnackbarAdapter extends RecyclerView.Adapter<ListSnackbarAdapter.EntityItemViewHolder>{

        /**
         * The context is held weakly; inflation and Picasso loading read it through mContext.get()
         * when they run.
         */
        private final WeakReference<Context> mContext;
        private final List<NavigationEntityItem> mItems;
        private final OnItemClickListener mOnItemClickListener;
        private final Drawable mPlaceholder;

        public ListSnackbarAdapter(Context context, List<? extends NavigationEntityItem> items, OnItemClickListener onItemClickListener) {
            // Items are copied into a new list, so later changes to the caller's list do not
            // change the strip; a null list yields an empty strip.
            this.mItems = new ArrayList<>();
            mContext = new WeakReference<>(context);
            if(items != null){
                this.mItems.addAll(items);
            }
            this.mOnItemClickListener = onItemClickListener;
            // One placeholder drawable is resolved up front and reused for the loading and error
            // states of every icon.
            mPlaceholder = AppCompatDrawableManager.get().getDrawable(context, R.drawable.mytuner_vec_placeholder_stations);
        }

        @Override
        public EntityItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext.get()).inflate(R.layout.list_snackbar_item_layout, parent,false);
            return new EntityItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final EntityItemViewHolder holder, int position) {
            // Each icon is fetched by Picasso from the item's getImageURL(true) and shows
            // mPlaceholder while loading or if the load fails.
            Picasso.with(mContext.get())
                    .load(mItems.get(position).getImageURL(true))
                    .placeholder(mPlaceholder)
                    .error(mPlaceholder)
                    .into(holder.mIvIcon);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public class EntityItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final ImageView mIvIcon;

            public EntityItemViewHolder(View view) {
                super(view);
                // The whole item view is the click target, not just the icon.
                view.setOnClickListener(this);

                mIvIcon = (ImageView) view.findViewById(R.id.iv_icon);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition maps the clicked holder back to its current entry in mItems.
                mOnItemClickListener.onItemClicked(mItems.get(getAdapterPosition()));
            }
        }

        public interface OnItemClickListener {
            void onItemClicked(NavigationEntityItem item);
        }
    }

}
