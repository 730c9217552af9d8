package org.fentetra.credito3;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/**
 * Downloads the thresholds from the customer area: GET "soglie" for the line that the mobile
 * network identifies, POST "soglie" with username and password for an account's line. The answer
 * is a JSON array of {"filter", "title", "desc", "value"}. The base address is the "baseUrl"
 * setting in MyPrefsFile.
 */
public class UtilsAPI {
	public static final String DEFAULT_BASE_URL = "https://ac3.tre.it/133/";

	/**
	 * Returns 0 when done, 9 for a failure worth another try (no connection, time-out, server
	 * error), the HTTP code for a refusal. Thresholds are updated by filter; with addNew, those
	 * missing are added, not yet on the widget.
	 */
	public static int updateSoglieAPI(boolean withCredentials, Context context, String username, String password, boolean addNew) {
		SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		String body;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(settings.getString("baseUrl", DEFAULT_BASE_URL) + "soglie").openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Cookie", settings.getString("cookie", ""));
			conn.setRequestProperty("X-Device-Id", settings.getString("deviceId", ""));
			if (withCredentials) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code >= 500)
				return 9;
			if (code != 200)
				return code;
			Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			body = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
		} catch (IOException e) {
			return 9;
		}

		long now = System.currentTimeMillis();
		DbAdapter mDbHelper = new DbAdapter(context);
		mDbHelper.open();
		try {
			JSONArray soglie = new JSONArray(body);
			for (int i = 0; i < soglie.length(); i++) {
				JSONObject soglia = soglie.getJSONObject(i);
				String filter = soglia.getString("filter");
				String title = soglia.getString("title");
				String desc = soglia.getString("desc");
				String value = soglia.getString("value");
				if (mDbHelper.updateSoglia(filter, title, desc, value, now) == 0 && addNew)
					mDbHelper.addSoglia("", value, filter, title, desc, 1, 0, now);
			}
		} catch (JSONException e) {
			return 9;
		} finally {
			mDbHelper.close();
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastupdate", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(now)));
		editor.putLong("lastupdateLong", now);
		editor.putString("lastupdateSource", withCredentials ? "credenziali" : "rete mobile");
		editor.commit();
		return 0;
	}
}
