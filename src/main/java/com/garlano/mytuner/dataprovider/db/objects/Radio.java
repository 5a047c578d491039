/*
 * Wraps a GDAORadio row as a playable, user-selectable radio and provides static queries that load
 * radios from a greenDAO session. Most queries start from a QueryBuilder on the radio table that
 * skips hidden rows and sorts by ord. Some also join the link tables for cities, genres or radio
 * lists, and their rows pass through convertList. getClosest instead runs raw SQL over city
 * coordinates and attaches a per-city subtitle to each radio. Instance getters and setters read
 * and write the wrapped entity, and equality is by radio id.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenreDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetailDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;
import com.garlano.mytuner.dataprovider.helpers.StringHelpers;

import de.greenrobot.dao.query.CloseableListIterator;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Radio extends Playable implements UserSelectable {

    /**
     * Every getter and setter delegates to this entity; the setters change it in memory and do not
     * write to the database here.
     */
    private final GDAORadio mDbRadio;
    /**
     * Set only by getClosest, where it holds the city name plus frequency; when null or empty,
     * getSubTitle falls back to the row's own subtitle.
     */
    private final String mCustomSubtitle;

    // ----------------------------------------------------------------------------
    // c'tor
    // ----------------------------------------------------------------------------

    private Radio(GDAORadio dbRadio) {
        this(dbRadio, null);
    }

    private Radio(GDAORadio dbRadio, String subtitle) {
        mDbRadio = dbRadio;
        mCustomSubtitle = subtitle;
    }


    // ----------------------------------------------------------------------------
    // convertList helper
    // ----------------------------------------------------------------------------
    public static List<Radio> convertList(List<GDAORadio> list) {
        // A null input list gives null, not an empty list; null elements are skipped, so the
        // result can be shorter than the input.
        List<Radio> resList = null;
        if (list != null) {
            resList = new ArrayList<>();
            for (GDAORadio dbRadio : list) {
                if (dbRadio != null) {
                    resList.add(new Radio(dbRadio));
                }
            }
        }
        return resList;
    }

    // ----------------------------------------------------------------------------
    // modelObject methods
    // ----------------------------------------------------------------------------
    public static Radio get(DaoSession session, long id) {
        // loadByRowId yields null when no row has this id, and that null is passed on to the
        // caller.
        GDAORadio radio = session.getGDAORadioDao().loadByRowId(id);
        return radio != null ? new Radio(radio) : null;
    }

    public static List<Radio> getAll(DaoSession session) {
        return convertList(session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .build().list());
    }

    public static List<Radio> getAllForCity(DaoSession session, long id) {
        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder();
        qb.distinct();
        qb.where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        // Joins the radio-city link rows whose Radio column equals the radio id, keeping links
        // whose City is the given id; distinct collapses a radio linked to that city more than
        // once.
        qb.join(GDAORadioCity.class, GDAORadioCityDao.Properties.Radio)
                .where(GDAORadioCityDao.Properties.City.eq(id));
        return convertList(qb.build().list());
    }

    public static List<Radio> getAllForCountry(DaoSession session, long id) {
        return convertList(session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Country.eq(id))
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord).build().list());
    }

    public static List<Radio> getAllForGenre(DaoSession session, long id) {
        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder();
        qb.distinct();
        qb.where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        // Joins radio Id to the genre link's Radio column, keeping radios linked to the genre;
        // distinct removes repeats from duplicate link rows.
        qb.join(GDAORadioDao.Properties.Id, GDAORadioGenre.class,
                GDAORadioGenreDao.Properties.Radio)
                .where(GDAORadioGenreDao.Properties.Genre.eq(id));
        return convertList(qb.build().list());
    }

    public static List<Radio> getAllForGenreInCountry(DaoSession session, long countryId,
                                                      long genreId) {
        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder();
        qb.distinct();
        qb.where(GDAORadioDao.Properties.Country.eq(countryId))
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        // Same genre join as getAllForGenre, but narrowed to the country filter added above.
        qb.join(GDAORadioDao.Properties.Id, GDAORadioGenre.class,
                GDAORadioGenreDao.Properties.Radio)
                .where(GDAORadioGenreDao.Properties.Genre.eq(genreId));
        return convertList(qb.build().list());
    }

    public static List<Radio> getAllForRadioList(DaoSession session, long id) {
        // Maps radio id to its rank in the list; if a radio has several detail rows, the last one
        // read wins.
        HashMap<Long, Long> ranksMap = new HashMap<>();
        CloseableListIterator<GDAORadioListDetail> it = session.getGDAORadioListDetailDao()
                .queryBuilder().where(GDAORadioListDetailDao.Properties.Radio_list.eq(id))
                .build().listIterator();
        while (it.hasNext()) {
            GDAORadioListDetail listDetail = it.next();
            ranksMap.put(listDetail.getRadio(), listDetail.getRank());
        }
        // Loads the radios whose ids are keys of ranksMap; there is no order clause, so row order
        // follows the database.
        CloseableListIterator<GDAORadio> radioIt = session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Id.in(ranksMap.keySet()))
                .build().listIterator();
        ArrayList<Radio> resList = new ArrayList<>();
        while (radioIt.hasNext()) {
            GDAORadio dbRadio = radioIt.next();
            // Overwrites ord on the loaded entity with the list rank, so getOrd and getRank report
            // the position in this list; a detail row with rank 3 makes getRank return 3.
            dbRadio.setOrd(ranksMap.get(dbRadio.getId()));
            resList.add(new Radio(dbRadio));
        }
        return resList;
    }

    public static List<Radio> getAllForState(DaoSession session, long id) {
        // -1 means no result limit.
        return getAllForState(session, id, -1);
    }

    public static List<Radio> getAllForState(DaoSession session, long id, int maxResCount) {
        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder();
        qb.distinct();
        qb.where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        // Only -1 disables the limit; any other value is passed to limit as it is.
        if (maxResCount != -1) {
            qb.limit(maxResCount);
        }
        // Two-step join from radio to radios_cities on Radio, then from its City to city.Id,
        // filtered on the city's State; distinct keeps a radio once even when it plays in several
        // cities of the state.
        Join radioCityJoin = qb.join(GDAORadioCity.class,
                GDAORadioCityDao.Properties.Radio);
        qb.join(radioCityJoin, GDAORadioCityDao.Properties.City, GDAOCity.class,
                GDAOCityDao.Properties.Id)
                .where(GDAOCityDao.Properties.State.eq(id));
        return convertList(qb.build().list());
    }

    public static List<Radio> getClosest(final DaoSession session,
                                         final double latitude, final double longitude, final int count) {
        // Search window of 20 degrees each way; latitude is clamped at the poles while longitude
        // wraps across the antimeridian.
        double latRange = 20;
        double lonRange = 20;

        double latMax = latitude + latRange > 90 ? 90 : latitude + latRange;
        double latMin = latitude - latRange < -90 ? -90 : latitude - latRange;
        // Example: longitude 170 gives lonMax 190, which wraps to -170, and lonMin 150; lonMin >
        // lonMax then turns the longitude test into OR, keeping both 150..180 and -180..-170.
        double lonMax = longitude + lonRange > 180 ? longitude + lonRange - 180 - 180 : longitude + lonRange;
        double lonMin = longitude - lonRange < -180 ? longitude - lonRange + 180 + 180 : longitude - lonRange;

        // cos² of the latitude scales only the squared longitude difference, so a degree of
        // longitude counts less away from the equator; at latitude 60 the factor is 0.25, so 4
        // degrees east weigh the same as 2 degrees north.
        double multiplier = Math.pow((Math.cos(Math.toRadians(latitude))),2);


        // Each row pairs a radio id with the city name, plus " - frequency" when one is set; rows
        // sort by weighted squared distance, then ord, and LIMIT counts rows, so a radio in
        // several nearby cities uses several of the count slots.
        Cursor curRadio = session.getDatabase().rawQuery("SELECT r.id, c.name || CASE WHEN rc.frequency!='' THEN ' - ' || rc.frequency ELSE '' END\n"+
                "FROM radio r\n"+
                "INNER JOIN radios_cities rc ON rc.radio=r.id\n"+
                "INNER JOIN city c ON rc.city=c.id\n"+
                "WHERE NOT r.hidden\n"+
                "    AND c.latitude>?1\n"+
                "    AND c.latitude<?2\n"+
                "    AND (c.longitude>?3 " + (lonMin > lonMax ? "OR" : "AND") + " c.longitude<?4)\n"+
                "ORDER BY (ABS(?5-c.latitude) * ABS(?5-c.latitude)) + (ABS(?6-c.longitude) * ABS(?6-c.longitude)) * ?7 ASC, r.ord ASC\n"+
                "LIMIT ?8", new String[] {String.valueOf(latMin), String.valueOf(latMax),String.valueOf(lonMin), String.valueOf(lonMax), String.valueOf(latitude), String.valueOf(longitude), String.valueOf(multiplier), String.valueOf(count)});
        // Built once and reused: each row only replaces the single id parameter before unique()
        // runs.
        Query<GDAORadio> query = session.getGDAORadioDao().queryBuilder().where(GDAORadioDao.Properties.Id.eq(0)).build();
        curRadio.moveToFirst();
        // use a linked hash set to keep the order
        Set<Radio> resList = new LinkedHashSet<>();
        while(!curRadio.isAfterLast()) {
            Long currentId = curRadio.getLong(0);
            String title = curRadio.getString(1);
            query.setParameter(0, currentId);
            GDAORadio radio = query.unique();
            // A row id with no matching radio is skipped.
            if (radio != null) {
                // Radio.equals compares ids, so a later row for the same radio is ignored by the
                // set and the first, closest city's subtitle is kept.
                Radio castedRadio = new Radio(radio, title);
                resList.add(castedRadio);
            }
            curRadio.moveToNext();
        }
        curRadio.close();
        // Because of duplicates and skipped ids, the list can hold fewer than count radios.
        return new ArrayList<>(resList);
    }

    public static List<Radio> getRelated(DaoSession session, long radioId,
                                         long countryId, int count) {
        // Collects every genre of the given radio so candidates can be matched against any of
        // them.
        List<Long> genres = new ArrayList<>();
        List<GDAORadioGenre> radioDetails = session.getGDAORadioGenreDao().queryBuilder()
                .where(GDAORadioGenreDao.Properties.Radio.eq(radioId))
                .build().list();
        for (GDAORadioGenre radioGenre : radioDetails) {
            genres.add(radioGenre.getGenre());
        }
        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder();
        qb.distinct();
        // Excludes the radio itself through a raw "<>?" condition and keeps only radios of the
        // given country.
        qb.where(GDAORadioDao.Properties.Hidden.eq(false),
                new WhereCondition.PropertyCondition(GDAORadioDao.Properties.Id, "<>?", radioId),
                GDAORadioDao.Properties.Country.eq(countryId))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .limit(count);
        // Keeps radios sharing at least one genre; distinct makes a radio that shares several
        // genres appear once, before the count limit applies.
        qb.join(GDAORadioDao.Properties.Id, GDAORadioGenre.class,
                GDAORadioGenreDao.Properties.Radio)
                .where(GDAORadioGenreDao.Properties.Genre.in(genres));
        return convertList(qb.build().list());
    }

    public static List<Radio> getTop(DaoSession session, int maxResCount) {
        // The first maxResCount visible radios across all countries, by ord.
        return convertList(session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .limit(maxResCount)
                .build()
                .list());
    }

    public static List<Radio> getTopForCountry(DaoSession session, long id, int maxResCount) {
        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Country.eq(id))
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        // As in getAllForState, -1 means no limit.
        if (maxResCount != -1) {
            qb.limit(maxResCount);
        }
        return convertList(qb.build().list());
    }

    public static List<Radio> getTopForNearestState(DaoSession session, long countryId,
                                                    Double lat, Double lon) {
        return getTopForNearestState(session, countryId, lat, lon, -1);
    }


    public static List<Radio> getTopForNearestState(DaoSession session,
                                                    final long countryId,
                                                    final Double lat,
                                                    final Double lon,
                                                    final int maxResCount) {
        Country country = com.garlano.mytuner.dataprovider.db.objects.Country.getById(session, countryId);
        // The state path needs a country that uses states and both coordinates; failing any of
        // these, it falls through to the country's top radios.
        if (country != null && country.getUseStates() && lat != null && lon != null) {
            City city = City.getClosest(session, lat, lon);
            // Example: country 5 uses states and the closest city is in country 5, state 12, so
            // state 12's radios are returned; if the closest city lies across the border in
            // country 6, the top radios of country 5 are returned.
            if (city != null && city.getCountry() == countryId) {
                return getAllForState(session, city.getState(), maxResCount);
            }
        }
        return getTopForCountry(session, countryId, maxResCount);
    }

    public static List<Radio> searchForString(final DaoSession session,
                                              final String searchString) {
        // 0L adds no country ordering, since only a positive id enables it.
        return searchForString(session, searchString, 0L);
    }

    public static List<Radio> searchForString(final DaoSession session,
                                              final String searchString,
                                              final long countryId) {

        // A null or empty search string returns null rather than an empty list.
        if (!TextUtils.isEmpty(searchString)) {
            // "jazz fm" gives two terms that must both match; leading whitespace yields an empty
            // first term whose "%%" pattern matches any non-null name.
            String[] searchTerms = searchString.split("\\s+");

            QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder();
            qb.where(GDAORadioDao.Properties.Hidden.eq(false));
            if (countryId > 0) {
                // radios of the given country come first
                qb.orderRaw(String.format(Locale.US, "CASE WHEN T.country=%d THEN 1 ELSE 0 END DESC", countryId));
            }
            // Added after the country ordering, so ord only sorts within the matching and
            // non-matching groups.
            qb.orderAsc(GDAORadioDao.Properties.Ord);
            for (String term : searchTerms) {
                // we exclude the ' from search
                term = term.replaceAll("'", "");
                // "%%" in the format is a literal percent sign, so "rock" becomes "%rock%" and
                // matches anywhere in the name.
                String searchTerm = String.format("%%%s%%", term);
                // The same pattern built from StringHelpers.removeAccents(term), so a name
                // matching either form passes.
                String searchTermNA = String.format("%%%s%%", StringHelpers.removeAccents(term));
                WhereCondition nameCondition = GDAORadioDao.Properties.Name.like(searchTerm);
                WhereCondition nameNoAccentCondition = GDAORadioDao.Properties.Name.like(searchTermNA);
                // "(name LIKE ? OR name LIKE ?)"
                qb.where(qb.or(nameCondition, nameNoAccentCondition));
            }
            // Each where call is ANDed with the others, so every term must match the name in one
            // of its two forms.
            return convertList(qb.build().list());
        } else {
            return null;
        }

    }

    // ----------------------------------------------------------------------------
    // Object methods
    // ----------------------------------------------------------------------------
    @Override
    public boolean equals(Object o) {
        // Equality is by id alone, consistent with hashCode, which the LinkedHashSet in getClosest
        // relies on.
        return o instanceof Radio && getId() == ((Radio) o).getId();
    }

    // ----------------------------------------------------------------------------
    // field methods
    // ----------------------------------------------------------------------------

    public long getCountry() {
        return mDbRadio.getCountry();
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, int id) {
        // Radios play from stream URLs, so there is no file descriptor, and length and offset
        // report -1.
        return null;
    }

    @Override
    public long getFileDescriptorLength() {
        return -1;
    }

    @Override
    public long getFileDescriptorOffset() {
        return -1;
    }

    public String getGeolocationCodes() {
        return mDbRadio.getGeolocation_codes();
    }

    public boolean getHasMetadata() {
        return mDbRadio.getHas_metadata();
    }

    public boolean getHidden() {
        return mDbRadio.getHidden();
    }

    public long getId() {
        return mDbRadio.getId();
    }

    public boolean getIgnoreMetadata() {
        return mDbRadio.getIgnore_metadata();
    }

    public String getImageUrl() {
        return mDbRadio.getImage_url();
    }

    @Override
    public String getImageURL(boolean tvOs) {
        String imgUrl = getImageUrl();
        if (imgUrl != null) {
            // For example ".../radios/12.png" becomes ".../tvos_radios/12.png" when tvOs is set; a
            // null URL stays null.
            return tvOs ? imgUrl.replace("/radios/", "/tvos_radios/") : imgUrl;
        }
        return null;
    }

    @Override
    public String getImageURL(boolean large, int preferredWidth) {
        // The first flag is passed on as the tvOs flag, and the width is not used.
        return getImageURL(large);
    }

    @Override
    public Music getMusic() {
        return null;
    }

    public String getName() {
        return mDbRadio.getName();
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    public long getOrd() {
        return mDbRadio.getOrd();
    }

    @Override
    public int getPlayerTypeFlags() {
        return PLAYER_NORMAL;
    }

    @Override
    public long getRank() {
        // Rank is the ord value, which getAllForRadioList replaces with the list rank.
        return getOrd();
    }

    @Override
    public String getSearchString() {
        return getName();
    }

    @Override
    public int getSelectedEntityType() {
        return UserSelectedEntity.TYPE_RADIO;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        // A non-empty custom subtitle from getClosest wins; otherwise the row's subtitle is used,
        // or "" without a row.
        return mCustomSubtitle != null && !mCustomSubtitle.isEmpty() ?
                mCustomSubtitle :
                (mDbRadio != null ? mDbRadio.getSubtitle(context) : "");
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public List<StreamWrapper> getUrls() {
        // Clears greenDAO's cached to-many list so the following get reloads the streams from the
        // database.
        mDbRadio.resetGDAOStreamList();
        List<GDAOStream> streams = mDbRadio.getGDAOStreamList();
        List<StreamWrapper> streamList = new ArrayList<>();

        if (streams != null) {
            for (GDAOStream stream : streams) {
                String s = stream.deObfuscate();
                URLWrapper url = new URLWrapper(s);
                // Each wrapper keeps the stream's row id alongside its URL; with no streams the
                // list is empty, never null.
                streamList.add(new StreamWrapper(stream.getId(), url));
            }
        }

        return streamList;
    }

    @Override
    public int hashCode() {
        // Hash of the boxed id, matching equals.
        return ((Long) getId()).hashCode();
    }

    @Override
    public boolean isPausable() {
        return false;
    }

    public void setCountry(Long country) {
        mDbRadio.setCountry(country);
    }

    public void setHasMetadata(Boolean has_metadata) {
        mDbRadio.setHas_metadata(has_metadata);
    }

    public void setHidden(Boolean hidden) {
        mDbRadio.setHidden(hidden);
    }

    public void setId(long id) {
        mDbRadio.setId(id);
    }

    public void setImageUrl(String image_url) {
        mDbRadio.setImage_url(image_url);
    }

    public void setName(String name) {
        mDbRadio.setName(name);
    }

    public void setOrd(Long ord) {
        mDbRadio.setOrd(ord);
    }

}
