package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The catalogue read from the seeded database, as the navigation entities read it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueReadTest {

    private DaoSession mSession;

    @Before
    public void setUp() throws Exception {
        DatabaseManager.initializeDatabase(RuntimeEnvironment.getApplication());
        mSession = MyApplication.getInstance().getDaoSession();
    }

    @Test
    public void browsesCountriesAndRadiosByCountryGenreCityAndState() {
        List<String> countries = new ArrayList<>();
        for (Country country : Country.getAll(mSession)) {
            countries.add(country.getName());
        }
        assertEquals("[Germany, New Zealand, Portugal, United Kingdom, United States]", countries.toString());
        Country us = Country.getByCountryCode(mSession, "US");
        assertEquals("[1, 2, 3, 4, 5, 6]", ids(Radio.getAllForCountry(mSession, us.getId())));

        // The menu offers "by genre" and "by city" only for countries that have them.
        assertTrue(Country.hasGenresWithRadios(mSession, us.getId()));
        assertTrue(Country.hasCitiesWithRadios(mSession, us.getId()));
        assertEquals("[Classical, Jazz, News, Opera, Pop]", names(Genre.getAllWithRadiosForCountry(mSession, us.getId())));
        assertEquals("[10, 14, 3]", ids(Radio.getAllForGenre(mSession, 5)));
        assertEquals("[3]", ids(Radio.getAllForGenreInCountry(mSession, us.getId(), 5)));

        assertEquals("[Austin, Los Angeles, New York City, San Francisco]", names(City.getAllWithRadiosForCountry(mSession, us.getId())));
        assertEquals("[1, 2]", ids(Radio.getAllForCity(mSession, 1)));

        assertEquals("[California, New York, Texas]", names(State.getAllWithRadiosForCountry(mSession, us.getId())));
        assertEquals("[1, 2, 3]", ids(Radio.getAllForState(mSession, 1)));
    }

    @Test
    public void genresAndCitiesFollowTheCountryAskedFor() {
        Country nz = Country.getByCountryCode(mSession, "NZ");
        Country gb = Country.getByCountryCode(mSession, "GB");
        assertEquals("[Classical, Opera]", names(Genre.getAllWithRadiosForCountry(mSession, nz.getId())));
        assertEquals("[Classical, Jazz]", names(Genre.getAllWithRadiosForCountry(mSession, gb.getId())));
        assertEquals("[London, Manchester]", names(City.getAllWithRadiosForCountry(mSession, gb.getId())));
    }

    @Test
    public void hiddenRadiosStayOutOfEveryList() {
        // Radio 15 is hidden; it plays on San Francisco's 99.9 FM.
        assertEquals(14, Radio.getAll(mSession).size());
        assertEquals("[1, 2]", ids(Radio.getAllForCity(mSession, 1)));
        assertEquals("[3, 4]", ids(Radio.getRelated(mSession, 1, 1, 5)));
        // Every city is listed once, however many radios it has.
        assertEquals(12, City.getAllWithRadios(mSession).size());
    }

    @Test
    public void nearestRadiosComeClosestFirst() {
        // From Oakland: San Francisco's radios, then Los Angeles'.
        List<Radio> near = Radio.getClosest(mSession, 37.80, -122.27, 3);
        assertEquals("[1, 2, 3]", ids(near));
        assertEquals("San Francisco - 101.3 FM", near.get(0).getSubTitle(RuntimeEnvironment.getApplication()).toString());
        assertEquals("United States", Country.getClosestCountry(mSession, 37.80, -122.27).getName());
        // Inside a country with states, the top list is that of the nearest city's state.
        assertEquals("[4, 5]", ids(Radio.getTopForNearestState(mSession, 1, 40.7, -74.0)));

        // Near the date line the longitude window wraps: from 179° east, Wellington then Auckland.
        assertEquals("[14, 13]", ids(Radio.getClosest(mSession, -41.0, 179.0, 5)));
        // From 179° west too.
        assertEquals("[14, 13]", ids(Radio.getClosest(mSession, -41.0, -179.0, 5)));
    }

    @Test
    public void searchesNamesWithAndWithoutAccents() {
        // Typed with its accent, the term also finds the names written without it.
        assertEquals("[10, 3]", ids(Radio.searchForString(mSession, "Ópera")));
        // Radios of the given country come first.
        assertEquals("[3, 10]", ids(Radio.searchForString(mSession, "Ópera", 1)));
        assertEquals("[3]", ids(Radio.searchForString(mSession, "opera live")));
        assertEquals("[9]", ids(Radio.searchForString(mSession, "rádio lisboa")));
        assertEquals("[12]", ids(Radio.searchForString(mSession, "Münchner")));
        assertEquals("[]", ids(Radio.searchForString(mSession, "Hidden")));
        assertNull(Radio.searchForString(mSession, ""));
    }

    private static String ids(List<Radio> radios) {
        List<Long> ids = new ArrayList<>();
        for (Radio radio : radios) {
            ids.add(radio.getId());
        }
        return ids.toString();
    }

    private static String names(List<? extends NavigationEntityItem> items) {
        List<String> names = new ArrayList<>();
        for (NavigationEntityItem item : items) {
            names.add(item.getSearchString());
        }
        return names.toString();
    }
}
