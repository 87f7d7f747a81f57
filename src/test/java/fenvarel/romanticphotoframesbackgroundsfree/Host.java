package fenvarel.romanticphotoframesbackgroundsfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a phone, which Robolectric leaves out: a surface for engine's panel, Skia's
 * 3D camera, a media scanner and a gallery that answer, and the system's permission dialog.
 */
public class Host {
    public final ActivityController<? extends engine> controller;
    public final engine app;
    public final Surface.Holder holder;

    private Host(ActivityController<? extends engine> controller) {
        this.controller = controller;
        this.app = controller.get();
        // The cast holds only while Surface shadows SurfaceView, whose getHolder returns a Holder.
        this.holder = (Surface.Holder) app.miPanel.getHolder();
    }

    /** Starts the app, answers its permission request, and gives the panel a surface. */
    public static Host start(boolean grant) {
        return start(engine.class, grant);
    }

    /**
     * The host started last, so the next start can stop a loop left running.
     */
    private static Host last;

    public static Host start(Class<? extends engine> app, boolean grant) {
        if (last != null && last.holder.live) last.stop(); // a test that failed left its loop running
        game.transparenciaFondo = 5; // as in a new process
        // setup() takes the activity through create, start and resume.
        Host host = new Host(Robolectric.buildActivity(app).setup());
        // Leftover scans from an earlier test would otherwise count as this one's.
        synchronized (Scanner.paths) {
            Scanner.paths.clear();
            Scanner.listeners.clear();
        }
        // The permission is answered before the panel has a surface.
        host.answerPermission(grant);
        // The surface comes after setup, once the panel has registered its callbacks.
        host.holder.create(host.app.AnchoDevice, host.app.AltoDevice);
        return last = host;
    }

    /** Starts the app and waits for the menu after the intro, and for its first second. */
    public static Host menu() {
        return menu(engine.class);
    }

    public static Host menu(Class<? extends engine> app) {
        Host host = start(app, true);
        host.waitFor(() -> {
            int corner = host.pixel(10, 10);
            // A new bitmap is fully transparent and a black screen is 0xFF000000. Either one means
            // the menu has not been drawn yet.
            return corner >>> 24 == 0xFF && corner != 0xFF000000;
        }, "the menu");
        // Lets the menu's first second play out.
        host.run(1200);
        return host;
    }

