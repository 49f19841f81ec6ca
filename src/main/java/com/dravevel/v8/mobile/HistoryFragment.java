package com.dravevel.v8.mobile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

/**
 * The chips scanned since the app started, newest first, each with its place and date.
 */
public class HistoryFragment extends Fragment {
    /**
     * Lives as long as the process, not the fragment; index 0 holds the newest chip.
     */
    static Vector<Transponder> sHistory = new Vector<>();

    public static void add(Transponder trp) {
        // Inserting at the front keeps newest first, shifting every earlier entry.
        sHistory.add(0, trp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows are built once per view; chips added later show only when the view is created
        // again.
        Vector<String> rows = new Vector<>();
        for (Transponder trp : sHistory) {
            rows.add(trp + "\n" + trp.place + ", " + trp.getDateString());
        }
        ListView list = new ListView(getActivity());
        // drawn over the main screen, which must neither show through nor take its touches
        list.setBackgroundColor(Color.WHITE);
        list.setClickable(true);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        return list;
    }
}
