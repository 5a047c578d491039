/*
 * Fetches top-song charts and single-track metadata through a Retrofit client under the itunes/
 * path of the API base URL, and converts the JSON into Music objects. Every public method blocks
 * on the returned future for up to 30 seconds, so it has to run off the main thread, as
 * GetSongInfoTask does in its background step. Artwork links are rewritten to 400x400 before they
 * are stored. Failures, interrupts and timeouts are printed and turned into a null return. The
 * private static classes mirror the response JSON for Gson.
 */
package com.garlano.mytuner.dataprovider.api;

import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.Retrofit;
import retrofit2.adapter.guava.GuavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class AppleSongsAPI {
    private static final String BASE_URL = API.getBaseUrl() + "itunes/";

    private static final int NETWORK_TIMEOUT_SECONDS = 30;
    private static final long DEFAULT_LIMIT = 25;
    /**
     * Matches the size segment of an artwork URL, which is replaced by SIZE_TARGET; for example
     * .../60x60b.jpg becomes .../400x400b.jpg.
     */
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    private static final String SIZE_TARGET = "400x400b";

    /**
     * Built once at class load and shared. The Guava adapter makes each service method return a
     * ListenableFuture, and Gson fills the private classes below.
     */
    private static final Retrofit sAppleRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(GuavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    private static final AppleApiService sAppleService = sAppleRetrofit.create(AppleApiService.class);

    /**
     * Defaults to the 25-item overall chart.
     */
    public static List<Music> getCharts(String countryCode) {
        return getCharts(countryCode, DEFAULT_LIMIT);
    }

    public static List<Music> getCharts(String countryCode, Long limit) {
        return getCharts(countryCode, null, limit);
    }

    /**
     * A null genreId selects the overall chart, otherwise the genre chart. Returns an empty list
     * when the feed lacks entries and null when the request fails, is interrupted or exceeds the
     * timeout, so callers must tell those cases apart.
     */
    public static List<Music> getCharts(String countryCode, Long genreId, Long limit) {
        try {
            final Future<AppleChart> futureChart;
            if (genreId == null) {
                futureChart = sAppleService.getCharts(countryCode, limit);
            } else {
                futureChart = sAppleService.getChartsForGenre(countryCode, genreId, limit);
            }
            AppleChart chart = futureChart.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            ArrayList<Music> chartItems = new ArrayList<>();
            if (chart != null && chart.feed != null && chart.feed.entry != null) {
                for (Song entry : chart.feed.entry) {
                    // Only the first image is used; a missing image leaves an empty string rather
                    // than null.
                    String artUrl = null;
                    if (entry.images != null && !entry.images.isEmpty()) {
                        artUrl = entry.images.get(0).label;
                    }
                    if (artUrl != null) {
                        artUrl = artUrl.replaceAll(SIZE_REGEX, SIZE_TARGET);
                    } else {
                        artUrl = "";
                    }
                    String previewUrl = "";
                    // The preview URL is the href of the first link whose im:assetType is preview;
                    // entries without one keep an empty stream URL.
                    final List<Link> links = entry.links;
                    if (links != null) {
                        for (Link link : links) {
                            if (link.attributes == null) {
                                continue;
                            }
                            final String assetType = link.attributes.get("im:assetType");
                            if (assetType != null && assetType.equals("preview")) {
                                previewUrl = link.attributes.get("href");
                                break;
                            }
                        }
                    }
                    Music toAdd = new Music();
                    // id, name and artist are read without null checks, so each entry must carry
                    // all three.
                    toAdd.setId(entry.id.attributes.value);
                    toAdd.setName(entry.name.label);
                    toAdd.setArtist(entry.artist.label);
                    toAdd.setImageUrl(artUrl);
                    toAdd.setCountryCode(countryCode);
                    toAdd.setStreamUrl(previewUrl);
                    chartItems.add(toAdd);
                }
            }
            return chartItems;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Free-text search, limited to one result by the fixed query. The first result becomes the
     * Music, with its artwork enlarged from the 60-pixel URL. Returns null when nothing matches or
     * the request fails.
     */
    public static Music getSongInfo(String metadata, String countryCode){
        try {
            final Future<AppleSearch> futureSearch;
            futureSearch = sAppleService.search(metadata, countryCode);
            AppleSearch search = futureSearch.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (search != null && search.results != null && !search.results.isEmpty()) {
                AppleSearchResult result = search.results.get(0);
                String image = "";
                if(result.artwork != null){
                    image = result.artwork.replaceAll(SIZE_REGEX, SIZE_TARGET);
                }
                Music track = new Music();
                track.setId(result.trackId);
                track.setName(result.trackName);
                track.setArtist(result.artistName);
                track.setImageUrl(image);
                track.setCountryCode(countryCode);
                track.setStreamUrl(result.previewUrl);
                return track;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks a track up by its numeric id in the given country's store and builds the Music the
     * same way as the text search.
     */
    public static Music getSongInfo(Long id, String countryCode){
        try {
            final Future<AppleSearch> futureSearch;
            futureSearch = sAppleService.search(countryCode, id);
            AppleSearch search = futureSearch.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (search != null && search.results != null && !search.results.isEmpty()) {
                AppleSearchResult result = search.results.get(0);
                String image = "";
                if(result.artwork != null){
                    image = result.artwork.replaceAll(SIZE_REGEX, SIZE_TARGET);
                }
                Music track = new Music();
                track.setId(result.trackId);
                track.setName(result.trackName);
                track.setArtist(result.artistName);
                track.setImageUrl(image);
                track.setCountryCode(countryCode);
                track.setStreamUrl(result.previewUrl);
                return track;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The two search overloads differ in argument order: text search takes the term and then the
     * country as query parameters, while id lookup puts the country in the path.
     */
    private interface AppleApiService {
        @GET("{country}/rss/topsongs/limit={limit}/json")
        ListenableFuture<AppleChart> getCharts(@Path("country") String country, @Path("limit") Long limit);

        @GET("{country}/rss/topsongs/limit={limit}/genre={genre}/json")
        ListenableFuture<AppleChart> getChartsForGenre(@Path("country") String country, @Path("genre") Long genre, @Path("limit") Long limit);

        @GET("search?media=music&entity=musicTrack&limit=1")
        ListenableFuture<AppleSearch> search(@Query("term") String metadata, @Query("country") String country);

        @GET("{country}/lookup")
        ListenableFuture<AppleSearch> search(@Path("country") String country, @Query("id") Long id);
    }

    private static class AppleChart {
        @SerializedName("feed")
        protected Feed feed;
    }

    private static class AppleSearch {
        @SerializedName("results")
        protected List<AppleSearchResult> results;
    }

    private static class Feed {
        @SerializedName("entry")
        protected List<Song> entry;
    }

    /**
     * One chart entry. Its JSON keys carry the im: prefix, and images reuse Label, whose label
     * field holds the URL.
     */
    private static class Song {
        @SerializedName("id")
        protected Id id;
        @SerializedName("im:name")
        protected Label name;
        @SerializedName("im:artist")
        protected Label artist;
        @SerializedName("link")
        protected List<Link> links;
        @SerializedName("im:image")
        protected List<Label> images;
    }

    private static class Id {
        @SerializedName("attributes")
        protected IdAttributes attributes;
    }

    private static class IdAttributes {
        @SerializedName("im:id")
        protected Long value;
    }

    private static class Label {
        @SerializedName("label")
        protected String label;
        @SerializedName("attributes")
        protected HashMap<String, String> attributes;
    }

    private static class Link {
        @SerializedName("attributes")
        protected HashMap<String, String> attributes;
    }

    /**
     * A search or lookup result; artwork maps to artworkUrl60, which SIZE_REGEX later enlarges.
     */
    private static class AppleSearchResult {
        @SerializedName("trackId")
        protected Long trackId;
        @SerializedName("artistName")
        protected String artistName;
        @SerializedName("trackName")
        protected String trackName;
        @SerializedName("previewUrl")
        protected String previewUrl;
        @SerializedName("artworkUrl60")
        protected String artwork;
    }
}
