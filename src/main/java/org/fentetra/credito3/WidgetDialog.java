/*
 * Shows a dialog, opened by tapping the widget, with the last data and attempt times. Its actions
 * are: refresh now, configure, open one of two web pages, and re-enable mobile data when a stored
 * flag says it was disabled. Each action ends the dialog with finish.
 */
package org.fentetra.credito3;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class WidgetDialog extends Activity {
	public static final String PREFS_NAME = "MyPrefsFile";
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	/**
	 * Widget id from the launching intent; it is checked against the bound instances and passed on
	 * to Configure.
	 */
	private int id;
	private boolean dataDisabled;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_dialog);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// Without extras id keeps 0; with extras but no id it becomes INVALID_APPWIDGET_ID, which
		// matches no bound widget.
		if (extras != null)
			id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 
		
		final TextView lastUpdateTV = (TextView) findViewById(R.id.lastupdate);
		final TextView lastTryTV = (TextView) findViewById(R.id.lasttry);
		final Button updateButton = (Button) findViewById(R.id.update_button);
		final Button configureButton = (Button) findViewById(R.id.configure_button);
		final Button areaClienti = (Button) findViewById(R.id.area_button);
		final Button areaWebButton = (Button) findViewById(R.id.areaweb_button);
		final Button abilitaApnButton = (Button) findViewById(R.id.abilitaapn_button);
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String lastupdate = settings.getString("lastupdate", "");
		String lastupdateSource = settings.getString("lastupdateSource", "");
		String lasttry = settings.getString("lasttry", "");
		// Missing values show as empty text after the labels.
		lastUpdateTV.setText("Dati aggiornati al " + lastupdate + " (" + lastupdateSource + ")");
		lastTryTV.setText("Ultimo tentativo: " + lasttry);
		
		dataDisabled = settings.getBoolean("dataDisabled", false);
		// The data button is shown only while dataDisabled is true.
		if (!dataDisabled){
			abilitaApnButton.setVisibility(View.GONE);
		}
		else{
			abilitaApnButton.setVisibility(View.VISIBLE);
		}

		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ComponentName thisWidget = new ComponentName(getApplicationContext(), Widget3Provider.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
				int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
				// The refresh is requested only if id is still a bound instance; the updateSoglie
				// extra makes the service try a download and push the refresh mark. The dialog
				// closes either way.
				for (int widget : allWidgetIds){
					if (widget==id){
						Intent updateServiceIntent = new Intent(getApplicationContext(), Widget3Provider.UpdateService.class);
						updateServiceIntent.putExtra("updateSoglie", true);
						startService(updateServiceIntent);
					}
				}
				finish();	
			}
		});         

		configureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent configureIntent = new Intent();
				configureIntent.setClass(WidgetDialog.this, Configure.class);
				configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				// Configure receives the widget id and fragment 0 as extras.
				configureIntent.putExtra("fragment", 0);
				startActivity(configureIntent);
				finish();
			}
		});    

		areaClienti.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each web button hands its page to whichever app handles ACTION_VIEW, then closes
				// the dialog.
				Uri webpage = Uri.parse("https://ac3.tre.it/133/costi-e-soglie.jsp");
				startActivity(new Intent(Intent.ACTION_VIEW, webpage));
				finish();
			}
		});

		areaWebButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri webpage = Uri.parse("https://areaclienti3.tre.it");
				startActivity(new Intent(Intent.ACTION_VIEW, webpage));
				finish();
			}
		});
		
		abilitaApnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				editor = settings.edit();			
				// The flag is cleared before Utils.setDataConnectivity is called with true, so the
				// next dialog hides this button.
				editor.putBoolean("dataDisabled", false);
				editor.apply();
				Utils.setDataConnectivity(getApplicationContext(), true);
				finish();
			}
		});
	}
}
