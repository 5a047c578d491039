package com.garlano.ituner.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewParent;

/**
 * RecyclerView whose context menus carry the adapter position and id of the long-pressed item,
 * and the view that was pressed.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    private RecyclerViewContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    /**
     * The pressed view may sit inside an item view, so it is walked up to this list's direct child.
     */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        View child = originalView;
        ViewParent parent = child.getParent();
        while (parent instanceof View && parent != this) {
            child = (View) parent;
            parent = child.getParent();
        }
        mContextMenuInfo = null;
        if (parent == this) {
            int position = getChildAdapterPosition(child);
            if (position != NO_POSITION) {
                mContextMenuInfo = new RecyclerViewContextMenuInfo(position, getAdapter().getItemId(position), originalView);
            }
        }
        return super.showContextMenuForChild(originalView);
    }

    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public int position;
        public long id;
        public View targetView;

        public RecyclerViewContextMenuInfo(int position, long id, View targetView) {
            this.position = position;
            this.id = id;
            this.targetView = targetView;
        }
    }
}
