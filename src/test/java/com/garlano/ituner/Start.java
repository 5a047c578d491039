package com.garlano.ituner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.garlano.standin.StandinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;


/**
 * The start: launches the manifest's launcher activity as a device would, against the stand-in
 * server, runs until the next screen shows, prints its visible text and saves a screenshot under
 * target/. -Dui=tv starts it as a television, -Dui=car with mySPIN connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String ui = System.getProperty("ui", "phone");
        TestHost.startServer();
        try {
            if ("tv".equals(ui)) {
                RuntimeEnvironment.setQualifiers("+land-television");
            } else if ("car".equals(ui)) {
                MySpinServerSDK.sharedInstance().setConnected(true);
            }
            Intent next = TestHost.runSplash(new Intent());
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            TestHost.idle(5000);
            View root = screen.getWindow().getDecorView();
            System.out.println("SCREEN " + screen.getClass().getSimpleName() + ":\n" + TestHost.visibleText(root));
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start-" + ui + ".png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            StandinServer.stop();
        }
    }
}
