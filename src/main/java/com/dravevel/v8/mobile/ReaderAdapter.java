/*
 * Feeds a ListView from a shared Vector of device candidates and adds one trailing row that shows
 * search progress. Positions below the vector's size map to candidates. The position equal to the
 * size is the progress row, whose item is null.
 */
package com.dravevel.v8.mobile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

public class ReaderAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The owner's Vector is kept as passed in, so changes to it show when the list is refreshed.
     */
    private Vector<Candidate> mCandidates;

    ReaderAdapter(Vector<Candidate> candidates, Context context) {
        mInflater = LayoutInflater.from(context);
        mCandidates = candidates;
    }

    @Override
    public int getCount() {
        // one extra row for the search progress indicator
        return mCandidates.size()+1;
    }

    @Override
    public Object getItem(int position) {
        if (position < mCandidates.size()) return mCandidates.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call inflates a fresh row and does not reuse convertView. A candidate row shows "name
     * (address)" with a "Signal Strength: " line, and its progress bar is hidden.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout layoutItem;
        if (position==mCandidates.size()) {
            layoutItem = (RelativeLayout) mInflater.inflate(R.layout.row_device_progress, parent, false);
        }
        else {
            layoutItem = (RelativeLayout) mInflater.inflate(R.layout.row_device, parent, false);
            Candidate candidate = mCandidates.get(position);
            TextView label = (TextView) layoutItem.findViewById(R.id.label);
            label.setText(candidate.getName() + " (" + candidate.getAddress() + ")");

            TextView value = (TextView) layoutItem.findViewById(R.id.value);
            value.setText("Signal Strength: " + candidate.getSignalStrength());

            ProgressBar progress = (ProgressBar) layoutItem.findViewById(R.id.progress);
            progress.setVisibility(View.INVISIBLE);
            label.setTextColor(Color.DKGRAY);
            value.setTextColor(Color.GRAY);
        }
        return layoutItem;
    }
}
