/*
 * Runs as a single Robolectric test that launches MainActivity from the package's launcher intent,
 * waits until the list shows rows or a message, prints the title, tabs, rows, message and any
 * screens started on top, then draws the window into a PNG.
 */
package com.renvezo.radiobox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.naij.radio.R;
import com.renvezo.radiobox.player.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README), the host's part of starting the app as a phone does: starts the
 * stand-in API server and the playback service, launches the launcher activity, runs the first-run
 * work, then prints what the screen shows and writes target/main-screen.png. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.start();
        MediaSessionHost.start(PlaybackService.class);
        // The same launcher intent a home screen would use to start the app.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TestHost.runServices();
        RecyclerView list = activity.findViewById(R.id.stationListView);
        TextView message = activity.findViewById(R.id.noResults);
        // Accepts either outcome, so a failed list load still gives a printout and a screenshot.
        TestHost.waitFor(() -> list.getChildCount() > 0 || message.getVisibility() == View.VISIBLE);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.slidingTabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        // Each row is read as a TextView, the layout of the station list's rows.
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row: " + ((TextView) list.getChildAt(i)).getText());
        if (message.getVisibility() == View.VISIBLE)
            System.out.println("Message: " + message.getText());
        // Each call removes the intent it returns, so the loop prints every started screen once
        // and ends on null.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("Opened on top: " + next.getComponent().getShortClassName());

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view after layout; native graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
