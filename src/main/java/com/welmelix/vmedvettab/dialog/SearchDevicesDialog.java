/*
 * Builds its content in code: a hidden spinner, the device list on the given adapter, and a
 * search-again button, stacked vertically. The Bluetooth work is left to a subclass through two
 * callbacks. Apart from what the adapter holds, the spinner's visibility is the only state:
 * startSearch and stopSearch just show and hide it.
 */
package com.welmelix.vmedvettab.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welmelix.vmedvettab.R;

/**
 * Lists the monitors that a Bluetooth search finds. The owner starts and stops the search and
 * decides what a search and a picked device do.
 */
public abstract class SearchDevicesDialog extends Dialog {

    private final ProgressBar pbSearching;

    public SearchDevicesDialog(Context context, BluetoothDeviceAdapter adapter) {
        super(context);
        setTitle(R.string.bt_search_title);

        pbSearching = new ProgressBar(context);
        pbSearching.setIndeterminate(true);
        // INVISIBLE rather than GONE keeps the spinner's space, so the list does not shift when it
        // shows.
        pbSearching.setVisibility(View.INVISIBLE);

        ListView lvDevices = new ListView(context);
        lvDevices.setAdapter(adapter);
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter, so the owner looks the device up there.
                onClickDeviceItem(position);
            }
        });

        Button btnSearch = new Button(context);
        btnSearch.setText(R.string.bt_search_again);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown before the owner's callback; the button never hides it, so
                // that is left to stopSearch.
                startSearch();
                onStartSearch();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pbSearching);
        layout.addView(lvDevices);
        layout.addView(btnSearch);
        setContentView(layout);
    }

    /**
     * Also callable by the owner, for example when it starts the first scan itself.
     */
    public void startSearch() {
        pbSearching.setVisibility(View.VISIBLE);
    }

    public void stopSearch() {
        pbSearching.setVisibility(View.INVISIBLE);
    }

    public abstract void onStartSearch();

    public abstract void onClickDeviceItem(int position);
}
