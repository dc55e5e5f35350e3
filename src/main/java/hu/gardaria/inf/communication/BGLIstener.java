/*
 * Two background tasks wait for a peer to connect and decide whether this device acts as the
 * secondary one. Each task first clears the shared secondary flag in GlobalStorage. It then
 * accepts a connection and reads a protocol mode, and sets the flag only when the expected mode
 * arrives. The constructor's context is cast to Activity so a toast can be posted on the UI
 * thread, so it must be an Activity.
 */
package hu.gardaria.inf.communication;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.SettingsReader;

public class BGLIstener {

    private static final String TAG = "BGLIstener";

    Context context;

    public BGLIstener(Context ctx) {
        context = ctx;
    }

    /**
     * Online demo task: it reads the demo IP setting, accepts a connection through Conn_new and
     * reads one protocol mode.
     */
    private Runnable bgListenerOnlineDemo = new Runnable() {
        @Override
        public void run() {
            // Assume primary device until told otherwise
            GlobalStorage.setDEMO_am_i_dev2(false);
            // Read the demo server IP address
            SettingsReader.getDEMOIP(context);
            try {
                //Accept incoming connections
                Conn_new.acceptConnections(context);

                Log.d("Conn_new", "DEMO_2, 1");
                int pm = Conn_new.receiveProtMode();
                // Only PROTOCOL_MODE_DEMO marks this device secondary; any other value is logged
                // and leaves the flag false.
                if(pm==Conn_new.PROTOCOL_MODE_DEMO)
                {
                    GlobalStorage.setDEMO_am_i_dev2(true);
                    Log.d(TAG, "##################################### I AM DEV 2");

                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            // This runs on the UI thread because it is posted through
                            // runOnUiThread, and a Toast is shown from there.
                            Toast.makeText(context, "I am secondary device.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.d("Conn_new", "DEMO_2, 2");

                    Log.d("Conn_new", "DEMO_2, 3");
                }
                else
                {
                    Log.d(TAG, "should not happen: prot mode: "+pm);
                }
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Multi-camera task: it uses MultiConn, where the accepted connection also yields the server
     * address that later reads go to.
     */
    private Runnable bgListenerMultiCamDemo = new Runnable() {
        @Override
        public void run() {
            // Assume primary device until told otherwise
            GlobalStorage.setDEMO_am_i_dev2(false);
            try {
                //init
                MultiConn.initAcceptConnections(context);

                // A null address means no server connected, and the device keeps the primary role.
                String server_ip = MultiConn.acceptConnection();
                if(server_ip != null) {
                    Log.d("MultiConn", "DEMO_3cam_2, 1");
                    int pm = 0;
                    // Wait until the server sends protocol mode 0
                    do {
                        // The loop repeats until mode 0 arrives. For example, reading 2 and then 0
                        // logs the 2 once and then marks this device secondary.
                        pm = MultiConn.receiveProtMode(server_ip);
                        if (pm != 0) {
                            Log.d(TAG, "should not happen: prot mode: " + pm);
                        }
                    }
                    while (pm != 0);

                    if (pm == 0) {
                        GlobalStorage.setDEMO_am_i_dev2(true);
                        Log.d(TAG, "##################################### I AM DEV 2");

                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "I am secondary device.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Log.d(TAG, "should not happen: prot mode: " + pm);
                    }
                }
                else {
                    Log.d(TAG, "##################################### I AM DEV 1");
                }
            }
            catch(InterruptedException e) {
                // On interruption the trace is printed, and the flag keeps whatever value was last
                // set.
                e.printStackTrace();
            }
        }
    };

    public Runnable getBgListenerOnlineDemo() {
        return bgListenerOnlineDemo;
    }
    public Runnable getBgListenerMultiCamDemo() {
        return bgListenerMultiCamDemo;
    }
}
