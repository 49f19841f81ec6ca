/*
 * Backs the scan list with newest entries first. Row 0 uses a detailed layout with the place name
 * and a map, and lower rows use a compact layout or a section header. addTransponder and addError
 * both insert at index 0 and first remove an error row that sits there, so an error stays on top
 * only until the next insert. When the top transponder has no place yet, the adapter resolves it,
 * stores the name on the transponder and draws the scan position on the activity's map fragment.
 */
package com.dravevel.v8.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class ScanListModel extends BaseAdapter
{
    /**
     * Index 0 is the newest row and the only one drawn with the detailed layout.
     */
    Vector<ListCell> mRows = new Vector<>();

    LayoutInflater mInflater;
    
    public ScanListModel(Context context)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addTransponder(Transponder trp)
    {
        // An error at the top is replaced rather than kept. For example, rows [error, A] become
        // [B, A] after adding B.
        if(mRows.size() > 0 && mRows.get(0).isError()) { // Remove error if any
            mRows.removeElementAt(0);
        }
        mRows.add(0, new ListCell(trp.toString(), trp.getDateString(), trp));
        notifyDataSetChanged();
    }
    
    public void addError(String error)
    {
        // A new error replaces an old one at the top. Rows [errX, A] become [errY, A], while rows
        // [A] become [errY, A].
        if(mRows.size() > 0 && mRows.get(0).isError()) { // Remove error if any
            mRows.removeElementAt(0);
        }
        // An error row has no transponder, so it is stamped with the current time in the default
        // locale format.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        mRows.add(0, new ListCell(error, currentDateTimeString, null));
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() { return mRows.size(); }

    @Override
    public Object getItem(int position) { return mRows.get(position); }

    /**
     * Ids equal positions, so every id shifts by one when a row is inserted at the top.
     */
    @Override
    public long getItemId(int position) { return position; }

    /**
     * Row 0 has a layout of its own, so the list hands it back only a view of that layout.
     */
    @Override
    public int getViewTypeCount() { return 2; }

    @Override
    public int getItemViewType(int position) { return position == 0 ? 0 : 1; }

    /**
     * Static, so it is shared by every adapter. It is looked up again each time row 0 starts
     * resolving a place.
     */
    private static SupportMapFragment mSupportMapFragment;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        System.out.println("ScanListModel.getView: position=" + position + ", view=" + convertView);
        
        View v = convertView;

        final ListCell cell = (ListCell) getItem(position);
                
        if(position == 0)
        {
            // Only row 0 reuses convertView, always a detailed one since it has a view type of its
            // own; the other rows always inflate fresh.
            if(v == null) {
                // The layout is inflated with no parent, so its root layout parameters come from
                // the list.
                v = mInflater.inflate(R.layout.scan_detailed, null);
            }
            
            TextView iso = (TextView) v.findViewById(R.id.iso);
            iso.setText(cell.getLabel());
    
            TextView date = (TextView) v.findViewById(R.id.date);
            date.setText(cell.getDate());
            
            // An error row has no transponder, so the place and map are hidden.
            if(cell.isError()) {
                final TextView placeview = (TextView) v.findViewById(R.id.place);
                placeview.setVisibility(View.INVISIBLE);
                View maps = v.findViewById(R.id.map);
                maps.setVisibility(View.INVISIBLE);
                
            } else {
                final TextView placeview = (TextView) v.findViewById(R.id.place);
                // the view may have shown an error row before
                placeview.setVisibility(View.VISIBLE);
                v.findViewById(R.id.map).setVisibility(View.VISIBLE);
                // A null place means it has not been resolved yet. The row shows a spinner and
                // starts resolution, while a known place is shown directly.
                if(cell.transponder.place == null) {
                    placeview.setText("");
    
                    final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
                    progress.setVisibility(View.VISIBLE);
    
                    // The map fragment is taken from the activity's fragment manager, not from the
                    // inflated row.
                    mSupportMapFragment =
                            (SupportMapFragment) MainActivity.gActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.map);
    
                    PlaceResolver.resolve(
                            cell.transponder.latitude, cell.transponder.longitude, cell.transponder.accuracy,
                            new PlaceResolver.Listener()
                            {
                                public void onPlaceResolved(String name)
                                {
                                    if(name != null) {
                                        // Storing the name on the transponder means later calls to
                                        // getView take the branch that shows the stored place and
                                        // do not resolve again.
                                        cell.transponder.place = name;
                                    } else {
                                        cell.transponder.place = "Unknown location";
                                    }
                                    placeview.setText(cell.transponder.place);
    
                                    progress.setVisibility(View.INVISIBLE);
    
                                    mSupportMapFragment.getMapAsync(
                                        new OnMapReadyCallback()
                                        {
                                            public void onMapReady(GoogleMap map)
                                            {
                                                System.out.println("map ready !");
    
                                                LatLng scan = new LatLng(cell.transponder.latitude, cell.transponder.longitude);
    
                                                map.addMarker(new MarkerOptions()
                                                        .position(scan)
                                                        .title("Scan location"));
    
                                                // The circle's radius is the fix accuracy, which the
                                                // Maps library reads in meters. It is drawn with a
                                                // thin, semi-transparent stroke and a fainter fill.
                                                map.addCircle(
                                                        new CircleOptions()
                                                                .center(scan)
                                                                .radius(cell.transponder.accuracy)
                                                                .strokeColor(0x400000ff)
                                                                .strokeWidth(1)
                                                                .fillColor(0x100000ff));
                                                
                                                // The camera centres on the scan at a fixed zoom
                                                // level of 10.
                                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(scan, 10));
                                            }
                                        }
                                    );
                                }
                            }
                    );
    
                } else {
                    placeview.setText(cell.transponder.place);
                }
            }
            
            // Each time row 0 is drawn, it fades in from fully transparent to opaque over 750 ms.
            v.setAlpha(0.0f);
            v.animate().alpha(1.0f).setDuration(750);

        } else {
            // Lower rows are always freshly inflated and never reuse convertView. A section header
            // shows only the cell's date and is not clickable.
            if(cell.isSectionHeader()) {
                v = mInflater.inflate(R.layout.section_header, null);
                v.setClickable(false);
                TextView header = (TextView) v.findViewById(R.id.section_header);
                header.setText(cell.getDate());
            } else {
                v = mInflater.inflate(R.layout.scan_overview, null);
                TextView name = (TextView) v.findViewById(R.id.iso);
                name.setText(cell.getLabel());
                
                TextView date = (TextView) v.findViewById(R.id.date);
                date.setText(cell.getDate());
                
                TextView place = (TextView) v.findViewById(R.id.place);
                // The place may be null if it was never resolved, which leaves the field empty.
                place.setText(cell.transponder.place);
            }
        }
        
        return v;
    }  
}
