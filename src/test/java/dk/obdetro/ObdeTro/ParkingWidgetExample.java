/*
 * Runs a Robolectric session that reads JSON app data from the file named by the appData system
 * property, places one parking widget, and passes the data through SharedStorage.set as React
 * Native would. It then prints each widget view's visibility and text, and prints the timer again
 * two seconds later. Finally it taps every visible view and prints the deep link that the tap
 * starts. The static ParkingWidget.task timer is cancelled at the end so it stops updating the
 * widget.
 */
package dk.obdetro.ObdeTro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the launcher's and React Native's part under Robolectric, places a widget,
 * hands the app data in FILE to SharedStorage.set and prints what the widget shows.
 * Run: mvn -q test -Dtest=ParkingWidgetExample -DappData=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingWidgetExample {

    /**
     * Views printed and tapped, in this order.
     */
    private static final int[] VIEWS = {R.id.obdetro_logo, R.id.appwidget_text_1, R.id.appwidget_text_2,
            R.id.appwidget_text_3, R.id.appwidget_text_4, R.id.appwidget_button_1, R.id.appwidget_button_2,
            R.id.appwidget_button_3};

    @Test
    public void run() throws Exception {
        // Without -DappData the property is null, and the path lookup throws before the widget is
        // placed.
        String appData = new String(Files.readAllBytes(Paths.get(System.getProperty("appData"))), StandardCharsets.UTF_8);
        Application app = RuntimeEnvironment.getApplication();

        // The launcher places the widget.
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = launcher.createWidget(ParkingWidget.class, R.layout.parking_widget);

        // React Native resumes with the app's activity, and its JavaScript calls SharedStorage.set.
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // A resumed activity is needed here; the tests show that set without one stores the data
        // but leaves the widgets as they were.
        reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        for (NativeModule module : new SharedStoragePackage().createNativeModules(reactContext)) {
            if (module.getName().equals("SharedStorage")) {
                ((SharedStorage) module).set(appData);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Gives updates that run off the main looper time to reach the widget.
        Thread.sleep(200);

        View widget = launcher.getViewFor(widgetId);
        for (int id : VIEWS) {
            View view = widget.findViewById(id);
            boolean visible = view.getVisibility() == View.VISIBLE;
            System.out.println(name(id) + ": " + (visible ? "visible" : "hidden")
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        // Sleeps two seconds so the reread timer text shows whether it is counting.
        Thread.sleep(2000);
        System.out.println("timer 2 s later: \"" + ((TextView) widget.findViewById(R.id.appwidget_text_4)).getText() + "\"");

        for (int id : VIEWS) {
            // Hidden views are skipped, so only links the user could open are printed.
            if (widget.findViewById(id).getVisibility() != View.VISIBLE) {
                continue;
            }
            while (shadowOf(app).getNextStartedActivity() != null) {
                // Forget what was started before this tap.
            }
            widget.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Null when the tap started no activity, and then printed as null.
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("tap " + name(id) + " opens: \"" + (started == null ? null : started.getDataString()) + "\"");
        }
        if (ParkingWidget.task != null) {
            ParkingWidget.task.cancel(true);
        }
    }

    private static String name(int id) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
}
