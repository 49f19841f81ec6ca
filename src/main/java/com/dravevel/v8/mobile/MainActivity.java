/*
 * Drives the main screen. The Connect control lists Bluetooth discovery results, and picking one
 * opens an RFCOMM socket on a worker thread, loads the micro-application when needed and starts
 * the keep-alive ping. Reader status is the state everything shares: setStatus writes it from any
 * thread and refreshes the Connect label on the UI thread, and Connect and Scan act only in NONE
 * and CONNECTED. Scan results reach mScanListener on reader threads and are posted to the
 * ScanFragment and the scan list.
 */
package com.dravevel.v8.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

/**
 * The main screen: finds and connects the reader, shows each scan in the ScanFragment and on top
 * of the scan list. Static so the other classes reach the activity and the last known position.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set to the newest instance in each onCreate; PlaceResolver reads it for an application
     * context.
     */
    public static MainActivity gActivity = null;
    /**
     * Latest GPS fix, written by the listener in startLocationUpdates; stays null until the first
     * fix, and so while location permission is refused.
     */
    public static Location sLocation = null;

    /**
     * Standard Serial Port Profile UUID, used to open an RFCOMM serial socket to the reader.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // id and version of the micro-application, the first two bytes of R.raw.ph100
    private static final int APPLICATION_ID = 0x01;
    private static final int APPLICATION_VERSION = 0x01;
    private static final int REQUEST_LOCATION = 1;

    /**
     * One reader object per activity instance; connect fills its name, address and socket, and its
     * status gates the Connect and Scan controls.
     */
    RTReader mReader = new RTReader();
    ScanFragment mScanFragment;
    ScanListModel mScanList;
    Button mConnect;
    /**
     * Filled by mDiscovery and cleared at each discover call; mCandidateAdapter wraps this same
     * vector, so notifyDataSetChanged shows each addition.
     */
    Vector<Candidate> mCandidates = new Vector<>();
    ReaderAdapter mCandidateAdapter;

    /**
     * Adds each device that discovery finds to the candidates shown in the reader dialog.
     */
    private final BroadcastReceiver mDiscovery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // getStringExtra gives null when the broadcast carries no name, and a missing RSSI
            // falls back to Short.MIN_VALUE.
            mCandidates.add(new Candidate(intent.getStringExtra(BluetoothDevice.EXTRA_NAME), device.getAddress(),
                    intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)));
            mCandidateAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Called from the reader's threads; the views are changed on the UI thread.
     */
    private final ScanListener mScanListener = new ScanListener() {
        @Override
        public void begin() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScanFragment.setLabel("Scanning...");
                }
            });
        }

        @Override
        public void scanned(final Transponder trp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment gets the result even when it is null, while the list gets
                    // either a chip row or an error row.
                    mScanFragment.setTransponder(trp);
                    if (trp != null) {
                        mScanList.addTransponder(trp);
                    } else {
                        mScanList.addError("No Microchip Found.");
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gActivity = this;
        setContentView(R.layout.activity_main);
        mScanFragment = (ScanFragment) getSupportFragmentManager().findFragmentById(R.id.scan_fragment);
        mScanList = new ScanListModel(this);
        ((ListView) findViewById(R.id.scan_list)).setAdapter(mScanList);

        mReader.status = RTReader.Status.NONE;
        mConnect = (Button) findViewById(R.id.connect);
        mConnect.setText(mReader.getStatusString());
        mConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while connecting or connected, so repeated taps cannot start a second
                // discovery or socket.
                if (mReader.status == RTReader.Status.NONE) discover();
            }
        });
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReader.status == RTReader.Status.CONNECTED) mReader.scan();
            }
        });
        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added over R.id.main rather than replacing it, and put on the back stack so Back
                // removes it and shows the scan screen again.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.main, new HistoryFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        registerReceiver(mDiscovery, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // When permission is not yet granted, onRequestPermissionsResult starts the updates after
        // the user allows it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    private void startLocationUpdates() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS fixes at most every 1000 ms with no minimum distance; each one replaces sLocation.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, new LocationListener() {
            public void onLocationChanged(Location location) {
                sLocation = location;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        });
    }

    /**
     * Lists the readers that discovery finds; picking one connects to it.
     */
    private void discover() {
        mCandidates.clear();
        mCandidateAdapter = new ReaderAdapter(mCandidates, this);
        new AlertDialog.Builder(this)
                .setTitle("Readers")
                .setAdapter(mCandidateAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                        Candidate candidate = (Candidate) mCandidateAdapter.getItem(which);
                        if (candidate != null) connect(candidate);
                    }
                })
                .show();
        // Discovery starts after the dialog is shown; each device found reaches the list through
        // mDiscovery.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    private void connect(final Candidate candidate) {
        mReader.name = candidate.getName();
        mReader.address = candidate.getAddress();
        // CONNECTING makes the Connect control ignore taps until the attempt ends in CONNECTED or
        // NONE.
        setStatus(RTReader.Status.CONNECTING);
        // The socket connect blocks, so the whole attempt runs on a worker thread and setStatus
        // posts label changes back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(candidate.getAddress());
                    mReader.mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    mReader.mSocket.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed connect returns to NONE so Connect opens discovery again, and
                    // nothing after it runs.
                    setStatus(RTReader.Status.NONE);
                    return;
                }
                // Loads R.raw.ph100 into the reader unless that application id and version are
                // already there.
                mReader.checkMicroApplication(APPLICATION_ID, APPLICATION_VERSION, R.raw.ph100);
                mReader.setListener(mScanListener);
                // CONNECTED is set only after the application check, so the Scan control cannot
                // reach a reader before it.
                setStatus(RTReader.Status.CONNECTED);
                // When the keep-alive ping loses the reader, this callback puts the status back to
                // NONE so the user can reconnect.
                mReader.startKeepAliveThread(new Runnable() {
                    @Override
                    public void run() {
                        setStatus(RTReader.Status.NONE);
                    }
                });
            }
        }).start();
    }

    private void setStatus(RTReader.Status status) {
        // Set on the calling thread, which may be the connect worker or the keep-alive thread;
        // only the label change is posted to the UI thread.
        mReader.status = status;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnect.setText(mReader.getStatusString());
            }
        });
    }

    /**
     * Beeps count times, one beep for a success and three for a failure.
     */
    public static void beep(final int count) {
        // Runs on its own thread because each beep is followed by a 300 ms sleep; three beeps take
        // about 900 ms.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                for (int i = 0; i < count; ++i) {
                    // A 150 ms tone then a 300 ms sleep leaves about 150 ms of silence between
                    // beeps.
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                    try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
                }
                tone.release();
            }
        }).start();
    }

    /**
     * The picture flow starts its activities and permission requests from this activity; the
     * ScanFragment hands them to PictureManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mScanFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Starts updates only when the single requested permission was granted; a denial
            // leaves sLocation null.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startLocationUpdates();
        } else {
            mScanFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDiscovery);
        mReader.close();
        super.onDestroy();
    }
}
