/*
 * Robolectric tests that place parking widgets, feed JSON through SharedStorage.set, and check
 * which views the widget shows, what its timer reads and which deep link a tap starts. Each test
 * begins with one placed widget and a storage whose context has a resumed activity. show stores
 * data and waits for the widget to redraw, and tap clears earlier started activities before it
 * clicks. ParkingWidget.task is static and outlives a test, so it is cancelled after each one.
 * Times in the JSON are epoch seconds taken from now().
 */
package dk.obdetro.ObdeTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ParkingWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
    private int widgetId;
    private SharedStorage storage;

    @Before
    public void placeWidget() {
        widgetId = launcher.createWidget(ParkingWidget.class, R.layout.parking_widget);
        // The default storage has a resumed activity, so set also refreshes the widgets.
        storage = storage(true);
    }

    @After
    public void stopTimer() {
        // Cancelled so a running timer cannot update widgets during the next test.
        if (ParkingWidget.task != null) {
            ParkingWidget.task.cancel(true);
        }
    }

    /** SharedStorage as React Native makes it, with or without a resumed activity. */
    private SharedStorage storage(boolean withActivity) {
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        if (withActivity) {
            reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        }
        // Relies on the package returning SharedStorage as its only module.
        return (SharedStorage) new SharedStoragePackage().createNativeModules(reactContext).get(0);
    }

    private View show(String appData) throws InterruptedException {
        storage.set(appData);
        shadowOf(Looper.getMainLooper()).idle();
        // Idle runs the main-looper work; the sleep lets updates made off that looper land before
        // the view is read.
        Thread.sleep(300);
        return launcher.getViewFor(widgetId);
    }

    private static int visibility(View widget, int id) {
        return widget.findViewById(id).getVisibility();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Intent tap(View widget, int id) {
        // Drains activities started earlier, so the result belongs to this tap or is null.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Forget what was started before this tap.
        }
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static long now() {
        // Seconds, the unit the tests use for parkingStartedAt and parkingEndTime.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void placedWithoutDataShowsFindButtonOnly() {
        View widget = launcher.getViewFor(widgetId);

        // With no stored data, only the find button is visible.
        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_button_1));
        assertEquals(View.GONE, visibility(widget, R.id.appwidget_text_4));
        assertEquals(View.GONE, visibility(widget, R.id.appwidget_button_2));
        assertEquals(View.GONE, visibility(widget, R.id.appwidget_button_3));
    }

    @Test
    public void setStoresDataAndRefreshesEveryWidget() {
        // A second widget checks that set refreshes all placed widgets, not just one.
        int[] widgetIds = {widgetId, launcher.createWidget(ParkingWidget.class, R.layout.parking_widget)};
        String appData = "{\"parkingActive\":true,\"parkingStartedAt\":" + now() + "}";

        storage.set(appData);
        shadowOf(Looper.getMainLooper()).idle();

        // The raw string is expected unchanged in preferences DATA under the key appData.
        assertEquals(appData, app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("appData", null));
        for (int widgetId : widgetIds) {
            assertEquals(View.VISIBLE, visibility(launcher.getViewFor(widgetId), R.id.appwidget_button_2));
        }
    }

    @Test
    public void setWithoutActivityStoresDataOnly() {
        View widget = launcher.getViewFor(widgetId);

        storage(false).set("{\"parkingActive\":true}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{\"parkingActive\":true}", app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("appData", null));
        // Without a resumed activity the widget is not refreshed, so it still shows the find
        // button.
        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_button_1));
    }

    @Test
    public void activeParkingCountsUpAndStopOpensStopLink() throws Exception {
        View widget = show("{\"parkingActive\":true,\"parkingStartedAt\":" + (now() - 3725)
                + ",\"stopParkingLocationId\":12,\"stopParkingVehicleId\":34,\"button_stop\":\"Stop\"}");

        String timer = text(widget, R.id.appwidget_text_4);
        // 3725 s is 1 h, 2 min and 5 s, so 01:02:05; 01:02:06 is allowed in case a second passes
        // before the read.
        assertTrue(timer, timer.equals("01:02:05") || timer.equals("01:02:06"));
        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_button_2));
        assertEquals(View.GONE, visibility(widget, R.id.appwidget_button_3));
        assertEquals("obdetro://map?stopParkingLocationId=12&stopParkingVehicleId=34",
                tap(widget, R.id.appwidget_button_2).getDataString());
    }

    @Test
    public void countdownRunsToEndThenRereadsStoredData() throws Exception {
        // The end lies two seconds ahead and an initiator is set, so the timer counts down and the
        // expiry button shows.
        View widget = show("{\"parkingActive\":true,\"parking_end_time_initiator\":1,\"parkingEndTime\":" + (now() + 2)
                + ",\"text_active_parking_expires_in\":\"Expires in\"}");

        String timer = text(widget, R.id.appwidget_text_4);
        assertTrue(timer, timer.equals("00:00:02") || timer.equals("00:00:01"));
        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_button_3));
        assertEquals("Expires in", text(widget, R.id.appwidget_text_3));

        // The app stores that the parking ended; only the timer's own update can show it.
        storage(false).set("{\"parkingActive\":false}");
        // Covers the 2 s countdown plus a margin; when it reaches zero, the widget must reread the
        // newly stored data, hide the timer and fall back to the find button.
        Thread.sleep(4000);

        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_button_1));
        assertEquals(View.GONE, visibility(widget, R.id.appwidget_text_4));
    }

    @Test
    public void tapOpensDeepLinkInNewTask() throws Exception {
        View widget = show("{\"parkingActive\":true,\"activeParkingId\":56}");

        Intent opened = tap(widget, R.id.obdetro_logo);

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("obdetro://map?activeParkingId=56", opened.getDataString());
        // The flag is needed because the link is started from outside an activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void blankOrMissingTextsHideTheirViews() throws Exception {
        View widget = show("{\"text_find_parking\":\"  \",\"text_active_parking\":\"Active\","
                + "\"text_active_parking_expires_in\":\"Expires in\"}");

        // Whitespace-only text counts as blank and hides its view.
        assertEquals(View.GONE, visibility(widget, R.id.appwidget_text_1));
        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_text_2));
        // The expiry text shows only when counting down.
        assertEquals(View.GONE, visibility(widget, R.id.appwidget_text_3));
    }

    @Test
    public void storedDataThatIsNotJsonLeavesWidgetAsItWas() throws Exception {
        View widget = show("{\"parkingActive\":true,\"text_active_parking\":\"Active\"}");

        // Stored data that does not parse must not blank or reset the widget drawn before.
        storage.set("not json");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_button_2));
        assertEquals("Active", text(widget, R.id.appwidget_text_2));
    }

    @Test
    public void timersShareOneThreadAndAnEndedCountdownStopsAtZero() throws Exception {
        show("{\"parkingActive\":true,\"parkingStartedAt\":" + (now() - 60) + "}");
        // Counted after the first timer exists, so later shows must reuse its thread rather than
        // add one.
        int threads = Thread.activeCount();
        show("{\"parkingActive\":true,\"parkingStartedAt\":" + (now() - 60) + "}");
        show("{\"parkingActive\":true,\"parkingStartedAt\":" + (now() - 60) + "}");

        // The app is not running when the end passes, so the stored data still says active.
        View widget = show("{\"parkingActive\":true,\"parking_end_time_initiator\":1,\"parkingEndTime\":" + (now() - 60) + "}");

        // An end already 60 s past leaves the countdown at zero instead of going negative, and the
        // stop button stays because the data still says active.
        assertEquals("00:00:00", text(widget, R.id.appwidget_text_4));
        assertEquals(View.VISIBLE, visibility(widget, R.id.appwidget_button_2));
        assertEquals(threads, Thread.activeCount());
    }

    @Test
    public void eachTickSendsAPayloadOfTheSameSize() throws Exception {
        // Written directly and committed, so the update called below reads it without going
        // through SharedStorage.
        app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("appData", "{\"parkingActive\":true}").commit();
        List<Integer> sizes = new CopyOnWriteArrayList<>();
        // Instead of drawing, records how many bytes each RemoteViews update takes when parceled.
        AppWidgetManager host = new AppWidgetManager(app, null) {
            @Override
            public void updateAppWidget(int appWidgetId, RemoteViews views) {
                Parcel parcel = Parcel.obtain();
                views.writeToParcel(parcel, 0);
                sizes.add(parcel.dataSize());
                parcel.recycle();
            }
        };

        ParkingWidget.updateAppWidget(app, host, widgetId);
        // 2.5 s allows several ticks, so at least two sizes exist to compare.
        Thread.sleep(2500);

        // Equal sizes for the last two ticks mean the payload does not grow from tick to tick.
        assertEquals(sizes.toString(), sizes.get(sizes.size() - 2), sizes.get(sizes.size() - 1));
    }
}
