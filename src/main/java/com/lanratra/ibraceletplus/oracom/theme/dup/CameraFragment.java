/*
 * Drives one android.hardware.Camera through the fragment lifecycle: onResume opens the camera at
 * mCameraId, and onPause releases it after stopping any recording. The preview starts only when
 * the camera is open and the surface exists. Whichever of openCamera and surfaceCreated runs
 * second starts it, using mHasSurface and mCamera to tell. mRecorder is non-null while a video is
 * being recorded, and photo capture and camera switching are refused during that time. The
 * parameter actions (flash, focus, exposure, lock, picture size) change Camera.Parameters on the
 * open camera and do nothing without one. Gallery, share and trash act on the newest .jpg in mDir.
 */
package com.lanratra.ibraceletplus.oracom.theme.dup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanratra.ibraceletplus.oracom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Remote camera screen on android.hardware.Camera: a preview, and the actions the host
 * activity forwards from the layout's buttons and from the band's shutter key.
 * Pictures and videos go to Pictures/oracom.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = "CameraFragment";
    private final File mDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "oracom");
    private SurfaceHolder mHolder;
    /**
     * Set and cleared only by the SurfaceHolder callbacks, so openCamera knows whether it can
     * start the preview at once or must wait for surfaceCreated.
     */
    private boolean mHasSurface;
    private Camera mCamera;
    /**
     * Index passed to Camera.open, starting at 0 and advanced only by clickedSwitchCamera.
     */
    private int mCameraId;
    /**
     * Non-null only between the start of clickedSwitchVideo and stopRecording (or a failed
     * prepare), and used throughout as the "recording" flag.
     */
    private MediaRecorder mRecorder;

    public CameraFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        // Registering this fragment as the holder's callback is what drives mHasSurface and starts
        // the preview once the surface is ready.
        mHolder = ((SurfaceView) v.findViewById(R.id.camera_preview)).getHolder();
        mHolder.addCallback(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    // also runs when the fragment is replaced
    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // Returns early if a camera is already held, so repeated resumes don't open it twice; with
        // no cameras at all nothing is opened and every action below sees mCamera null.
        if (mCamera != null || Camera.getNumberOfCameras() == 0)
            return;
        try {
            // Camera.open throws RuntimeException when the camera is busy or unavailable; mCamera
            // then stays null and the fragment simply has no preview.
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + mCameraId + " failed: " + e.getMessage());
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        // the screen is held in portrait
        mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation);
        Camera.Parameters p = mCamera.getParameters();
        // Rotation for saved JPEGs uses the sensor orientation unchanged, which matches the
        // portrait-only screen.
        p.setRotation(info.orientation);
        mCamera.setParameters(p);
        if (mHasSurface)
            startPreview();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "start preview failed: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        // The recorder holds the unlocked camera, so it is stopped and the camera relocked before
        // the camera is released.
        if (mRecorder != null)
            stopRecording();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        // The preview must not keep drawing into a surface that is going away; the camera itself
        // stays open until onPause.
        if (mCamera != null)
            mCamera.stopPreview();
    }

    public void takePicture() {
        // Capturing a still while MediaRecorder owns the camera is refused.
        if (mCamera == null || mRecorder != null)
            return;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // mkdirs is a no-op when the folder already exists, so calling it on each capture
                // is harmless.
                mDir.mkdirs();
                File f = new File(mDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(f);
                    out.write(data);
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "save picture failed: " + e.getMessage());
                }
                // The camera stops its preview after taking a picture, so it is restarted here.
                // The null check covers a camera released by onPause before this callback ran.
                if (mCamera != null)
                    mCamera.startPreview();
            }
        });
    }

    // the newest picture in the folder, or null
    private File lastPicture() {
        File last = null;
        File[] files = mDir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(".jpg") && (last == null || f.getName().compareTo(last.getName()) > 0))
                    last = f;
        return last;
    }

    public void clickedGallery(View v) {
        File f = lastPicture();
        if (f != null)
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/jpeg"));
    }

    public void clickedShare(View v) {
        File f = lastPicture();
        if (f != null) {
            Intent i = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            startActivity(Intent.createChooser(i, getString(R.string.camera_share)));
        }
    }

    /**
     * Each tap deletes the current newest picture, so the next tap reaches the one before it.
     */
    public void clickedTrash(View v) {
        File f = lastPicture();
        if (f != null)
            f.delete();
    }

    public void clickedSwitchCamera(View v) {
        if (mRecorder != null)
            return;
        releaseCamera();
        // Wraps round the available cameras: with 2 cameras, id 1 becomes (1 + 1) % 2 = 0. With
        // none, Math.max keeps the divisor at 1, so the id stays 0 and no division by zero
        // happens.
        mCameraId = (mCameraId + 1) % Math.max(1, Camera.getNumberOfCameras());
        openCamera();
    }

    public void clickedSwitchVideo(View v) {
        // The same button both starts and stops a recording.
        if (mRecorder != null) {
            stopRecording();
            return;
        }
        if (mCamera == null)
            return;
        // The camera must be unlocked before MediaRecorder.setCamera can use it; the failure path
        // and stopRecording lock it again.
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // MediaRecorder needs its sources set before setProfile, which fixes the output format and
        // encoders, and all of these before prepare.
        mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
        mDir.mkdirs();
        mRecorder.setOutputFile(new File(mDir, "VID_" + System.currentTimeMillis() + ".mp4").getPath());
        mRecorder.setPreviewDisplay(mHolder.getSurface());
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        mRecorder.setOrientationHint(info.orientation);
        try {
            mRecorder.prepare();
            mRecorder.start();
            Toast.makeText(getActivity(), R.string.camera_recording, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "start recording failed: " + e.getMessage());
            // On failure the recorder is dropped and the camera relocked, so the fragment returns
            // to plain preview as if recording never began.
            mRecorder.release();
            mRecorder = null;
            mCamera.lock();
        }
    }

    private void stopRecording() {
        try {
            // stop throws RuntimeException when no valid data was recorded, for example when it is
            // called right after start; this is logged and cleanup still runs.
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop recording failed: " + e.getMessage());
        }
        mRecorder.release();
        mRecorder = null;
        mCamera.lock();
    }

    private static String next(List<String> values, String cur) {
        // Cycles to the value after cur, wrapping at the end. If cur is not in the list, indexOf
        // gives -1 and the first value is chosen; with values [off, on, auto] and cur auto, the
        // index is (2 + 1) % 3 = 0, so the result is off.
        return values.get((values.indexOf(cur) + 1) % values.size());
    }

    // sets the parameters and shows the new value
    private void apply(Camera.Parameters p, String shown) {
        mCamera.setParameters(p);
        Toast.makeText(getActivity(), shown, Toast.LENGTH_SHORT).show();
    }

    public void clickedFlash(View v) {
        if (mCamera == null)
            return;
        Camera.Parameters p = mCamera.getParameters();
        // Cameras without a flash report null here, and the button then does nothing.
        if (p.getSupportedFlashModes() != null) {
            p.setFlashMode(next(p.getSupportedFlashModes(), p.getFlashMode()));
            apply(p, p.getFlashMode());
        }
    }

    public void clickedFocusMode(View v) {
        if (mCamera == null)
            return;
        Camera.Parameters p = mCamera.getParameters();
        p.setFocusMode(next(p.getSupportedFocusModes(), p.getFocusMode()));
        apply(p, p.getFocusMode());
    }

    public void clickedExposure(View v) {
        if (mCamera == null)
            return;
        Camera.Parameters p = mCamera.getParameters();
        // Steps the compensation index up by one and wraps to the minimum past the maximum. With
        // min -2, max 2 and step 0.5, index 2 becomes 3, which exceeds 2, so it is set to -2 and
        // the toast shows -1.0.
        int ev = p.getExposureCompensation() + 1;
        p.setExposureCompensation(ev > p.getMaxExposureCompensation() ? p.getMinExposureCompensation() : ev);
        apply(p, String.valueOf(p.getExposureCompensation() * p.getExposureCompensationStep()));
    }

    public void clickedExposureLock(View v) {
        if (mCamera == null)
            return;
        Camera.Parameters p = mCamera.getParameters();
        if (p.isAutoExposureLockSupported()) {
            p.setAutoExposureLock(!p.getAutoExposureLock());
            apply(p, getString(p.getAutoExposureLock() ? R.string.camera_locked : R.string.camera_unlocked));
        }
    }

    public void clickedSettings(View v) {
        if (mCamera == null)
            return;
        // The list is read once, when the dialog opens, and the chosen index is applied to
        // whichever camera is open at click time.
        final List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        String[] items = new String[sizes.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = sizes.get(i).width + "x" + sizes.get(i).height;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.camera_picture_size)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The camera may have been released by onPause while the dialog was
                        // showing.
                        if (mCamera != null) {
                            Camera.Parameters p = mCamera.getParameters();
                            p.setPictureSize(sizes.get(which).width, sizes.get(which).height);
                            mCamera.setParameters(p);
                        }
                    }
                }).show();
    }
}
