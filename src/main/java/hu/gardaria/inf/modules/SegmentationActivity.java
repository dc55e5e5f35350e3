/*
 * Hosts the screen where the user paints segmentation regions over an image loaded from the path
 * in the launching intent, and in demo or three-camera test runs sends each saved patch to remote
 * devices. Touch-view callbacks and button clicks refresh which menu entries are shown. Finish
 * painting and Reconstruct save the painting, append a last-patch flag to last and call sendPatch,
 * which uses either a single connection or one thread per configured address. Each send thread
 * polls once a second until keypoints were sent and its busy flag is free. It then sends the next
 * unsent patch by position, paired with the flag at the same index. Start over resets the stored
 * patches, regions, flags and counters together.
 */
package hu.gardaria.inf.modules;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.communication.Conn_new;
import hu.gardaria.inf.communication.MultiConn;
import hu.gardaria.inf.communication.Patch_net;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.SettingsReader;
import hu.gardaria.inf.library.ui.TouchImageView;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.Utils;

public class SegmentationActivity extends Activity {

    private static final String TAG = "SegmentationActivity";
    public static final String intent_extra_is_3_cam_test = "intent_extra_is_3_cam_test";
    /**
     * ImageView which lets painting segmentation map over original image
     */
    private TouchImageView touchImageView;

    private TextView reconstructTextView;
    private TextView startOverTextView;

    /**
     * LinearLayout which lets change zoom method between painting and scrolling.
     */
    private LinearLayout zoomLayout;
    private ImageView zoomImageView;
    private TextView zoomTextView;
    /**
     * One flag per send request: true from Reconstruct, false from Finish painting. Send threads
     * read it at the index of the patch they send, so the n-th patch goes out with the n-th
     * request's flag.
     */
    ArrayList<Boolean> last;

    private LinearLayout paintLayout;
    private LinearLayout restartPaintingLayout;
    private ImageView restartPaintingImageView;
    private LinearLayout finishPaintingLayout;
    private ImageView finishPaintingImageView;
    private LinearLayout savePaintingLayout;
    private ImageView savePaintingImageView;

    /**
     * Set from the launching intent. It lets the finish buttons send patches outside demo mode,
     * and sends them to every configured address when the demo mode is neither online nor
     * three-camera.
     */
    boolean is_3cam_test = false;

