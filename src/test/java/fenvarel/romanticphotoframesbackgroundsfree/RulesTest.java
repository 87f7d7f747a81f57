/*
 * Checks the limits and formulas the features rest on, either through Host with pixel and file
 * reads, or by calling engine and game methods on an activity that has no Host surface. Recorder
 * logs every drawText call as text@x,y, so the text test can assert where each piece of text
 * lands. saved() reads the placement file that the loop writes and then brings the surface back,
 * so a test can read the file and still go on.
 */
package fenvarel.romanticphotoframesbackgroundsfree;

import static fenvarel.romanticphotoframesbackgroundsfree.AppTest.FRAME_1;
import static fenvarel.romanticphotoframesbackgroundsfree.AppTest.FRAME_6;
import static fenvarel.romanticphotoframesbackgroundsfree.AppTest.LIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.ExifInterface;
import android.view.MotionEvent;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** engine, recording each piece of text it is asked to write and where. */
    public static class Recorder extends engine {
        /**
         * A concurrent set, because drawText runs on the game loop's thread while the test thread
         * reads. Repeated frames collapse into one entry per piece and position.
         */
        final Set<String> drawn = ConcurrentHashMap.newKeySet();

        @Override
        public void drawText(String text, int x, int y) {
            // For example, B drawn at (15, 134) is stored as "B@15,134".
            drawn.add(text + "@" + x + "," + y);
            super.drawText(text, x, y);
        }
    }

    /** Ends the run, reads the saved placement (x, y, size, rotation), and goes on. */
    static float[] saved(Host host) throws Exception {
        // The run is stopped before the read so the file holds the values of the finished run.
        host.stop();
        try (DataInputStream in = new DataInputStream(host.app.openFileInput("datospf0031"))) {
            // The layout read here is: int x, int y, two ints for the photo's width and height, a
            // float size and an int rotation, all returned as floats.
            float x = in.readInt(), y = in.readInt();
            in.skipBytes(8); // the photo's width and height
            float[] placement = {x, y, in.readFloat(), in.readInt()};
            // Creating the surface again restarts the loop on the same host.
            host.holder.create(host.app.AnchoDevice, host.app.AltoDevice);
            return placement;
        }
    }

    /**
     * Keeps the button down for millis of real time with the main looper turning.
     */
    static void press(Host host, int x, int y, long millis) {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        host.run(millis);
        host.touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void sizeOffsetAndRotationStayInTheirLimits() throws Exception {
        Host host = Host.menu();
        // Twelve upward moves of 100, each counted at most 40, would add up to -480; the assert of
        // -400 shows the vertical offset is clamped there.
        AppTest.drag(host, 130, 700, 100, 0, 1);
        AppTest.drag(host, 130, 700, 0, -100, 12);
        // A 6.5-second grow reaches the top size of 240. A 100 ms turn at y 267 starting from 0
        // must land above 300, so the rotation wraps rather than going negative.
        press(host, 660, 390, 6500);
        press(host, 660, 267, 100);
        float[] placement = saved(host);
        assertEquals(40, placement[0], 0); // one move counts 40 at most
        assertEquals(-400, placement[1], 0);
        assertEquals(240, placement[2], 0);
        assertTrue(placement[3] > 300);

        // A 7.5-second shrink reaches the smallest size of 20. Turning the other way for 500 ms
        // wraps past 360 back into 0 to 30.
        press(host, 660, 520, 7500);
        press(host, 660, 144, 500);
        placement = saved(host);
        assertEquals(20, placement[2], 0);
        assertTrue(placement[3] >= 0 && placement[3] < 30);
        host.stop();
    }

    @Test
    public void theListTellsTapsFromDragsAndStopsAtItsEnds() {
        Host host = Host.menu();
        // A 13-pixel drag, and a press held 600 ms without moving, must both leave FRAME_1; a
        // 12-pixel drag still counts as a tap.
        AppTest.drag(host, 100, LIST, 13, 0, 1);
        host.touch(MotionEvent.ACTION_DOWN, 100, LIST);
        Host.sleep(600);
        host.touch(MotionEvent.ACTION_MOVE, 100, LIST);
        host.touch(MotionEvent.ACTION_UP, 100, LIST);
        host.run(300);
        assertTrue(Host.near(host.pixel(360, 50), FRAME_1));
        AppTest.drag(host, 500, LIST, 12, 0, 1);
        host.waitFor(() -> Host.near(host.pixel(360, 50), FRAME_6), "a tap that moved 12");

        // The red levels at the two ends of row 848 swap when the list reaches its last end, and
        // swap back at its first end.
        assertTrue(Color.red(host.pixel(700, 848)) > 100 && Color.red(host.pixel(20, 848)) < 100);
        // Forty moves of -100 far overshoot the list; the last frame must sit at the right edge
        // and still be there two seconds later.
        AppTest.drag(host, 600, LIST, -100, 0, 40);
        host.waitFor(() -> Host.near(host.pixel(560, 920), 0x827717), "the last frame at the right edge");
        host.run(2000);
        assertTrue(Host.near(host.pixel(560, 920), 0x827717));
        assertTrue(Color.red(host.pixel(700, 848)) < 100 && Color.red(host.pixel(20, 848)) > 100);
        AppTest.drag(host, 100, LIST, 100, 0, 40);
        host.waitFor(() -> Host.near(host.pixel(50, 920), AppTest.FRAME_5), "the first frame back");
        assertTrue(Color.red(host.pixel(700, 848)) > 100 && Color.red(host.pixel(20, 848)) < 100);
        host.stop();
    }

    @Test
    public void photosAreDownsampledByStepsTurnedByExifAndMissingWhenGone() throws Exception {
        // No Host here, so the activity has no surface running and the methods are called on the
        // test thread.
        engine app = Robolectric.buildActivity(engine.class).setup().get();
        // Each row is width, height, expected sprite width. 1600x1600 is kept whole, 1600x1601 is
        // halved to 800, and 3200x3201 is quartered to 800, so any side over 1600 triggers the
        // next step.
        int[][] sizes = {{1600, 1600, 1600}, {1600, 1601, 800}, {3200, 3201, 800}};
        for (int[] size : sizes) {
            app.filePathSeleccionFoto = Host.photo(new File(app.getCacheDir(), "big.jpg"), size[0], size[1], 1).getPath();
            assertTrue(app.reloadImage());
            assertEquals(size[2], app.Sprites[199].getWidth());
        }
        // Each row is the EXIF orientation, the expected width of the 40x20 photo, and the colour
        // expected at (5, 5) after loading.
        int[][] turns = {{ExifInterface.ORIENTATION_ROTATE_90, 20, 0xFF0000}, {ExifInterface.ORIENTATION_ROTATE_180, 40, 0x0000FF},
            {ExifInterface.ORIENTATION_ROTATE_270, 20, 0x0000FF}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 40, 0xFF0000}};
        for (int[] turn : turns) {
            app.filePathSeleccionFoto = Host.photo(new File(app.getCacheDir(), "small.jpg"), 40, 20, turn[0]).getPath();
            assertTrue(app.reloadImage());
            assertEquals(turn[1], app.Sprites[199].getWidth());
            assertTrue(Host.near(app.Sprites[199].getPixel(5, 5), turn[2]));
        }
        // A path to a file that does not exist makes reloadImage return false.
        app.filePathSeleccionFoto = new File(app.getCacheDir(), "missing.jpg").getPath();
        assertFalse(app.reloadImage());
    }

    @Test
    public void typedTextWrapsBreaksAtStarsAndIsCutAfterTenLines() {
        Host host = Host.menu(Recorder.class);
        Recorder app = (Recorder) host.app;
        host.tap(60, AppTest.TEXT);
        host.waitFor(() -> app.editandoTexto, "the text row");
        // The star forces a line break: "A " is drawn at (15, 70) and "B" one line lower at (15,
        // 134), so lines are 64 pixels apart.
        app.miEditText.setText("A B*C D");
        host.waitFor(() -> app.drawn.contains("B@15,134"), "the line broken at the star");
        assertTrue(app.drawn.contains("A @15,70"));

        // Thirty copies of "AB " wrap onto more than ten lines. Exactly ten distinct y values,
        // from 70 to 70 + 9 * 64, must appear, with ".." on the tenth.
        app.miEditText.setText(new String(new char[30]).replace("\0", "AB "));
        host.waitFor(() -> app.drawn.stream().anyMatch(piece -> piece.startsWith("..@")), "the cut");
        Set<Integer> lines = new TreeSet<>();
        for (String piece : app.drawn) if (piece.startsWith("AB @")) lines.add(Integer.valueOf(piece.split(",")[1]));
        assertEquals(10, lines.size());
        assertEquals(70, (int) ((TreeSet<Integer>) lines).first());
        assertEquals(70 + 9 * 64, (int) ((TreeSet<Integer>) lines).last());
        assertTrue(app.drawn.stream().anyMatch(piece -> piece.startsWith("..@") && piece.endsWith("," + (70 + 9 * 64))));
        host.stop();
    }

    @Test
    public void theSavedPhotoPathIsReadBackUpToItsExtension() {
        engine app = Robolectric.buildActivity(engine.class).setup().get();
        game saver = new game(app);
        // A path whose folder name has a dot still reads back in full. A path with no dot in it,
        // or a deleted pathfoto file, makes leerPathFoto return false.
        app.filePathSeleccionFoto = "/sdcard/DCIM/my.photos/img_01.jpg";
        saver.guardarPathFoto();
        app.filePathSeleccionFoto = "";
        assertTrue(saver.leerPathFoto());
        assertEquals("/sdcard/DCIM/my.photos/img_01.jpg", app.filePathSeleccionFoto);
        app.filePathSeleccionFoto = "/sdcard/nodot";
        saver.guardarPathFoto();
        assertFalse(saver.leerPathFoto());
        app.deleteFile("pathfoto");
        assertFalse(saver.leerPathFoto());
    }

    @Test
    public void soundsAndMusicPlayAtTheirShareOfFullVolume() {
        engine app = Robolectric.buildActivity(engine.class).setup().get();
        app.loadSound(0, R.drawable.icon);
        // A volume of 50 plays the sound at 0.5 of full volume.
        app.playSound(0, 50);
        assertEquals(0.5f, shadowOf(app.sPool).getResourcePlaybacks(R.drawable.icon).get(0).leftVolume, 0.01f);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The media info lets the shadow player accept that resource URI when loadMusic sets it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.drawable.icon),
            new ShadowMediaPlayer.MediaInfo());
        app.loadMusic(0, R.drawable.icon);
        // A master volume of 50 with a track volume of 100 gives 0.5, so the two shares multiply.
        app.setVolume(50);
        app.playMusic(0, true, 100);
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0.01f);
    }

    @Test
    public void pathStepsPointAtTheTarget() {
        // Built without setup, since pathX and pathY only compute.
        engine app = Robolectric.buildActivity(engine.class).get();
        // Steps of length 10 from (0, 0) towards (30, 40) and back again must keep the same size
        // with flipped signs. A start equal to its target gives 0 in both the int and the float
        // versions.
        assertEquals(7, app.pathX(0, 0, 30, 40, 10));
        assertEquals(9, app.pathY(0, 0, 30, 40, 10));
        assertEquals(-7, app.pathX(30, 40, 0, 0, 10));
        assertEquals(-9, app.pathY(30, 40, 0, 0, 10));
        assertEquals(0, app.pathY(5, 5, 5, 5, 10));
        assertEquals(7.48f, app.pathX(0f, 0f, 30f, 40f, 10f), 0.01f);
        assertEquals(-9.975f, app.pathY(0f, 40f, 30f, 0f, 10f), 0.01f);
        assertEquals(0f, app.pathX(5f, 5f, 5f, 5f, 10f), 0f);
    }
}
