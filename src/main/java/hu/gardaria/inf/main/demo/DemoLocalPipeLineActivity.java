/*
 * Runs a stereo reconstruction for one image pair whose paths arrive as intent extras. Once OpenCV
 * is available, it loads the camera matrices and both images, then sends the left image to
 * SegmentationActivity. When segmentation returns, a chain of module tasks starts. Each task
 * reports to the single finishListener, which starts the next stage: keypoints, matching, pose
 * estimation, rectification, and then per-patch rectification, patch finding and reconstruction.
 * State moves between stages through fields, GlobalStorage and the PatchData singleton. The last
 * patch reconstruction opens PatchViewActivity and ends this activity.
 */
package hu.gardaria.inf.main.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import hu.gardaria.inf.ONLINE_DEMO.main.R;
import hu.gardaria.inf.dummy.NotSoDummy;
import hu.gardaria.inf.library.GlobalStorage;
import hu.gardaria.inf.library.GlobalUtil;
import hu.gardaria.inf.library.ImageUtil;
import hu.gardaria.inf.library.ui.ProgressDialogShower;
import hu.gardaria.inf.main.ReconstructionPipeline;
import hu.gardaria.inf.modules.KeyPoints;
import hu.gardaria.inf.modules.Matching;
import hu.gardaria.inf.modules.PatchFinder;
import hu.gardaria.inf.modules.PatchRectification;
import hu.gardaria.inf.modules.PoseEstimation;
import hu.gardaria.inf.modules.Reconstruction;
import hu.gardaria.inf.modules.Rectification;
import hu.gardaria.inf.modules.SegmentationActivity;
import hu.gardaria.inf.openglviewer.Primitives.Vector3D;
import hu.gardaria.inf.openglviewer.activity.PatchViewActivity;
import hu.gardaria.inf.openglviewer.model.convert.ModelToObj;
import hu.gardaria.inf.openglviewer.util.PatchData;
import hu.gardaria.inf.util.CameraMatrixReader;
import hu.gardaria.inf.util.MatToArray;

