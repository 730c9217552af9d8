/*
 * Shows the soglie rows from the local database in a list, lets the user sync them from the
 * network, and lets them pick which rows are active, what they are called and in what order.
 * onCreateView opens a DbAdapter, loads the list with refreshSoglieList and wires a refresh
 * button. That button runs a background thread that calls UtilsAPI and then returns to the UI
 * thread to reload the list. A tap or long press on a row first runs setSelectedRowVariables,
 * which fills the shared selection fields that onCreateContextMenu and onContextItemSelected then
 * read. Every menu action writes through DbAdapter and then calls refreshSoglieList, which
 * replaces the cursor and recounts the active rows.
 */
package org.fentetra.credito3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class SoglieList extends Fragment {
    private Activity parentActivity;
    private ListView soglieList;
    /**
     * Selection state written by setSelectedRowVariables and read by the context menu. idUp and
     * idDown are only overwritten when the selected row has a neighbour on that side, so otherwise
     * they keep the values from an earlier selection.
     */
    private boolean active;
    private boolean first;
    private boolean last;
    private String selectedTitle = "";
    private int idCurrent;
    private int idUp;
    private int idDown;
    /**
     * The list position of the selected row. The move and remove actions also use it as that row's
     * order value.
     */
    private int orderPosition;
    /**
     * The cursor behind the current adapter. refreshSoglieList closes and replaces it, while
     * setSelectedRowVariables and the remove action move its position.
     */
    private Cursor mCursor;
    private DbAdapter mDbHelper;
    /**
     * The number of leading active rows, recomputed on each refresh. The add action uses it to
     * compute the order of the newly activated row.
     */
    private int soglieAttive;
    private SharedPreferences settings;
    private TextView lastUpdateTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.soglielist, container, false);

        // The DbAdapter opened here stays open for the fragment's whole life and is closed in
        // onDestroy.
        parentActivity = getActivity();
        mDbHelper = new DbAdapter(parentActivity);
        mDbHelper.open();
        soglieList = (ListView) rootView.findViewById(R.id.soglieList);
        settings = parentActivity.getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE);
        // The value is empty if nothing was ever stored, and the label then shows only its prefix.
        String lastUpdate = settings.getString("lastupdate", "");
        lastUpdateTV = (TextView) rootView.findViewById(R.id.lastUpdateTV);
        lastUpdateTV.setVisibility(View.VISIBLE);
        lastUpdateTV.setText("Aggiornate al " + lastUpdate);

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        final ImageButton refreshButton = (ImageButton) rootView.findViewById(R.id.refreshButton);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The progress bar stays visible, the button disabled and the list hidden until
                // the closing UI runnable restores them, so a second tap cannot start a parallel
                // sync.
                progressBar.setVisibility(ProgressBar.VISIBLE);
                refreshButton.setEnabled(false);
                soglieList.setVisibility(ListView.GONE);
                Thread st = new Thread() {
                    public void run() {
                        boolean ok = false;
                        int tries = 0;
                        // Allows up to three attempts. The loop exits early on success, on a
                        // fallback result other than 0 or 9, or once tries reaches 3.
                        while (!ok && (tries < 3)) {
                            tries++;
                            try {
                                ok = false;
                                ConnectivityManager cm = (ConnectivityManager) parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                boolean is3g = false;
                                try {
                                    // Any exception here, such as getNetworkInfo returning null on
                                    // a device without mobile networking, is swallowed and leaves
                                    // is3g false, which sends control straight to the credential
                                    // path.
                                    is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                                            .isConnectedOrConnecting();
                                } catch (Exception e) {
                                }
                                if (is3g) { // Scarico soglie da API
                                    // With mobile data up, the first call passes false and empty
                                    // credentials. A result of 0 counts as success and ends the
                                    // loop at the following break.
                                    int result = UtilsAPI.updateSoglieAPI(false,
                                            parentActivity.getApplicationContext(), "", "", true);
                                    if (result == 0) {
                                        ok = true;
                                    }
                                }

                                if (ok) {
                                    break;
                                } else { // Errore in scaricamento soglie da
                                    // API
                                    // Devo leggere username e password da
                                    // memoria
                                    settings = parentActivity.getSharedPreferences(
                                            "MyPrefsFile", Context.MODE_PRIVATE);

                                    // These are the stored credentials, empty strings if none were
                                    // saved. They go to updateSoglieAPI together with the true
                                    // flag.
                                    String username = settings
                                            .getString("username", "");
                                    String password = settings
                                            .getString("password", "");
                                    int result = UtilsAPI.updateSoglieAPI(true,
                                            parentActivity.getApplicationContext(), username,
                                            password, true);
                                    // Trace of this branch: 0 sets ok and continues, and the loop
                                    // condition then fails, so the loop ends. 9 falls through to
                                    // another attempt. Any other value stops at once with ok still
                                    // false.
                                    if (result == 0) {
                                        ok = true;
                                        continue;
                                    } else if (result != 9) {
                                        break;
                                    }
                                }

                            } catch (SQLException e) {
                                // A database error counts as a failed attempt, and the loop
                                // retries while tries is below 3.
                                ok = false;
                            }
                        }
                        // This runs whatever the outcome, so the controls come back and the list
                        // is reloaded from the database even after a failed sync.
                        parentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(ProgressBar.GONE);
                                refreshButton.setEnabled(true);
                                refreshSoglieList();
                                soglieList.setVisibility(ListView.VISIBLE);
                            }
                        });

                        if (ok) {
                            parentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(parentActivity,
                                            "Soglie sincronizzate", Toast.LENGTH_LONG).
                                            show();
                                    // Reads lastupdate again from settings so the label shows the
                                    // value stored by the time the sync finished.
                                    String lastUpdate = settings.getString(
                                            "lastupdate", "");
                                    lastUpdateTV.setText("Aggiornate al " + lastUpdate);
                                }
                            });
                        } else {
                            parentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(
                                            parentActivity,
                                            "Impossibile scaricare le soglie.\nL'area clienti potrebbe essere momentaneamente non disponibile.",
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }
                };
                st.start();
            }
        });

        // Builds the first cursor and adapter, and counts soglieAttive, before any menu can be
        // used.
        refreshSoglieList();

        // Registering the list lets a long press open the menu built in onCreateContextMenu.
        registerForContextMenu(soglieList);

        soglieList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    public boolean onItemLongClick(AdapterView<?> parent, View v,
                                                   int position, long id) {
                        // Returning false leaves the long press unconsumed, so the ListView goes
                        // on to open the registered context menu with the selection fields already
                        // filled.
                        setSelectedRowVariables(position);
                        return false;
                    }

                });

        // Ottengo variabili riga selezionata

        soglieList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                setSelectedRowVariables(position);

                // getChildAt counts only the rows on screen, so the adapter position is made
                // relative to them. For example, a tap on position 12 with position 10 first
                // visible opens the menu for child 2.
                int start = parent.getFirstVisiblePosition();
                int index = position - start;

                View childView = parent.getChildAt(index);
                if (childView != null) {
                    parent.showContextMenuForChild(childView);
                }
            }

        });
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Entries are added only when Configure.visibleFragment is 0; otherwise the menu stays
        // empty.
        if (Configure.visibleFragment == 0) {
            if (active) {
                menu.add(0, 1, 0, "Rinomina soglia");
                // Moving up is offered only when a row exists above. Moving down is offered only
                // when the next row is active, as worked out in setSelectedRowVariables.
                if (!first) {
                    menu.add(0, 2, 0, "Sposta su");
                }
                if (!last) {
                    menu.add(0, 3, 0, "Sposta giù");
                }

                menu.add(0, 4, 0, "Elimina dal widget");
            } else {
                // Inactive rows get "add" (id 0) only while getSoglieForNotify returns fewer than
                // 2 rows. From 2 rows on, the upsell entry (id 5) is shown in its place. The count
                // cursor is closed right away.
                Cursor c = mDbHelper.getSoglieForNotify();
                int count = c.getCount();
                c.close();
                if (count < 2) {
                    menu.add(0, 0, 0, "Aggiungi al widget");
                } else {
                    menu.add(0, 5, 0, "Max 2 soglie. Acquista Pro!");
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Returning false when the gate is closed leaves the selection to the other fragments, as
        // Android's menu dispatch allows.
        if (Configure.visibleFragment == 0) {
            switch (item.getItemId()) {

                case 0: {

                    LayoutInflater factory = LayoutInflater.from(parentActivity);
                    final View textEntryView = factory.inflate(R.layout.dialog, null);
                    EditText et = (EditText) textEntryView.findViewById(R.id.name_edit);
                    // The field is pre-filled with the hint taken from the selected title, with
                    // the text cursor placed at its end.
                    final String hint = extractHint(selectedTitle);
                    et.setText(hint);
                    et.setSelection(hint.length());

                    // The empty listener only creates the positive button. Its real handler is set
                    // in onShow, replacing the default one that would dismiss the dialog on any
                    // click, so the dialog stays open when a name is rejected.
                    final AlertDialog d = new AlertDialog.Builder(parentActivity)
                            .setView(textEntryView).setPositiveButton("Salva", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface d, int whichButton) {

                                }
                            }).create();

                    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        // The soft keyboard is forced visible as soon as the name field gains
                        // focus.
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                d.getWindow().setSoftInputMode(

                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                    d.setOnShowListener(new DialogInterface.OnShowListener() {

                        public void onShow(DialogInterface dialog) {

                            // getButton returns the button only once the dialog is shown, which is
                            // why the handler is attached inside the OnShowListener.
                            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {

                                    EditText et = (EditText) textEntryView.findViewById(R.id.name_edit);

                                    String newName = et.getText().toString();
                                    // When checkNomeSoglia accepts the name, the row is marked
                                    // active with that name and order soglieAttive + 1, then the
                                    // list reloads and the dialog closes. When it rejects the
                                    // name, a toast is shown and the dialog stays open.
                                    if (mDbHelper.checkNomeSoglia(newName)) {
                                        mDbHelper.setActive(idCurrent, 1, newName, soglieAttive + 1);
                                        refreshSoglieList();
                                        d.dismiss();
                                    } else {
                                        Toast.makeText(
                                                parentActivity,
                                                "Il nome scelto è già in uso. Per favore scegli un altro nome.",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                        }
                    });
                    d.show();
                    return true;

                }

                case 1: {

                    LayoutInflater factory = LayoutInflater.from(parentActivity);
                    final View textEntryView = factory.inflate(R.layout.dialog, null);

                    // Nome vecchio
                    String oldName = "";
                    // The current name is read from column 1 of getSogliaById and stays empty if
                    // no row matches idCurrent.
                    Cursor c = mDbHelper.getSogliaById(idCurrent);
                    if (c.moveToFirst()) {
                        oldName = c.getString(1);
                    }
                    c.close();

                    EditText et = ((EditText) textEntryView
                            .findViewById(R.id.name_edit));
                    et.setText(oldName);

                    final AlertDialog d = new AlertDialog.Builder(parentActivity)
                            .setView(textEntryView)
                            .setPositiveButton("Salva", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface d, int whichButton) {

                                }
                            }).create();

                    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                d.getWindow().setSoftInputMode(

                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                    d.setOnShowListener(new DialogInterface.OnShowListener() {

                        public void onShow(DialogInterface dialog) {

                            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {

                                    String newName = ((EditText) textEntryView
                                            .findViewById(R.id.name_edit)).getText()
                                            .toString();
                                    if (mDbHelper.checkNomeSoglia(newName)) {
                                        // The three-argument setActive passes no order value,
                                        // unlike the call in the add action.
                                        mDbHelper.setActive(idCurrent, 1, newName);
                                        refreshSoglieList();
                                        d.dismiss();
                                    } else {
                                        Toast.makeText(
                                                parentActivity,
                                                "Il nome scelto è già in uso. Per favore scegli un altro nome.",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                        }
                    });
                    d.show();
                    return true;

                }
                // Swaps the selected row with the row above, using list positions as order values.
                // For example, a row at position 3 gets order 2 and row idUp gets 3.
                case 2:
                    // Sposta su.

                    mDbHelper.setOrder(idCurrent, orderPosition - 1);
                    mDbHelper.setOrder(idUp, orderPosition);
                    refreshSoglieList();
                    return true;

                // This mirrors the move up: the selected row takes orderPosition + 1 and row
                // idDown takes the selected row's old position.
                case 3:
                    // Sposta giù.

                    mDbHelper.setOrder(idCurrent, orderPosition + 1);
                    mDbHelper.setOrder(idDown, orderPosition);
                    refreshSoglieList();
                    return true;

                // The row is deactivated with an empty name and order 100, then the following
                // active rows are renumbered to close the gap.
                case 4:
                    // Rimuovi soglia.

                    mDbHelper.setActive(idCurrent, 0, "", 100);

                    // Riordino soglie successive

                    mCursor.moveToPosition(orderPosition);

                    int newPos = orderPosition;

                    // The cursor still holds the rows from before the update. For example, with
                    // active rows at positions 0 to 3 and position 1 removed, positions 2 and 3
                    // get orders 1 and 2. The walk stops at the first inactive row.
                    while (mCursor.moveToNext()) {
                        if (mCursor.getInt(5) == 1) {
                            mDbHelper.setOrder(mCursor.getInt(0), newPos);
                            newPos++;
                        } else {
                            break;
                        }
                    }

                    refreshSoglieList();
                    return true;

                // This is the upsell entry: it opens a market search in another activity and then
                // finishes the hosting activity.
                case 5:
                    // Lancia market

                    final Uri uri = Uri
                            .parse("market://search?q=pname:org.fentetra.widget3pro");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    parentActivity.finish();
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mDbHelper is set only in onCreateView, so it is null if the view was never created.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Loads the tapped row into the fields the context menu reads. Column 5 equal to 1 marks an
     * active row. Column 0 is the id passed to DbAdapter. Column 2 is the title used for the hint.
     * first and last decide whether move up and move down are offered. last is also true when the
     * next row is inactive, so moves stay within the leading active rows. A single row is both
     * first and last. The cursor is left on a neighbouring row, if any, not on the selected one.
     */
    public void setSelectedRowVariables(int position) {
        mCursor.moveToPosition(position);
        if (mCursor.getInt(5) == 1) {
            active = true;
        } else {
            active = false;
        }
        idCurrent = mCursor.getInt(0);
        selectedTitle = mCursor.getString(2);
        orderPosition = position;

        if (mCursor.getCount() == 1) {
            first = true;
            last = true;
        } else if (mCursor.isFirst()) {
            first = true;
            mCursor.moveToPosition(position + 1);
            idDown = mCursor.getInt(0);
            if (mCursor.getInt(5) == 1) {
                last = false;
            } else {
                last = true;
            }
        } else if (mCursor.isLast()) {
            first = false;
            last = true;
            mCursor.moveToPosition(position - 1);
            idUp = mCursor.getInt(0);
        } else {
            first = false;
            mCursor.moveToPosition(position + 1);
            idDown = mCursor.getInt(0);
            if (mCursor.getInt(5) == 1) {
                last = false;
            } else {
                last = true;
            }
            mCursor.moveToPosition(position - 1);
            idUp = mCursor.getInt(0);
        }
    }

    /**
     * Closes the previous cursor before querying again and sets a new adapter on each call, so
     * mCursor always belongs to the adapter on screen.
     */
    private void refreshSoglieList() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = mDbHelper.getSoglie();

        ListAdapter adapter = new SoglieAdapter(parentActivity, R.layout.listrow, mCursor,
                new String[]{"title", "value",
                        "desc", "name",
                        "active"}, new int[]{R.id.filter, R.id.valore,
                R.id.url, R.id.name});
        soglieList.setAdapter(adapter);

        // Individuo soglie attive
        boolean ok;
        // Counts only the leading run of active rows. Rows active, active, inactive, active give
        // 2, and an empty cursor gives 0.
        soglieAttive = 0;
        ok = mCursor.moveToFirst();
        if (ok) {
            if (mCursor.getInt(5) == 1) {
                soglieAttive++;
            }
        }
        while (mCursor.moveToNext()) {
            if (mCursor.getInt(5) == 1) {
                soglieAttive++;
            } else {
                break;
            }
        }

    }

    /**
     * Builds the suggested name for a row being added. A null title gives an empty hint, and a
     * title matching no pattern is returned as it is.
     */
    private String extractHint(String title) {
        String hint;
        int start;
        int end;
        if (title == null) {
            hint = "";
        } else if (title.contains("extra soglia")) {
            hint = "Extrasoglia";
            start = title.indexOf("-") + 2;
            end = title.indexOf(" ", start);
            // When no space follows, the hint runs to the end of the title, so "Autoricarica - 10"
            // gives "Autoricarica 10".
            if (end == -1) {
                end = title.length();
            }
            if ((start != -1) && (end != -1)) {
                hint += " " + title.substring(start, end);
            }
        } else if (title.toUpperCase().contains("AUTORICARICA")) {
            hint = "Autoricarica";
            start = title.indexOf("-") + 2;
            end = title.indexOf(" ", start);
            if (end == -1) {
                end = title.length();
            }
            if ((start != -1) && (end != -1)) {
                hint += " " + title.substring(start, end);
            }
        } else if (title.toUpperCase().contains("CREDITO")) {
            hint = "Credito";

        } else if (title.contains(":")) {
            // Takes the first word after ": ". For example, "Bonus: 10 GB" gives "10", and "Bonus:
            // 10" gives "10" by running to the end of the title.
            start = title.indexOf(":") + 2;
            end = title.indexOf(" ", start);
            if (end == -1) {
                end = title.length();
            }
            if ((start != -1) && (end != -1)) {
                hint = title.substring(start, end);
            } else {
                hint = title;
            }

        } else {
            hint = title;
        }

        return hint;
    }

}
