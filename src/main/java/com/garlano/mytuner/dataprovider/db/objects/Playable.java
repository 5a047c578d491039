/*
 * Abstract base for anything the player can play. It records start, play and end times, each set
 * only once. It links to a previous and a next playable, and skips disabled ones when walking
 * those links. The enabled state is kept as a UserSelectedEntity record of subtype
 * SUBTYPE_DISABLED. Subclasses supply the stream URLs, file descriptor details and player type
 * flags; equality compares the concrete class and the object id.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.io.FileDescriptor;
import java.util.Date;
import java.util.List;

public abstract class Playable implements NavigationEntityItem, UserSelectable {

    private static final long serialVersionUID = -1589094981643071885L;

    /**
     * These are bit flags combined with OR: seekable is 1, recordable is 2, and 0 means neither.
     */
    public static final int PLAYER_NORMAL = 0;
    public static final int PLAYER_SEEKABLE = 1;
    public static final int PLAYER_RECORDABLE = 2;

    private Playable mPreviousPlayable;
    private Playable mNextPlayable;

    private Date mStartDate;
    private Date mPlayDate;
    private Date mEndDate;

    /**
     * CONSTRUCTORS
     */
    public Playable() {
        super();
    }

    /**
     * PUBLIC METHODS
     */

    public Date getStartDate() {
        return mStartDate;
    }

    /**
     * Only the first call sets the date; later calls keep the original time. The play and end
     * dates follow the same rule.
     */
    public void setStartDateToNow() {
        if (mStartDate == null) {
            mStartDate = DateTimeHelpers.getCurrentDate();
        }
    }

    public Date getPlayDate() {
        return mPlayDate;
    }

    public void setPlayDateToNow() {
        if (mPlayDate == null) {
            mPlayDate = DateTimeHelpers.getCurrentDate();
        }
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDateToNow() {
        if (mEndDate == null) {
            mEndDate = DateTimeHelpers.getCurrentDate();
        }
    }

    public void setNextPlayable(Playable nextPlayable) {
        mNextPlayable = nextPlayable;
    }

    public void setPreviousPlayable(Playable previousPlayable) {
        mPreviousPlayable = previousPlayable;
    }

    /**
     * Walks forward past disabled items, since each neighbour's own getNextPlayable skips its
     * disabled successors in turn. Returns null if no enabled item follows.
     */
    public Playable getNextPlayable(DaoSession session) {
        Playable nextPlayable = mNextPlayable;
        while (nextPlayable != null && !nextPlayable.isEnabled(session)) {
            nextPlayable = nextPlayable.getNextPlayable(session);
        }

        return nextPlayable;
    }

    public Playable getPreviousPlayable(DaoSession session) {
        // Mirrors getNextPlayable, walking backwards through the previous links.
        Playable prevPlayable = mPreviousPlayable;
        while (prevPlayable != null && !prevPlayable.isEnabled(session)) {
            prevPlayable = prevPlayable.getPreviousPlayable(session);
        }

        return prevPlayable;
    }

    /**
     * The base version never reports a limit, whatever value is passed in.
     */
    public boolean testReachedLimit(long limitMs) {
        return false;
    }

    public boolean isSeekable() {
        // Tests the seekable bit: flags of 3 give true, and flags of 2 give false.
        return ((getPlayerTypeFlags() & PLAYER_SEEKABLE) == PLAYER_SEEKABLE);
    }

    /**
     * ABSTRACT METHODS
     */

    public abstract boolean isPausable();

    public abstract int getPlayerTypeFlags();

    public abstract List<StreamWrapper> getUrls();

    public abstract Music getMusic();

    public abstract FileDescriptor getFileDescriptor(Context context, int streamIndex);

    public abstract long getFileDescriptorOffset();

    public abstract long getFileDescriptorLength();

    /**
     * INTERFACE METHODS
     */

    @Override
    public void setEnabled(Context context, DaoSession session, boolean value) {
        // The logic is inverted: a stored user-selected record with subtype SUBTYPE_DISABLED marks
        // the playable as disabled. Enabling removes that record, and disabling creates it.
        if (value) {
            //Enabled == deleted
            UserSelectedEntity.delete(context, session, this, UserSelectedEntity.SUBTYPE_DISABLED);
        } else {
            //Disabled = created
            UserSelectedEntity.create(context, session, this, UserSelectedEntity.SUBTYPE_DISABLED, 0);
        }
    }

    @Override
    public boolean isEnabled(DaoSession session) {
        // An item is enabled unless a SUBTYPE_DISABLED record exists for it.
        return !UserSelectedEntity.isUserSelectedEntity(session, this, UserSelectedEntity.SUBTYPE_DISABLED);
    }

    @Override
    public String toString() {
        // Passes a null context to getTitle and getSubTitle, then calls toString on what they
        // return.
        return this.getClass().getSimpleName() + " - " + getObjectId()
                + " (" + getTitle(null).toString() + " - " + getSubTitle(null).toString()
                + ")";
    }

    @Override
    public boolean equals(Object anObject) {
        // Two playables are equal only when they have the same concrete class and the same object
        // id, for example two Music instances that both have id 7.
        if (anObject instanceof Playable) {

            if (this == anObject) {
                return true;
            }

            final Playable another = (Playable) anObject;

            if (!(this.getClass().equals(another.getClass()))) {
                return false;
            }

            return getObjectId() == another.getObjectId();
        }

        return false;
    }
}
