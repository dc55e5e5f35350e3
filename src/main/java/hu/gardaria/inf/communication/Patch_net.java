/*
 * Carries one patch between peers: its bitmap, its ROI, an id and a finished flag.
 */
package hu.gardaria.inf.communication;

import android.graphics.Bitmap;

public class Patch_net {
    public Bitmap b;
    public int[] roi;
    public boolean isFinished;
    public int id;

    public Patch_net(Bitmap bitmap, int[] roi, boolean isFinished, int id) {
        this.b = bitmap;
        this.roi = roi;
        this.isFinished = isFinished;
        this.id = id;
    }
}
