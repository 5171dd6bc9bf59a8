/*
 * Runs the porting first half with no USB reader. After sign-in the plug screen is skipped, the
 * number is checked through PortingSecondHalfTest.toCustomerInfo, and the customer ID is typed. A
 * dialog for an ID that differs is confirmed, and Flow.photo takes the picture. The review
 * screen's text and image are checked, and then it continues to the junction.
 */
package com.obvoto.magicporting.activity.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obvoto.magicporting.Flow;
import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.LoginActivity;
import com.obvoto.magicporting.activity.MenuActivity;
import com.obvoto.magicporting.activity.UsbPlugActivity;
import com.obvoto.magicporting.activity.portdtn.PortingSecondHalfTest;
import com.obvoto.magicporting.activity.portdtn.PortingStartBarcodeActivity;
import com.obvoto.magicporting.dao.ProfileCustomer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.Backend;
import stub.usb.Reader;

/** Without a reader, the customer's ID is typed, then a photo is taken and accepted. */
@RunWith(RobolectricTestRunner.class)
public class CustomerIdPhotoTest {

    @Test
    public void typedIdAndPhotoReachTheJunction() {
        // Unplugging before launch makes the plug screen appear after sign-in, and bNoSupport goes
        // on without a reader.
        Reader.unplug();
        LoginActivity login = Flow.launch();
        Flow.signIn(login, Flow.USER, Flow.PASSWORD);
        UsbPlugActivity usb = Flow.next(login, UsbPlugActivity.class);
        Flow.click(usb, R.id.bNoSupport);
        Flow.finishTo(usb);
        // The menu opens only once the plug screen has finished.
        CustomerInfoActivity info = PortingSecondHalfTest.toCustomerInfo(Flow.next(login, MenuActivity.class), "0811110001");

        // another person's ID than the one registered: confirmed, then the consent is saved
        Flow.type(info, R.id.etIdNumber, "3100600123450");
        Flow.type(info, R.id.etFirstName, "Malee");
        Flow.type(info, R.id.etLastName, "Rakdee");
        Flow.click(info, R.id.bPortingContinue);
        Flow.await("ID differs", () -> Flow.dialogText() != null
                && Flow.dialogText().contains(info.getString(R.string.alert_consent_mismatch_id_message)));
        Flow.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The consent is saved once, when the mismatch is confirmed and before the photo is
        // reviewed.
        CameraReviewActivity review = Flow.photo(info);
        assertEquals(1, Backend.recorded("consentDTN").size());
        assertEquals("3100600123450", Flow.text(review, R.id.tvIdCardNo));
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) review.findViewById(R.id.ivCapturePhoto)).getDrawable();
        // The shown size is the processed picture, not the camera's 1280x960.
        assertEquals(912, photo.getBitmap().getWidth());  // 1280x960 picture, cropped and turned upright
        assertEquals(640, photo.getBitmap().getHeight());
        Flow.click(review, R.id.bContinue);
        // Continue stores the photo bytes in ProfileCustomer before the junction opens.
        assertTrue(ProfileCustomer.getByteArrayPhotoIdCard().length > 0);
        JunctionActivity junction = Flow.next(review, JunctionActivity.class);
        // As with a reader-read card, this typed number leads on to the barcode screen for the new
        // SIM.
        Flow.next(junction, PortingStartBarcodeActivity.class);
    }
}
