/*
 * Shows a home-screen parking widget built from a JSON string stored under "appData" in the "DATA"
 * shared preferences. updateAppWidget reads that JSON and picks an active or idle layout. It wires
 * every clickable view to a broadcast whose action is a deep link, pushes the views, and for a
 * running parking starts a one-second timer that redraws the elapsed or remaining time. Clicks
 * come back through onReceive, which opens the action as a VIEW intent. The image helpers turn a
 * drawable name, data URI, file path or URL into a bitmap, caching resource ids in
 * resourceToIdMap.
 */
package dk.obdetro.ObdeTro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class ParkingWidget extends AppWidgetProvider {

    /**
     * One timer is shared by every widget instance, and runs on one thread. Each update cancels the
     * previous one, so only the widget updated last keeps ticking.
     */
    static ScheduledFuture task;
    /**
     * A single thread runs every tick, so ticks never overlap each other.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final String BUTTON_1_CLICK = "WidgetClickButton1";
    private static final String BUTTON_2_CLICK = "WidgetClickButton2";
    private static final String BUTTON_3_CLICK = "WidgetClickButton3";
    private static final String BUTTON_GENERIC_CLICK = "WidgetClickButtonGeneric";

    /**
     * Caches resource ids for getResourceId under a "name-type" key; clear() empties it.
     */
    public static Map<String, Integer> resourceToIdMap = new HashMap<>();

    public static void clear () {
        resourceToIdMap.clear();
    }

    /**
     * Static and synchronized on the class, so updates for different widgets, and the re-entry
     * from a finished countdown's tick, run one at a time. A JSON type mismatch while reading
     * fields ends the update before anything is pushed or cancelled.
     */
    static synchronized void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        try {
            SharedPreferences preferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);

            // A missing entry parses as an empty object, so every field below takes its default
            // and the idle layout is shown.
            String data = preferences.getString("appData","{}");
            final JSONObject appData = new JSONObject(data);

            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.parking_widget);

            // isNull is true both for an absent key and for a JSON null, so each field gets false,
            // 0 or null in either case.
            boolean active = (appData.isNull("parkingActive")) ? false : appData.getBoolean("parkingActive");

            String selectedZone = (appData.isNull("zoneName")) ? null : appData.getString("zoneName");
            String licensePlate = (appData.isNull("activeCarPlate")) ? null : appData.getString("activeCarPlate");
            String carName = (appData.isNull("activeCarName")) ? null : appData.getString("activeCarName");

            // All times are Unix seconds, to match the tick's now, which divides currentTimeMillis
            // by 1000.
            final long parkingStartedAt = (appData.isNull("parkingStartedAt")) ? 0 : appData.getLong("parkingStartedAt");

            long parkingEndTime = (appData.isNull("parkingEndTime")) ? 0 : appData.getLong("parkingEndTime");
            // A value of 1 makes the timer a countdown to parkingEndTime and shows the extend
            // button and expiry text; any other value counts up from parkingStartedAt.
            long parking_end_time_initiator = (appData.isNull("parking_end_time_initiator")) ? 0 : appData.getLong("parking_end_time_initiator");
            long stopParkingLocationId = (appData.isNull("stopParkingLocationId")) ? 0 : appData.getLong("stopParkingLocationId");
            long stopParkingVehicleId = (appData.isNull("stopParkingVehicleId")) ? 0 : appData.getLong("stopParkingVehicleId");
            long activeParkingId = (appData.isNull("activeParkingId")) ? 0 : appData.getLong("activeParkingId");

            String text_find_parking = (appData.isNull("text_find_parking")) ? null : appData.getString("text_find_parking");
            String text_active_parking = (appData.isNull("text_active_parking")) ? null : appData.getString("text_active_parking");
            String text_active_parking_expires_in = (appData.isNull("text_active_parking_expires_in")) ? null : appData.getString("text_active_parking_expires_in");

            String button_find = (appData.isNull("button_find")) ? null : appData.getString("button_find");
            String button_stop = (appData.isNull("button_stop")) ? null : appData.getString("button_stop");
            String button_extend = (appData.isNull("button_extend")) ? null : appData.getString("button_extend");

            rv.setTextViewText(R.id.appwidget_button_1, button_find);
            rv.setTextViewText(R.id.appwidget_button_2, button_stop);
            rv.setTextViewText(R.id.appwidget_button_3, button_extend);

            // The find button is wired in both states but shown only when idle.
            rv.setOnClickPendingIntent(R.id.appwidget_button_1, getPendingSelfIntent(context, "obdetro://map"));

            // Each tick recomputes the time from the clock instead of counting, so a late tick
            // still shows the right value.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis()/1000;
                    long seconds = now - parkingStartedAt;
                    if (parking_end_time_initiator == 1) {
                        seconds = parkingEndTime - now;
                        // Once a countdown passes zero, the tick rebuilds the widget. That update
                        // sees the end as passed, cancels this timer and shows 00:00:00.
                        if (seconds < 0) {
                            ParkingWidget.updateAppWidget(context, appWidgetManager, appWidgetId);
                            return;
                        }
                    }
                    // Example: 3725 seconds gives 1 hour, 125/60 = 2 minutes and 5 seconds, shown
                    // as 01:02:05. Hours are not wrapped, so 90000 seconds shows 25:00:00.
                    long hours = seconds / 3600;
                    long minutes = (seconds % 3600) / 60;
                    long secs = (seconds % 60);
                    
                    String time = String.format("%02d:%02d:%02d", hours, minutes, secs);

                    // Each tick sends a copy, so the full update's views don't gain an action a second.
                    RemoteViews views = rv.clone();
                    views.setTextViewText(R.id.appwidget_text_4, time);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            };

            // Cancelling first keeps at most one timer alive; passing true lets a tick that is
            // running be interrupted.
            if (task != null) {
                if (task.cancel(true)) {
                    Log.d("MYPARKPARK", "task cancelled");
                }
            }

            // A countdown that has already ended stops at zero. It gets no timer, whose first tick
            // would run this update again at once.
            boolean ended = parking_end_time_initiator == 1 && parkingEndTime < System.currentTimeMillis()/1000;

            // Active parking shows the timer and the stop button and hides find. The logo, texts
            // and timer open the map for activeParkingId.
            if (active) {
                if (ended) {
                    // Set only for an ended countdown; otherwise the timer's first tick, which
                    // runs at once, fills this text.
                    rv.setTextViewText(R.id.appwidget_text_4, "00:00:00");
                }
                rv.setViewVisibility(R.id.appwidget_text_4, View.VISIBLE);
                rv.setViewVisibility(R.id.appwidget_button_1, View.GONE);
                rv.setViewVisibility(R.id.appwidget_button_2, View.VISIBLE);
                rv.setViewVisibility(R.id.appwidget_button_3, (parking_end_time_initiator == 1) ? View.VISIBLE : View.GONE);

                rv.setOnClickPendingIntent(R.id.obdetro_logo, getPendingSelfIntent(context, String.format("obdetro://map?activeParkingId=%s", activeParkingId)));
                rv.setOnClickPendingIntent(R.id.appwidget_text_1, getPendingSelfIntent(context,String.format("obdetro://map?activeParkingId=%s", activeParkingId)));
                rv.setOnClickPendingIntent(R.id.appwidget_text_2, getPendingSelfIntent(context,String.format("obdetro://map?activeParkingId=%s", activeParkingId)));
                rv.setOnClickPendingIntent(R.id.appwidget_text_3, getPendingSelfIntent(context,String.format("obdetro://map?activeParkingId=%s", activeParkingId)));
                rv.setOnClickPendingIntent(R.id.appwidget_text_4, getPendingSelfIntent(context,String.format("obdetro://map?activeParkingId=%s", activeParkingId)));
                rv.setOnClickPendingIntent(R.id.appwidget_button_2, getPendingSelfIntent(context,
                        String.format(
                            "obdetro://map?stopParkingLocationId=%s&stopParkingVehicleId=%s",
                            stopParkingLocationId,
                            stopParkingVehicleId
                        )
                    )
                );

                rv.setOnClickPendingIntent(R.id.appwidget_button_3, getPendingSelfIntent(context,String.format("obdetro://map?activeParkingId=%s", activeParkingId)));
            }
            else {
                // In the idle state only the find button shows. The other views get an empty
                // action, which still reaches onReceive and is parsed as an empty URI.
                rv.setViewVisibility(R.id.appwidget_text_4, View.GONE);
                rv.setViewVisibility(R.id.appwidget_button_1, View.VISIBLE);
                rv.setViewVisibility(R.id.appwidget_button_2, View.GONE);
                rv.setViewVisibility(R.id.appwidget_button_3, View.GONE);
                rv.setOnClickPendingIntent(R.id.obdetro_logo, getPendingSelfIntent(context, ""));
                rv.setOnClickPendingIntent(R.id.appwidget_text_1, getPendingSelfIntent(context,""));
                rv.setOnClickPendingIntent(R.id.appwidget_text_2, getPendingSelfIntent(context,""));
                rv.setOnClickPendingIntent(R.id.appwidget_text_3, getPendingSelfIntent(context,""));
                rv.setOnClickPendingIntent(R.id.appwidget_text_4, getPendingSelfIntent(context,""));
                rv.setOnClickPendingIntent(R.id.appwidget_button_2, getPendingSelfIntent(context,""));
                rv.setOnClickPendingIntent(R.id.appwidget_button_3, getPendingSelfIntent(context,""));
            }

            // A label shows only when its text has non-blank content, so a missing or
            // whitespace-only string hides the view rather than leaving it empty.
            if (text_find_parking != null && !text_find_parking.trim().isEmpty()) {
                rv.setTextViewText(R.id.appwidget_text_1, text_find_parking);
                rv.setViewVisibility(R.id.appwidget_text_1, View.VISIBLE);
            }
            else {
                rv.setViewVisibility(R.id.appwidget_text_1, View.GONE);
            }

            if (text_active_parking != null && !text_active_parking.trim().isEmpty()) {
                rv.setTextViewText(R.id.appwidget_text_2, text_active_parking);
                rv.setViewVisibility(R.id.appwidget_text_2, View.VISIBLE);
            }
            else {
                rv.setViewVisibility(R.id.appwidget_text_2, View.GONE);
            }

            // The expiry label also needs a countdown, so it stays hidden while the timer counts
            // up.
            if (text_active_parking_expires_in != null && !text_active_parking_expires_in.trim().isEmpty() && parking_end_time_initiator == 1) {
                rv.setTextViewText(R.id.appwidget_text_3, text_active_parking_expires_in);
                rv.setViewVisibility(R.id.appwidget_text_3, View.VISIBLE);
            }
            else {
                rv.setViewVisibility(R.id.appwidget_text_3, View.GONE);
            }

            appWidgetManager.updateAppWidget(appWidgetId, rv);

            // Started only once rv is complete, since each tick copies it.
            if (active && !ended) {
                ParkingWidget.task = scheduler.scheduleAtFixedRate(run, 0, 1, TimeUnit.SECONDS);
            }
        }
        catch(JSONException e) {
            Log.d("MYPARKPARK", "JSONException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Also reached through the update broadcast that SharedStorage.set sends; the base
            // onReceive dispatches it here with the ids from its extra.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run first so update, enable and delete broadcasts still reach the AppWidgetProvider
        // callbacks.
        super.onReceive(context, intent);

        // The broadcast action carries the deep link to open
        if(intent.getAction() != null) {
            try {
                // The action set by getPendingSelfIntent is parsed back as the URI to view.
                // NEW_TASK is required to start an activity from a receiver's context.
                Intent i = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(intent.getAction()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (RuntimeException r) {
                r.printStackTrace();
            }
        }
    }

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * The deep link travels as the intent action. All use request code 0, so intents that differ
     * only in action stay separate PendingIntents, while views given the same link share one.
     * FLAG_IMMUTABLE stops the launcher that fires them from changing the intent.
     */
    private static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, ParkingWidget.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Bitmap getBitmap(ReactApplicationContext context, String uri) throws IOException {
        Bitmap bitmap;
        if (isResource(uri)) {
            int resId = getResourceId(context, "drawable", uri);
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        } else if (uri.startsWith("data:")) {
            String base64 = uri.split("base64,")[1];
            byte[] imageAsBytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        } else if (uri.startsWith("file://")) {
            bitmap = BitmapFactory.decodeFile(uri.replaceFirst("file://", ""));
        } else {
            InputStream input = getInputStreamFromSource(uri);
            bitmap = BitmapFactory.decodeStream(input);
        }
        return bitmap;
    }

    private static boolean isResource(String uri) {
        return Uri.parse(uri).getScheme() == null;
    }

    private static int getResourceId(Context context, String type, String name) {
        if (name != null && !name.isEmpty()) {
            int id;
            // Example: "Parking-Icon" becomes "parking_icon" and is cached as
            // "parking_icon-drawable"; a numeric name such as "123" is taken as the id itself.
            String sanitizedName = name.toLowerCase(Locale.ROOT).replace("-", "_");
            try {
                id = Integer.parseInt(sanitizedName);
            } catch (NumberFormatException e) {
                String key = sanitizedName + '-' + type;
                if (!resourceToIdMap.containsKey(key)) {
                    id = context.getResources().getIdentifier(sanitizedName, type, context.getPackageName());
                    resourceToIdMap.put(key, id);
                }
                // Read back after the put, so cached and fresh lookups take the same path.
                // getIdentifier returns 0 when nothing matches, and that 0 is cached too.
                id = resourceToIdMap.get(key);
            }
            return id;
        } else {
            // A null or empty name yields 0, which is not a valid resource id.
            return 0;
        }
    }

    /**
     * Connects at once and returns the response body stream; getInputStream throws IOException for
     * failed connections and error responses.
     */
    private static InputStream getInputStreamFromSource(String src) throws IOException {
        URL url = new URL(src);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();
        return conn.getInputStream();
    }
}
