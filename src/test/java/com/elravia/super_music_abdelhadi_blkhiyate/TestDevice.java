package com.elravia.super_music_abdelhadi_blkhiyate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The device and the outside world for the screens under Robolectric, shared by the tests and the
 * start command: it serves src/test/resources/www over HTTP on 127.0.0.1, decodes the WAV files of
 * the assets and of www for MediaPlayer and MediaMetadataRetriever as a device would, opens a
 * screen through its launcher entry, runs the services the app starts and binds, and lets the
 * main looper settle. ScreenTest is what the tests of the four screens share.
 */
public final class TestDevice {
    private static final Path ASSETS = Paths.get("src/main/assets");
    private static final Path WWW = Paths.get("src/test/resources/www");
    /**
     * Ports that the proxy selector sends to the one server. It is read on any thread that opens a
     * connection.
     */
    private static final Set<Integer> ports = ConcurrentHashMap.newKeySet();
    private static HttpServer server;
    /**
     * Read on the server's thread. A key mapped to null is kept, so that path answers 404 even
     * where www has the file.
     */
    private static final Map<String, byte[]> answers = Collections.synchronizedMap(new HashMap<>());
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static Application runningFor;
    /**
     * Never reset, so each start in the JVM gets a new id.
     */
    private static int startId;

    private TestDevice() {
    }

