/*
 * Keeps a home-screen widget of threshold readings current. The provider handles system update and
 * delete broadcasts. On update after the first start, it starts UpdateService when a given widget
 * id is still bound. On deletion of the last widget, it cancels the service's alarm. UpdateService
 * reads display preferences and schedules its own next start with an alarm carrying
 * updateSoglie=true. A worker thread may then download fresh data and record the attempt, after
 * which it rebuilds the views from the database and pushes them to every instance. The static
 * settings, editor and alarmManager are shared by provider, service and thread.
 */
package org.fentetra.credito3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.StaleDataException;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Widget3Provider extends AppWidgetProvider {
	public static final String PREFS_NAME = "MyPrefsFile";
	private AppWidgetManager manager;
	private ComponentName thisWidget;

	/**
	 * Static and reassigned from several places, including the worker thread; each use first
	 * fetches the same preferences file again.
	 */
	private static SharedPreferences settings;
	private static SharedPreferences.Editor editor;

	private static AlarmManager alarmManager;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Until another part of the app stores firstStart as false, update broadcasts only log and
		// draw nothing.
		boolean firstStart = settings.getBoolean("firstStart", true);
		if (firstStart)	
			Log.w("Widget3", "Provider, onUpdate - firstStart");
		else{
			Log.w("Widget3", "Provider, onUpdate");
			thisWidget = new ComponentName(context, Widget3Provider.class);
			manager = AppWidgetManager.getInstance(context);
			int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
			//controllare che i widgetids presenti in appWidgetIds siano anche presenti in allWidgetIds
			boolean trovato = false;
			int widget;
			for (int appWidget : appWidgetIds){
				for (widget = 0; widget<allWidgetIds.length; widget++){
					if (appWidget == allWidgetIds[widget])
						trovato = true;
				}
			}
			// Started without the updateSoglie extra, so the service only redraws and reschedules
			// from the stored last try, with no download.
			if (trovato)
				context.startService(new Intent(context, UpdateService.class));
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds){
		thisWidget = new ComponentName(context, Widget3Provider.class);
		manager = AppWidgetManager.getInstance(context);
		int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
		// The alarm is dropped only when no instance remains; while others exist it keeps firing.
		if (allWidgetIds.length==0){
			Intent updateIntent = new Intent();
			updateIntent.setClass(context, UpdateService.class);
			// PendingIntent matching ignores extras, so this intent without updateSoglie still
			// matches the alarm the service set, and cancel removes it.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, updateIntent, 0);

			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Started by the provider, by its own alarm and by WidgetDialog; each start reschedules the
	 * next alarm before doing any work.
	 */
	public static class UpdateService extends Service {

		private ComponentName thisWidget;
		private AppWidgetManager manager;
		private int fontDimPos;
		private int fontColor;
		private int backgroundColor;
		private int refresh;
		private boolean visualizzaErrore;
		private boolean visualizzaLastUp;

		public int onStartCommand(Intent intent, int flag, int startId) { 	
			Log.w("Widget3", "Provider, onStartCommand");
			// A null intent, as on a system restart, counts as a plain redraw.
			final boolean updateSoglie;
			if (intent != null)
				updateSoglie = intent.getBooleanExtra("updateSoglie", false);
			else
				updateSoglie = false;
			
			settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			fontDimPos = settings.getInt("fontDim", 3);
			fontColor = settings.getInt("fontColor", getResources().getColor(R.color.FontDefaultColor));
			backgroundColor = settings.getInt("backgroundColor", getResources().getColor(R.color.BackgroundDefaultColor));
			// refresh is in minutes; a stored value of another type makes getInt throw, so 30 is
			// used instead.
			try{
				refresh = settings.getInt("refresh", 30);
			} catch (Exception e){
				refresh = 30;
			}
			visualizzaErrore = settings.getBoolean("visualizzaErrore", true);
			visualizzaLastUp = settings.getBoolean("visualizzaLastUp", false);
			
			Intent updateIntent = new Intent();
			updateIntent.setClass(this, UpdateService.class);
			updateIntent.putExtra("updateSoglie", true);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			long lasttry;
			// A download counts from now; a plain redraw counts from the last stored attempt, so
			// redraws do not push the next download later.
			if (updateSoglie)
				lasttry = System.currentTimeMillis();
			else
				lasttry = settings.getLong("lasttryLong", 0);

			// Example: refresh 30 gives 30*1000*60 = 1,800,000 ms after lasttry. If that is not
			// more than a second ahead, as with a stored lasttry of 0, the alarm fires 2 s from
			// now instead.
			long alarmTime = lasttry + (refresh*1000*60);
			if (alarmTime <= System.currentTimeMillis() + 1000)
				alarmTime = System.currentTimeMillis() + 2000;
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Cancel then set leaves one pending alarm; FLAG_CANCEL_CURRENT above has already
			// replaced any earlier PendingIntent.
			alarmManager.cancel(pendingIntent);
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);    
			
			// Network and database work run off the main thread, so onStartCommand returns at
			// once.
			Thread st = new Thread(){

				public void run(){

					RemoteViews updateViews;

					boolean ok = false;
					if (updateSoglie){
						// The widget keeps its text, colours and tap while the download runs.
						updateViews = buildUpdate(UpdateService.this);
						updateViews.setViewVisibility(R.id.refresh_mark, View.VISIBLE);
						thisWidget = new ComponentName(UpdateService.this, Widget3Provider.class);
						manager = AppWidgetManager.getInstance(UpdateService.this);
						manager.updateAppWidget(thisWidget, updateViews);
						int tentativi = 0;
						// At most three attempts. An attempt calls the API only while mobile data
						// is connected or connecting; without it all three fail at once, with no
						// pause between them.
						while (!ok && tentativi < 3){
							tentativi++;	
							try{
								ok = false;
								ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
								boolean is3g;
								try {
									// getNetworkInfo returns null when the device has no mobile
									// network type; the catch turns that into no connection.
									is3g = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
								} catch (Exception e) {
									is3g = false;
								}
								if (is3g){
									int result = UtilsAPI.updateSoglieAPI(false, getApplicationContext(), "", "", false);
									if (result==0) //codice 0 se ok
										ok = true;
								}
							} catch (SQLException e) {	
								ok = false;
							}	
						}
						settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						editor = settings.edit();

						if (!ok){
							// On failure, except on one SDK level and a few listed device models,
							// ConnectivityReceiver is enabled so a later connectivity change can
							// retry.
							if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !Build.MODEL.equals("ThL W8") && !Build.MODEL.equals("K5") && !Build.MODEL.equals("M-PP2G530") && !Build.MODEL.contains("NGM")){
								//abilita il ConnectivityReceiver per riprovare in caso di update fallito
								ComponentName receiver = new ComponentName(getApplicationContext(), ConnectivityReceiver.class);
								PackageManager pm = getApplicationContext().getPackageManager();
								pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
							}
							editor.putBoolean("lasttrySuccess", false);
						}
						else{
							editor.putBoolean("lasttrySuccess", true);
						}
						// The readable lasttry string is shown by WidgetDialog, and lasttryLong
						// feeds the next alarm computation; both are written even on failure and
						// committed before buildUpdate reads lasttrySuccess.
						editor.putString("lasttry", new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())));
						editor.putLong("lasttryLong", System.currentTimeMillis());
						editor.commit();				
					}

					// Runs on every start, so a plain redraw also rebuilds from the database, and
					// this second push hides the refresh mark again.
					updateViews = buildUpdate(UpdateService.this);	

					thisWidget = new ComponentName(UpdateService.this, Widget3Provider.class);
					manager = AppWidgetManager.getInstance(UpdateService.this);
					manager.updateAppWidget(thisWidget, updateViews);
					// Stops the service only if no other start arrived meanwhile.
					stopSelf(startId);
				}
			};
			st.start();
			// If the process is killed before stopSelf, the system restarts the service and
			// redelivers this intent.
			return START_REDELIVER_INTENT;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Uses the fields set in onStartCommand, so it must run after them; it reads preferences
		 * and the database on every call.
		 */
		public RemoteViews buildUpdate(Context context){    	
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);

			// Positions 0 to 9 give 9 to 18 sp (size = 9 + position, so the default 3 gives 12);
			// any other value gives 12.
			switch (fontDimPos) {
			case 0:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 9);  
				break;	
			case 1:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 10); 
				break;	
			case 2:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 11); 
				break;	
			case 3:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 12); 
				break;	
			case 4:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 13); 
				break;	
			case 5:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 14); 
				break;	
			case 6:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 15); 
				break;	
			case 7:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 16); 
				break;	
			case 8:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 17); 
				break;	
			case 9:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 18); 
				break;	
			default:
				updateViews.setFloat(R.id.textview_widget, "setTextSize", 12); 
				break;	
			}

			
			updateViews.setTextColor(R.id.textview_widget, fontColor);
			updateViews.setTextColor(R.id.lastup_widget, fontColor);
			updateViews.setInt(R.id.widget, "setBackgroundColor", backgroundColor);
			
			// Every build hides the refresh mark; only the download branch shows it, on its first
			// push.
			updateViews.setViewVisibility(R.id.refresh_mark, View.GONE);
			settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	
			
			// A missing lasttrySuccess counts as success, so the warning mark needs a recorded
			// failed attempt and the user's visualizzaErrore setting.
			if (!settings.getBoolean("lasttrySuccess", true) && visualizzaErrore)
				updateViews.setViewVisibility(R.id.exclamation_mark, View.VISIBLE);
			else
				updateViews.setViewVisibility(R.id.exclamation_mark, View.GONE);

			String visualizza = "";
			boolean error = false;
			
			// In reconfigure mode the database is not read and the tap opens FirstConfigure
			// instead of the dialog.
			boolean reconfigure = settings.getBoolean("reconfigure", false);
			if (reconfigure){
				visualizza = "Tocca per configurare";
				error = true;
			}
			else{
				DbAdapter mDbHelper = new DbAdapter(this);
				Cursor mCursor = null;
				try {		
					mDbHelper.open();

					mCursor = mDbHelper.getSoglieAttive();

					if (mCursor.moveToFirst()) {
						do {
							// Each active row becomes column 1 in bold, then column 2 and a line
							// break.
							visualizza = visualizza + "<b>" + mCursor.getString(1) + "</b> " + mCursor.getString(2) + "<br>";
						} while (mCursor.moveToNext());

						// Removes every literal mm:ss, then cuts the trailing <br> of the last
						// row.
						visualizza = visualizza.replaceAll("mm:ss", "");
						if (visualizza.length()>2)
							visualizza = visualizza.substring(0, visualizza.length()-4);
					}
					// With no active rows the text stays empty and the hint replaces it.
					if (visualizza.equals("")){
						visualizza = "Errore. Hai aggiunto almeno una soglia al widget?";
						error = true;
					}

				}catch (SQLException ex) {
					visualizza = "Errore aprendo il DB. Tocca per aggiornare.";
					error = true;
				}catch (StaleDataException ex) {
					visualizza = "Errore aprendo il DB. Tocca per aggiornare.";
					error = true;
				}catch (NullPointerException ex) {
					visualizza = "Errore nel download. Tocca per aggiornare.";
					error = true;
				}catch (IllegalStateException ex) {
					visualizza = "Errore aprendo il DB. Tocca per aggiornare.";
					error = true;
				}catch (CursorIndexOutOfBoundsException ex) {
					visualizza = "Errore aprendo il DB. Riconfigura le soglie.";
					error = true;
				}catch (Exception ex) {

				} finally {
					// Cursor and helper are closed on every path, including the error cases above.
					if (mCursor != null)
						mCursor.close();
					mDbHelper.close();
				}
			}

			updateViews.setTextViewText(R.id.textview_widget, Html.fromHtml(visualizza));

			updateViews.setFloat(R.id.lastup_widget, "setTextSize", 11);
			String lastUpdateWidget = "";
			long lastupdateLong = settings.getLong("lastupdateLong", 0);

			// The last update time appears only when one is stored and no error text replaced the
			// data.
			if (lastupdateLong != 0 && !error)
				lastUpdateWidget = new SimpleDateFormat ("dd/MM HH:mm").format(new Date(lastupdateLong));	

			updateViews.setTextViewText(R.id.lastup_widget, lastUpdateWidget);	

			if (!visualizzaLastUp)
				updateViews.setInt(R.id.lastup_widget, "setVisibility", View.GONE);
			else
				updateViews.setInt(R.id.lastup_widget, "setVisibility", View.VISIBLE);
			
			// A single id stored in preferences is passed on tap, whichever instance is tapped.
			int id = settings.getInt("id", 0);
			
			final Intent defineIntent = new Intent();
			
			if (reconfigure)
				defineIntent.setClass(getApplicationContext(), FirstConfigure.class);
			else
				defineIntent.setClass(getApplicationContext(), WidgetDialog.class);

			defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

			// FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras with the latest
			// id.
			final PendingIntent defineActivity = PendingIntent.getActivity(context, 0, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.widget, defineActivity);

			return updateViews;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}
