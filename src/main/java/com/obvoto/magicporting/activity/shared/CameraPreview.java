/*
 * Shows a live camera preview on a SurfaceView and configures the camera once the surface has a
 * size. When the surface changes, setCameraParameter picks the widest supported preview size and
 * prefers a picture size with the same aspect ratio. It shrinks the hosting layout by the leftover
 * height, passes that gap scaled to picture pixels to CameraData as a crop margin, then starts the
 * preview. After the first successful start, a background thread calls autoFocus every three
 * seconds until a tap, stopCamera or a finishing activity ends it; the volatile flags manualFocus
 * and stopCamera are the state shared with that thread. Configuration failures go through
 * cameraError, which offers to close or relaunch the hosting activity.
 */
package com.obvoto.magicporting.activity.shared;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback{

    private final String TAG = "CameraPreview";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Volatile because the touch handler writes these on the UI thread while autoFocusThread reads
     * them in its loop; manualFocus turning true ends that thread for good.
     */
    public volatile boolean manualFocus = false;
    public volatile boolean stopCamera = false;
    private Context mContext;
    /**
     * Only read before stopping a running preview in setCameraParameter.
     */
    private boolean isPreviewRunning = false;
    /**
     * Created at most once per view, on the first successful previewCamera call, so repeated
     * surface changes do not start extra focus loops.
     */
    private autoFocusThread focusThread = null;

    /**
     * Layout whose bottom margin absorbs the height difference between the surface and the scaled
     * preview; may be null, in which case no margin or crop is applied.
     */
    private RelativeLayout.LayoutParams frameParams;

    /**
     * The context is later cast to Activity for runOnUiThread, finish and setResult, so it must be
     * an Activity.
     */
    public CameraPreview(Context context, Camera Cam, RelativeLayout.LayoutParams Params) {
        super(context);
        mContext = context;
        mCamera = Cam;
        mHolder = getHolder();
        mHolder.addCallback(CameraPreview.this);
        manualFocus = false;
        stopCamera = false;
        // Push buffers is the surface type the legacy Camera API needs on older platform releases.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        frameParams = Params;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        setFocusable(true);
        setFocusableInTouchMode(true);

        try {

            // Nothing else happens here; the camera is configured later, once surfaceChanged
            // supplies the size.
            if(this.mCamera == null){
                isPreviewRunning = false;
            }

        } catch (Exception e) {
            Jug.Log(TAG, "Error setting camera preview: " + e.getMessage());
        }

    }

    /**
     * Stops the preview on the current camera and swaps in the given one, but does not restart the
     * preview; that happens on the next surfaceChanged.
     */
    public void refreshCamera(Camera camera) {
        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            Jug.Log(TAG, "getSurface null");
            return;
        }

        // stop preview before making changes
        try {
            // The old camera may already be released or stopped, so failure is only logged.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
            Jug.Log(TAG, "try mCamera.stopPreview error");
        }

        setCamera(camera);

    }

    /**
     * Runs on every surface size change and must finish with previewCamera; each early exit goes
     * through cameraError, which shows the error dialog.
     */
    private void setCameraParameter(SurfaceHolder holder, int format, int width, int height) {

        Map<String,String> mapCameraInfo = new HashMap<String, String>();
        Jug.Log(TAG, "format:" + format + " width:" + width + " height:" + height);

        mapCameraInfo.put("width",width+"");
        mapCameraInfo.put("height",height+"");

        if (isPreviewRunning) {
            Jug.Log(TAG, "stopPreview");
            mCamera.stopPreview();
        }
        Camera.Parameters parameters;
        // Checked before any camera access so a stop requested elsewhere reports an error instead
        // of touching the camera.
        if(stopCamera){
            cameraError("stopCamera is true");
            return;
        }

        try{
            parameters = this.mCamera.getParameters();
        }catch(Exception e){
            cameraError("setCameraParameter mCamera.getParameters failed");
            return;
        }

        //get preview size
        Camera.Size previewSize = null;
        // Keeps the size with the largest width, the first one winning a tie; e.g. 1280x720,
        // 1920x1080, 640x480 gives 1920x1080.
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
        float previewRatio;
        int temp_w = 0;
        String strList = "";
        for(Camera.Size size : previewSizeList){

            Jug.Log(TAG, "List previewSize.width:"+size.height+" previewSize.height:"+size.width);
            strList += "w"+size.height+" h"+size.width+",";

            if(temp_w < size.width){
                temp_w = size.width;
                Jug.Log(TAG, "set previewSize.width:"+size.height+" previewSize.height:"+size.width);
                previewSize = size;
            }
        }
        mapCameraInfo.put("list previewSize",strList);

        // Fixed auto mode is what the one-shot autoFocus calls from the thread and from touches
        // rely on.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mapCameraInfo.put("set previewSize","w"+previewSize.height+" h"+previewSize.width);

        //assign variable
        parameters.setPreviewSize(previewSize.width,
                previewSize.height);

        previewRatio = (float) (previewSize.width*1.0 / previewSize.height);

        int margin = 0;
        // The display is rotated by 90 degrees, so the preview's long side runs along the surface
        // height; a 1920x1080 preview (ratio 1.777...) on a surface 1080 wide needs 1920 pixels of
        // height.
        int previewHeight = Math.round(previewRatio * width);

        // A zero height leaves the margin at zero; otherwise, e.g. a 2000-high surface with
        // previewHeight 1920 gives a margin of 80.
        if(height != 0){
            margin = height - previewHeight;
        }

        Jug.Log(TAG, "assign previewSize.width:" + previewSize.height + " previewSize.height:" + previewSize.width + " previewRatio:" + previewRatio + " margin" + margin);

        //get Camera Images Parameter
        Camera.Size photoSize = null;
        List<Camera.Size> psList = parameters.getSupportedPictureSizes();
        float photoRatio = 0;
        Camera.Size size1 = null;
        Camera.Size size2 = null;
        Camera.Size size3 = null;
        Camera.Size size4 = null;
        int temp_1 = 0,temp_2 = 0,temp_3 = 0,temp_4 = 0;

        strList = "";
        for(Camera.Size size : psList){

            photoRatio = (float) (size.width*1.0 / size.height);

            strList += "w"+size.width+" h"+size.height+",";

            Jug.Log(TAG, "List photoSize size.width:" + size.width + " size.height:" + size.height + " photoRatio:" + Math.floor(photoRatio * 100) + " previewRatio:" + Math.floor(previewRatio * 100));

            // Ratios are compared after truncating to two decimals, so 1920x1080 and 3840x2160
            // both give 177 and match a 16:9 preview, while 4:3 gives 133.
            if(Math.floor(photoRatio * 100) == Math.floor(previewRatio * 100)){
                Jug.Log(TAG, "camera ratio found");
                // temp_1 still holds the tallest height seen before this size, so size2 is the
                // tallest matching size that some earlier listed size exceeds; e.g. after
                // 4000x3000, a matching 3840x2160 becomes size2.
                if(temp_1 > size.height && temp_2 < size.height){
                    Jug.Log(TAG, "Set Size 2");
                    size2 = size;
                    temp_2 = size.height;
                }

                // Same width window as size4 but limited to the preview ratio; a matching
                // 1920x1080 lands here, while 3840x2160 is too wide.
                if(temp_3 < size.height && (size.width < 3000 && size.width > 1500)){
                    Jug.Log(TAG, "Set Size 3");
                    size3 = size;
                    temp_3 = size.height;
                }

            }

            // Tallest size of any ratio, the last fallback.
            if(temp_1 < size.height){
                Jug.Log(TAG, "Set Size 1");
                size1 = size;
                temp_1 = size.height;
            }

            if(temp_4 < size.height && (size.width < 3000 && size.width > 1500)){
                Jug.Log(TAG, "Set Size 4");
                size4 = size;
                temp_4 = size.height;
            }

        }
        mapCameraInfo.put("list photoSize",strList);

        // Preference order is size3, size2, size4, size1; for 4000x3000, 3840x2160, 1920x1080 with
        // a 16:9 preview the result is 1920x1080 from size3.
        if(size3 != null){

            photoSize = size3;
            Jug.Log(TAG, "set photoSize3 size.width:" + photoSize.width + " size.height" + photoSize.height);
            mapCameraInfo.put("photoSize3","w"+size3.width+" h"+size3.height);

        }
        else if(size2 != null){

            photoSize = size2;
            Jug.Log(TAG, "set photoSize2 size.width:" + photoSize.width + " size.height" + photoSize.height);
            mapCameraInfo.put("photoSize2","w"+size2.width+" h"+size2.height);

        }else if(size4 != null){

            photoSize = size4;
            Jug.Log(TAG, "set photoSize4 size.width:" + photoSize.width + " size.height" + photoSize.height);
            mapCameraInfo.put("photoSize4","w"+size4.width+" h"+size4.height);

        }else if(size1 != null){

            photoSize = size1;
            Jug.Log(TAG, "set photoSize1 size.width:" + photoSize.width + " size.height" + photoSize.height);
            mapCameraInfo.put("photoSize1","w"+size1.width+" h"+size1.height);

        }
        mapCameraInfo.put("set photoSize","w"+photoSize.width+" h"+photoSize.height);

        Jug.httpLogging(40,"Camera",mapCameraInfo);

        if(photoSize != null){

            Jug.Log(TAG, "photoSize.width:" + photoSize.width + " photoSize.height:" + photoSize.height + " photoRatio" + photoRatio);
            parameters.setPictureSize(photoSize.width,
                    photoSize.height);

            if(frameParams != null){

                Jug.Log(TAG, "previewLayout.width:" + width + " previewLayout.height:" + previewHeight + " previewRatio:" + previewRatio + " margin:" + margin);

                // With no margin the preview already fills the surface, so the crop margin and
                // layout stay unchanged.
                if(margin != 0){
                    // Scales the preview margin to picture pixels for cropping, using the ratio
                    // of the heights, e.g. 2160 / 1080 = 2, so a margin of 80 becomes
                    // 160.
                    int outMargin = (int)Math.round((photoSize.height * 1.0 / previewSize.height) * margin);

                    CameraData.setCropMargin(outMargin);
                    final int finalMargin = margin;
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            frameParams.setMargins(0, 0, 0, finalMargin);
                        }
                    });

                }

            }

            mCamera.setParameters(parameters);

            // Portrait display; the size maths above assume this rotation, with preview width
            // along the surface height.
            mCamera.setDisplayOrientation(90);

            previewCamera();

        }else{
            cameraError("photoSize is null");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setCameraParameter(holder, format, width, height);
    }

    /**
     * Attaching the holder must come before startPreview; any failure is only logged, leaving the
     * preview blank with no dialog.
     */
    private void previewCamera() {
        try {

            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

            Jug.Log(TAG, "mCamera start preview");

            if(focusThread == null){
                focusThread = new autoFocusThread();
                focusThread.start();
            }

        } catch (Exception e) {
            Jug.Log(TAG, "Cannot start preview");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press starts a focus; the method returns true, so the view consumes every touch
        // event.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(!stopCamera){
                Jug.Log(TAG, "focusing now");
                // Once set, this is never cleared here, so the first tap permanently ends the
                // periodic autofocus loop.
                manualFocus = true;
                try{
                    mCamera.autoFocus(null);
                }catch (Exception e){
                    Jug.Log(TAG, "onTouchEvent autoFocus Failed");
                }

            }
        }

        return true;
    }

    private void setCamera(Camera camera) {
        this.mCamera = camera;
    }

    /**
     * Polls its exit conditions once per cycle and otherwise requests autofocus every three
     * seconds after an initial three-second wait.
     */
    class autoFocusThread extends Thread{
        public void run(){

            Jug.Log(TAG, "autoFocusThread start");

            try {
                sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            while(true){

                synchronized (this) {
                    // The context is cast to Activity, so a finishing activity ends the loop even
                    // when neither flag was set.
                    if(manualFocus == true || stopCamera == true || mContext == null || ((Activity) mContext).isFinishing()){
                        Jug.Log(TAG, "manualFocus or stopCamera stop autoFocusThread");
                        return;
                    }
                }

                try{
                    // Flags are checked again because they can change between the exit check and
                    // this call; exceptions from autoFocus are printed and the loop continues.
                    if(mCamera != null && manualFocus == false && !stopCamera){
                        Jug.Log(TAG, "focusing thread");
                        mCamera.autoFocus(null);
                    }
                    sleep(3000);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Logs the reason and shows a cancelable dialog on the UI thread, so it may be called from any
     * thread.
     */
    public void cameraError(String reason){
        Jug.httpLogging(41,"Camera Failed",reason);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        mContext);
                // set title
                alertDialogBuilder.setTitle(getResources().getString(R.string.alert_camera_error_title));

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.alert_camera_error_message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.alert_camera_error_close_button,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, close
                                // current activity
                                // save the returned values
                                Intent returnIntent = new Intent();
                                // The caller of this activity receives RESULT_OK with result
                                // BackPress, the same outcome as a back press.
                                returnIntent.putExtra("result", "BackPress");
                                ((Activity) mContext).setResult(
                                        Activity.RESULT_OK, returnIntent);
                                ((Activity) mContext).finish();
                                ((Activity) mContext)
                                        .overridePendingTransition(
                                                R.anim.pull_in_left,
                                                R.anim.push_out_right);

                            }
                        })
                        .setNegativeButton(R.string.alert_camera_error_try_button,new DialogInterface.OnClickListener() {
                            // Relaunches the same screen by finishing the activity and starting it
                            // again with its original intent.
                            public void onClick(DialogInterface dialog,int id) {
                                ((Activity) mContext).finish();
                                mContext.startActivity(((Activity) mContext).getIntent());
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }
        });
    }
}
