/*
 * Exposes a native processing library to Java. The static initializer loads the library once, when
 * the class is first used. Each public method passes its path strings to a matching native method
 * and returns that method's int unchanged.
 */
package com.ralvilin.lk.locim2cam3;

public class NativeProcessor {

    static {
        // A load failure is only printed, so the class still loads, but a later native call would
        // throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("locproc");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("--Library liblocproc not found (loadLibrary)");
            System.err.println(e.getMessage());
        }
    }

    @Override //Object
    protected void finalize() { /* nothing */ }

    public int TestlocPicProc(String path)
    {
    	// The native test entry always receives 0 for dofastsift here.
    	int dofastsift = 0;
    	return nTestlocPicProc(path, dofastsift);
    }

    public int locPicProcSensorsToPreliminaryGroups(String path) 
    {
    	return nlocPicProcSensorsToPreliminaryGroups(path);
    }

    public int locPicProcImagesToFilteredSiftData(String path)
    {
    	return nlocPicProcImagesToFilteredSiftData(path);
    }

    public int locPicProcGroupsAndDataToFinalGroups(String path, String path2)
    {
		return nlocPicProcGroupsAndDataToFinalGroups(path, path2);
    }
    
    /**
     * Adding thisnode selects the separately named native variant ending in 2.
     */
    public int locPicProcGroupsAndDataToFinalGroups(String thisnode, String path, String path2)
    {
		return nlocPicProcGroupsAndDataToFinalGroups2(thisnode, path, path2);
    }
    
    public native int nTestlocPicProc(String imagefiles, int dofastsift);
    public native int nlocPicProcSensorsToPreliminaryGroups(String sensorfiles);
    public native int nlocPicProcImagesToFilteredSiftData(String imagefiles);
    public native int nlocPicProcGroupsAndDataToFinalGroups(String imagefiles, String sensorfiles); 
    public native int nlocPicProcGroupsAndDataToFinalGroups2(String thisnode, String imagefiles, String sensorfiles); 
}
