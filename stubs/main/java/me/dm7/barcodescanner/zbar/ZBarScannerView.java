// Stand-in for the ZBar scanner library's camera view: a plain FrameLayout; deliver() plays the
// part of the camera and decoder, handing a scanned text to the result handler.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<>(formats);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /**
     * A barcode in front of the camera: while the camera runs and the format is one of those set
     * (all formats when none were set), the decoded result is posted to the handler on the main
     * thread. Returns false when the code would not be read.
     */
    public boolean deliver(String contents, BarcodeFormat format) {
        if (!cameraStarted || (formats != null && !formats.contains(format))) {
            return false;
        }
        final Result result = new Result(contents, format);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraStarted && resultHandler != null) {
                    resultHandler.handleResult(result);
                }
            }
        });
        return true;
    }
}
