// Stand-in for the CameraKit library (com.wonderkiln:camerakit), which no registry serves: the
// facing and flash values CameraView takes.
package com.wonderkiln.camerakit;

public class CameraKit {

    public static class Constants {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;

        public static final int FLASH_OFF = 0;
        public static final int FLASH_ON = 1;
    }
}
