/*
 * Drives WearListenerService by calling onMessageReceived with hand-made MessageEvents and checks
 * what each message leads to. List requests become data items that dataItem reads back through the
 * Wearable DataApi, and play, stop and favorite messages change MediaService.sService. Error
 * reports show up under the "Crashlytics" log tag. Each test must call startApp first, because it
 * builds the service into mService, which every message goes to.
 */
package com.garlano.ituner.wear;

import android.content.Intent;
import android.net.Uri;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.ServiceHost;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.standin.StandinServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The watch's messages as WearListenerService receives them from the wearable data layer.
 */
@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {

    /**
     * Set only by startApp; before that call, message() would act on null.
     */
    private WearListenerService mService;

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    /**
     * runSplash comes before getDaoSession, because radio 8 is made a favorite through that
     * session, and requestsPutTheListsAsDataItems expects it under key "8".
     */
    private void startApp() throws Exception {
        TestHost.startServer();
        TestHost.runSplash(new Intent());
        DaoSession session = MyApplication.getInstance().getDaoSession();
        UserSelectedEntity.createFavorite(MyApplication.getInstance(), session, Radio.get(session, 8L));
        ServiceHost.create();
        mService = Robolectric.buildService(WearListenerService.class).create().get();
    }

    private void message(String path, String data) {
        // Text payloads such as list types and JSON are sent as UTF-8 bytes.
        message(path, data.getBytes(StandardCharsets.UTF_8));
    }

    private void message(final String path, final byte[] data) {
        // The service is called directly on the test thread; work it does later is waited for by
        // the callers with ServiceHost.idleUntil.
        mService.onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        });
    }

    /** The list the watch reads back from the data layer, once it is there. */
    private static DataMap dataItem(String listType) throws Exception {
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        client.connect();
        // One path per list type under the watch app's DATA folder, with a trailing slash; the
        // host is "local".
        Uri uri = Uri.parse("wear://local/mytunerwear/com.garlano.mytunerwear/DATA/" + listType + "/");
        final DataApi.DataItemResult[] result = new DataApi.DataItemResult[1];
        ServiceHost.idleUntil(() -> {
            // Each poll issues a new getDataItem and keeps a result only once its data item is
            // non-null, so an early empty answer is not taken; the one-element array lets the
            // lambda store it.
            Wearable.DataApi.getDataItem(client, uri).setResultCallback(r -> result[0] = r.getDataItem() != null ? r : result[0]);
            return result[0] != null;
        }, 20000);
        // A list that never arrived fails here, with its type as the message.
        assertNotNull(listType, result[0]);
        // The item's bytes decode to a DataMap whose keys are item ids, each holding a nested
        // DataMap.
        return DataMap.fromByteArray(result[0].getDataItem().getData());
    }

    private static String title(DataMap list, String key) {
        // A key that is not in the list gives null here, and the next line then throws.
        DataMap item = list.get(key);
        return item.getString("com.garlano.mytunerwear.extra.object.title");
    }

    private static boolean playing(String title) {
        Playable current = MediaService.sService.getCurrentPlayable();
        // The player must be playing and its current item must have this title; getTitle gets no
        // context.
        return MediaService.sService.isPlaying() && current != null && title.equals(current.getTitle(null).toString());
    }

    @Test
    public void requestsPutTheListsAsDataItems() throws Exception {
        startApp();
        // All four requests are sent before any list is read, and dataItem then waits for each one
        // in turn.
        for (String type : new String[]{"FAVORITES", "TOP_STATIONS", "PODCASTS", "TOP_SONGS"}) {
            message("/mytunerwear/MESSAGE/REQUEST", type);
        }
        assertEquals("Manchester Jazz FM", title(dataItem("FAVORITES"), "8"));
        DataMap top = dataItem("TOP_STATIONS");
        assertEquals("Bay Classical 101.3", title(top, "1"));
        assertEquals("LA Opera Live", title(top, "3"));
        assertEquals("Jazz After Hours", title(dataItem("PODCASTS"), "202"));
        DataMap songs = dataItem("TOP_SONGS");
        // Songs are keyed by position, "0", rather than by an id, and their type field reads SONG.
        assertEquals("SONG", ((DataMap) songs.get("0")).getString("com.garlano.mytunerwear.extra.object.type"));
    }

    @Test
    public void playStartStopAndFavoriteMessagesActOnThePlayer() throws Exception {
        startApp();
        // A JSON body picks the item by id and type; radio 7 is the one titled Thames Classical.
        message("/mytunerwear/MESSAGE/PLAYITEM/", "{\"id\": 7, \"type\": \"RADIO\"}");
        assertTrue(ServiceHost.idleUntil(() -> playing("Thames Classical"), 40000));

        // "Start playing" while playing keeps it playing.
        message("/mytunerwear/MESSAGE/STARTPLAYING/", "");
        // A condition that is never true just idles the full 1000, so the STARTPLAYING message has
        // time to act before isStoped is read.
        ServiceHost.idleUntil(() -> false, 1000);
        assertFalse(MediaService.sService.isStoped());
        assertTrue(ServiceHost.idleUntil(() -> playing("Thames Classical"), 40000));

        message("/mytunerwear/MESSAGE/STOPPLAYING/", "");
        assertTrue(ServiceHost.idleUntil(() -> MediaService.sService.isStoped(), 10000));
        message("/mytunerwear/MESSAGE/STARTPLAYING/", "");
        // After STOPPLAYING, STARTPLAYING resumes the same radio, not another one.
        assertTrue(ServiceHost.idleUntil(() -> playing("Thames Classical"), 40000));

        DaoSession session = MyApplication.getInstance().getDaoSession();
        // The message has no data, so it acts on what is playing, radio 7, which was not a
        // favorite before; only 8 was.
        message("/mytunerwear/MESSAGE/TOGGLEFAVORITE/", "");
        assertTrue(ServiceHost.idleUntil(() -> UserSelectedEntity.isFavorite(session, Radio.get(session, 7L)), 10000));
    }

    /** An error report from the watch: the serialized exception and the watch's build fields. */
    private void errorReport(Serializable exception) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization; try-with-resources closes the stream, so all bytes are written
        // before toByteArray reads them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(exception);
        }
        DataMap report = new DataMap();
        report.putByteArray("exception", bytes.toByteArray());
        report.putString("model", "Watch 2");
        message("/mytunerwear/MESSAGE/ERROR/", report.toByteArray());
    }

    @Test
    public void errorReportsReachCrashlyticsAndOtherObjectsAreRefused() throws Exception {
        startApp();
        errorReport(new IllegalStateException("watch list failed", new RuntimeException("cause")));
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Crashlytics");
        // The current count is kept, so the refused report below can be shown to add no entry.
        int count = logged.size();
        assertEquals("watch list failed", logged.get(count - 1).throwable.getMessage());

        // A Date is Serializable but is not an exception, and the test expects it to add nothing
        // to the log.
        errorReport(new Date());
        assertEquals(count, ShadowLog.getLogsForTag("Crashlytics").size());
    }
}
