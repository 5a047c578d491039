/*
 * Checks that a favorites tab lists a repeated station once: three GDAORadio rows, two of them
 * with id 2, are converted to Radio objects and set on a FavoriteEntity for the STATIONS type.
 */
package com.garlano.ituner.navigation.entities;

import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FavoriteEntityTest {

    @Test
    public void aTabListsAStationOnce() {
        List<UserSelectable> items = new ArrayList<UserSelectable>(Radio.convertList(Arrays.asList(
                new GDAORadio(2L, "Golden Gate Jazz", 1L, 2L, null, false, true, false, null),
                new GDAORadio(3L, "LA Opera Live", 1L, 3L, null, false, true, false, null),
                new GDAORadio(2L, "Golden Gate Jazz", 1L, 2L, null, false, true, false, null))));
        FavoriteEntity tab = new FavoriteEntity(new String[]{"STATIONS"}, new int[0], "Stations");
        tab.setItems(items);
        // Three items go in and two come out: the second Golden Gate Jazz row, with the same id 2,
        // is dropped.
        assertEquals(2, tab.loadListDefinedItems().size());
    }
}
