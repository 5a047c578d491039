/*
 * Resolves a song to Music on a background thread, by numeric id or by free-text metadata, and
 * delivers the result, possibly null, to the listener on the main thread.
 */
package com.garlano.mytuner.dataprovider.api;

import android.os.AsyncTask;

import com.garlano.mytuner.dataprovider.db.objects.Music;

public class GetSongInfoTask extends AsyncTask<String, Void, Music> {

	private final MetadataRetrieverPreparedListener mListener;
    private final boolean mLookupId;
    private final String mCountryCode;

	/**
	 * Defaults to text search mode.
	 */
	public GetSongInfoTask(String countryCode, MetadataRetrieverPreparedListener listener) {
		mListener = listener;
		mLookupId = false;
        mCountryCode = countryCode;
	}

	public GetSongInfoTask(boolean lookupId, String countryCode, MetadataRetrieverPreparedListener listener) {
		mListener = listener;
        mLookupId = lookupId;
        mCountryCode = countryCode;
	}

	@Override
	protected Music doInBackground(String... params) {
        Music musicMetadata = null;

        // Without a listener or a parameter no request is made and null is delivered.
        if (mListener != null && params.length > 0) {
            String metadata = params[0];
            if(mLookupId) {
                // In id mode the parameter must be a decimal number for parseLong.
                musicMetadata = AppleSongsAPI.getSongInfo(Long.parseLong(metadata), mCountryCode);
            } else {
                // Strip the "ft." / "feat." keyword
                metadata = metadata.replaceAll("\\s+[Ff]([Ee][Aa])?[Tt](\\.)?\\s+", " ");

                // "Artist feat. Guest Song" is searched as "Artist Guest Song". The match needs
                // whitespace on both sides, so " ft " and " FEAT. " are removed but "Aft " stays.
                musicMetadata = AppleSongsAPI.getSongInfo(metadata, mCountryCode);
            }
        }

        return musicMetadata;
	}

	@Override
	protected void onPostExecute(Music musicObject) {
        if (mListener != null) {
            mListener.onMetadataRetrieverPrepared(musicObject);
        }
	}

    public interface MetadataRetrieverPreparedListener {
		void onMetadataRetrieverPrepared(Music musicObject);
	}
}
