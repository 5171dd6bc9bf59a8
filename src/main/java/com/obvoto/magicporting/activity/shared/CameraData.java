/*
 * Turns one raw camera JPEG into a single stored photo and hands it out as upload bytes.
 * setCapturePhoto decodes the bytes and crops a centered window. The window's size depends on the
 * capture's aspect ratio and on the margin last passed to setCropMargin. It then caps the longer
 * side at 2048 pixels, rotates the result by 90 degrees and keeps it in the shared static
 * completePhoto. getUploadPhoto encodes that bitmap as JPEG and can also save a copy to external
 * storage. isCapturePhoto reports whether a photo is held, and clearData recycles it. Each
 * intermediate bitmap is recycled as soon as a new one replaces it.
 */
package com.obvoto.magicporting.activity.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileUser;
import com.obvoto.magicporting.manager.Jug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraData {
    private static final String TAG = "CameraData";
    /**
     * Result of the last setCapturePhoto; null before the first capture and again after clearData.
     */
    private static Bitmap completePhoto = null;
    /**
     * Set by setCropMargin and kept for every later capture until it is set again.
     */
    private static int cropMarginBottom = 0;
    /**
     * Recomputed on every capture: it equals the bottom margin for narrow captures and is 0
     * otherwise.
     */
    private static int cropMarginTop = 0;
    public static int faceRetry = 0;
    private static  int MAX_PHOTO_SIZE = 2048;
    /**
     * These values are rewritten on every capture. The crop removes CROP_HEIGHT percent of the raw
     * height and CROP_WIDTH percent of the raw width, half from each side.
     */
    private static  int CROP_HEIGHT = 8;
    private static  int CROP_WIDTH = 60;
    public CameraData() {
    }

    public static Bitmap getCompletePhoto() {
        return completePhoto;
    }
    public static void setCropMargin(int margin) {
        Jug.Log(TAG, "setCropMargin:" + margin);
        cropMarginBottom = margin;
    }

    /**
     * Decodes, crops, scales and rotates the capture into completePhoto. Every path that reaches
     * the end returns true.
     */
    public static boolean setCapturePhoto(byte[] data, String menu) {
        Bitmap capturePhoto;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = true;
        // RGB_565 stores two bytes per pixel, half of ARGB_8888, which keeps large captures
        // smaller in memory. Dithering softens the lower color depth.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        capturePhoto = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        boolean do_crop = true;
        boolean do_resize = true;
        int Height, Width;

        // The division is done in integers before the float conversion, so 4000x3000 gives 133 and
        // 1920x1080 gives 177.
        float previewRatio = capturePhoto.getWidth() * 100 / capturePhoto.getHeight();
        Jug.httpLogging(43, "Camera info", "1 capturePhoto.getHeight:" + capturePhoto.getHeight() + " capturePhoto.getWidth:" + capturePhoto.getWidth() + " previewRatio:" + previewRatio);
        Jug.Log(TAG, "capturePhoto.getHeight:" + capturePhoto.getHeight() + "capturePhoto.getWidth:" + capturePhoto.getWidth() + " previewRatio:" + previewRatio);
        // Narrower captures such as 4:3 get a smaller crop and a top margin equal to the bottom
        // one. Wider captures get the default crop and no top margin.
        if (previewRatio < 160.0f) {
            Jug.Log(TAG, " < 160 :" + previewRatio);
            cropMarginTop = cropMarginBottom;
            CROP_WIDTH = 50;
            CROP_HEIGHT = 5;
        } else {
            cropMarginTop = 0;
            CROP_WIDTH = 60;
            CROP_HEIGHT = 8;
        }

        Bitmap cropPhoto;
        if (do_crop) {
            // Offsets and sizes are named for the photo after the 90 degree rotation
            Jug.Log(TAG, "CROP_WIDTH:" + (CROP_HEIGHT / 200.0) + "photoRotated.getWidth:" + capturePhoto.getHeight() * (CROP_HEIGHT / 200.0));
            // Example for 4000x3000 with no margin: the narrow branch sets 5 and 50, so offsetX =
            // 3000*0.025 = 75 and offsetY = 4000*0.25 = 1000.
            int offsetX = (int) Math.round(capturePhoto.getHeight() * (CROP_HEIGHT / 200.0));
            int offsetY = (int) Math.round(capturePhoto.getWidth() * (CROP_WIDTH / 200.0));
            offsetY = offsetY + cropMarginTop;
            Jug.Log(TAG, "offsetY:" + offsetY + " offsetX:" + offsetX);
            int newWidth = Math.round(capturePhoto.getHeight() - offsetX * 2);
            // The window starts at offsetY, which already includes the top margin, and ends the
            // bottom margin past the unmargined end. With equal margins it keeps its size and
            // shifts by the margin. In the example, newWidth = 3000-150 = 2850 and newHeight =
            // 4000-2000 = 2000.
            int newHeight = Math.round(capturePhoto.getWidth() - offsetY * 2 + cropMarginBottom+cropMarginTop);

            Jug.Log(TAG, "newHeight:" + newHeight + " newWidth:" + newWidth+" cropMarginBottom:" + cropMarginBottom);
            Jug.httpLogging(43, "Camera info", "2 cropPhoto:" + "newHeight:" + newHeight + " newWidth:" + newWidth+" cropMarginBottom:" + cropMarginBottom+" offsetX:" + offsetX + " offsetY:" + offsetY);
            // When either side would fall below 600 pixels, no crop is made and the whole capture
            // is kept.
            if ((newHeight < 600) || (newWidth < 600)) {
                cropPhoto = capturePhoto;
            } else {

                // The x/y and width/height arguments are passed swapped against their names,
                // because the names describe the rotated photo. The example gives a 2000-wide,
                // 2850-tall bitmap starting at x=1000, y=75.
                cropPhoto = Bitmap.createBitmap(capturePhoto, offsetY, offsetX, newHeight, newWidth);
                Jug.Log(TAG, "cropPhoto:" + cropPhoto.getWidth());
                // The source is recycled only in this branch, where a new bitmap has replaced it.
                capturePhoto.recycle();
            }
        } else {
            cropPhoto = capturePhoto;
        }


        // The longer side is capped at 2048 and the other side scaled by integer math. In the
        // example, height 2850 gives Height=2048 and Width=2000*2048/2850=1437.
        if ((cropPhoto.getHeight() >= cropPhoto.getWidth()) && (cropPhoto.getHeight() > MAX_PHOTO_SIZE)) {
            Height = MAX_PHOTO_SIZE;
            Width = (cropPhoto.getWidth() * MAX_PHOTO_SIZE) / cropPhoto.getHeight();
        } else if ((cropPhoto.getWidth() >= cropPhoto.getHeight()) && (cropPhoto.getWidth() > MAX_PHOTO_SIZE)) {
            Width = MAX_PHOTO_SIZE;
            Height = (cropPhoto.getHeight() * MAX_PHOTO_SIZE) / cropPhoto.getWidth();
        } else {
            Height = cropPhoto.getHeight();
            Width = cropPhoto.getWidth();
            do_resize = false;
        }

        Jug.Log(TAG, "scaledPhoto Height:" + Height);
        Jug.Log(TAG, "scaledPhoto Width:" + Width);
        Jug.httpLogging(43, "Camera info", "3 scaledPhoto:" + "scaledPhoto Height:" + Height + " scaledPhoto Width:" + Width);

        Bitmap scaledPhoto;
        if (do_resize) {
            scaledPhoto = Bitmap.createScaledBitmap(cropPhoto, Width, Height, true);
            // Only a resized bitmap is a new object, so cropPhoto is recycled only here.
            cropPhoto.recycle();
        } else {
            scaledPhoto = cropPhoto;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Jug.Log(TAG, "rotate getHeight:" + scaledPhoto.getHeight() + "getWidth:" + scaledPhoto.getWidth());
        // The rotation swaps width and height, so the example is stored as 2048x1437.
        completePhoto = Bitmap.createBitmap(scaledPhoto, 0, 0, scaledPhoto.getWidth(), scaledPhoto.getHeight(), matrix, true);
        scaledPhoto.recycle();

        return true;
    }
    public static void clearData() {
        if(completePhoto!=null) {
            completePhoto.recycle();
            completePhoto = null;
        }

    }

    /**
     * Grows the size one step at a time from 1 and returns the first size at which the text is at
     * least maxWidth wide. That is one step above the largest size that fits.
     */
    private static int determineMaxTextSize(String str, int maxWidth) {
        int size = 0;
        Paint paint = new Paint();
        do {
            paint.setTextSize(++size);
        } while(paint.measureText(str) < maxWidth);
        return size;
    }
    /**
     * Copies src into a new bitmap of the same config and draws the watermark centered over it.
     * src is recycled, so the caller must use only the returned bitmap.
     */
    private static Bitmap addText(Bitmap src, String watermark) {
        Typeface fontDtacTogether = Typeface.createFromAsset(Jug.getCurrentContext().getAssets(), "fonts/dtacTogether.ttf");
        int myColor = Jug.getCurrentContext().getResources().getColor(R.color.dtac_pink);

        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        int textsize = determineMaxTextSize(watermark,w);
        Jug.Log(TAG, "addText textsize" +textsize);

        Paint paint = new Paint();
        paint.setColor(myColor);
        paint.setTextSize(textsize);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(fontDtacTogether);
        paint.setUnderlineText(false);
        // Baseline is 120 pixels from the top and horizontally centered because of Align.CENTER.
        canvas.drawText(watermark, w/2, 120, paint);

        Paint paintStk = new Paint();
        paintStk.setColor(Color.WHITE);
        paintStk.setStyle(Paint.Style.STROKE);
        paintStk.setStrokeWidth(2);
        paintStk.setTextAlign(Paint.Align.CENTER);
        paintStk.setTextSize(textsize);
        paintStk.setAntiAlias(true);
        paintStk.setTypeface(fontDtacTogether);
        paintStk.setUnderlineText(false);
        // The white 2-pixel outline is drawn after the pink fill, so it sits on top of it.
        canvas.drawText(watermark, w/2, 120, paintStk);

        src.recycle();
        return result;
    }

    /**
     * Draws three consent lines near the bottom edge of a copy of src and recycles src. The "mnp"
     * menu swaps in its own wording.
     */
    private static Bitmap addConsent(Bitmap src, String menu) {
        String consentText1 = Jug.getString(R.string.layout_activity_camera_review_consent_wording_1);
        String consentText2 = Jug.getString(R.string.layout_activity_camera_review_consent_wording_2);
        String consentText3 = Jug.getString(R.string.layout_activity_camera_review_consent_wording_3);

        if(menu.contentEquals("mnp")) {
            consentText1 = Jug.getString(R.string.layout_activity_camera_review_mnp_consent_wording_1);
            consentText2 = Jug.getString(R.string.layout_activity_camera_review_mnp_consent_wording_2);
            consentText3 = Jug.getString(R.string.layout_activity_camera_review_mnp_consent_wording_3);
        }
        Typeface fontDtacTogether;
        int increaseSize = 0;
        // Thai uses one font and 2 pixels smaller; any other language uses the bold font and 2
        // pixels larger.
        if(ProfileUser.Device.LANGUAGE.contentEquals("th")) {
            fontDtacTogether = Typeface.createFromAsset(Jug.getCurrentContext().getAssets(), "fonts/dtacTogether.ttf");
            increaseSize = -2;
        }
        else {
            fontDtacTogether = Typeface.createFromAsset(Jug.getCurrentContext().getAssets(), "fonts/dtacBold.ttf");
            increaseSize = 2;
        }
        int myColor = Jug.getCurrentContext().getResources().getColor(R.color.dtac_pink);


        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        // The size is fitted to the second line only, then adjusted by language and capped at 40.
        int textsize = determineMaxTextSize(consentText2,w);
        Jug.Log(TAG, "addConsent textsize" +textsize);
        textsize = textsize + increaseSize;
        if(textsize > 40) textsize = 40;

        Paint paintStk = new Paint();
        paintStk.setColor(Color.WHITE);
        paintStk.setStyle(Paint.Style.STROKE);
        paintStk.setStrokeWidth(2);
        paintStk.setTextAlign(Paint.Align.CENTER);
        paintStk.setTextSize(textsize);
        paintStk.setAntiAlias(true);
        paintStk.setTypeface(fontDtacTogether);
        paintStk.setUnderlineText(false);
        // The outline is drawn first here, so the pink fill covers its inner half. Baselines sit
        // 150, 100 and 50 pixels above the bottom.
        canvas.drawText(consentText1, w/2, h-150, paintStk);
        canvas.drawText(consentText2, w/2, h-100, paintStk);
        canvas.drawText(consentText3, w/2, h-50, paintStk);


        Paint paint = new Paint();
        paint.setColor(myColor);
        paint.setTextSize(textsize);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(fontDtacTogether);
        paint.setUnderlineText(false);
        canvas.drawText(consentText1, w/2, h-150, paint);
        canvas.drawText(consentText2, w/2, h-100, paint);
        canvas.drawText(consentText3, w/2, h-50, paint);

        src.recycle();
        return result;
    }

    /**
     * completePhoto must be set, by setCapturePhoto and with no clearData since. The returned JPEG
     * bytes do not depend on whether the disk copy succeeds.
     */
    public static byte[] getUploadPhoto(String consentFileName) {
        Jug.Log(TAG, "getUploadPhoto");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        completePhoto.compress(Bitmap.CompressFormat.JPEG, 70, stream);// quality 70%
        byte[] bitmapdata = stream.toByteArray();

        // The saved file is named by the caller and placed in a MagicPorting folder on external
        // storage. mkdirs and createNewFile results are not checked.
        if(Jug.saveConsentPhoto) {
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/MagicPorting");
                dir.mkdirs();
                File f = new File(dir, consentFileName);
                f.createNewFile();

                FileOutputStream fos = new FileOutputStream(f);
                try {
                    Jug.Log(TAG, "FileOutputStream");
                    fos.write(bitmapdata);
                    fos.flush();
                } finally {
                    // The stream is closed even when the write fails.
                    fos.close();
                }
                Jug.Log(TAG, "write");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  bitmapdata;
    }
    public static boolean isCapturePhoto() {
        boolean isCapturePhoto;
        if(completePhoto!=null)
            isCapturePhoto = true;
        else
            isCapturePhoto = false;

        return  isCapturePhoto;
    }
}
