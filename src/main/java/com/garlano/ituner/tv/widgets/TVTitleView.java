/*
 * Custom leanback browse title bar that replaces the title text with a small now-playing area:
 * artwork, play/stop and favourite buttons, plus a title and subtitle. Leanback drives it through
 * the TitleViewAdapter, which forwards badge, search-orb and animation calls to this view but
 * ignores title text and visibility flags. Button clicks are passed to a PlayerActionListener, and
 * callers update the player area through the setters. Each player button grows to 1.2x while
 * focused, and focusSearch follows the buttons' explicit left and right focus ids.
 */
package com.garlano.ituner.tv.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.SearchOrbView;
import android.support.v17.leanback.widget.TitleViewAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlano.itunerlib.R;

/**
 * Title view that also shows the player controls.
 */
public class TVTitleView extends RelativeLayout implements TitleViewAdapter.Provider, View.OnClickListener {
    /**
     * Adapter handed to the browse fragment. getTitle always returns empty text and setTitle does
     * nothing, so fragment titles are never shown in this view.
     */
    private final TitleViewAdapter mTitleViewAdapter = new TitleViewAdapter() {
        @Override
        public Drawable getBadgeDrawable() {
            return TVTitleView.this.getBadgeDrawable();
        }

        @Override
        public CharSequence getTitle() {
            return "";
        }

        @Override
        public SearchOrbView.Colors getSearchAffordanceColors() {
            return TVTitleView.this.getSearchAffordanceColors();
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
            TVTitleView.this.setBadgeDrawable(drawable);
        }

        @Override
        public void setTitle(CharSequence title) {

        }

        @Override
        public void setOnSearchClickedListener(OnClickListener listener) {
            TVTitleView.this.setOnSearchClickedListener(listener);
        }

        @Override
        public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
            TVTitleView.this.setSearchAffordanceColors(colors);
        }

        @Override
        public void setAnimationEnabled(boolean enabled) {
            enableAnimation(enabled);
        }

        public View getSearchAffordanceView() {
            return TVTitleView.this.getSearchAffordanceView();
        }

