/*
 * Acts as a routing step that shows nothing of its own. onCreate reads the "menu" string extra,
 * starts one of five follow-on screens passing the same value under the key "Menu", and finishes
 * itself. The checks run in order, so a menu beginning with 6, or exactly 9, is routed before the
 * USIM consent check is ever tested. The two swap branches first copy the customer's ID details
 * from ProfileCustomer into ProfileSIM.Swap, which is shared static state.
 */
package com.obvoto.magicporting.activity.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.activity.portdtn.OTAActivity;
import com.obvoto.magicporting.activity.portdtn.PortingStartActivity;
import com.obvoto.magicporting.activity.portdtn.PortingStartBarcodeActivity;
import com.obvoto.magicporting.activity.swap.SwapSelectPhoneActivity;
import com.obvoto.magicporting.activity.swap.newsim.NewDeviceTopupActivity;
import com.obvoto.magicporting.dao.ProfileCustomer;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.manager.Jug;

public class JunctionActivity extends Activity {
    private String TAG = "JunctionActivity";
    private String menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menu = getIntent().getStringExtra("menu");
        Jug.Log(TAG, "menu:" + menu);

        // Matches any menu whose first character is 6. An empty menu string would throw here.
        if (menu.substring(0, 1).contentEquals("6")) {
            ProfileSIM.Swap.setIdcard(ProfileCustomer.idcard,
                    ProfileCustomer.first_name, ProfileCustomer.last_name, ProfileCustomer.getByteArrayPhotoIdCard());
            Intent nextIntent = new Intent(this, SwapSelectPhoneActivity.class);
            nextIntent.putExtra("Menu", menu);
            startActivity(nextIntent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            finish();
        } else if (menu.contentEquals("9")) {
            // The flag is set before the next screen starts, so it is already in place when that
            // screen is created.
            ProfileSIM.Swap.isFromSwap = true;
            ProfileSIM.Swap.setIdcard(ProfileCustomer.idcard,
                    ProfileCustomer.first_name, ProfileCustomer.last_name, ProfileCustomer.getByteArrayPhotoIdCard());
            Intent myIntent = new Intent(this, NewDeviceTopupActivity.class);
            myIntent.putExtra("Menu", menu);
            startActivity(myIntent);
            finish();
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else if (ProfileSIM.CCB.ConsentInfo.actionType == 1 && ProfileSIM.CCB.Subscriber.isUSIM()) {
            Intent nextIntent = new Intent(this, OTAActivity.class);
            nextIntent.putExtra("Menu", menu);
            startActivity(nextIntent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            finish();
        } else if (menu.contentEquals("1")) {
            Intent nextIntent = new Intent(this, PortingStartActivity.class);
            nextIntent.putExtra("Menu", menu);
            startActivity(nextIntent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            finish();
        } else {
            // Every remaining menu value ends up here, and the screen is started with request code
            // 1.
            Intent nextIntent = new Intent(this, PortingStartBarcodeActivity.class);
            nextIntent.putExtra("Menu", menu);
            startActivityForResult(nextIntent, 1);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            finish();
        }
    }
}
