/*
 * Each test gets a TestServer and a fresh AndroidHost, and tearDown closes both. Screen tests open
 * each of the three activities through the host and wait until its list has an adapter before
 * checking any views. The shared helpers are tested directly: TimeFormat with boundary values,
 * BlinkController by advancing the main looper's clock, and AspectRatioImageView by measuring
 * views built from attribute sets with a 100 x 50 drawable.
 */
package com.galdezo.Aitana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base activity and the small helpers that the three screens share: the toolbar with its
 * title and menu, the control bar's colours, times as m:ss, the blinking time and
 * AspectRatioImageView's sizing.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Every test that loops over these screens checks the same rules on each one.
     */
    private static final Class<?>[] SCREENS = {Audio459888.class, Audio459910.class,
            Audio459921.class};

    private TestServer server;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.closeAll();
        server.close();
    }

    @Test
    public void eachScreenShowsItsToolbarWithTitleAndMenu() {
        for (Class<?> type : SCREENS) {
            AndromoActivity screen = open(type);
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            // The expected title is found by the naming rule SimpleName + "_activity_title". If
            // that string is missing, getIdentifier gives 0 and getString throws.
            String title = screen.getString(screen.getResources().getIdentifier(
                    type.getSimpleName() + "_activity_title", "string", screen.getPackageName()));

            assertNotNull(type.getSimpleName(), screen.getSupportActionBar());
            assertEquals(title, String.valueOf(toolbar.getTitle()));
            // No parent that this app declares, so no Up arrow.
            assertNull(toolbar.getNavigationIcon());
            Menu menu = toolbar.getMenu();
            // These items are looked up in the toolbar's own menu.
            for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track}) {
                assertNotNull(type.getSimpleName(), menu.findItem(id));
            }
            // Shuffle and repeat are submenus; the test checks that one choice in each exists.
            assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
            assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
        }
    }

    @Test
    public void controlBarTakesTheToolbarThemeWithDimmerModeIndicators() {
        for (Class<?> type : SCREENS) {
            AndromoActivity screen = open(type);
            TypedValue theme = new TypedValue();
            // The expected colours are read the way the app's theme helpers read them: resolve the
            // toolbar theme attribute, then read colorAccent and colorPrimary through a
            // ContextThemeWrapper on that theme.
            screen.getTheme().resolveAttribute(R.attr.toolbar_theme, theme, true);
            TypedArray colours = new ContextThemeWrapper(screen, theme.resourceId)
                    .obtainStyledAttributes(new int[] {R.attr.colorAccent, R.attr.colorPrimary});
            int active = colours.getColor(0, 0);
            int background = colours.getColor(1, 0);
            colours.recycle();

            String name = type.getSimpleName();
            assertEquals(name, background,
                    ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
            assertEquals(name, active, filterColour(screen, R.id.play));
            assertEquals(name, active, filterColour(screen, R.id.next));
            assertEquals(name, active,
                    ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
            for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
                int inactive = filterColour(screen, id);
                // An inactive indicator keeps the accent's RGB and only loses alpha, which matches
                // the alpha-only scaling in ThemeUtils.blendColor.
                assertEquals(name, active & 0xFFFFFF, inactive & 0xFFFFFF);
                assertTrue(name, Color.alpha(inactive) < Color.alpha(active));
            }
        }
    }

    @Test
    public void activeModesKeepTheirColourWhenTheToolbarColoursArrive() {
        // commit writes the saved modes before the first screen opens, so both indicators start
        // out active.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.galdezo.Aitana.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS")
                .commit();
        int green = 0xFF00C853;
        for (Class<?> type : SCREENS) {
            AndromoActivity screen = open(type);
            // With both modes on, the indicators must show the second colour given here at full
            // alpha, not a dimmed shade of it.
            screen.onToolbarSwatchReady(0xFF37474F, green);

            assertEquals(type.getSimpleName(), green, filterColour(screen, R.id.indicator_shuffle));
            assertEquals(type.getSimpleName(), green, filterColour(screen, R.id.indicator_repeat));
        }
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // -1 and 999 both show 0:00, because negatives clamp to zero and fractions of a second are
        // dropped.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:09", TimeFormat.format(9999));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        // 3599999 ms is the last value below an hour; 3605000 is the first h:mm:ss case and shows
        // the padded minutes.
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:05", TimeFormat.format(3605000));
    }

    @Test
    public void blinkRunsEveryHalfSecondFromStartUntilStop() {
        AtomicInteger runs = new AtomicInteger();
        BlinkController blink = new BlinkController(runs::incrementAndGet);

        blink.start();
        // 499 ms after start nothing has run yet; the first run falls exactly at 500 ms.
        idle(499);
        assertEquals(0, runs.get());
        idle(1);
        assertEquals(1, runs.get());
        // A second start while running gives one run per 500 ms, not two.
        blink.start();
        idle(500);
        assertEquals(2, runs.get());
        blink.stop();
        // 2000 ms covers four more periods, so any schedule left running after stop would show up
        // in the count.
        idle(2000);
        assertEquals(2, runs.get());
    }

    @Test
    public void eachAspectModeSizesTheViewFromItsDrawable() {
        // The drawable is 100 x 50 in each mode.
        ImageView heightFromWidth = aspectView("1", 0, null);
        heightFromWidth.setPadding(10, 10, 10, 10);
        // Mode 1 takes the fixed width and derives the height from the drawable's 2:1 ratio.
        measure(heightFromWidth, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
        // 280 wide inside the padding gives 140 high, and the padding again around it.
        assertSize(300, 160, heightFromWidth);

        ImageView widthFromHeight = aspectView("2", 0, null);
        // Mode 2 works the other way: a height of 150 gives a width of 300, even though the width
        // limit is 1000.
        measure(widthFromHeight, MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 150);
        assertSize(300, 150, widthFromHeight);

        ImageView fitInside = aspectView("3", 0, null);
        // Mode 3 fits within both limits: a width of 400 would need a height of 200, which is over
        // 100, so the height decides and the width becomes 200.
        measure(fitInside, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST, 100);
        assertSize(200, 100, fitInside);
    }

    @Test
    public void aParentIdAndRatioHoldTheViewWithinThatAncestor() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        // The ratio 0.5 applies to both sides of the ancestor whose id is contentAdLayout.
        ImageView view = aspectView("3", R.id.contentAdLayout, "0.5");
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Measuring the ancestor measures the view through its parent, while the view is in that
        // tree and can find the ancestor.
        measure(ancestor, MeasureSpec.EXACTLY, 400, MeasureSpec.EXACTLY, 300);

        // Half of 400 x 300 is 200 x 150; the 100 x 50 drawable fits it at 200 x 100.
        assertSize(200, 100, view);
    }

    @Test
    public void aParentIdThatNoAncestorCarriesSetsNoLimit() {
        AndromoActivity screen = open(Audio459888.class);
        ImageView view = aspectView("3", R.id.contentAdLayout, "0.5");
        // The ad layout is not an ancestor of the content view: the search reaches the window.
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(view);

        measure(view, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST, 100);

        // With no limit coming from an ancestor, mode 3 fits the 400 x 100 bounds alone and gives
        // 200 x 100.
        assertSize(200, 100, view);
    }

    private AndromoActivity open(Class<?> type) {
        AndromoActivity screen = (AndromoActivity) host.open(type.asSubclass(AndromoActivity.class), null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // open may return before the list has its adapter, so the test waits for it instead of
        // checking right away.
        host.waitFor(type.getSimpleName() + "'s rows", () -> list.getAdapter() != null);
        return screen;
    }

    private static int filterColour(AndromoActivity screen, int id) {
        // The view's filter must be a PorterDuffColorFilter; any other filter, or none, fails the
        // test with a cast error or a NullPointerException.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter())
                .getColor();
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs whatever falls due, which keeps
        // the timing deterministic.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An AspectRatioImageView with these attributes (a parent id of 0 sets none) and a 100 x 50 drawable. */
    private static ImageView aspectView(String mode, int parentId, String ratio) {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (parentId != 0) {
            // The parent id is passed as an @id reference built from the resource's entry name,
            // the way layout XML writes it.
            builder.addAttribute(R.attr.parentId,
                    "@id/" + context.getResources().getResourceEntryName(parentId))
                    .addAttribute(R.attr.widthRatio, ratio)
                    .addAttribute(R.attr.heightRatio, ratio);
        }
        AttributeSet attrs = builder.build();
        ImageView view = new AspectRatioImageView(context, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // A GradientDrawable reports the set size as its intrinsic size, which is what the view's
        // ratio uses.
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int widthMode, int width, int heightMode, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    private static void assertSize(int width, int height, View view) {
        // Comparing one string puts both measured sides into the failure message.
        assertEquals(width + " x " + height,
                view.getMeasuredWidth() + " x " + view.getMeasuredHeight());
    }
}
