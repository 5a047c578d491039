/*
 * Gives a button one of three bundled Quicksand typefaces, picked from the font_variant XML
 * attribute while inflating or later through setStyle. Both paths turn a variant number into an
 * asset path with getFont, then load and apply it through setCustomFont(String). Loaded typefaces
 * are kept in a static map shared by every instance of this class, so a path that loaded once is
 * not read from the assets again.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.garlano.itunerlib.R;

import java.util.HashMap;

public class QuickSandButton extends Button {

    private final Context mContext;

    public static final int STYLE_LIGHT = 0;
    public static final int STYLE_REGULAR = 1;
    public static final int STYLE_BOLD = 2;

    private static final String LIGHT_PATH = "fonts/quicksandlight.ttf";
    private static final String REGULAR_PATH = "fonts/quicksandregular.ttf";
    private static final String BOLD_PATH = "fonts/quicksandbold.ttf";

    /**
     * Keyed by asset path and filled only after a successful load, so a path that failed is tried
     * again on the next call.
     */
    private static HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * Built in code without attributes, the button keeps its default typeface until setStyle is
     * called.
     */
    public QuickSandButton(Context context) {
        super(context);
        mContext = context;
    }

    public QuickSandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setCustomFont(attrs);
    }

    public QuickSandButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setCustomFont(attrs);
    }

    /**
     * Maps 0, 1 and 2 to the light, regular and bold paths; any other number, for example 7, falls
     * back to the regular path.
     */
    private String getFont(int fontVariant) {
        String font;
        switch (fontVariant) {
            case STYLE_LIGHT:
                font = LIGHT_PATH;
                break;
            case STYLE_REGULAR:
                font = REGULAR_PATH;
                break;
            case STYLE_BOLD:
                font = BOLD_PATH;
                break;
            default:
                font = REGULAR_PATH;
                break;
        }
        return font;
    }

    private void setCustomFont(AttributeSet attrs) {
        TypedArray array = mContext.obtainStyledAttributes(attrs, R.styleable.QuickSandView);
        // The regular variant is used when font_variant is absent.
        int fontVariant = array.getInt(R.styleable.QuickSandView_font_variant, STYLE_REGULAR);
        String font = getFont(fontVariant);
        setCustomFont(font);
        // The typed array is recycled only after the font has been applied, since the variant is
        // read from it first.
        array.recycle();
    }

    /**
     * Returns true once the typeface is set; on any exception, such as a missing asset, it prints
     * the trace, returns false and leaves the current typeface in place.
     */
    private boolean setCustomFont(String fontPath) {
        boolean isSet = false;
        try
        {
            Typeface tf = cache.get(fontPath);
            if (tf == null) {
                tf = Typeface.createFromAsset(mContext.getAssets(), fontPath);
                cache.put(fontPath, tf);
            }
            setTypeface(tf);
            isSet = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isSet;
    }

    /**
     * Shares the path lookup and cache with inflation, so an unknown number also gives regular.
     */
    public void setStyle(int fontVariant) {
        String font = getFont(fontVariant);
        setCustomFont(font);
    }
}
