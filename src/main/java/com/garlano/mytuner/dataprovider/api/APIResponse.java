package com.garlano.mytuner.dataprovider.api;

import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOState;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON answers of the app's server. Every answer carries error_code (0 on success) and, on an
 * error, error_message.
 */
public class APIResponse {

    public static class BaseResponse {
        @SerializedName("error_code")
        public int mErrorCode;

        @SerializedName("error_message")
        public String mErrorMessage;
    }

    public static class Login extends BaseResponse {
        @SerializedName("user_token")
        public String mUserToken;
    }

    public static class RegisterDevice extends Located {
        @SerializedName("device_token")
        public String mDeviceToken;
    }

    public static class AdSettings extends BaseResponse {
        @SerializedName("app_banners")
        public List<AppBanner> mAppBanners;

        @SerializedName("ad_settings")
        public AdSettingsValues mAdSettingsValues;

        @SerializedName("ad_network_priorities")
        public AdNetworkPriorities mAdNetworkPriorities;
    }

    public static class AdSettingsValues {
        @SerializedName("show_interstitial_every")
        public Integer mShowInterstitialEvery;
    }

    /**
     * Network names in the order to try them: "admob", "admob_2".."admob_5", "admob_cross_selling",
     * "amazon", "mopub", "facebook".
     */
    public static class AdNetworkPriorities {
        @SerializedName("interstitial")
        public String[] mInterstitialPriorities;

        @SerializedName("banner")
        public String[] mBannerPriorities;
    }

    /**
     * A banner of another app: its picture and the link it opens.
     */
    public static class AppBanner {
        @SerializedName("image_url")
        public String mImageUrl;

        @SerializedName("url")
        public String mUrl;
    }

    public static class HomeTab {
        @SerializedName("key")
        public String mKey;

        @SerializedName("name")
        public String mName;

        @SerializedName("tab_items")
        public List<HomeTabItem> mTabItems;
    }

    /**
     * Either a radio id or a whole podcast. Search results come in the same form.
     */
    public static class HomeTabItem {
        @SerializedName("radio_id")
        public Long mRadioId;

        @SerializedName("podcast")
        public Podcast mPodcast;
    }

    /**
     * One favorite (the keys of APIUtils.createElementJSON) or one reached achievement.
     */
    public static class FavoritesElement {
        @SerializedName("music")
        public long mMusicId;

        @SerializedName("podcast")
        public long mPodcastId;

        @SerializedName("radio")
        public long mRadioId;

        @SerializedName("app_music")
        public long mBundledMusicId;

        @SerializedName("timestamp")
        public long mTimestamp;

        @SerializedName("achievement")
        public String mAchievement;

        @SerializedName("country_code")
        public String mCountryCode;
    }

    // Answers read inside API only.

    /**
     * An answer with the location the server finds for the caller's address.
     */
    static class Located extends BaseResponse {
        @SerializedName("latitude")
        Double mLatitude;

        @SerializedName("longitude")
        Double mLongitude;
    }

    static class HomeTabs extends BaseResponse {
        @SerializedName("tabs")
        List<HomeTab> mTabs;
    }

    static class SearchResults extends BaseResponse {
        @SerializedName("results")
        List<HomeTabItem> mResults;
    }

    static class Podcasts extends BaseResponse {
        @SerializedName("podcasts")
        List<Podcast> mPodcasts;
    }

    static class PodcastInfo extends BaseResponse {
        @SerializedName("podcast")
        Podcast mPodcast;
    }

    static class Episodes extends BaseResponse {
        @SerializedName("episodes")
        List<PodcastEpisode> mEpisodes;
    }

    static class Charts extends BaseResponse {
        @SerializedName("songs")
        List<Song> mSongs;
    }

    /**
     * A song of a chart; the id is the song catalogue's track id.
     */
    static class Song {
        @SerializedName("id")
        long mId;

        @SerializedName("name")
        String mName;

        @SerializedName("artist")
        String mArtist;

        @SerializedName("image_url")
        String mImageUrl;

        @SerializedName("preview_url")
        String mPreviewUrl;

        @SerializedName("country_code")
        String mCountryCode;
    }

    static class Favorites extends BaseResponse {
        @SerializedName("favorites")
        List<FavoritesElement> mFavorites;
    }

    /**
     * The catalogue rows changed since the timestamp the client sent, in the columns of its tables.
     */
    static class UpdateRadios extends Located {
        @SerializedName("server_timestamp")
        long mServerTimestamp;

        @SerializedName("update_interval")
        Long mUpdateInterval;

        @SerializedName("countries")
        List<GDAOCountry> mCountries;

        @SerializedName("states")
        List<GDAOState> mStates;

        @SerializedName("cities")
        List<GDAOCity> mCities;

        @SerializedName("genres")
        List<GDAOGenre> mGenres;

        @SerializedName("radios")
        List<GDAORadio> mRadios;

        @SerializedName("radio_cities")
        List<GDAORadioCity> mRadioCities;

        @SerializedName("radio_genres")
        List<GDAORadioGenre> mRadioGenres;

        @SerializedName("streams")
        List<GDAOStream> mStreams;
    }
}
