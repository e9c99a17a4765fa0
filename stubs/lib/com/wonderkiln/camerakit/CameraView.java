// Stand-in for the CameraKit library (com.wonderkiln:camerakit), which no registry serves. A camera is
// a device, so this view has no lens: it keeps the settings it is given, and once started each
// captureImage() hands the listener a JPEG of a plain grey picture.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CameraView extends View {

    private static final int PICTURE_COLOR = Color.DKGRAY;

    private CameraListener cameraListener;
    private boolean started;
    private int facing = CameraKit.Constants.FACING_BACK;
    private int flash = CameraKit.Constants.FLASH_OFF;
    private int focus;
    private float zoom = 1;
    private int jpegQuality = 100;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(PICTURE_COLOR);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * Facing, flash, focus and zoom are only kept here and change neither the view nor the
     * picture; the library applies them to the camera.
     */
    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void start() {
        started = true;
        if (cameraListener != null) {
            cameraListener.onCameraOpened();
        }
    }

    public void captureImage() {
        if (!started || cameraListener == null) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpeg);
        picture.recycle();
        cameraListener.onPictureTaken(jpeg.toByteArray());
    }
}
