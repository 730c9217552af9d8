/*
 * Runs the first configuration of a widget. An embedded WebView, with JavaScript on and a mobile
 * user agent, loads a customer-area page where the user signs in. The page cookie is then copied
 * into preferences, and thresholds are downloaded on a background thread. The list button works in
 * two stages, told apart by its label. "Scarica soglie" starts the download. After a download that
 * leaves rows in the table, the label becomes "Visualizza soglie", and that stage saves the widget
 * id, clears the start flags, shows the loading layout, stops the update service and opens
 * Configure. A download that leaves no rows shows a toast and reveals the verify button, which
 * opens the profile page in a browser.
 */
package org.fentetra.credito3;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

public class FirstConfigure extends AppCompatActivity {
	private int mAppWidgetId;
	private Button listButton;
	private Button verifyButton;
	private ProgressBar progressBar;
	private TelephonyManager tm;
	private WebView webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Without extras, mAppWidgetId keeps the field default 0 rather than
			// INVALID_APPWIDGET_ID.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		setContentView(R.layout.firstconfigure);
		listButton = (Button) findViewById(R.id.list_button);
		verifyButton = (Button) findViewById(R.id.verifica_button);
		// Stays hidden until a download ends with an empty table.
		verifyButton.setVisibility(View.GONE);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		webview = (WebView) findViewById(R.id.webView1);
		
		webview.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 5_1_1 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9B206 Safari/7534.48.3");
        
        webview.loadUrl("https://ac3.tre.it/133/costi-e-soglie.jsp");
        
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        Utils.deviceId(getApplicationContext(), tm);
		
		listButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cookie is read again on each click. When it is absent, the page reloads and
				// no cookie is stored, but the label check below still runs.
				String cookie = CookieManager.getInstance().getCookie("https://ac3.tre.it/133/costi-e-soglie.jsp");
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				if (cookie != null) {
					editor.putString("cookie", cookie);
					editor.apply();
				} else {
					webview.loadUrl("https://ac3.tre.it/133/costi-e-soglie.jsp");
				}
				// The button label alone decides which stage runs.
				if(listButton.getText().toString().equals("Visualizza soglie")) {
					editor.putBoolean("firstStart", false);
					editor.putBoolean("reconfigure", false);
					editor.putInt("id", mAppWidgetId);
					editor.commit();
					
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
					RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widgetloading);
					// Replaces the widget's content with the loading layout until the update
					// service draws it.
					appWidgetManager.updateAppWidget(mAppWidgetId, views);

					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					// A widget configuration activity reports success to the host with RESULT_OK
					// and the widget id.
					setResult(RESULT_OK, resultValue);
					Intent service = new Intent();
					service.setClass(FirstConfigure.this, Widget3Provider.UpdateService.class);
					// The update service is stopped before Configure opens.
					stopService(service);
					Intent intent = new Intent();
					intent.setClass(FirstConfigure.this, Configure.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					startActivity(intent);
					finish();
				} else if(listButton.getText().toString().equals("Scarica soglie")) {
					scaricaSoglie();
				}
			}
		});
		
		verifyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyButton.setVisibility(View.GONE);
				Uri uri = Uri.parse("https://ac3.tre.it/133/profilo.jsp");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	/**
	 * Disables both buttons and shows the progress bar, then runs the download off the main
	 * thread. Each UI change goes back through runOnUiThread, because views may only be touched on
	 * the main thread. Success means the table holds at least one row after the call, so rows left
	 * from earlier also count.
	 */
	private void scaricaSoglie() {
		listButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		verifyButton.setEnabled(false);
		Thread st = new Thread() {
			public void run() {
				UtilsAPI.updateSoglieAPI(false, getApplicationContext(), "", "", true);
				DbAdapter mDbHelper = new DbAdapter(getApplicationContext());    
				mDbHelper.open();
				Cursor c = mDbHelper.getSoglieNumber();
				int sogliaNumber = c.getCount();
				c.close();
				mDbHelper.close();
				boolean ok = true;
				// A count of 0, for example after a failed download into an empty table, selects
				// the failure branch.
				if (sogliaNumber == 0)
					ok = false;
				if (ok) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setVisibility(View.GONE);
							listButton.setText("Visualizza soglie");
							listButton.setEnabled(true);
						}
					});
				} else {
          // On failure the list button is enabled again with its label unchanged, so the next
          // click retries the download.
          runOnUiThread(new Runnable() {
            public void run() {
              progressBar.setVisibility(View.GONE);
              Toast.makeText(FirstConfigure.this, "Impossibile scaricare le soglie, riprova! L'area clienti potrebbe essere momentaneamente non disponibile, oppure sei connesso in WiFi.", Toast.LENGTH_LONG).show();
              listButton.setEnabled(true);
              verifyButton.setVisibility(View.VISIBLE);
              verifyButton.setEnabled(true);
            }
          });
				}
			}
		};
		st.start();
	}
}