    /** Answers the latest permission request as the system's dialog would. */
    public void answerPermission(boolean grant) {
        // The permission request has to be the next queued start-for-result.
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Robolectric hands this in as the result of the request intent.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /** Answers the gallery picker that the app started: with a file, or cancelled when null. */
    public void pick(File photo) {
        // The app asks for the permission again before the picker, and both are taken in that
        // order.
        answerPermission(true);
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        // Leaving for the gallery stops the activity and takes its surface away, as on a phone.
        controller.pause().stop();
        holder.destroy();
        Intent data = null;
        if (photo != null) {
            Gallery.path = photo.getAbsolutePath();
            // This registers Gallery under the "media" authority, so the content URI below
            // resolves to it.
            Robolectric.setupContentProvider(Gallery.class, "media");
            data = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        }
        // A cancel carries no data.
        shadowOf(app).receiveResult(picker.intent, photo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // Coming back restarts the activity, then gives it a surface again.
        controller.restart().resume();
        holder.create(app.AnchoDevice, app.AltoDevice);
    }

    /** Taps at (x, y), then answers the gallery picker that the app starts: with the photo, or cancelled. */
    public void choose(int x, int y, File photo) {
        tap(x, y);
        waitFor(() -> {
            ShadowActivity.IntentForResult last = shadowOf(app).peekNextStartedActivityForResult();
            // This waits until the next queued request is not the picker: the permission request
            // comes first.
            return last != null && !Intent.ACTION_PICK.equals(last.intent.getAction());
        }, "the picker and the permission request");
        pick(photo);
    }

    public File photo(String name, int width, int height, int orientation) throws IOException {
        return photo(new File(app.getCacheDir(), name), width, height, orientation);
    }

    /** A JPEG made for the test: its left half red, its right half blue, turned by its EXIF tag. */
    public static File photo(File file, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red half is width / 2 wide, and the rest stays blue.
        new Canvas(bitmap).drawRect(0, 0, width / 2, height, red);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG blurs the colours near the seam, so checks go through near().
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The tag goes into the finished file, and the pixels stay unturned. Only a reader that
        // honours EXIF turns them.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Whether a colour is within 40 of an RGB value in each channel. */
    public static boolean near(int color, int rgb) {
        // Alpha is ignored. 40 per channel covers JPEG and scaling drift: 0xE0E0E0 is near
        // 0xFFFFFF, since 255 - 224 = 31.
        return Math.abs(Color.red(color) - Color.red(rgb)) < 40 && Math.abs(Color.green(color) - Color.green(rgb)) < 40
            && Math.abs(Color.blue(color) - Color.blue(rgb)) < 40;
    }

    public int pixel(int x, int y) {
        return holder.pixel(x, y);
    }

    /** Turns the main looper until the condition holds, for at most 30 seconds. */
    public void waitFor(BooleanSupplier condition, String what) {
        // The deadline is wall-clock time, because the game loop runs in real time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs whatever the game has posted to the main thread, such as toasts and dialogs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                // Saves the screen before failing. The target folder must exist.
                try (FileOutputStream out = new FileOutputStream("target/timed-out.png")) {
                    screen().compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                fail("timed out waiting for " + what);
            }
            // Leaves the game thread time to draw.
            sleep(20);
        }
    }

    /** Sleeps in real time, which the game loop runs on (SystemClock.sleep only moves Robolectric's clock). */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app run for a while with the main looper turning. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Goes through waitFor so the looper keeps turning. It can only time out for more than 30
        // seconds.
        waitFor(() -> System.currentTimeMillis() >= end, "time");
    }

    public int[] pixels() {
        return holder.pixels();
    }

    public Bitmap screen() {
        // The sizes must match the bitmap's, which create() made at AnchoDevice by AltoDevice.
        return Bitmap.createBitmap(pixels(), app.AnchoDevice, app.AltoDevice, Bitmap.Config.ARGB_8888);
    }

    /** Gives the panel one touch event at screen coordinates. */
    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets its own down time, so a drag's moves do not share the down's.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        app.miPanel.onTouchEvent(event);
        event.recycle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Ends the run as Android does when the surface goes. */
    public void stop() {
        holder.destroy();
    }

    /** A SurfaceView whose holder draws into a bitmap. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        /**
         * One holder for each shadowed view, kept for the view's life.
         */
        private final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
            /**
             * Held from lockCanvas to unlockCanvasAndPost on the drawing thread, so the test never
             * reads a half-drawn frame.
             */
            private final ReentrantLock lock = new ReentrantLock();
            private volatile boolean live;
            private Bitmap bitmap;

            public void create(int width, int height) {
                // The bitmap outlives destroy(), so a restarted loop draws over the last picture.
                // Its size is fixed by the first create.
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.setDensity(Bitmap.DENSITY_NONE); // a surface's canvas draws sprites unscaled
                }
                // live is set first, so the loop that surfaceCreated starts gets a canvas.
                live = true;
                // Iterates over a copy, in case a callback adds or removes callbacks.
                for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                    callback.surfaceCreated(this);
                    callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
                }
            }

            public void destroy() {
                // From here on lockCanvas returns null, which ends the loop.
                live = false;
                for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) callback.surfaceDestroyed(this);
                sleep(300); // the loop ends at its next pause
            }

            @Override
            public Canvas lockCanvas() {
                if (!live) return null;
                lock.lock();
                // A new canvas each frame over the same bitmap. Nothing is cleared, so what is not
                // redrawn stays.
                return new Canvas(bitmap);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                lock.unlock();
            }

            /** The screen's pixels, row by row. */
            int[] pixels() {
                lock.lock();
                try {
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    return pixels;
                } finally {
                    lock.unlock();
                }
            }

            int pixel(int x, int y) {
                lock.lock();
                try {
                    return bitmap.getPixel(x, y);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /** Skia's camera 576 units in front, with rotations only. */
    @Implements(Camera.class)
    public static class SkiaCamera {
        /**
         * Rotation matrices kept by save(), newest first.
         */
        private final ArrayDeque<double[]> saved = new ArrayDeque<>();
        /**
         * A 3x3 rotation, row by row, that starts as the identity.
         */
        private double[] r = {1, 0, 0, 0, 1, 0, 0, 0, 1};

        @Implementation
        protected void save() {
            // Saves a copy, so later turns leave it alone.
            saved.push(r.clone());
        }

        @Implementation
        protected void restore() {
            // A restore without a matching save throws NoSuchElementException.
            r = saved.pop();
        }

        @Implementation
        protected void rotateX(float degrees) {
            turn(degrees, 1, 2);
        }

        @Implementation
        protected void rotateY(float degrees) {
            turn(degrees, 2, 0);
        }

        @Implementation
        protected void rotateZ(float degrees) {
            turn(degrees, 0, 1);
        }

        /** R = R * the rotation in the plane of axes i and j. */
        private void turn(float degrees, int i, int j) {
            // Mixes columns i and j of R by the angle.
            double c = Math.cos(Math.toRadians(degrees));
            double s = Math.sin(Math.toRadians(degrees));
            for (int row = 0; row < 3; row++) {
                double a = r[row * 3 + i];
                double b = r[row * 3 + j];
                r[row * 3 + i] = a * c + b * s;
                r[row * 3 + j] = b * c - a * s;
            }
        }

        @Implementation
        protected void getMatrix(Matrix matrix) {
            // The z column is dropped and y is flipped for the screen. The perspective row is x
            // and y over 576. For example, rotateY(60) gives a scale x of 0.5 and a first
            // perspective term of -0.866 / 576, about -0.0015.
            matrix.setValues(new float[] {
                (float) r[0], (float) -r[1], 0,
                (float) -r[3], (float) r[4], 0,
                (float) (r[6] / 576), (float) (-r[7] / 576), 1});
        }
    }

    /** A media scanner that answers when the host says so. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * paths and listeners stay index-aligned and are guarded by paths' monitor.
         */
        static final List<String> paths = new ArrayList<>();
        static final List<MediaScannerConnection.OnScanCompletedListener> listeners = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] files, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener listener) {
            synchronized (paths) {
                // Only the first file of each call is recorded.
                paths.add(files[0]);
                listeners.add(listener);
            }
        }

        /** The paths scanned and not yet answered. */
        public static List<String> scanned() {
            synchronized (paths) {
                return new ArrayList<>(paths);
            }
        }

        /**
         * Listeners run on the calling thread with the lock held, then both lists are emptied.
         */
        public static void answer() {
            synchronized (paths) {
                for (int i = 0; i < paths.size(); i++)
                    listeners.get(i).onScanCompleted(paths.get(i), Uri.fromFile(new File(paths.get(i))));
                paths.clear();
                listeners.clear();
            }
        }
    }

    /** The media provider's answer for the picked photo: its path in the _data column, or no row when null. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and kept between tests.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            if (path != null) cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
