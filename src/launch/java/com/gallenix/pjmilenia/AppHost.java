package com.gallenix.pjmilenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app in Robolectric as Android would: it starts the manifest's launcher activity and
 * does the host's part that Robolectric leaves out, and no more. Started services are created
 * and handed their intents until none are pending, AudioService answers the app's binds, the
 * player is told each data source's length (the shipped tones last three seconds), and the
 * MediaStore is a stand-in.
 */
final class AppHost {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost services = new ServiceHost();
    private ActivityController<? extends Activity> controller;

    AppHost() {
        MediaStoreHost.install();
        // Every data source reports TRACK_MILLIS as its length and no preparation delay, so
        // playback times in describe() can be checked against three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Registered before launch, so the activity's first bindService already gets
        // AudioService's binder.
        services.bindable(AudioService.class);
    }

    /** Starts the launcher activity and lets it and the services settle. */
    Activity launch() throws ClassNotFoundException {
        // The launcher activity comes from the manifest, so the intent carries the same component
        // and categories Android would send.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller.get();
    }

    /** Closes the screen as the back button does, and starts it again. */
    Activity restart() throws ClassNotFoundException {
        // Same order as the back button, then settle, so services started while the screen is torn
        // down are delivered before it starts again.
        controller.pause().stop().destroy();
        settle();
        return launch();
    }

    /** Closes the screen and destroys the services, so that nothing of them runs on. */
    void close() {
        controller.pause().stop().destroy();
        services.destroyAll();
    }

    /** Delivers the pending service starts and runs the main thread, until nothing is left. */
    void settle() {
        // The loop runs again because idling the main thread in deliverStarted can start further
        // services.
        do {
            services.deliverStarted();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Lets time pass on the main thread's clock, which the player follows. */
    void pass(long millis) {
        // idleFor moves the main looper's clock forward and runs what falls due, including delayed
        // posts such as the delayed ad load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** What the screen shows: its title, each row, and the controls' state. */
    String describe() {
        Activity activity = controller.get();
        StringBuilder text = new StringBuilder();
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        text.append("Title: ").append(title).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows laid out on screen are children, so rows scrolled out of view are not listed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            text.append(String.format("Row %d%s: %s | %s%n", i + 1, row.isActivated() ? " (current)" : "",
                    ((TextView) row.findViewById(R.id.row_title)).getText(),
                    ((TextView) row.findViewById(R.id.row_description)).getText()));
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // When no mode has been stored, the defaults below are shown.
        SharedPreferences modes = app.getSharedPreferences("com.gallenix.pjmilenia.AudioActivity", Context.MODE_PRIVATE);
        text.append("Track: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText())
                .append("  seek bar ").append(seekBar.isEnabled() ? "on " : "off ")
                .append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append('\n');
        text.append("Controls: ").append(visible(activity, R.id.play) ? "play" : "pause")
                .append(" button shown, shuffle ").append(modes.getString("PLAYLIST_MODE", "SEQUENTIAL"))
                .append(", repeat ").append(modes.getString("REPEAT_MODE", "OFF"));
        return text.toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Draws the window, action bar included, into a PNG file. */
    void screenshot(File file) throws IOException {
        View decor = controller.get().getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // The decor view must be measured and laid out at the display size before drawing; with
        // w360dp-h740dp that is the size the launcher sets.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
