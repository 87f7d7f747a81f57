/*
 * Drives the whole app through Host: each test starts engine under Robolectric, sends touches to
 * its panel at screen coordinates, and checks what the game loop drew by sampling the holder's
 * bitmap, with a tolerance of 40 per channel. The helpers count, photoWidth, drag, hold and read
 * turn gestures, pixel reads and files into the few numbers each test asserts on. Host keeps
 * static state across tests: the scanner's queue, the gallery's path and the last host. Every test
 * therefore begins with Host.start or Host.menu, which clears the scanner's queue, and calls stop
 * so the loop ends before the next test.
 */
package fenvarel.romanticphotoframesbackgroundsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.google.android.gms.ads.AdView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, on a 720x1280 screen where the composed picture is drawn at 0.83 from (28,28). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * RED and BLUE are the two halves of the photos Host.photo makes, red on the left and blue on
     * the right. GREY is the colour expected in the middle of a picture saved with no photo
     * chosen.
     */
    static final int RED = 0xFF0000, BLUE = 0x0000FF, GREY = 0x999999;
    /**
     * Colours sampled near the top of the screen, mostly at (360, 50), to tell which frame is
     * shown; FRAME_1 is the one shown after start.
     */
    static final int FRAME_1 = 0x8B1A3A, FRAME_5 = 0x6A1B9A, FRAME_6 = 0xC62828;
    static final int PHOTO = 150, TEXT = 300, SHARE = 430, OPEN = 560; // y of the left buttons at x 60
    static final int LIST = 1100; // y of the frame list

    /** The pixels in a rectangle of the screen near any of the colours. */
    static int count(Host host, int x1, int y1, int x2, int y2, int... rgbs) {
        // pixels() copies the whole screen under the holder's lock, so every count reads one
        // finished frame. The index y * 720 + x assumes the 720-wide screen.
        int[] screen = host.pixels();
        int n = 0;
        for (int y = y1; y < y2; y++)
            for (int x = x1; x < x2; x++)
                for (int rgb : rgbs) if (Host.near(screen[y * 720 + x], rgb)) { n++; break; }
        return n;
    }

    /** The width of the photo along the row through its middle. */
    static int photoWidth(Host host) {
        // Reads a single row, one pixel tall, and counts its red or blue pixels. Turning the
        // photo, or the frame covering part of it, lowers the result as much as shrinking it does.
        return count(host, 0, 367, 720, 368, RED, BLUE);
    }

    /**
     * Sends DOWN at (x, y), then steps MOVE events each (dx, dy) further on, then UP at the last
     * point. For example, drag(host, 400, LIST, -46, 0, 5) moves through x 354, 308, 262, 216 and
     * 170 and lifts at 170.
     */
    static void drag(Host host, int x, int y, int dx, int dy, int steps) {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) host.touch(MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i);
        host.touch(MotionEvent.ACTION_UP, x + dx * steps, y + dy * steps);
    }

    /** Holds a button until the condition holds. */
    static void hold(Host host, int x, int y, java.util.function.BooleanSupplier until, String what) {
        // The button stays down while waitFor turns the looper and sleeps in real time, so the
        // game loop sees a held press for as long as the condition takes, up to the 30 seconds of
        // waitFor.
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        host.waitFor(until, what);
        host.touch(MotionEvent.ACTION_UP, x, y);
    }

    static String read(File file) throws Exception {
        // Returns only the first line, decoded with the platform's default charset.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(file)))) {
            return in.readLine();
        }
    }

    @Test
    public void startAsksForStorageAndShowsTheIntroThenTheMenu() {
        // Passing false answers the permission request with a denial, which the app reports with
        // the toast checked next.
        Host host = Host.start(false);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(host.app).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
        assertSame(host.app.miLinear, host.app.miPanel.getParent());
        assertEquals(View.GONE, host.app.miLinearH.getVisibility());
        assertTrue(host.app.miLinear.getChildAt(0) instanceof AdView);
        // The intro stages are awaited one after another; a stage already gone when its wait
        // starts makes the test time out.
        host.waitFor(() -> Host.near(host.pixel(160, 240), 0xE91E63), "the icon");
        host.waitFor(() -> count(host, 140, 535, 340, 572, 0xE0E0E0) > 50, "Loading...");
        host.waitFor(() -> Host.near(host.pixel(10, 10), 0x48323A), "the menu's background");
        host.waitFor(() -> Host.near(host.pixel(360, 50), FRAME_1) && Host.near(host.pixel(125, 940), FRAME_5), "the frame and the list");
        host.stop();
    }

    @Test
    public void pickingAPhotoShowsItTurnedInTheFrameAndKeepsItsPath() throws Exception {
        Host host = Host.menu();
        // A null photo cancels the picker, which leaves the selection state at FALLO and writes no
        // pathfoto file.
        host.choose(360, 500, null);
        assertEquals(engine.ESTADO_SELECCION_FOTO_FALLO, host.app.estadoSeleccionFoto);
        File pathfoto = new File(host.app.getFilesDir(), "pathfoto");
        assertFalse(pathfoto.exists());
        // A 400x200 photo tagged ROTATE_90 must be drawn turned: red at y 235 and blue at y 609
        // along x 360 show its red half above its blue half.
        File photo = host.photo("turned.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        host.choose(60, PHOTO, photo);
        host.waitFor(() -> Host.near(host.pixel(360, 235), RED) && Host.near(host.pixel(360, 609), BLUE), "the turned photo");
        assertTrue(read(pathfoto).startsWith(photo.getAbsolutePath()));
        host.stop();
        // The Gallery provider registered by the earlier pick now returns a cursor with no row.
        // onActivityResult is called directly because the surface is already gone, and the state
        // must still be FALLO.
        Host.Gallery.path = null; // a picker that answers with no row
        host.app.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(engine.ESTADO_SELECCION_FOTO_FALLO, host.app.estadoSeleccionFoto);
    }

    @Test
    public void theFrameListScrollsAndATapPutsThatFrameAroundThePhoto() {
        Host host = Host.menu();
        // Five moves of -46 drag the list 230 pixels left, shifting it by one slot so FRAME_1
        // appears at x 50. The frame around the photo stays FRAME_1, since a drag is not a tap.
        drag(host, 400, LIST, -46, 0, 5);
        host.waitFor(() -> Host.near(host.pixel(50, 920), FRAME_1), "the list scrolled by one");
        assertTrue(Host.near(host.pixel(360, 50), FRAME_1));
        host.tap(355, LIST);
        host.waitFor(() -> Host.near(host.pixel(360, 50), FRAME_6), "the third frame on the list");
        host.stop();
    }

    @Test
    public void thePhotoIsMovedGrownShrunkTurnedAndPinched() throws Exception {
        Host host = Host.menu();
        // The square photo shows red at x 250 and blue at x 400 on row 367, the middle of the
        // photo.
        host.choose(360, 500, host.photo("square.jpg", 400, 400, ExifInterface.ORIENTATION_NORMAL));
        host.waitFor(() -> Host.near(host.pixel(250, 367), RED) && Host.near(host.pixel(400, 367), BLUE), "the photo");
        // Two moves of 40 on the photo area shift it right until red reaches x 400; the opposite
        // drag then brings blue back there.
        drag(host, 360, 700, 40, 0, 2);
        host.waitFor(() -> Host.near(host.pixel(400, 367), RED), "the photo moved right");
        drag(host, 360, 700, -40, 0, 2);
        host.waitFor(() -> Host.near(host.pixel(400, 367), BLUE), "the photo moved back");

        int width = photoWidth(host);
        // Holding the button at (660, 390) grows the photo until it is more than 60 pixels wider.
        hold(host, 660, 390, () -> photoWidth(host) > width + 60, "the photo grown");
        // Two reads 300 ms apart after the release must agree, which proves the growth stops when
        // the button is let go.
        host.run(200);
        int grown = photoWidth(host);
        host.run(300);
        assertEquals(grown, photoWidth(host));
        // The button at (660, 520) shrinks the photo.
        hold(host, 660, 520, () -> photoWidth(host) < grown - 100, "the photo shrunk");

        int before = photoWidth(host);
        // The fingers spread from 120 to 270 pixels on each side of y 400, so the photo must grow.
        pinch(host, 120, 270);
        host.waitFor(() -> photoWidth(host) > before + 60, "the photo pinched larger");

        // The buttons at y 144 and y 267 turn the photo one way and back, judged by the colour at
        // (420, 427) below the middle.
        hold(host, 660, 144, () -> Host.near(host.pixel(420, 427), RED), "the photo turned left");
        hold(host, 660, 267, () -> Host.near(host.pixel(420, 427), BLUE), "the photo turned back");
        host.stop();
    }

    /**
     * Sends a two-finger pinch straight to the panel: both pointers sit on x 360, placed
     * symmetrically around y 400 at a distance span that goes from from to to. Events are 20 ms
     * apart, starting at the current uptime.
     */
    static void pinch(Host host, int from, int to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int step = 0; step <= 12; step++) {
            // Step 0 puts the first finger at from, and steps 1 to 10 move linearly. For
            // pinch(host, 120, 270), step 5 gives 120 + 150 * 5 / 10 = 195, putting the fingers at
            // y 205 and y 595. Steps 11 and 12 stay at to while the fingers lift.
            int span = step == 0 ? from : step > 10 ? to : from + (to - from) * step / 10;
            at[0].x = at[1].x = 360;
            at[0].y = 400 - span;
            at[1].y = 400 + span;
            // The pointer index 1 goes in the action's bits above 8, so POINTER_DOWN and
            // POINTER_UP name the second finger.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
                : step == 11 ? MotionEvent.ACTION_POINTER_UP | 1 << 8 : step == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Only the first finger is down at the first and last events, so those carry a single
            // pointer.
            int pointers = step == 0 || step == 12 ? 1 : 2;
            MotionEvent event = MotionEvent.obtain(t, t + step * 20, action, pointers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            // The event skips the view's dispatch and is recycled after use, so the panel must not
            // keep it.
            host.app.miPanel.onTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void typedWordsAreDrawnOnThePictureInTheChosenFont() {
        Host host = Host.menu();
        host.tap(60, TEXT);
        host.waitFor(() -> host.app.miLinearH.getVisibility() == View.VISIBLE, "the text row");
        // The text is set directly, without a keyboard. More than 100 near-white pixels must
        // appear in the box from (30, 40) to (250, 128).
        host.app.miEditText.setText("Hello love");
        host.waitFor(() -> count(host, 30, 40, 250, 128, 0xFFFFFF) > 100, "the words in the frame's colour");
        // Enter on the edit text hides the text row again.
        host.app.miEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, host.app.miLinearH.getVisibility());

        // Three clicks give three distinct typefaces and the fourth returns to the first, so the
        // fonts cycle in threes. MiColor ends with the same font as the button.
        Typeface first = host.app.miBoton.getTypeface();
        host.app.miBoton.performClick();
        Typeface second = host.app.miBoton.getTypeface();
        host.app.miBoton.performClick();
        Typeface third = host.app.miBoton.getTypeface();
        host.app.miBoton.performClick();
        assertNotEquals(first, second);
        assertNotEquals(second, third);
        assertNotEquals(first, third);
        assertSame(first, host.app.miBoton.getTypeface());
        assertSame(first, host.app.MiColor.getTypeface());
        host.stop();
    }

    @Test
    public void savingWritesNumberedPicturesThenSharesOrOpensThem() {
        Host host = Host.menu();
        File dir = new File(Environment.getExternalStorageDirectory(), "photoframe");
        host.tap(60, SHARE);
        // Share first saves the picture and asks for a media scan. The Scanner stub keeps the
        // listener until answer(), so nothing is shared before that call.
        host.waitFor(() -> !Host.Scanner.scanned().isEmpty(), "the scan of the saved picture");
        host.waitFor(() -> Host.near(host.pixel(115, 230), 0x333333), "the saved message");
        File first = new File(dir, "rpf1.jpg");
        Bitmap saved = BitmapFactory.decodeFile(first.getPath());
        // The saved picture is 800 pixels wide, not the size of the screen, with the frame's
        // colour at its top and GREY in its middle.
        assertEquals(800, saved.getWidth());
        assertTrue(Host.near(saved.getPixel(400, 40), FRAME_1) && Host.near(saved.getPixel(400, 500), GREY));
        // Answering the scan fires the listener, which starts a chooser wrapping an ACTION_SEND
        // whose stream is the saved file.
        Host.Scanner.answer();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));
        host.app.compartirImagen(first.getPath(), "by");
        share = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Open saves the next number, rpf2, and after its scan starts ACTION_VIEW on that file.
        host.tap(60, OPEN);
        host.waitFor(() -> !Host.Scanner.scanned().isEmpty(), "the second picture");
        Host.Scanner.answer();
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(dir, "rpf2.jpg")), view.getData());
        host.stop();
    }

    @Test
    public void thePrivacyButtonOpensThePolicy() {
        Host host = Host.menu();
        // The privacy button sits at the right of the screen and starts ACTION_VIEW on the
        // policy's address.
        host.tap(660, 650);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://privacy.example/policy", intent.getDataString());
        host.stop();
    }

    @Test
    public void placementFrameCounterAndPhotoComeBackAtTheNextStart() throws Exception {
        Host host = Host.menu();
        host.choose(360, 500, host.photo("kept.jpg", 400, 400, ExifInterface.ORIENTATION_NORMAL));
        // A tap at x 590 on the list picks the frame that draws FRAME_6 and places the photo so
        // blue shows at (336, 531).
        host.tap(590, LIST);
        host.waitFor(() -> Host.near(host.pixel(360, 50), FRAME_6) && Host.near(host.pixel(336, 531), BLUE), "the sixth frame");
        drag(host, 360, 700, 40, 0, 1);
        host.waitFor(() -> Host.near(host.pixel(336, 531), RED), "the photo moved");
        host.tap(60, SHARE);
        host.waitFor(() -> !Host.Scanner.scanned().isEmpty(), "the first picture");
        // The second start must restore the frame, the photo's placement and the picture counter
        // from what the first run left behind.
        host.stop();

        Host again = Host.menu();
        again.waitFor(() -> Host.near(again.pixel(360, 50), FRAME_6) && Host.near(again.pixel(336, 531), RED)
            && Host.near(again.pixel(380, 531), BLUE), "the photo where it was");
        again.tap(60, SHARE);
        again.waitFor(() -> !Host.Scanner.scanned().isEmpty(), "the second picture");
        // The scanner was cleared at the new start, so its one entry is the new picture, numbered
        // 2 after the first run's rpf1.
        assertTrue(Host.Scanner.scanned().get(0).endsWith("photoframe/rpf2.jpg"));
        again.stop();
    }

    @Test
    public void backHidesTheTextRowOrAsksToQuit() {
        Host host = Host.menu();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        host.tap(60, TEXT);
        // While the text row is shown, Back only hides it and opens no dialog.
        host.app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, host.app.miLinearH.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the row hidden, Back asks to quit, and the negative button keeps the activity
        // running.
        host.app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor(() -> !dialog.isShowing(), "the dialog to close");
        assertFalse(host.app.isFinishing());

        // The data file is absent until the quit is confirmed; confirming both finishes the
        // activity and writes it.
        File saved = new File(host.app.getFilesDir(), "datospf0031");
        assertFalse(saved.exists());
        host.app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> host.app.isFinishing(), "the app to finish");
        assertTrue(saved.exists());
        host.stop();
    }

    @Test
    public void aLoadedInterstitialIsShownFromTheListAndFreezesTheGameUntilClosed() {
        Host host = Host.menu();
        host.waitFor(() -> host.app.anuncioCargado, "the interstitial to load");
        // A tap on the list while an interstitial is loaded shows the ad. The screen must then
        // stay identical for six checks 300 ms apart, and change afterwards with the flag cleared.
        host.tap(360, LIST);
        Host.sleep(100);
        int[] frozen = host.pixels();
        for (int i = 0; i < 6; i++) {
            Host.sleep(300);
            assertTrue(Arrays.equals(frozen, host.pixels()));
        }
        host.waitFor(() -> !Arrays.equals(frozen, host.pixels()), "the game to go on");
        assertFalse(host.app.anuncioCargado);
        host.stop();
    }
}