    /**
     * Serves www as the server at 127.0.0.1:port. One server, on a free port, stands for all of
     * them: the JVM's proxy selector sends it the requests for the ports served, so runs side by
     * side do not fight over a port. A path given to answer() wins over www.
     */
    public static synchronized void serve(int port) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                Path file = WWW.resolve(path.substring(1)).normalize();
                byte[] body = answers.containsKey(path) ? answers.get(path)
                        : file.startsWith(WWW) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                // A length of -1 means no body and 0 means a chunked one, so an empty answer is
                // sent with -1.
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
            // A request sent through an HTTP proxy names the full URI, so the handler still reads
            // the path that was asked for.
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
            // Kept so that every other host and port goes as before.
            final ProxySelector direct = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return "127.0.0.1".equals(uri.getHost()) && ports.contains(uri.getPort()) ? List.of(proxy) : direct.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
        }
        ports.add(port);
    }

    /** Answers the path with this body until the next launch; null answers 404. */
    public static void answer(String path, String body) {
        answers.put(path, body != null ? body.getBytes(StandardCharsets.UTF_8) : null);
    }

    /**
     * Opens the screen as the launcher does: through the MAIN/LAUNCHER entry the manifest gives it,
     * with the extras of the given intent (or none), and lets it settle.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Each test is a fresh start of the app's process: the caches loaded start over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        for (Class<?> manager : List.of(Audio586756_PlaylistManager.class, Audio586758_PlaylistManager.class,
                Audio586759_PlaylistManager.class, Audio586761_PlaylistManager.class)) {
            ReflectionHelpers.setStaticField(manager, "running", false);
        }
        // So that one test's answers never reach the next.
        answers.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Done at each launch so the www files are registered at every port served so far. A port
        // served later waits for the next launch.
        decodeMedia();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent entry = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                entry = new Intent(launcher).setClassName(app, info.activityInfo.name);
            }
        }
        if (entry == null) {
            throw new IllegalStateException(screen.getName() + " has no launcher entry");
        }
        if (extras != null) {
            entry.putExtras(extras);
        }
        // Set before the screen is built, since it may bind in onCreate or onStart. Both services
        // are also created here first.
        bindServices(app);
        ActivityController<T> controller = Robolectric.buildActivity(screen, entry).setup();
        settle();
        return controller;
    }

    /** Long-presses the view and chooses the context menu item with this title. */
    public static void chooseInContextMenu(View view, String title) {
        view.performLongClick();
        settle();
        // The cast holds only while the latest dialog is the context menu: an AlertDialog whose
        // list items are MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("No \"" + title + "\" in the context menu");
    }

    /** Chooses the item of the activity's options menu (or of one of its submenus). */
    public static void chooseInOptionsMenu(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(id, 0);
        settle();
    }

    /** A running instance of the service, made (and created) on first use, as the system would. */
    public static synchronized <S extends Service> S service(Class<S> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Compared by identity: each test gets a new Application, and its services must start
        // afresh.
        if (runningFor != app) {
            running.clear();
            runningFor = app;
        }
        return type.cast(running.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Runs what the app has set going until a tenth of a second passes with nothing to do: the
     * main looper's due messages and the services started meanwhile. An IntentService handles its
     * intent in place, as its worker would, then ends.
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        // Measured on the wall clock, so settle takes at least 100 ms. idle() runs only messages
        // already due and never moves the looper's clock, so delayed messages wait for elapse().
        while (System.currentTimeMillis() - quietSince < 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // A started service restarts the window, since it may start more.
                run(app, started);
                quietSince = System.currentTimeMillis();
            } else {
                pause(10);
            }
        }
    }

    /** Settles until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only between settles, so a wait may overrun ten seconds by one
        // settle. The condition is first tried after a settle.
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited in vain");
            }
            settle();
        }
    }

    private static void bindServices(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    private static void run(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
            component = new ComponentName(info.packageName, info.name);
        }
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            if (intent.getAction() == null && type == AudioCacheService.class) {
                // Robolectric lists a bind among the starts: the screens bind the cache service
                // with no action and start it only with one.
                return;
            }
            // An IntentService gets a new instance for each intent, not the shared one in running.
            // It is created, run on this thread, then destroyed.
            if (IntentService.class.isAssignableFrom(type)) {
                Service worker = Robolectric.buildService(type, intent).create().get();
                // getDeclaredMethod looks at the class itself only, so the service must declare
                // onHandleIntent rather than inherit it. The method is protected, hence
                // setAccessible.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
                worker.onDestroy();
            } else {
                service(type).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers every WAV file of the assets and of www (at each served port) with the media
     * shadows: its length for MediaPlayer, its INFO tags for MediaMetadataRetriever. An asset is
     * known by where it starts in the app's package, which is what reaches the shadows. A WAV file
     * the app wrote, such as a download, is decoded for MediaPlayer when it is first asked for.
     */
    private static void decodeMedia() throws IOException {
        // An asset's descriptor is keyed by its offset in the package: an asset starting 4096
        // bytes in becomes "asset@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reached for sources not registered below, with their string taken as a file path.
            // Anything that is not a readable WAV file gives null.
            Path file = Paths.get((String) ReflectionHelpers.getField(source, "dataSource"));
            try {
                return isWav(file) ? decode(source, Files.readAllBytes(file)) : null;
            } catch (IOException e) {
                return null;
            }
        });
        for (Path file : wavFiles(ASSETS)) {
            try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(name(ASSETS, file))) {
                decode(DataSource.toDataSource("asset@" + asset.getStartOffset()), Files.readAllBytes(file));
            }
        }
        for (Path file : wavFiles(WWW)) {
            for (int port : ports) {
                decode(DataSource.toDataSource("http://127.0.0.1:" + port + "/" + name(WWW, file)), Files.readAllBytes(file));
            }
        }
    }

    private static List<Path> wavFiles(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(file -> Files.isRegularFile(file) && isWav(file)).collect(Collectors.toList());
        }
    }

    private static boolean isWav(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] head = new byte[4];
            // Only the "RIFF" mark is checked. A file shorter than four bytes is not taken as WAV.
            return in.read(head) == 4 && new String(head, StandardCharsets.ISO_8859_1).equals("RIFF");
        } catch (IOException e) {
            return false;
        }
    }

    private static String name(Path root, Path file) {
        return root.relativize(file).toString().replace(File.separatorChar, '/');
    }

    // A RIFF/WAVE file: its "fmt " chunk gives the byte rate, "data" the length, "LIST"/"INFO" the tags.
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source, byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        ShadowMediaPlayer.MediaInfo info = null;
        int byteRate = 0;
        // Skips the 12-byte header: "RIFF", the file size and "WAVE".
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.ISO_8859_1);
            int size = in.getInt(pos + 4);
            if (id.equals("fmt ")) {
                // The fmt body starts at pos + 8: format (2 bytes), channels (2) and sample rate
                // (4), then the byte rate at pos + 16.
                byteRate = in.getInt(pos + 16);
            } else if (id.equals("data") && byteRate > 0) {
                // Milliseconds, computed in long so size * 1000 cannot overflow. 176400 data bytes
                // at 176400 bytes a second give 1000. A data chunk before fmt sees byteRate 0 and
                // yields no length.
                info = new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0);
                ShadowMediaPlayer.addMediaInfo(source, info);
            } else if (id.equals("LIST")) {
                // The LIST body opens with its 4-byte type, so sub-chunks run from pos + 12 to pos
                // + 8 + size. Each takes 8 bytes plus its size padded to even, so a 5-byte value
                // takes 14.
                for (int tag = pos + 12; tag + 8 <= pos + 8 + size; tag += 8 + ((in.getInt(tag + 4) + 1) & ~1)) {
                    int key = infoKey(new String(wav, tag, 4, StandardCharsets.ISO_8859_1));
                    if (key >= 0) {
                        String value = new String(wav, tag + 8, in.getInt(tag + 4), StandardCharsets.UTF_8);
                        ShadowMediaMetadataRetriever.addMetadata(source, key, value.replace("\0", ""));
                    }
                }
            }
            // Chunks are padded to an even length: a chunk of size 7 is followed by the next one
            // 16 bytes on.
            pos += 8 + ((size + 1) & ~1);
        }
        // The info of the last data chunk, or null where no data chunk followed a fmt chunk.
        return info;
    }

    private static int infoKey(String id) {
        switch (id) {
            case "INAM":
                return MediaMetadataRetriever.METADATA_KEY_TITLE;
            case "IART":
                return MediaMetadataRetriever.METADATA_KEY_ARTIST;
            case "IPRD":
                return MediaMetadataRetriever.METADATA_KEY_ALBUM;
            case "ICRD":
                return MediaMetadataRetriever.METADATA_KEY_YEAR;
            default:
                return -1;
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The ground of a screen's tests: the screen opened from its launcher entry with its server and
     * the player service it binds, and the ways a user works it (rows, buttons, menus, dialogs).
     */
    public abstract static class ScreenTest<T extends Activity> {
        private final Class<T> type;
        private final int port;
        protected ActivityController<T> controller;
        protected T screen;
        protected AudioService player;

        protected ScreenTest(Class<T> type, int port) {
            this.type = type;
            this.port = port;
        }

        /** Opens the screen as the launcher does, with the extras of the given intent (or none). */
        protected void open(Intent extras) throws IOException {
            // Served before the launch so decodeMedia registers the www files at this port.
            serve(port);
            controller = launch(type, extras);
            screen = controller.get();
            player = service(AudioService.class);
        }

        /** Rotates the screen: a new activity made from the old one's saved state. */
        protected void recreate() {
            controller.recreate();
            screen = controller.get();
            settle();
        }

        protected ViewGroup rows() {
            return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        }

        protected View row(int position) {
            return rows().getChildAt(position);
        }

        protected List<String> titles() {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < rows().getChildCount(); i++) {
                titles.add(text(row(i), R.id.row_title));
            }
            return titles;
        }

        protected PlaylistAdapter adapter() {
            return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        }

        protected AudioItem item(int position) {
            return adapter().getItem(position);
        }

        protected static String text(View parent, int id) {
            return ((TextView) parent.findViewById(id)).getText().toString();
        }

        /** The text the screen shows in the view. */
        protected String shown(int id) {
            return text(screen.getWindow().getDecorView(), id);
        }

        protected void click(int id) {
            screen.findViewById(id).performClick();
            settle();
        }

        protected void tap(int row) {
            row(row).performClick();
            settle();
        }

        /** Chooses the entry with this title in the row's context menu. */
        protected void choose(int row, String title) {
            chooseInContextMenu(row(row), title);
        }

        protected void choose(int row, int title) {
            choose(row, screen.getString(title));
        }

        /** Lets the main looper's clock run on. */
        protected static void elapse(long millis) {
            // Unlike settle, this moves the looper's clock on and runs the messages that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }

        /** The text of the share the screen has just started. */
        protected String shared() {
            // Takes the intent off the list, so the next call sees the following start.
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            return send.getStringExtra(Intent.EXTRA_TEXT);
        }

        /** Drags the seek bar's thumb to the fraction of its length. */
        protected void dragSeekBarTo(float fraction) {
            SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
            // The point inside the padding: width 200, padding 10 on each side and a fraction of
            // 0.5 give x = 100. Before layout the width is 0, so x is the left padding.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
            settle();
        }

        /** Whether the app may write the system settings: an AppOpsManager mode. */
        protected void setWriteSettingsMode(int mode) {
            shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                    Process.myUid(), screen.getPackageName(), mode);
        }

        /**
         * Chooses the row's entry while the app may not write the settings, and allows what the
         * two prompts then ask: writing the settings, in the settings screen the first one opens,
         * then the storage permission.
         */
        protected void chooseThroughBothPermissionPrompts(int row, String title) {
            setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
            choose(row, title);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // Allowed before the result comes back, so the screen's check on the result finds that
            // it may write.
            setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            // Granted before the result is delivered, so any check the screen then makes sees the
            // permission held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                    new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
            settle();
        }

        /**
         * Asks for the row's track info and returns the dialog's view once it shows, the lookup
         * done in the background. A track info dialog still showing is closed first.
         */
        protected View trackInfo(int row) {
            if (showingTrackInfo()) {
                closeTrackInfo();
            }
            // Robolectric's showDialog prepares a dialog only when it makes it, where the framework
            // prepares it at every showing: the old one goes, so the next showing is prepared.
            screen.removeDialog(2);
            choose(row, "Track info");
            waitFor(() -> showingTrackInfo() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            return latestDialog();
        }

        /**
         * Asks for the row's track info and rotates the screen while it is being looked up: the
         * progress dialog is made again, as the framework restores it, before the new screen has
         * its playlist. Returns the track info dialog's view once the lookup is done.
         */
        protected View trackInfoAcrossRotation(int row) {
            // The lookup's AsyncTask work waits in this executor, so it cannot finish before the
            // rotation.
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            choose(row, "Track info");
            controller.recreate();
            screen = controller.get();
            screen.showDialog(3);
            // runAll runs first at every check, so queued work goes on. The wait ends only once a
            // run finds nothing left.
            waitFor(() -> background.runAll() == 0 && showingTrackInfo() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            return latestDialog();
        }

        /** Closes the track info dialog with its button. */
        protected void closeTrackInfo() {
            ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }

        /** The view of the dialog shown last. */
        protected static View latestDialog() {
            return ShadowDialog.getLatestDialog().getWindow().getDecorView();
        }

        /** The track info dialog's title, artist, album, year, stream status and description; null where hidden. */
        protected static List<String> trackInfoFields(View dialog) {
            List<String> fields = new ArrayList<>();
            for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
                fields.add(dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog, id) : null);
            }
            return fields;
        }

        // Each screen keeps this flag under the same name.
        private boolean showingTrackInfo() {
            return ReflectionHelpers.getField(screen, "showingTrackInfo");
        }
    }
}
