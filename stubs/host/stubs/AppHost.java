package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev295341.app341407.HomeActivity;
import com.mivorio.dev295341.app341407.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's host on this machine: Robolectric stands for the device. It starts the stand-in
 * servers, launches the home screen, and does what a device would: runs the main looper and the
 * services the app starts. It prints what a screen shows and saves it as target/screens/NAME.png.
 * With -Dsection=NAME (or NAME,NAME,...) it then taps that home entry and shows the screen it
 * opens: mvn -q test -Dtest=AppHost -Dsection=Rss90675
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static boolean standInsStarted;
    /** The Twitter stand-in, when this host started it. */
    public static TwitterApi twitterApi;

    @Test
    public void start() throws Exception {
        startStandIns();
        grantInstallPermissions();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        show("home", home);
        for (String section : System.getProperty("section", "").split(",")) {
            if (!section.isEmpty()) {
                Activity screen = open(home, section);
                show(section, screen != null ? screen : home);
            }
        }
    }

    /** Starts the feed host and the API stand-ins unless they already run on this machine. */
    public static synchronized void startStandIns() throws IOException {
        if (standInsStarted) {
            return;
        }
        try {
            FeedHost.start(FeedHost.PORT);
            YouTubeApi.start(YouTubeApi.PORT);
            twitterApi = TwitterApi.start(TwitterApi.PORT);
        } catch (BindException e) {
            System.out.println("Stand-ins already running: " + e.getMessage());
        }
        standInsStarted = true;
    }

    /** Grants what a device grants when the app is installed: the manifest's normal permissions. */
    public static void grantInstallPermissions() {
        // Grants only these three permissions whatever the manifest declares, while a device
        // grants every normal permission in the manifest at install time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.SET_WALLPAPER);
    }

    /** Taps the section's home entry and returns the screen it opened, or null when it opened none of the app's. */
    public static Activity open(HomeActivity home, String section) {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(section);
        if (position < 0) {
            throw new IllegalArgumentException("No home entry " + section);
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return follow(home);
    }

    /** Starts the app's screen that the activity asked for, lets it load, and returns it; other requests are printed. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !next.getComponent().getPackageName().equals(from.getPackageName())) {
            System.out.println(next == null ? "(nothing was opened)" : "Asked the device to open: " + next
                    + (next.getExtras() != null ? " " + next.getExtras() : ""));
            settle();
            return null;
        }
        try {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs each service the app started, once per intent, as the device would. */
    public static boolean runServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                IntentService service = Robolectric.buildService(type, intent).create().get();
                // On a device, an IntentService queues each intent for onHandleIntent on its own
                // worker thread and stops itself when the queue is empty. Here each intent gets a
                // new instance, onStartCommand is never called, and onHandleIntent runs on the
                // calling thread followed at once by onDestroy.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
                ran = true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /**
     * Runs services and the main looper, 50 ms of device time a round, until neither has had work
     * for half a second, or four seconds pass.
     */
    public static void settle() {
        int quiet = 0;
        for (int round = 0; round < 80 && quiet < 10; round++) {
            boolean busy = runServices();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Prints the screen's title, texts, images and web page, and the last toast; saves target/screens/NAME.png. */
    public static void show(String name, Activity activity) throws IOException {
        System.out.println("=== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        // A first frame starts the images' fade-ins; the second shows them done.
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  Screenshot: " + file);
    }

    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- " + list.getAdapter().getItem(i));
            }
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[image " + ((ImageView) view).getDrawable().getClass().getSimpleName() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view instanceof android.support.v7.widget.RecyclerView ? indent + "| " : indent);
            }
        }
    }
}
