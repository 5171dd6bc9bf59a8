/*
 * Checks the rules of PortingCheckData.checkAllProfile against one bare activity. check builds a
 * reply map from a customer who may port plus overrides, and hands the same map to all three
 * setters. It then runs the check, lets the main looper deliver posted UI work, and compares the
 * status text and the button tag. The cases vary one or two keys, so each shows which rule is
 * checked before another.
 */
package com.obvoto.magicporting.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** checkAllProfile's rules, first match wins: status text and what Continue does (its tag). */
@RunWith(RobolectricTestRunner.class)
public class PortingCheckDataTest {
    /**
     * These are shared by every check call and set up once in the test.
     */
    private Activity activity;
    private ImageView icon;
    private TextView status;
    private Button button;

    private void check(String keysAndValues, int statusText, int tag) {
        Map<String, String> reply = new HashMap<>();
        // a customer who may port: consumer, active, registered postpaid, one SIM, no port-out
        for (String kv : ("p_companyCode=10 p_groupCode=0 p_customerStatus=A s_telephoneType=T s_subscriberStatus=A"
                + " s_multiSIMFlag=0 s_portoutStatus=N c_lastChangeDatetime= " + keysAndValues).split(" ")) {
            // The -1 limit keeps an empty value: "c_lastChangeDatetime=" splits to the key and "",
            // where index 1 would otherwise be out of range. An empty override leaves a trailing
            // space, which split(" ") drops.
            reply.put(kv.split("=", -1)[0], kv.split("=", -1)[1]);
        }
        PortingCheckData.setCustomerProfile(reply);
        PortingCheckData.setNationWide(reply);
        PortingCheckData.setConsentInfo(reply);
        PortingCheckData.checkAllProfile(activity, icon, status, button);
        // The status and tag are checked only after posted main-thread work has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The overrides are the assert message, so a failure names its case.
        assertEquals(keysAndValues, activity.getString(statusText), status.getText().toString());
        assertEquals(keysAndValues, tag, button.getTag());
    }

    @Test
    public void checkAllProfile() {
        activity = Robolectric.setupActivity(Activity.class);
        Jug.getInstance(activity);
        LinearLayout root = new LinearLayout(activity);
        icon = new ImageView(activity);
        status = new TextView(activity);
        button = new Button(activity);
        root.addView(status);
        root.addView(button);
        // The status and button are attached to the activity's layout; the icon is not.
        activity.setContentView(root);

        check("", R.string.porting_data_continue_status_no_doc, 2);
        // A filled last-change date turns the status into the one with documents; the tag stays 2.
        check("c_lastChangeDatetime=20240101120000", R.string.porting_data_continue_status_doc, 2);
        check("p_companyCode=20 p_groupCode=5", R.string.porting_data_error_already_dtn_status, 4);
        // Group code 5 together with customer status S gives the corporate refusal, so that rule
        // comes before the status rule below.
        check("p_groupCode=5 p_customerStatus=S", R.string.porting_data_error_corporate_status, 4);
        check("p_customerStatus=S", R.string.porting_data_error_customer_status_s, 4);
        check("p_customerStatus=C", R.string.porting_data_error_customer_status_oc, 4);
        // This is the one case whose tag is 1.
        check("s_telephoneType=P", R.string.porting_data_not_register_status, 1);
        // The multi-SIM flag beats telephone type P, which alone gives the not-registered status.
        check("s_telephoneType=P flag=Y s_multiSIMFlag=1", R.string.porting_error_n02_multisim, 4);
        check("s_portoutStatus=Y", R.string.porting_error_n03_in_porting_process, 4);
        check("s_subscriberStatus=S", R.string.porting_data_error_subscriber_status_s, 4);
        check("s_subscriberStatus=O", R.string.porting_data_error_subscriber_status_oc, 4);
    }
}
