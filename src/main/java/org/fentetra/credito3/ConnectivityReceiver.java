/*
 * Starts a thresholds refresh of the widget when a connectivity broadcast reports the network as
 * CONNECTED and the time since the last stored update exceeds the stored refresh interval. After
 * requesting the refresh, it disables its own receiver component. A CONNECTED broadcast that
 * arrives before the interval has passed leaves the receiver enabled.
 */
package org.fentetra.credito3;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("Widget3", "ConnectivityReceiver, onReceive");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			NetworkInfo info = extras.getParcelable("networkInfo");
			// The state is matched by its enum name, so every other state, such as CONNECTING or
			// DISCONNECTED, does nothing.
			if (info.getState().toString().equals("CONNECTED")) {
				Log.w("Widget3", "ConnectivityReceiver, onReceive - CONNECTED");
				long currentTime = System.currentTimeMillis();
				SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				int refresh = 30;
				long lastUpdate = 0;
				// If reading the preferences throws, for example because a key holds another type,
				// the interval falls back to 30 minutes and lastUpdate stays 0.
				try {
					refresh = settings.getInt("refresh", 30);
					lastUpdate = settings.getLong("lastupdateLong", 0);	
				} catch (Exception e) {
					refresh = 30;
				}
				// Elapsed whole minutes: 2,400,000 ms since the last update gives 40, which
				// refreshes when the interval is 30. A lastUpdate of 0 gives a huge count, so it
				// always refreshes.
				int myMin = (int)((currentTime - lastUpdate)/60000);
				if (myMin > refresh) {
					try {
						// Blocks the broadcast thread for three seconds before the update requests
						// go out.
						Thread.sleep(3*1000);
					} catch (InterruptedException e) {}
					
					ComponentName thisWidget = new ComponentName(context, Widget3Provider.class);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
					// one update request per installed widget
					for (int widgetId : appWidgetIds) {
						Intent updateServiceIntent = new Intent(context, Widget3Provider.UpdateService.class);
						updateServiceIntent.putExtra("updateSoglie", true);
						context.startService(updateServiceIntent);
					}
					
					ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);
	    			PackageManager pm = context.getPackageManager();

	    			// DONT_KILL_APP lets the running process survive the component state change.
	    			pm.setComponentEnabledSetting(receiver,
	    					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
	    					PackageManager.DONT_KILL_APP);
				}
			}
		}
	}
}