    /**
     * Number of patches already sent over the single connection; the next send takes the patch at
     * position p. Only the thread holding busy or Start over changes it.
     */
    int p = 0;
    /**
     * Held by the single-connection send thread while it sends, so the next thread waits. Taken
     * with compareAndSet, so of two waiting threads only one takes it.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Per-address counterpart of busy, so threads for one address send one at a time while
     * different addresses proceed in parallel.
     */
    private ConcurrentHashMap<String, AtomicBoolean> busy3Cam = new ConcurrentHashMap<>();
    /**
     * Per-address counterpart of p: how many patches each address has been sent. A missing entry
     * is read as zero.
     */
    ConcurrentHashMap<String, Integer> p3Cam = new ConcurrentHashMap<>();
    /**
     * The addresses that have their last patch and its counts. The vision graph's dropped devices
     * are not in GlobalStorage.getMultiCamDemoIps and never get theirs.
     */
    Set<String> done3Cam = ConcurrentHashMap.newKeySet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires this before setContentView, which is why it sits above the try.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        last = new ArrayList<>();
        try {
            setContentView(R.layout.activity_segmentation);
            // The flag defaults to false when the extra is absent.
            Bundle extras = getIntent().getExtras();
            String imagePath = null;
            if (extras != null) {
                imagePath = extras.getString("intent_extra_image_path");
                is_3cam_test = extras.getBoolean(intent_extra_is_3_cam_test);
            }
            // Without an image path the result is canceled and no listeners are attached, so none
            // of the menu entries respond.
            if (imagePath == null) {
                setResult(RESULT_CANCELED);
            } else {
                paintLayout = (LinearLayout) findViewById(R.id.paintLayout);
                touchImageView = (TouchImageView) findViewById(R.id.touchImageView);
                if (touchImageView != null) {
                    touchImageView.setImageBitmapWithSegmentation(ImageUtil.getMutableBitmap(getResources(), imagePath));
                    touchImageView.setMaxZoom(4);
                    // Cropping and point changes alter which painting actions apply, so both
                    // refresh the menu; a finished segmentation closes the screen with RESULT_OK.
                    touchImageView.setFinishedCroppingListener(new TouchImageView.FinishedCroppingListener() {
                        @Override
                        public void onFinishedCropping() {
                            updatePaintingMenuLayout();
                        }
                    });
                    touchImageView.setPointsListChangedListener(new TouchImageView.PointsListChangedListener() {
                        @Override
                        public void onPointsListChangedListener() {
                            updatePaintingMenuLayout();
                        }
                    });
                    touchImageView.setFinishedSegmentationListener(new TouchImageView.FinishedSegmentationListener() {
                        @Override
                        public void onFinishedSegmentationListener() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }

                reconstructTextView = (TextView) findViewById(R.id.reconstructionTextView);
                // Reconstruct finishes and saves the current painting, queues it as the final
                // patch and closes the screen at once. The send thread keeps running after
                // finish() and still reads the image size from touchImageView.
                reconstructTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (touchImageView != null) {
                            touchImageView.finish();
                            touchImageView.save();

                            if(SettingsReader.getIsDEMO() || is_3cam_test){
                                // true is the last-patch flag for the patch this request sends.
                                last.add(true);
                                sendPatch();
                            }
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                startOverTextView = (TextView) findViewById(R.id.startOverTextView);
                startOverTextView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Drops all patches and regions together, keeping the key sets of the two
                        // stores matched for sendPatch, and the send counts with them, so the
                        // patches painted anew are sent from the first.
                        GlobalStorage.clearPatches();
                        GlobalStorage.clearRois();
                        last.clear();
                        p = 0;
                        p3Cam.clear();
                        updatePaintingMenuLayout();
                    }
                });

                zoomLayout = (LinearLayout) findViewById(R.id.layout1);
                zoomImageView = (ImageView) findViewById(R.id.button_zoom);
                if (zoomLayout != null) {
                    zoomLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (touchImageView != null) {
                                // Toggles between zooming and painting, then refreshes both the
                                // painting menu and the zoom button to match.
                                touchImageView.setZoomEnabled(!touchImageView.isZoomEnabled());
                            }
                            zoomChanged();
                        }
                    });
                }
                zoomTextView = (TextView) findViewById(R.id.lockUnlockTextView);

                ImageView deleteLastPointImageView = (ImageView) findViewById(R.id.button_deleteLastPoint);
                // The paint entry works as an undo for the latest point; its visibility follows
                // isPaintEnabled.
                if (paintLayout != null) {
                    paintLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (touchImageView != null) {
                                touchImageView.deleteLastPoint();
                            }
                        }
                    });
                }

                restartPaintingLayout = (LinearLayout) findViewById(R.id.restartPaintingLayout);
                restartPaintingImageView = (ImageView) findViewById(R.id.button_restartPainting);
                if (restartPaintingLayout != null) {
                    restartPaintingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (touchImageView != null) {
                                touchImageView.restart();
                            }
                        }
                    });
                }

                finishPaintingLayout = (LinearLayout) findViewById(R.id.finishPaintingLayout);
                finishPaintingImageView = (ImageView) findViewById(R.id.button_finishPainting);
                if (finishPaintingLayout != null) {
                    finishPaintingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (touchImageView != null) {
                                touchImageView.finish();
                                touchImageView.save();

                                if(SettingsReader.getIsDEMO() || is_3cam_test){
                                    // false marks a patch that is not the final one, and the
                                    // screen stays open for more painting.
                                    last.add(false);
                                    sendPatch();
                                }
                            }
                        }
                    });
                }

                savePaintingLayout = (LinearLayout) findViewById(R.id.savePaintingLayout);
                savePaintingImageView = (ImageView) findViewById(R.id.button_savePainting);
                if (savePaintingLayout != null) {
                    savePaintingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (touchImageView != null) {
                                // Saving alone sends nothing and adds no flag to last.
                                touchImageView.save();
                            }
                        }
                    });
                }

                // Sets the initial menu and zoom-button state once every view is wired.
                zoomChanged();
            }
        } catch (Exception e) {
            // A failure while building the screen is logged and the result set to canceled; the
            // activity itself stays open.
            Log.e(TAG, "Error onCreate(...): " + e.getMessage());
            setResult(RESULT_CANCELED);
        }
    }

    private void sendPatch(){
        // Online demo modes use the single connection. Three-camera demo mode, or the test flag in
        // any other mode, sends to each address. Otherwise nothing is sent.
        if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO || SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_ONLINE_DEMO_NO_CAM) {
            sendPatch1Cam();
        } else if (SettingsReader.getDemoMode() == SettingsReader.DEMO_MODE_3CAM_DEMO) {
            sendPatch3Cam();
        } else if (is_3cam_test) {
            sendPatch3Cam();
        }
    }

    private void sendPatch1Cam(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls once a second until keypoints have been sent and this thread wins busy.
                // compareAndSet lets only one waiting thread through, so patches go out one at a
                // time and p is read and advanced by one thread at a time.
                while (!GlobalStorage.isKpSent_demo() || !busy.compareAndSet(false, true)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // p below the count means a saved patch is still unsent. For example, with three
                // stored patches and p = 1, p becomes 2 and the patch at position 1 is sent with
                // last.get(1).
                if (GlobalStorage.getPatches().size() != p) {
                    p++;
                    int key = GlobalStorage.getPatches().keyAt(p - 1);
                    String ip = SettingsReader.getDEMOIP(SegmentationActivity.this);

                    // The region outline is flattened to x0, y0, x1, y1, … rounded to whole
                    // pixels, so (1.4, 2.6) and (3.5, 0.2) become [1, 3, 4, 0]. The lookup needs a
                    // region stored under the patch's key.
                    ArrayList<PointF> roiPoints = GlobalStorage.getRois().get(key);
                    int roi[] = new int[roiPoints.size() * 2];
                    for (int j = 0; j < roiPoints.size(); j++) {
                        roi[j * 2] = Math.round(roiPoints.get(j).x);
                        roi[j * 2 + 1] = Math.round(roiPoints.get(j).y);
                    }

                    // Copies the OpenCV Mat patch into an ARGB_8888 bitmap of the same size for
                    // sending.
                    Bitmap bitmap = Bitmap.createBitmap(GlobalStorage.getPatches().get(key).cols(), GlobalStorage.getPatches().get(key).rows(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(GlobalStorage.getPatches().get(key), bitmap);

                    Patch_net patch = new Patch_net(bitmap, roi, last.get(p - 1), key);

                    Log.d("Conn_new", "Demo_1, 10");
                    Conn_new.sendPatch(patch, ip);

                    // A finished patch is followed by three counts in this order: number of stored
                    // patches, original image width, original image height.
                    if (patch.isFinished) {
                        Log.d("Conn_new", "Demo_1, 8");
                        Conn_new.sendPatchCount(GlobalStorage.getPatches().size(), ip);
                        Conn_new.sendPatchCount(touchImageView.getOriginalWidth(), ip);
                        Conn_new.sendPatchCount(touchImageView.getOriginalHeight(), ip);
                    }
                    // Released only after the counts, so the next waiting thread cannot interleave
                    // its patch with them.
                    busy.set(false);
                } else {
                    // Every stored patch was already sent, for example when Reconstruct is pressed
                    // right after Finish painting. An empty patch with key -1 and the finished
                    // flag closes the stream, followed by the same three counts.
                    String ip = SettingsReader.getDEMOIP(SegmentationActivity.this);
                    Patch_net patch = new Patch_net(null, null, true, -1);

                    Log.d("Conn_new", "Demo_1, 10");
                    Conn_new.sendPatch(patch, ip);

                    Log.d("Conn_new", "Demo_1, 8");
                    Conn_new.sendPatchCount(GlobalStorage.getPatches().size(), ip);
                    Conn_new.sendPatchCount(touchImageView.getOriginalWidth(), ip);
                    Conn_new.sendPatchCount(touchImageView.getOriginalHeight(), ip);
                }
            }
        });

        t.start();
    }

    /**
     * ip has its last patch and the counts; the patches-sent flag is set once every address that
     * #1 sends a pose to has them.
     */
    private void sent3Cam(String ip) {
        done3Cam.add(ip);
        // Compares against getMultiCamDemoIps rather than the addresses the threads were started
        // for. Adding an address twice changes nothing because done3Cam is a set.
        if (done3Cam.containsAll(GlobalStorage.getMultiCamDemoIps())) {
            GlobalStorage.setPatchesSent_demo(true);
        }
    }

    private void sendPatch3Cam() {
        // One thread per configured address per request, so a waiting or slow address does not
        // hold up the others.
        ArrayList<String> ips = SettingsReader.getDEMOIPS(this);
        for (final String ip : ips) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A missing busy entry means no send has started yet for this address; it
                    // starts free.
                    while (!GlobalStorage.isKpSent_demo3Cam(ip) || !busy3Cam.computeIfAbsent(ip, k -> new AtomicBoolean(false)).compareAndSet(false, true)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The first send to this address, or the first after Start over, starts its
                    // count at zero.
                    if (p3Cam.get(ip) == null) {
                        p3Cam.put(ip, 0);
                    }

                    // Same rule as the single connection, kept per address: with two stored
                    // patches and this address at 1, its count becomes 2 and the patch at position
                    // 1 is sent.
                    if (GlobalStorage.getPatches().size() != p3Cam.get(ip)) {
                        p3Cam.put(ip, p3Cam.get(ip) + 1);
                        int key = GlobalStorage.getPatches().keyAt(p3Cam.get(ip) - 1);

                        ArrayList<PointF> roiPoints = GlobalStorage.getRois().get(key);
                        int roi[] = new int[roiPoints.size() * 2];
                        for (int j = 0; j < roiPoints.size(); j++) {
                            roi[j * 2] = Math.round(roiPoints.get(j).x);
                            roi[j * 2 + 1] = Math.round(roiPoints.get(j).y);
                        }

                        Bitmap bitmap = null;
                        boolean success = false;
                        // On OutOfMemoryError the conversion is retried every five seconds until
                        // it succeeds, since several address threads may convert patches at once.
                        // The thread keeps this address's busy flag while it waits.
                        while (!success) {
                            try {
                                bitmap = Bitmap.createBitmap(GlobalStorage.getPatches().get(key).cols(), GlobalStorage.getPatches().get(key).rows(), Bitmap.Config.ARGB_8888);
                                Utils.matToBitmap(GlobalStorage.getPatches().get(key), bitmap);
                                success = true;
                            } catch (OutOfMemoryError e) {
                                Log.e(TAG, "sendPatch3Cam ran out of memory again. Waiting 5 seconds");
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // The flag index follows this address's own count, so each address pairs
                        // patch n with request n's flag independently of the others.
                        Patch_net patch = new Patch_net(bitmap, roi, last.get(p3Cam.get(ip) - 1), key);

                        Log.d("MultiConn", "Demo_3Cam_1, 10, ip: " + ip + " p: " + String.valueOf(p3Cam.get(ip)));
                        MultiConn.sendPatch(patch, ip);

                        if (patch.isFinished) {
                            Log.d("MultiConn", "Demo_3Cam_1, 8, ip: " + ip + " p: " + String.valueOf(p3Cam.get(ip)));
                            MultiConn.sendPatchCount(GlobalStorage.getPatches().size(), ip);
                            MultiConn.sendPatchCount(touchImageView.getOriginalWidth(), ip);
                            MultiConn.sendPatchCount(touchImageView.getOriginalHeight(), ip);
                            // Set only after the closing counts, so the flag means that the last
                            // patch and its counts went to every address that #1 sends a pose to.
                            sent3Cam(ip);
                        }
                        // Released after the counts and sent3Cam, so this address's next request
                        // starts only after the closing sequence.
                        busy3Cam.get(ip).set(false);
                    } else {
                        // All stored patches already went to this address. It gets the empty
                        // finished marker with key -1 and the counts, then is recorded as done.
                        Patch_net patch = new Patch_net(null, null, true, -1);

                        Log.d("MultiConn", "Demo_3Cam_1, 10, ip: " + ip + " p: " + String.valueOf(p3Cam.get(ip)));
                        MultiConn.sendPatch(patch, ip);

                        Log.d("MultiConn", "Demo_3Cam_1, 8, ip: " + ip + " p: " + String.valueOf(p3Cam.get(ip)));
                        MultiConn.sendPatchCount(GlobalStorage.getPatches().size(), ip);
                        MultiConn.sendPatchCount(touchImageView.getOriginalWidth(), ip);
                        MultiConn.sendPatchCount(touchImageView.getOriginalHeight(), ip);
                        sent3Cam(ip);
                    }
                }
            });
            t.start();
        }
    }


    /**
     * Refreshes every painting-menu entry from touchImageView's current state. It is called after
     * each touch-view change, zoom toggle and Start over.
     */
    private void updatePaintingMenuLayout() {
        setPaintLayoutVisibility();
        setRestartPaintingLayoutVisibility();
        setFinishPaintingLayoutVisibility();
        setSavePaintingLayoutVisibility();
        setLowerLayoutVisibility();
    }

    /**
     * update the painting menu and the zoom button after the zoom mode has changed.
     */
    private void zoomChanged() {
        updatePaintingMenuLayout();

        updateZoomingButtonLayout();
    }

    private void setLowerLayoutVisibility(){
        if (reconstructTextView != null && startOverTextView != null) {
            // Once a patch is stored, Reconstruct and Start over both show. Before that,
            // Reconstruct shows only when painting can be finished, and Start over stays hidden
            // because there is nothing to drop.
            if(GlobalStorage.getPatches().size() > 0){
                reconstructTextView.setVisibility(View.VISIBLE);
                startOverTextView.setVisibility(View.VISIBLE);
            } else {
                if(touchImageView.isFinishPaintingEnabled()) {
                    reconstructTextView.setVisibility(View.VISIBLE);
                } else{
                    reconstructTextView.setVisibility(View.GONE);
                }
                startOverTextView.setVisibility(View.GONE);
            }
        }
    }

    private void setPaintLayoutVisibility() {
        if (paintLayout != null && paintLayout != null) {
            if (touchImageView.isPaintEnabled()) {
                paintLayout.setVisibility(View.VISIBLE);
            } else {
                paintLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setRestartPaintingLayoutVisibility() {
        // This setter and the next two also check paintLayout, so they leave their layout
        // unchanged when the paint layout is missing.
        if (paintLayout != null && restartPaintingLayout != null) {
            if (touchImageView.isRestartPaintingEnabled()) {
                restartPaintingLayout.setVisibility(View.VISIBLE);
            } else {
                restartPaintingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setFinishPaintingLayoutVisibility() {
        if (paintLayout != null && finishPaintingLayout != null) {
            if (touchImageView.isFinishPaintingEnabled()) {
                finishPaintingLayout.setVisibility(View.VISIBLE);
            } else {
                finishPaintingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setSavePaintingLayoutVisibility() {
        if (paintLayout != null && savePaintingLayout != null) {
            if (touchImageView.isSavePaintingEnabled()) {
                savePaintingLayout.setVisibility(View.VISIBLE);
            } else {
                savePaintingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * change image and text in lower menu bar in accordance with zoom
     */
    private void updateZoomingButtonLayout() {
        if (touchImageView != null && zoomImageView != null && zoomTextView != null) {
            // Zoom enabled shows the fit icon with the unlocked text; otherwise the lock icon with
            // the locked text.
            if (touchImageView.isZoomEnabled()) {
                zoomImageView.setImageResource(R.drawable.zoom_fit_32);
                zoomTextView.setText(getString(R.string.zoom_unlocked));
            } else {
                zoomImageView.setImageResource(R.drawable.lock_32);
                zoomTextView.setText(getString(R.string.zoom_locked));
            }
        }
    }
}
