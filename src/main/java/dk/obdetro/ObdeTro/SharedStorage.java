/*
 * Lets the React Native side store the widget's JSON state and refresh the widgets. set writes the
 * string under "appData" in the "DATA" preferences that ParkingWidget reads, then broadcasts an
 * update for every ParkingWidget id.
 */
package dk.obdetro.ObdeTro;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SharedStorage extends ReactContextBaseJavaModule {
    ReactApplicationContext context;

    public SharedStorage(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module among the native modules by this name.
        return "SharedStorage";
    }

    @ReactMethod
    public void set(String str)
    {
        SharedPreferences pref = context.getSharedPreferences("DATA",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("appData", str);
        // commit() writes before returning, so the data is stored before the widgets re-read it.
        editor.commit();
        

        try {
            // getCurrentActivity() is null when no activity is in front. The exception is caught,
            // so the data stays saved but the widgets are not refreshed.
            Intent updateIntent = new Intent(getCurrentActivity().getApplicationContext(), ParkingWidget.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            int [] ids = AppWidgetManager.getInstance(getCurrentActivity().getApplicationContext())
                    .getAppWidgetIds(new ComponentName(getCurrentActivity().getApplicationContext(), ParkingWidget.class));
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            getCurrentActivity().getApplicationContext().sendBroadcast(updateIntent);
        }catch (Exception e){
            Log.d("MYPARKPARK", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
