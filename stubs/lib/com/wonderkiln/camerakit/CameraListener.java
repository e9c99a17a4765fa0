// Stand-in for the CameraKit library (com.wonderkiln:camerakit), which no registry serves: what a
// CameraView reports; each callback does nothing unless overridden.
package com.wonderkiln.camerakit;

public abstract class CameraListener {

    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }
}
