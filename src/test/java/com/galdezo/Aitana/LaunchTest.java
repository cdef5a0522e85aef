/*
 * Opens every activity that the host lists as a launcher and checks that each shows its label as
 * the title, its track titles from a per-screen string array and the no-track text, then prints
 * the rows and saves a PNG of the window.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Opens each launcher screen as Android would, prints what it shows and saves a screenshot under
 * target/screens: the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void eachLauncherScreenShowsItsTitleAndTracks() throws Exception {
        TestServer server = new TestServer();
        AndroidHost host = new AndroidHost();
        List<ResolveInfo> launchers = host.launchers();
        // Exactly three launcher activities are expected; each one's class is loaded by name and
        // opened like any screen.
        assertEquals(3, launchers.size());
        for (ResolveInfo launcher : launchers) {
            Class<? extends Activity> type =
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity screen = host.open(type, null);
            String name = type.getSimpleName();
            RecyclerView list = screen.findViewById(R.id.recycler);
            host.waitFor(name + "'s rows", () -> list.getAdapter() != null);
            String title = screen.getString(launcher.activityInfo.labelRes);
            // getIdentifier returns 0 when there is no array named <SimpleName>_track_titles, and
            // getStringArray then throws, so each launcher screen needs such an array.
            String[] titles = screen.getResources().getStringArray(
                    screen.getResources().getIdentifier(name + "_track_titles", "array",
                            screen.getPackageName()));
            TextView trackTitle = screen.findViewById(R.id.track_title);

            StringBuilder shown = new StringBuilder(name + ": " + screen.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView row = list.getChildAt(i).findViewById(R.id.title);
                shown.append("\n  ").append(row.getText());
            }
            shown.append("\n  [").append(trackTitle.getText()).append("]");
            System.out.println(shown);
            save(screen, name);

            assertEquals(title, String.valueOf(screen.getTitle()));
            // At least as many rows as titles, since a screen may add rows beyond its title array,
            // and every row must be laid out as a child of the list.
            assertTrue(list.getAdapter().getItemCount() >= titles.length);
            assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
            assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.title))
                    .getText().toString());
            // Nothing has played yet, so the track title shows the no_track string.
            assertEquals(screen.getString(R.string.no_track), trackTitle.getText().toString());
        }
        host.closeAll();
        server.close();
    }

    private static void save(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size into an ARGB_8888 bitmap; NATIVE graphics
        // mode gives real pixels to save.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs does nothing when the folder exists, and PNG
        // ignores the quality of 100 because it is lossless.
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