import java.io.File;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class DemoLocalPipeLineActivity extends Activity {
    private static final String TAG = "DemoLocalPipeLineActivity";
    ImageView iv;
    boolean swap = false;
    /**
     * When true, the two camera matrix files are assigned in reverse order and every matched point
     * pair is swapped before pose estimation.
     */
    public static final String INTENT_EXTRA_SWAP = "intent_swap";
    /*
     * Image information.
     */
    private String name;
    private String leftImagePath;
    private String rightImagePath;
    /**
     * Filled from the bitmaps in startSegmentationAndLoadImages; keypoint detection and
     * rectification read these.
     */
    private Mat leftImage;
    private Mat rightImage;
    /**
     * Directory of the left image, with a trailing slash; the camera matrix files and the optional
     * matchings.txt are read from here.
     */
    private String srcPath;
    /**
     * Output directory named after the right image's base name, created in onCreate and passed to
     * rectification and patch rectification.
     */
    private String dstPath;
    /*
     * Camera matrix.
     */
    private Mat cam1;
    private Mat cam2;

    /**
     * Created after segmentation; every stage reports its status through it, and only the final
     * reconstruction dismisses it.
     */
    ProgressDialogShower pds;

    /*
     * Matching fields.
     */

    float[] matchings;
    /**
     * Keypoint and descriptor arrays for the left (kp1) and right (kp2) images, with
     * DESCRIPTOR_VECTOR_SIZE floats per keypoint; matchings holds four floats per match, x1, y1,
     * x2, y2.
     */
    float[] kp1, kp2;

    /*
     * Patch fields.
     */
    private int patchCount;

    /*
     * Sizes.
     */
    static final int DESCRIPTOR_VECTOR_SIZE = 136;

    /*
     * Intent actions.
     */
    private static final int ACTIVITY_RESULT_SEGMENTATION = 100;

    /**
     * Used only when the native OpenCV library is not loaded yet; on SUCCESS it continues with
     * mLoaderCallbackInside, and other statuses go to the base class handler.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
            case LoaderCallbackInterface.SUCCESS:
                mLoaderCallbackInside();
                break;
            default:
                super.onManagerConnected(status);
                break;
            }
        }
    };

    /**
     * Every module reports here: type selects the stage that finished and p carries that stage's
     * results by position, so each case casts p entries in the order that module supplies them.
     */
    ReconstructionPipeline.IFinishedListener finishListener = new ReconstructionPipeline.IFinishedListener() {

        // Pose matrix from pose estimation, kept for every patch reconstruction and for the final
        // camera data in PatchData.
        Mat P2;
        Mat rect2;
        ModelToObj mto;

        @Override
        public void onFinishedListener(int type, Object[] p) {
            switch (type) {
            case ReconstructionPipeline.TYPE_KEYPOINTS: // Keypoint matching
                Matching m = (Matching) p[0];
                float[] kp = m.getKeyPointsFromImageA();
                // Detection runs on the right image first, because doMatching(false) clears kp2,
                // so a result arriving while kp2 is null belongs to the right image. The second
                // result is the left image's; the same Matching then receives kp2 as image B and
                // matches. Example: an array of 13600 floats reports 13600 / 136 = 100 keypoints.
                if (kp2 == null) {
                    kp2 = kp;
                    pds.changeMessage("Keypoint detection imageB finished... Found: " + kp2.length / DESCRIPTOR_VECTOR_SIZE);
                    doMatching(true);
                } else { // kp1 == null
                    kp1 = kp;
                    pds.changeMessage("Keypoint detection imageA finished... Found: " + kp1.length / DESCRIPTOR_VECTOR_SIZE
                            + "\nKeypoint matching started");
                    m.setKeyPointsFromImageB(kp2);
                    m.matchKeyPoints();
                }
                break;
            case ReconstructionPipeline.TYPE_MATCHING: // Keypoint matching finish. Starts Pose Estimation.
                matchings = (float[]) p[0];
                // Example: 400 floats are reported as 100 matchings.
                pds.changeMessage("Keypoint matching done.\n" + matchings.length / 4 + " matching(s) found.\n"
                        + "Pose Estimation started");
                doPoseEstimation(matchings);
                break;
            case ReconstructionPipeline.TYPE_POSEESTIMATION: // Pose Estimation finished. Starts Uncalibrated
                    // Rectification.
                P2 = (Mat) p[0];
                pds.changeMessage("Pose Estimation done.\n" + "Uncalibrated rectification started");
                // Rectification uses the stored matchings, which doPoseEstimation may already have
                // swapped in place, not P2.
                doRectification(matchings);
                break;
            case ReconstructionPipeline.TYPE_RECTIFICATION: // Uncalibrated rectification finished. Starts Patch
                    // Rectification.
                rect2 = (Mat) p[0];
                GlobalStorage.setRectifiedB(rect2);
                pds.changeMessage("Uncalibrated rectification done.\n"
                        + "Uncalibrated patch rectifications and patchfinders starting.\nThis could take some time...");
                // Patch stages start only if segmentation stored patches. The image sizes and
                // paths go to PatchData for the viewer, and every patch index gets its own
                // PatchRectification with the shared H1, so these run side by side and report one
                // by one.
                if (GlobalStorage.getPatches() != null) {
                    PatchData.getInstance().setRightH(rightImage.height());
                    PatchData.getInstance().setRightW(rightImage.width());
                    if (leftImage != null) {
                        PatchData.getInstance().setLeftH(leftImage.height());
                        PatchData.getInstance().setLeftW(leftImage.width());
                    }
                    PatchData.getInstance().setLeftPath(leftImagePath);
                    PatchData.getInstance().setRightPath(rightImagePath);
                    PatchData.getInstance().setRois(GlobalStorage.getRois());
                    for (int i = 0; i < GlobalStorage.getPatches().size(); i++)
                        doPatchRectification(i, GlobalStorage.getH1());
                }
                break;
            case ReconstructionPipeline.TYPE_PATCHRECTIFICATION: // Patch rectification finished. Starts Patch Finder.
                // The rectified patch is stored under its id before the finder starts, because
                // doPatchFinder reads it back from GlobalStorage by that id.
                int patchIdPR = (Integer) p[0];
                Mat rectPatch = (Mat) p[1];
                GlobalStorage.addToRectifiedPatches(patchIdPR, rectPatch);
                doPatchFinder(patchIdPR);
                break;
            case ReconstructionPipeline.TYPE_PATCHFINDER: // Patch Finder finished. Starts Reconstruction.
                int patchIdPF = (Integer) p[0];
                // The patch's homography is saved as a flat array for the viewer and then used for
                // this patch's reconstruction together with P2.
                Mat HPF = (Mat) p[1];
                String homres = (String) p[2];
                pds.changeMessage("Some patchfinders have finished. Starting 3D reconstructions.");
                PatchData.getInstance().setPatch_H_I(patchIdPF, MatToArray.getArrayFromMat1channel(HPF));
                doReconstruction(patchIdPF, HPF, P2);
                break;
            case ReconstructionPipeline.TYPE_RECONSTRUCTION: // 3D Reconstruction finished. Loads 3D Model Viewer.
                int patchId = (Integer) p[0];
                Mat normal = (Mat) p[1];
                double distance = (Double) p[2];
                Mat pose = (Mat) p[3];
                Mat P1 = (Mat) p[4];
                pds.changeMessage("Some 3D reconstructions have finished.");

                PatchData.getInstance().addDist(patchId, distance);
                PatchData.getInstance().addNorm(patchId, new Vector3D(normal.get(0, 0)[0], normal.get(1, 0)[0], normal.get(2, 0)[0]));
                // Each patch's distance and normal are recorded first; amITheLast compares against
                // patchCount, so the viewer starts only once. P1 comes from whichever
                // reconstruction finishes last.
                if (PatchData.getInstance().amITheLast(patchCount)) {
                    pds.changeMessage("All 3D reconstructions have finished.");
                    PatchData.getInstance().setP1(MatToArray.getArrayFromMat1channel(P1));
                    PatchData.getInstance().setCam_P2(MatToArray.getArrayFromMat1channel(P2));

                    Intent intent = new Intent(getApplicationContext(), PatchViewActivity.class);
                    startActivity(intent);
                    // dismiss takes effect here because the shower was built with autoDismiss
                    // false.
                    pds.dismiss();
                    finish();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or Android rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A megkezdett reko miatt itt clearelunk mindent.
        GlobalStorage.clearAll();
        // Both stores are emptied before any stage can write to them.
        PatchData.clear();

        try {
            setContentView(R.layout.demo_dev1);

            iv = (ImageView) findViewById(R.id.imageView1);

            // If a path extra is missing, a later line throws; the catch then only sets
            // RESULT_CANCELED.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                leftImagePath = bundle.getString("intent_extra_left_image_path");
                rightImagePath = bundle.getString("intent_extra_right_image_path");
                swap = bundle.getBoolean(INTENT_EXTRA_SWAP);
            }

            iv.setImageURI(Uri.fromFile(new File(rightImagePath)));

            // Example: "/d/pair/left.jpg" gives srcPath "/d/pair/", and "/d/pair/right.jpg" gives
            // name "right", so dstPath is RECONSTRUCTION_RESULT_DIR/right/.
            srcPath = leftImagePath.substring(0, leftImagePath.lastIndexOf("/") + 1);
            Log.d(TAG, srcPath);
            name = rightImagePath.substring((rightImagePath.lastIndexOf(File.separator) + 1), rightImagePath.lastIndexOf("."));
            dstPath = GlobalUtil.RECONSTRUCTION_RESULT_DIR + File.separatorChar + name + File.separatorChar;
            new File(dstPath).mkdirs();

            run();

        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
    }

    public void run() {
        try {
            // Creating a Mat probes for the native library: if it is not loaded, this throws
            // UnsatisfiedLinkError, and initAsync loads OpenCV and continues through
            // mLoaderCallback.
            new Mat();

            mLoaderCallbackInside();
        } catch (UnsatisfiedLinkError e) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_8, this, mLoaderCallback);
        }
    }

    private void mLoaderCallbackInside() {
        if (!swap) {
            // camamtx.txt goes to cam1 and cambmtx.txt to cam2 unless swap is set.
            cam1 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile(srcPath + "camamtx.txt"));
            cam2 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile(srcPath + "cambmtx.txt"));
        } else {
            cam2 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile(srcPath + "camamtx.txt"));
            cam1 = NotSoDummy.getCameraMatrix(CameraMatrixReader.getCameraMatrixFromFile(srcPath + "cambmtx.txt"));
        }
        // Images are loaded only after the camera matrices, once OpenCV is usable, because
        // Utils.bitmapToMat needs the native library.
        startSegmentationAndLoadImages();
    }

    /**
     * A keppar betoltese, majd a bal kep szegmentalasanak inditasa.
     */
    private void startSegmentationAndLoadImages() {
        Bitmap tmpB1 = ImageUtil.getMutableBitmap(getResources(), leftImagePath);
        leftImage = new Mat();
        Utils.bitmapToMat(tmpB1, leftImage);

        Bitmap tmpB2 = ImageUtil.getMutableBitmap(getResources(), rightImagePath);
        rightImage = new Mat();
        Utils.bitmapToMat(tmpB2, rightImage);

        Intent intent = new Intent(this, SegmentationActivity.class);
        intent.putExtra("intent_extra_image_path", leftImagePath);
        // The segmentation result comes back to onActivityResult under request code 100.
        startActivityForResult(intent, ACTIVITY_RESULT_SEGMENTATION);
    }

    /**
     * On activity result, a binaris kep elkeszulte utan a keppar feldolgozasa
     * kezdodhet. Utolso lepesben a 3D modell megjelenitese uj activityben
     * (OpenGLViewer).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any result other than OK ends this activity, and the pipeline does not start.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                case ACTIVITY_RESULT_SEGMENTATION:
                    // patchCount is taken once from the patches stored by segmentation; if none
                    // were stored, this throws and the catch only prints the trace.
                    if (patchCount == 0)
                        patchCount = GlobalStorage.getPatches().size();
                    // Constructing the shower shows the dialog and starts the background work at
                    // once. doAfter is empty because the pipeline continues through listener
                    // callbacks, not after doInBackgroundAsync returns.
                    pds = new ProgressDialogShower(DemoLocalPipeLineActivity.this, false, false, "Starting pipeline.\n"
                            + getString(R.string.several_minutes) + "\n" + getString(R.string.please_wait)) {
                        @Override
                        protected void doInBackgroundAsync() {
                            // doMatching reads pds, which the constructor that starts this body
                            // has not assigned yet.
                            pds = this;
                            // A precomputed matchings.txt in the source directory skips the
                            // keypoint stages; without it, detection starts on the right image.
                            matchings = Matching.readMatchingsFromPath(srcPath + "matchings.txt");
                            if (matchings == null)
                                doMatching(false);
                            else
                                doPoseEstimation(matchings);
                        }

                        @Override
                        protected void doAfter() {

                        }
                    };
                    break;

                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doMatching(boolean useImage1) {
        // "_kp_desc.dat" takes the place of the extension: "/d/left.jpg" becomes
        // "/d/left_kp_desc.dat", and so does "/d/left.png".
        File lkpf = new File(leftImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat"));
        File rkpf = new File(rightImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat"));
        // When both descriptor files exist, they are read and matched directly, and useImage1 is
        // ignored; keypoint counts are not reported in this branch.
        if (lkpf.exists() && rkpf.exists()) {
            Matching m = new Matching(DemoLocalPipeLineActivity.this);
            pds.changeMessage("Keypoint and descriptor reading imageA started");
            float[] kp = KeyPoints.readKeyPoints(leftImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat"));
            m.setKeyPointsFromImageA(kp);
            pds.changeMessage("Keypoint and descriptor reading imageB started");
            kp = KeyPoints.readKeyPoints(rightImagePath.replaceFirst("(\\.[^./]*)?$", "_kp_desc.dat"));
            m.setKeyPointsFromImageB(kp);
            m.setFinishedListener(finishListener);
            m.matchKeyPoints();
        } else {
            // useImage1 is true for the second detection (left image). false starts the first on the
            // right image and clears both keypoint arrays.
            if (useImage1) {
                pds.changeMessage("Keypoint detection imageA started");
                kp1 = null;
                Matching m = new Matching(DemoLocalPipeLineActivity.this);
                m.setFinishedListener(finishListener);
                m.calculateKeyPointsFromImage(leftImage);
            } else {
                pds.changeMessage("Keypoint detection imageB started");
                kp1 = null;
                kp2 = null;
                Matching m = new Matching(DemoLocalPipeLineActivity.this);
                m.setFinishedListener(finishListener);
                m.calculateKeyPointsFromImage(rightImage);
            }
        }
    }

    /**
     * The swap works in place on the matchings field, while PoseEstimation gets the parameter;
     * both callers pass that same array. Example: 10, 20, 30, 40 becomes 30, 40, 10, 20.
     */
    private void doPoseEstimation(float[] matching) {
        if (swap) // Swap an image points which one is the first.
            for (int i = 0; i < matchings.length; i += 4) {
                float x1 = matchings[i];
                float y1 = matchings[i + 1];
                float x2 = matchings[i + 2];
                float y2 = matchings[i + 3];
                matchings[i] = x2;
                matchings[i + 1] = y2;
                matchings[i + 2] = x1;
                matchings[i + 3] = y1;
            }
        // Both camera matrices are passed as flat arrays taken from one-channel Mats.
        PoseEstimation poseEstimation = new PoseEstimation(DemoLocalPipeLineActivity.this, matching,
                MatToArray.getArrayFromMat1channel(cam1), MatToArray.getArrayFromMat1channel(cam2));
        poseEstimation.setFinishedListener(finishListener);
        poseEstimation.start();
    }

    private void doRectification(float[] matching) {
        // Only the right image is passed with the matchings; its result arrives as
        // TYPE_RECTIFICATION and is stored as the rectified image B.
        Rectification rectification = new Rectification(DemoLocalPipeLineActivity.this, rightImage, matching, dstPath);
        rectification.setFinishedListener(finishListener);
        rectification.start();
    }

    private void doPatchRectification(int patchId, Mat H1) {
        // The original patch is looked up by id in GlobalStorage and paired with the shared H1.
        PatchRectification patchRectification = new PatchRectification(DemoLocalPipeLineActivity.this, patchId, GlobalStorage
                .getPatches().get(patchId), H1, dstPath);
        patchRectification.setFinishedListener(finishListener);
        patchRectification.start();
    }

    private void doPatchFinder(int patchId) {
        Log.d(TAG, "doPatchFinder started");
        // Needs both this patch's rectified version and the rectified right image, so it runs only
        // after its patch rectification and the full-image rectification have both been stored.
        PatchFinder patchFinder = new PatchFinder(DemoLocalPipeLineActivity.this, patchId, GlobalStorage.getRectifiedPatches().get(
                patchId), GlobalStorage.getRectifiedB());
        patchFinder.setFinishedListener(finishListener);
        patchFinder.start();
    }

    private void doReconstruction(int patchId, Mat H, Mat P2) {
        // Combines the original patch, the homography found for it, both camera matrices and the
        // pose P2.
        Reconstruction reconstruction = new Reconstruction(DemoLocalPipeLineActivity.this, patchId, GlobalStorage.getPatches().get(
                patchId), H, cam1, cam2, P2);
        reconstruction.setFinishedListener(finishListener);
        reconstruction.start();
    }
}
