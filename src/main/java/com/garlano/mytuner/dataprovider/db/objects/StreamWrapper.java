package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.util.Date;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class StreamWrapper {

    // ==============================
    // Attributes
    // ==============================


    /**
     * Stack of resolved URLs
     */
    private Stack<URLWrapper> mResolvedUrls = new Stack<>();

    /**
     * Queue of unresolved URLs
     */
    private Queue<URLWrapper> mUnresolvedUrls = new LinkedList<>();

    // Analytics Fields
    private Date mStartDate;
    private Date mEndDate;
    private Date mPlayDate;
    private long mStreamId = -1;
    private boolean mDidPlay = false;
    private boolean mHasMetadata = false;

    // ==============================
    // Constructors
    // ==============================

    /**
     * StreamWrapper constructor
     *
     * @param url Main URL
     */
    public StreamWrapper(URLWrapper url) {
        super();
        mUnresolvedUrls.add(url);
    }

    public StreamWrapper(long id, URLWrapper url) {
        super();
        mStreamId = id;
        mUnresolvedUrls.add(url);
    }

    // ==============================
    // Public methods
    // ==============================

    /**
     * Add a resolved URL to the stack
     *
     * @param urlWrapper The URL to be added
     */
    public void addResolved(URLWrapper urlWrapper) {
        if (mResolvedUrls != null) {
            mResolvedUrls.push(urlWrapper);
        }
    }

    /**
     * Add a unresolved URL to the queue
     *
     * @param urlWrapper The URL to be added
     */
    public void addUnresolved(URLWrapper urlWrapper) {
        if (mUnresolvedUrls != null) {
            mUnresolvedUrls.add(urlWrapper);
        }
    }

    /**
     * Check if the playback has failed
     *
     * @return true if it failed, false otherwise
     */
    public boolean didFail() {
        return (mResolvedUrls == null || mUnresolvedUrls == null) || (mResolvedUrls.isEmpty() && mUnresolvedUrls.isEmpty());
    }

    /**
     * Check if the playback did start
     *
     * @return true if it didStart, false otherwise
     */
    public boolean didPlay() {
        return mDidPlay;
    }

    /**
     * Get the next resolved URL
     *
     * @return Resolved URL or null if there's no resolved URL
     */
    public URLWrapper getNextResolved() {
        return !mResolvedUrls.isEmpty() ? mResolvedUrls.peek() : null;
    }

    /**
     * Get the next unresolved URL
     *
     * @return Unresolved URL or null if there's not unresolved URL
     */
    public URLWrapper getNextUnresolved() {
        return !mUnresolvedUrls.isEmpty() ? mUnresolvedUrls.peek() : null;
    }

    /**
     * Check if there's any resolved URL
     *
     * @return true if exists at least one resolved URL, false otherwise
     */
    public boolean hasResolved() {
        return mResolvedUrls != null && !mResolvedUrls.empty();
    }

    /**
     * Check if there's any unresolved URL
     *
     * @return true if exists at least one unresolved URL, false otherwise
     */
    public boolean hasUnresolved() {
        return mUnresolvedUrls != null && !mUnresolvedUrls.isEmpty();
    }

    /**
     * Remove the next resolved URL from the stack
     */
    public void removeNextResolved() {
        try {
            mResolvedUrls.pop();
        } catch (EmptyStackException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove the next unresolved URL from the queue
     */
    public void removeNextUnresolved() {
        mUnresolvedUrls.poll();
    }

    public void reportError(DaoSession session, String errorDomain, String errorDescription) {
        if(mStreamId != -1) {
            Stream stream = Stream.get(session, mStreamId);
            if (didFail() && stream != null) {
                setEndDateToNow();

                String errorCode = "";
                String startDate = DateTimeHelpers.formatDateToServer(this.mStartDate);
                String endDate = DateTimeHelpers.formatDateToServer(this.mEndDate);
                String playDate = DateTimeHelpers.formatDateToServer(this.mPlayDate);
                AppPlaybackEvent event = new AppPlaybackEvent();
                event.setMetadata(mHasMetadata);
                event.setStream(mStreamId);
                event.setRadio(stream.getRadio());
                event.setSuccess(false);
                event.setErrorCode(errorCode);
                event.setErrorDomain(errorDomain);
                event.setErrorDescription(errorDescription);
                event.setStartDate(startDate);
                event.setEndDate(endDate);
                event.setPlayDate(!playDate.equals("") ? playDate : startDate);
                event.save(session);
            }
        }
    }

    public void reportSuccess(DaoSession session) {
        if(mStreamId != -1) {
            Stream stream = Stream.get(session, mStreamId);
            if(stream != null) {
                setEndDateToNow();

                String errorCode = "";
                String errorDomain = "";
                String errorDescription = "";
                String startDate = DateTimeHelpers.formatDateToServer(this.mStartDate);
                String endDate = DateTimeHelpers.formatDateToServer(this.mEndDate);
                String playDate = DateTimeHelpers.formatDateToServer(this.mPlayDate);
                AppPlaybackEvent event = new AppPlaybackEvent();
                event.setMetadata(mHasMetadata);
                event.setStream(mStreamId);
                event.setRadio(stream.getRadio());
                event.setSuccess(true);
                event.setErrorCode(errorCode);
                event.setErrorDomain(errorDomain);
                event.setErrorDescription(errorDescription);
                event.setStartDate(startDate);
                event.setEndDate(endDate);
                event.setPlayDate(!playDate.equals("") ? playDate : startDate);
                event.save(session);
            }
        }
    }

    /**
     * Set if the playback did start or not
     *
     * @param didPlay true if it didStart, false otherwise
     */
    public void setDidPlay(boolean didPlay) {
        mDidPlay = didPlay;
        URLWrapper urlWrapper = getNextResolved();
        if (urlWrapper != null) {
            urlWrapper.setDidPlay(didPlay);
        }
    }

    public void setEndDateToNow() {
        if (mEndDate == null) {
            mEndDate = DateTimeHelpers.getCurrentDate();
        }
    }

    public void setHasMetadata(boolean hasMetadata){
        mHasMetadata = hasMetadata;
    }

    public void setPlayDateToNow(){
        if(mPlayDate == null)
            mPlayDate = DateTimeHelpers.getCurrentDate();
    }

    public void setStartDateToNow() {
        if (mStartDate == null) {
            mStartDate = DateTimeHelpers.getCurrentDate();
        }
    }
}
