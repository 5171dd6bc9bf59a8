/*
 * Builds a filled-in form image. The constructor decodes a form background and a check-mark image
 * from the app assets, copies the form onto a new bitmap, and keeps a Canvas on that bitmap. The
 * public add methods draw text and check marks onto that canvas at fixed pixel positions, so they
 * must run after construction and before the result is read. generateConsentDTNForm calls a fixed
 * sequence of them and returns the bitmap. The getters return the same bitmap unchanged, as JPEG
 * bytes or as Base64 text. All drawing goes through the one shared canvas, font and colour.
 */
package com.obvoto.magicporting.activity.shared;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.manager.Jug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConsentForm {
    private final String TAG = "ConsentForm";
    private Context mContext;
    private Bitmap mBitMapCheck;
    private Bitmap mResult;
    private Typeface fontDtacTogether;
    private Canvas mCavas;
    private int myColor;

    private String filePath = "form/mnp_form.jpg";
    private String checkPath = "form/ic_check_pink.png";
    /**
     * RGB_565 stores 16 bits per pixel with no alpha channel, so the result is opaque and takes
     * half the memory of ARGB_8888.
     */
    private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

    public ConsentForm(Context context) {
        mContext = context;
        fontDtacTogether = Typeface.createFromAsset(mContext.getAssets(), "fonts/dtacTogether.ttf");
        myColor = Jug.getCurrentContext().getResources().getColor(R.color.dtac_pink);
        AssetManager assetManager = mContext.getAssets();
        Bitmap mBitmapForm;
        InputStream istr;
        try {
            istr = assetManager.open(filePath);
            mBitmapForm = BitmapFactory.decodeStream(istr);
            istr.close();
            Jug.Log(TAG, "mBitmapForm: loaded");
        } catch (IOException e) {
            mBitmapForm = null;
            Jug.Log(TAG, "mBitmapForm: null");
        }
        try {
            istr = assetManager.open(checkPath);
            mBitMapCheck = BitmapFactory.decodeStream(istr);
            istr.close();
            Jug.Log(TAG, "mBitMapCheck: loaded");
        } catch (IOException e) {
            mBitMapCheck = null;
            Jug.Log(TAG, "mBitMapCheck: null");
        }

        int w = mBitmapForm.getWidth();
        int h = mBitmapForm.getHeight();
        Jug.Log(TAG, "mBitmapForm: w:" + w + " h:" + h);

        // BitmapFactory returns an immutable bitmap by default, so a new bitmap of the same size
        // is created to hold the drawing. The form is copied into it, and the decoded source is
        // then recycled because it is no longer needed.
        mResult = Bitmap.createBitmap(w, h, bitmapConfig);
        mCavas = new Canvas(mResult);
        mCavas.drawBitmap(mBitmapForm, 0, 0, null);
        mBitmapForm.recycle();
    }

    public Bitmap generateConsentDTNForm(String msisdn) {
        addMsisdn(msisdn);
        addExistNetwork("Other");
        addExistPrePost(false);
        addNewPrePost(true);
        addPackage("SET1324: ภาษาไทยกกกกกกกกกกกกกกกกกกกกกกกกกกกก");
        addCustomerName("นาย สมชาย ใจดี");
        addAddress("99/99 ม.1 ถนนตัวอย่าง อาคารตัวอย่าง ตำบลตัวอย่าง อำเภอตัวอย่าง จังหวัดตัวอย่าง อำเภอตัวอย่าง จังหวัดตัวอย่าง 10000");
        addSIMSerial("8966051306474939561");
        addUserName("testuser");
        addOTP("OTP1234");
        addDate();
        return mResult;
    }

    /**
     * Compresses the current canvas contents at JPEG quality 60 each time it is called. It returns
     * null when there is no result bitmap.
     */
    public byte[] getByteResult() {
        if (mResult == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mResult.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        return stream.toByteArray();
    }

    public Bitmap getBitmapResult() {
        return mResult;
    }

    public String getBase64Result() {
        if (mResult == null)
            return "";
        // NO_WRAP produces one line with no embedded newlines. With no result bitmap this returns
        // an empty string rather than null.
        return Base64.encodeToString(getByteResult(), Base64.NO_WRAP);
    }

    /**
     * Recycling frees the pixel memory. After this call, neither the canvas nor any getter can use
     * the bitmap.
     */
    public void clear() {
        mResult.recycle();
    }

    /**
     * The first box always shows "0". Each following box takes one character from indexes 2 to 10,
     * so the input needs at least 11 characters. For example, "66812345678" is drawn as 0, 8, 1,
     * 2, 3, 4, 5, 6, 7, 8 across the ten boxes.
     */
    public void addMsisdn(String msisdn) {
        int OFFSET_Y = 260;
        addText("0", 40, 540, OFFSET_Y);
        addText(msisdn.substring(2, 3), 40, 590, OFFSET_Y);
        addText(msisdn.substring(3, 4), 40, 652, OFFSET_Y);
        addText(msisdn.substring(4, 5), 40, 702, OFFSET_Y);
        addText(msisdn.substring(5, 6), 40, 752, OFFSET_Y);
        addText(msisdn.substring(6, 7), 40, 802, OFFSET_Y);
        addText(msisdn.substring(7, 8), 40, 862, OFFSET_Y);
        addText(msisdn.substring(8, 9), 40, 912, OFFSET_Y);
        addText(msisdn.substring(9, 10), 40, 962, OFFSET_Y);
        addText(msisdn.substring(10, 11), 40, 1012, OFFSET_Y);
    }

    public void addPincode(String pincode) {
        addText(pincode, 33, 1240, 260);
    }

    public void addExistNetwork(String operator) {
        // Only the first three characters are matched, in lower case. An input shorter than three
        // characters throws StringIndexOutOfBoundsException.
        String oper = operator.substring(0, 3).toLowerCase();
        if (oper.contentEquals("ais") || oper.contentEquals("awn")) {
            addCheck(644, 275);
        } else if (oper.contentEquals("dta") || oper.contentEquals("dtc")) {
            addCheck(529, 275);
        } else if (oper.contentEquals("tru") || oper.contentEquals("rft")) {
            addCheck(761, 275);
        } else if (oper.contentEquals("cat")) {
            addCheck(876, 275);
        } else if (oper.contentEquals("tot")) {
            addCheck(992, 275);
        } else {
            // A prefix that matches nothing ticks the last box and writes the full text beside it.
            // For example, "Other" becomes "oth", matches no branch, and lands here.
            addCheck(1104, 275);
            addText(operator, 33, 1302, 319);
        }
    }

    public void addExistPrePost(boolean isPostpaid) {
        if (isPostpaid) {
            addCheck(529, 330);
        } else {
            addCheck(876, 330);
        }
    }

    public void addNewPrePost(boolean isPostpaid) {
        if (isPostpaid) {
            addCheck(529, 385);
        } else {
            addCheck(876, 385);
        }
    }

    private final int PKG_OFFSET_Y = 475;

    public void addPackage(String packageName) {
        // The tick is placed 39 px above the text's y value, because drawText treats y as the text
        // baseline while drawBitmap treats y as the image's top edge.
        addCheck(35, PKG_OFFSET_Y - 39);

        addText(packageName, 30, 523, PKG_OFFSET_Y);
    }

    public void addCustomerName(String fullName) {
        addText(fullName, 35, 420, 990);
    }

    public void addAddress(String address) {
        if (address == null) return;
        // Words split on single spaces are grouped by position: indexes 0 to 3 go to line one, 4
        // to 6 to line two, and the rest to line three. Each line starts with a leading space. For
        // example, a nine-word address splits into groups of 4, 3 and 2 words.
        String[] address_array = address.split(" ");
        String address1 = "";
        String address2 = "";
        String address3 = "";
        for (int i = 0; i < address_array.length; i++) {
            if (i < 4) {
                address1 += " " + address_array[i];
            } else if (i < 7) {
                address2 += " " + address_array[i];
            } else {
                address3 += " " + address_array[i];
            }
        }
        addCheck(35, 1002);
        addText(address1, 35, 40, 1125);
        addText(address2, 35, 40, 1175);
        addText(address3, 35, 40, 1225);
    }

    public void addIdCard(Bitmap idCardPhoto) {
        int newWidth = 850;
        // The photo is fitted within 850 by 560 while keeping its aspect ratio, using integer
        // division. For example, a 1000x800 photo first gives a height of 680, which exceeds 560,
        // so the height becomes 560 and the width becomes 560*1000/800 = 700.
        int newHeight = newWidth * idCardPhoto.getHeight() / idCardPhoto.getWidth();
        final int MAX_HEIGHT = 560;
        if (newHeight > MAX_HEIGHT) {
            newHeight = MAX_HEIGHT;
            newWidth = newHeight * idCardPhoto.getWidth() / idCardPhoto.getHeight();
        }
        Jug.Log(TAG, "addIdCard newWidth:" + newWidth + " newHeight:" + newHeight);
        Bitmap scale = Bitmap.createScaledBitmap(idCardPhoto, newWidth, newHeight, true);
        mCavas.drawBitmap(scale, 40, 1250, null);
        scale.recycle();
    }

    public void addSIMSerial(String simSerial) {
        addText(simSerial, 40, 1020, 1600);
    }

    public void addUserName(String username) {
        addText(username, 40, 1100, 1777);
    }

    public void addOTP(String otp) {
        addText(otp, 40, 925, 1952);
    }

    public void addDate() {
        // The date is formatted in the Locale.US form to keep Western digits, using the device
        // clock and default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        String currentDateandTime = sdf.format(new Date());
        addText(currentDateandTime, 40, 855, 2018);
    }

    private void addText(String text, int textsize, int offsetX, int OffsetY) {
        addText(text, textsize, offsetX, OffsetY, false);
    }

    /**
     * When isStroke is set, a 2 px white outline is drawn first and the coloured fill is drawn on
     * top of it, leaving a white halo around the text. The four-argument overload always passes
     * false.
     */
    private void addText(String text, int textsize, int offsetX, int OffsetY, boolean isStroke) {
        if (isStroke) {
            Paint paintStk = new Paint();
            paintStk.setColor(Color.WHITE);
            paintStk.setStyle(Paint.Style.STROKE);
            paintStk.setStrokeWidth(2);
            paintStk.setTextSize(textsize);
            paintStk.setAntiAlias(true);
            paintStk.setTypeface(fontDtacTogether);
            paintStk.setUnderlineText(false);
            mCavas.drawText(text, offsetX, OffsetY, paintStk);
        }

        Paint paint = new Paint();
        paint.setColor(myColor);
        paint.setTextSize(textsize);
        paint.setAntiAlias(true);
        paint.setTypeface(fontDtacTogether);
        paint.setUnderlineText(false);
        mCavas.drawText(text, offsetX, OffsetY, paint);
    }

    /**
     * The check image is placed with its top-left corner at the given point, at its own pixel size
     * without scaling.
     */
    private void addCheck(int offsetX, int OffsetY) {
        mCavas.drawBitmap(mBitMapCheck, offsetX, OffsetY, null);
    }
}