        // Visibility flags from the fragment are ignored, so the badge, orb and player stay as
        // this view's own setters leave them.
        @Override
        public void updateComponentsVisibility(int flags) {

        }
    };
    private ImageView mBadgeView;
    private SearchOrbView mSearchOrbView;
    private PlayerActionListener mPlayerActionListener;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private ImageButton mIbArtwork;
    private ImageButton mIbPlay;
    private ImageButton mIbFavs;
    private View mPlayerContainer;

    public TVTitleView(Context context) {
        this(context, null);
    }

    public TVTitleView(Context context, AttributeSet attrs) {
        // Uses leanback's browse title style attribute as the default style.
        this(context, attrs, R.attr.browseTitleViewStyle);
    }

    public TVTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's views directly to this
        // RelativeLayout.
        View root = inflater.inflate(R.layout.tv_title_view, this);

        mBadgeView = (ImageView) root.findViewById(R.id.title_badge);
        mSearchOrbView = (SearchOrbView) root.findViewById(R.id.title_orb);
        mIbArtwork = (ImageButton) root.findViewById(R.id.ib_artwork);
        mIbPlay = (ImageButton) root.findViewById(R.id.ib_icon_play);
        mIbFavs = (ImageButton) root.findViewById(R.id.ib_icon_fav);
        mTvTitle = (TextView) root.findViewById(R.id.tv_title);
        mTvSubtitle = (TextView) root.findViewById(R.id.tv_subtitle);
        mPlayerContainer = root.findViewById(R.id.player_container);

        mIbArtwork.setOnClickListener(this);
        mIbPlay.setOnClickListener(this);
        mIbFavs.setOnClickListener(this);

        // The focus listener field is declared further down, but as an instance field initializer
        // it is already set before this constructor body runs.
        mIbArtwork.setOnFocusChangeListener(mOnFocusChangeListener);
        mIbPlay.setOnFocusChangeListener(mOnFocusChangeListener);
        mIbFavs.setOnFocusChangeListener(mOnFocusChangeListener);

        setClipToPadding(false);
        // Disabling clipping lets the focused buttons, scaled to 1.2x, draw past their parents'
        // bounds.
        setClipChildren(false);
    }

    public void enableAnimation(boolean enable) {
        // The orb colour animates only when animation is enabled and the orb currently holds
        // focus.
        mSearchOrbView.enableOrbColorAnimation(enable && mSearchOrbView.hasFocus());
    }

    @Override
    public View focusSearch(View focused, int direction) {
        int id;
        // Left and right moves go to the view named by the focused child's next-focus id, provided
        // that view lies inside this title view. In every other case, including up and down, the
        // default search applies. An unset id (NO_ID) finds no view, so it falls back to the
        // default as well.
        if (direction == View.FOCUS_LEFT) {
            id = focused.getNextFocusLeftId();
            View view = findViewById(id);
            if (view != null) {
                return view;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            id = focused.getNextFocusRightId();
            View view = findViewById(id);
            if (view != null) {
                return view;
            }
        }

        return super.focusSearch(focused, direction);
    }


    public Drawable getBadgeDrawable() {
        return mBadgeView.getDrawable();
    }

    public SearchOrbView.Colors getSearchAffordanceColors() {
        return mSearchOrbView.getOrbColors();
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return mTitleViewAdapter;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id, and they are ignored while no listener is set.
        int id = v.getId();
        if (id == R.id.ib_artwork) {
            if (mPlayerActionListener != null) {
                mPlayerActionListener.onArtworkClicked();
            }
        } else if (id == R.id.ib_icon_play) {
            if (mPlayerActionListener != null) {
                mPlayerActionListener.onPlayStopClicked();
            }
        } else if (id == R.id.ib_icon_fav) {
            if (mPlayerActionListener != null) {
                mPlayerActionListener.onFavsClicked();
            }
        }
    }

    public void setBadgeDrawable(Drawable drawable) {
        mBadgeView.setImageDrawable(drawable);

    }

    public void setIsFavorite(boolean favorite) {
        if(mIbFavs != null) {
            if(favorite) {
                mIbFavs.setImageResource(R.drawable.mytuner_vec_star_filled);
            } else {
                mIbFavs.setImageResource(R.drawable.mytuner_vec_star);
            }
        }
    }

    public void setIsPlaying(boolean isPlaying) {
        if(mIbPlay != null) {
            if(isPlaying) {
                mIbPlay.setImageResource(R.drawable.mytuner_vec_pause);
            } else {
                mIbPlay.setImageResource(R.drawable.mytuner_vec_play);
            }
        }
    }

    public void setOnSearchClickedListener(OnClickListener listener) {
        mSearchOrbView.setOnOrbClickedListener(listener);
    }

    public void setPlayerActionListener(PlayerActionListener playerActionListener) {
        this.mPlayerActionListener = playerActionListener;
    }

    public void setPlayerImageBitmap(Bitmap bitmap) {
        if(mIbArtwork != null) {
            mIbArtwork.setImageBitmap(bitmap);
        }
    }

    public void setPlayerImageDrawable(Drawable drawable) {
        if(mIbArtwork != null) {
            // The previous artwork bitmap is recycled before it is replaced, including one set
            // through setPlayerImageBitmap. That bitmap must therefore not be shared with any
            // other view or cache.
            Drawable oldDrawable = mIbArtwork.getDrawable();
            if(oldDrawable instanceof BitmapDrawable) {
                ((BitmapDrawable)oldDrawable).getBitmap().recycle();
            }
            mIbArtwork.setImageDrawable(drawable);
        }
    }

    public void setPlayerSubtitle(String subtitle) {
        if(mTvSubtitle != null) {
            // A null subtitle is shown as empty text, and the same holds for the title setter
            // below.
            if(subtitle == null) subtitle = "";
            mTvSubtitle.setText(subtitle);
        }
    }

    public void setPlayerTitle(String title) {
        if(mTvTitle != null) {
            if(title == null) title = "";
            mTvTitle.setText(title);
        }
    }

    public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
        mSearchOrbView.setOrbColors(colors);
    }

    public void setShowPlayer(boolean showPlayer) {

        if(mPlayerContainer != null) {
            // INVISIBLE keeps the player's layout space, so surrounding views don't shift when the
            // player is hidden.
            mPlayerContainer.setVisibility(showPlayer ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public View getSearchAffordanceView() {
        return mSearchOrbView;
    }

    /**
     * An interface for listening to the player actions
     */
    public interface PlayerActionListener {

        public void onArtworkClicked();
        public void onPlayStopClicked();
        public void onFavsClicked();
    }

    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            // The listener is shared by all three player buttons, and any other view it is
            // attached to is left unanimated.
            if (id == R.id.ib_artwork || id == R.id.ib_icon_play || id == R.id.ib_icon_fav) {

                if(hasFocus) {
                    // A focused button grows to 1.2x over 100 ms and shrinks back the same way
                    // when it loses focus.
                    v.animate()
                            .scaleX(1.2f)
                            .scaleY(1.2f)
                            .setDuration(100)
                            .start();
                } else {
                    v.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start();
                }
            }
        }
    };
}
