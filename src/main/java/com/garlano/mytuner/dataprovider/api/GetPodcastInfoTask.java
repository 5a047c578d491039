/*
 * Loads one podcast by id on a background thread through API.sPodcastCache. It hands the result to
 * the listener on the main thread, or null after an ExecutionException.
 */
package com.garlano.mytuner.dataprovider.api;

import android.os.AsyncTask;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

import java.util.concurrent.ExecutionException;

public class GetPodcastInfoTask extends AsyncTask<Long, Void, Podcast> {

    private final DaoSession mDaoSession;
    private final PodcastRetrieverPreparedListener mListener;

	public GetPodcastInfoTask(DaoSession daoSession, PodcastRetrieverPreparedListener listener) {
        mDaoSession = daoSession;
		mListener = listener;
	}

	@Override
	protected Podcast doInBackground(Long... params) {
        try {
            // Only the first id is read; any further params are ignored.
            return API.sPodcastCache.get(params[0]);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
	}

	@Override
	protected void onPostExecute(Podcast result) {
		// With a null listener the result goes nowhere.
		if (mListener != null) {
			mListener.onPodcastRetrieverPrepared(result);
		}
	}

    public interface PodcastRetrieverPreparedListener {
		void onPodcastRetrieverPrepared(Podcast podcast);
	}
}
