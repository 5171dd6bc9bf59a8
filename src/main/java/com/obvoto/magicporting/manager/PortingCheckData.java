/*
 * Copies key/value results into the shared static ProfileSIM records, then decides from those
 * records what a porting screen shows. Each setter first clears one record section, then copies
 * only the keys present in the map, so a missing key leaves whatever value the section held after
 * the clear. checkAllProfile reads fields that setCustomerProfile and setConsentInfo fill, so
 * those two must run before it. Both UI methods post their view changes to the activity's UI
 * thread, and every outcome ends with the continue button enabled and tagged with a Constants
 * value for the next step.
 */
package com.obvoto.magicporting.manager;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.dao.ProfileSIM;
import com.obvoto.magicporting.view.AnimateUI;
import com.obvoto.magicporting.util.Constants;

import java.util.Map;

/**
 * Stateless helper: every member is static and works only on the arguments passed in and the
 * static ProfileSIM fields.
 */
public class PortingCheckData
{

    /**
     * Shows a customer-lookup failure. The views are changed inside a Runnable posted with
     * runOnUiThread, so this may be called from a background thread. c must be an Activity,
     * because the cast throws ClassCastException otherwise. error must be non-null, because
     * contentEquals is called on it inside run().
     */
    public static void getCustomerDataFailed(final Context c, final ImageView ivPorting1,
                                             final TextView tvStatusValue,
                                             final Button bPortingContinue,
                                             final String error)
    {
        ((Activity)c).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The icon is chosen by exact match against one error-code string resource. Only
                // that exact message gets the already-dtn image; any other message, including one
                // that merely contains the code, gets the not-allowed icon.
                if ( error.contentEquals(Jug.getString(R.string.orm_error_code_204488)) ) {
                    // This image goes through AnimateUI, but the other branch sets the ImageView
                    // directly, so only this case uses AnimateUI's handling.
                    AnimateUI.setImageResource(((Activity) c), ivPorting1, R.drawable.alreaady_dtn);
                } else {
                    ivPorting1.setImageResource(R.drawable.porting_not_allow_icon);
                }
                // The raw error string itself becomes the status text, so the caller decides the
                // exact wording the user sees.
                AnimateUI.setText(((Activity) c), tvStatusValue, error);
                bPortingContinue.setText(R.string.porting_data_invalid_serial_button);
                // The tag carries the button's next action. BACK_TO_MENU is the same tag used by
                // most failure outcomes of checkAllProfile.
                bPortingContinue.setTag(Constants.BACK_TO_MENU);
                bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                bPortingContinue.setEnabled(true);
            }
        });
    }

    /**
     * Rebuilds the CCB profile from a result map. Keys with the p_ prefix go to Profile and keys
     * with the s_ prefix go to Subscriber. Each field is written only when containsKey is true. A
     * key that is present but mapped to null therefore assigns null, while an absent key keeps the
     * cleared value. For example, the map {p_companyCode="20"} leaves every other field cleared,
     * and checkAllProfile will then stop at its first branch.
     */
    public static void setCustomerProfile(Map<String, String> result)
    {
        ProfileSIM.CCB.clearCCBProfile();
        // The SIM serial is set after the clear so that the clear cannot wipe it. It is filled
        // even when the map is empty.
        ProfileSIM.CCB.Subscriber.simcardNumber = ProfileSIM.getSimSerial();

        if ( result.containsKey("p_customerNumber") )
            ProfileSIM.CCB.Profile.customerNumber = result.get("p_customerNumber");
        if ( result.containsKey("p_companyCode") )
            ProfileSIM.CCB.Profile.companyCode = result.get("p_companyCode");
        if ( result.containsKey("p_groupCode") )
            ProfileSIM.CCB.Profile.groupCode = result.get("p_groupCode");
        if ( result.containsKey("p_customerStatus") )
            ProfileSIM.CCB.Profile.customerStatus = result.get("p_customerStatus");
        if ( result.containsKey("p_firstname") )
            ProfileSIM.CCB.Profile.firstname = result.get("p_firstname");
        if ( result.containsKey("p_lastname") )
            ProfileSIM.CCB.Profile.lastname = result.get("p_lastname");
        if ( result.containsKey("p_identityType") )
            ProfileSIM.CCB.Profile.identityType = result.get("p_identityType");
        if ( result.containsKey("p_identityNumber") )
            ProfileSIM.CCB.Profile.identityNumber = result.get("p_identityNumber");

        if ( result.containsKey("s_subscriberNumber") )
            ProfileSIM.CCB.Subscriber.setSubscriberNumber(result.get("s_subscriberNumber"));
        if ( result.containsKey("s_telephoneType") )
            ProfileSIM.CCB.Subscriber.telephoneType = result.get("s_telephoneType");
        if ( result.containsKey("s_subscriberStatus") )
            ProfileSIM.CCB.Subscriber.subscriberStatus = result.get("s_subscriberStatus");
        if ( result.containsKey("s_lastChangeDatetime") )
            ProfileSIM.CCB.Subscriber.lastChangeDatetime = result.get("s_lastChangeDatetime");
        if ( result.containsKey("s_billingProductCode") )
            ProfileSIM.CCB.Subscriber.billingProductCode = result.get("s_billingProductCode");
        if ( result.containsKey("s_title") )
            ProfileSIM.CCB.Subscriber.title = result.get("s_title");
        if ( result.containsKey("s_firstname") )
            ProfileSIM.CCB.Subscriber.firstname = result.get("s_firstname");
        if ( result.containsKey("s_lastname") )
            ProfileSIM.CCB.Subscriber.lastname = result.get("s_lastname");
        if ( result.containsKey("s_imsiNumber") )
            ProfileSIM.CCB.Subscriber.imsiNumber = result.get("s_imsiNumber");

    }

    /**
     * Refreshes the NationWide record. The keys here carry no prefix, unlike the other setters. Up
     * to eight fields are copied, each only when its key exists.
     */
    public static void setNationWide(Map<String, String> result)
    {
        ProfileSIM.CCB.NationWide.clearNationWide();

        if (result.containsKey("title")) {
            ProfileSIM.CCB.NationWide.title = result.get("title");
        }
        if (result.containsKey("firstname")) {
            ProfileSIM.CCB.NationWide.firstname = result.get("firstname");
        }
        if (result.containsKey("lastname")) {
            ProfileSIM.CCB.NationWide.lastname = result.get("lastname");
        }
        if (result.containsKey("identityType")) {
            ProfileSIM.CCB.NationWide.identityType = result.get("identityType");
        }
        if (result.containsKey("identityName")) {
            ProfileSIM.CCB.NationWide.identityName = result.get("identityName");
        }
        if (result.containsKey("identityNumber")) {
            ProfileSIM.CCB.NationWide.identityNumber = result.get("identityNumber");
        }
        if (result.containsKey("gender")) {
            ProfileSIM.CCB.NationWide.gender = result.get("gender");
        }
        if (result.containsKey("flag")) {
            ProfileSIM.CCB.NationWide.flag = result.get("flag");
        }
    }

    /**
     * Fills consent-related data. The prefix picks the target: p_ goes to Profile, s_ to
     * Subscriber and c_ to ConsentInfo. Only ConsentInfo is cleared here. The Profile and
     * Subscriber fields written below are not cleared, so when their keys are absent they keep the
     * values from an earlier setCustomerProfile call. s_multiSIMFlag and s_portoutStatus set here
     * are checked later by checkAllProfile.
     */
    public static void setConsentInfo(Map<String, String> result)
    {
        ProfileSIM.CCB.ConsentInfo.clearConsentInfo();

        if ( result.containsKey("p_moreSubscriber") ) {
            ProfileSIM.CCB.Profile.moreSubscriber = result.get("p_moreSubscriber");
        }

        if ( result.containsKey("s_cardStyle") ) {
            // Card style is stored through a setter; the other Subscriber fields in this method
            // are assigned directly.
            ProfileSIM.CCB.Subscriber.setCardStyle(result.get("s_cardStyle"));
        }
        if ( result.containsKey("s_multiSIMFlag") ) {
            ProfileSIM.CCB.Subscriber.multiSIMFlag = result.get("s_multiSIMFlag");
        }
        if ( result.containsKey("s_portoutStatus") ) {
            ProfileSIM.CCB.Subscriber.portoutStatus = result.get("s_portoutStatus");
        }
        // lastChangeDatetime decides which continue message checkAllProfile shows. An empty value
        // there selects the no-document text.
        if ( result.containsKey("c_lastChangeDatetime") ) {
            ProfileSIM.CCB.ConsentInfo.lastChangeDatetime = result.get("c_lastChangeDatetime");
        }
        if ( result.containsKey("c_identityType") ) {
            ProfileSIM.CCB.ConsentInfo.identityType = result.get("c_identityType");
        }
        if ( result.containsKey("c_identityName") ) {
            ProfileSIM.CCB.ConsentInfo.identityName = result.get("c_identityName");
        }
        if ( result.containsKey("c_identityNumber") ) {
            ProfileSIM.CCB.ConsentInfo.identityNumber = result.get("c_identityNumber");
        }
        if ( result.containsKey("c_documentStatus") ) {
            ProfileSIM.CCB.ConsentInfo.documentStatus = result.get("c_documentStatus");
        }
        if ( result.containsKey("c_retailerCode") ) {
            ProfileSIM.CCB.ConsentInfo.retailerCode = result.get("c_retailerCode");
        }
        if ( result.containsKey("c_magicRetailerCode") ) {
            ProfileSIM.CCB.ConsentInfo.magicRetailerCode = result.get("c_magicRetailerCode");
        }
        if ( result.containsKey("c_customerNumber") ) {
            ProfileSIM.CCB.ConsentInfo.customerNumber = result.get("c_customerNumber");
        }
        if ( result.containsKey("c_createDatetime") ) {
            ProfileSIM.CCB.ConsentInfo.createDatetime = result.get("c_createDatetime");
        }
        if ( result.containsKey("c_actionType") ) {
            // actionType is the only field converted to a number. For "1" the field becomes 1. If
            // the text is not a valid integer, for example "abc", or is null, parseInt throws; the
            // catch logs the raw value and falls back to 2. If the key is absent, no parsing
            // happens and the field keeps its cleared value.
            try {
                ProfileSIM.CCB.ConsentInfo.actionType = Integer.parseInt(result.get("c_actionType"));
            } catch (Exception e) {
                Jug.Log("setConsentInfo", "failed to get actionType:" + result.get("c_actionType"));
                ProfileSIM.CCB.ConsentInfo.actionType = 2;
            }
        }
    }

    /**
     * Copies new-card details into CCB.NewCard after clearing it. Two keys are renamed on the way:
     * cardEncryptADM is stored as ADMKey, and currentIMSINumber is stored as NewImsi.
     */
    public static void setNewCard(Map<String, String> result)
    {
        ProfileSIM.CCB.NewCard.clearNewCard();

        if ( result.containsKey("dealerNumber") ) {
            ProfileSIM.CCB.NewCard.dealerNumber = result.get("dealerNumber");
        }
        if ( result.containsKey("dealerName") ) {
            ProfileSIM.CCB.NewCard.dealerName = result.get("dealerName");
        }
        if ( result.containsKey("cardDummyFlag") ) {
            ProfileSIM.CCB.NewCard.cardDummyFlag = result.get("cardDummyFlag");
        }
        if ( result.containsKey("cardEncryptADM") ) {
            ProfileSIM.CCB.NewCard.ADMKey = result.get("cardEncryptADM");
        }
        if ( result.containsKey("currentIMSINumber") ) {
            ProfileSIM.CCB.NewCard.NewImsi = result.get("currentIMSINumber");
        }

    }

    /**
     * Uses the same keys as setNewCard, but writes the values into ProfileSIM.ChangeSIM.newsim. A
     * missing dealerNumber or cardDummyFlag is logged and processing continues; the remaining
     * fields are skipped without a log when absent.
     */
    public static void setNewCardChangeSIM(Map<String, String> result)
    {
        ProfileSIM.CCB.NewCard.clearNewCard();

        if ( result.containsKey("dealerNumber") ) {
            ProfileSIM.ChangeSIM.newsim.dealerNumber = result.get("dealerNumber");
        } else {
            // Only the log records the missing key. The field is left unchanged and no error
            // reaches the caller.
            Jug.Log("setNewCardChangeSIM", "failed to get dealerNumber");
        }
        if ( result.containsKey("dealerName") ) {
            ProfileSIM.ChangeSIM.newsim.dealerName = result.get("dealerName");
        }
        if ( result.containsKey("cardDummyFlag") ) {
            ProfileSIM.ChangeSIM.newsim.cardDummyFlag = result.get("cardDummyFlag");
        } else {
            Jug.Log("setNewCardChangeSIM", "failed to get cardDummyFlag");
        }
        if ( result.containsKey("cardEncryptADM") ) {
            ProfileSIM.ChangeSIM.newsim.ADMKey = result.get("cardEncryptADM");
        }
        if ( result.containsKey("currentIMSINumber") ) {
            ProfileSIM.ChangeSIM.newsim.NewImsi = result.get("currentIMSINumber");
        }

    }

    /**
     * Runs an ordered chain of eligibility checks. The first matching condition picks the screen
     * state and returns, so the order sets priority: company code "20", then a non-"0" group code,
     * customer status, unregistered prepaid type "P", multi-SIM flag, port-out status, and finally
     * subscriber status. For example, a profile with customerStatus "S" and multiSIMFlag "1" shows
     * the customer-status message, never the multi-SIM one. The branch conditions are read on the
     * calling thread; only the view updates are posted to the UI thread.
     */
    public static void checkAllProfile(final Context c, final ImageView ivPorting1,
                                       final TextView tvStatusValue,
                                       final Button bPortingContinue)
    {
        //check company code
        if ( ProfileSIM.CCB.Profile.companyCode.contentEquals("20")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Reached when companyCode equals "20". This is the only failure branch that
                    // uses the already-dtn image instead of the not-allowed icon.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.alreaady_dtn);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_data_error_already_dtn_status));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (!ProfileSIM.CCB.Profile.groupCode.contentEquals("0")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reached when companyCode is not "20" and groupCode is anything other than
                    // "0", including an empty string.
                    AnimateUI.setImageResource(((Activity) c), ivPorting1, R.drawable.porting_not_allow_icon);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_data_error_corporate_status));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (ProfileSIM.CCB.Profile.customerStatus.contentEquals("S")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Customer status "S" is checked before the "O"/"C" case, so each status gets
                    // its own message.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.porting_not_allow_icon);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_data_error_customer_status_s));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (ProfileSIM.CCB.Profile.customerStatus.contentEquals("O") || ProfileSIM.CCB.Profile.customerStatus.contentEquals("C")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Statuses "O" and "C" share one message. Any other customer status, such as
                    // "A", passes on to the subscriber checks.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.porting_not_allow_icon);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_data_error_customer_status_oc));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (ProfileSIM.CCB.Subscriber.telephoneType.contentEquals("P") && (!ProfileSIM.CCB.isRegistered()) ) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Reached for telephone type "P" when isRegistered() is false. Unlike the
                    // other failures, this leads to the happy RTR step instead of the menu. For
                    // example, companyCode "10", groupCode "0", customerStatus "A" and
                    // telephoneType "P" while unregistered land here. Type "P" when registered
                    // falls through to the later checks.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.happy_rtr_icon);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_data_not_register_status));
                    bPortingContinue.setText(R.string.porting_data_not_register_button);
                    // GO_TO_HAPPY_RTR is the only tag besides BACK_TO_MENU and GO_TO_CONSENT set
                    // in this method.
                    bPortingContinue.setTag(Constants.GO_TO_HAPPY_RTR);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (!ProfileSIM.CCB.Subscriber.multiSIMFlag.contentEquals("0")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any multiSIMFlag value other than "0" blocks porting, including an empty
                    // string.
                    AnimateUI.setImageResource(((Activity) c), ivPorting1, R.drawable.porting_not_allow_icon);
                    AnimateUI.setText(((Activity) c), tvStatusValue,
                            Jug.getString(R.string.porting_error_n02_multisim));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (!ProfileSIM.CCB.Subscriber.portoutStatus.contentEquals("N")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Only portoutStatus "N" lets the flow continue. Every other value, empty
                    // included, shows the in-process message.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.porting_not_allow_icon);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_error_n03_in_porting_process));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (ProfileSIM.CCB.Subscriber.subscriberStatus.contentEquals("S")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Subscriber status is checked only after all customer-level checks have
                    // passed, so a suspended customer is reported before a suspended subscriber.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.porting_not_allow_icon);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_data_error_subscriber_status_s));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        } else if (ProfileSIM.CCB.Subscriber.subscriberStatus.contentEquals("O") || ProfileSIM.CCB.Subscriber.subscriberStatus.contentEquals("C")) {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Subscriber statuses "O" and "C" share one message, as the customer statuses
                    // do above.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.porting_not_allow_icon);
                    AnimateUI.setText(((Activity)c), tvStatusValue,
                            Jug.getString(R.string.porting_data_error_subscriber_status_oc));
                    bPortingContinue.setText(R.string.porting_error_button);
                    bPortingContinue.setTag(Constants.BACK_TO_MENU);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        }
        else
        {
            ((Activity)c).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Reached only when every check above passed; this is the single path that
                    // tags the button GO_TO_CONSENT.
                    AnimateUI.setImageResource(((Activity)c), ivPorting1, R.drawable.consent_icon);
                    // Unlike the branch conditions, this field is read inside run() on the UI
                    // thread. It therefore reflects its value when the Runnable executes, not when
                    // it was posted.
                    if (ProfileSIM.CCB.ConsentInfo.lastChangeDatetime.isEmpty() )
                    {
                        AnimateUI.setText(((Activity)c), tvStatusValue,
                                Jug.getString(R.string.porting_data_continue_status_no_doc));
                    } else {
                        AnimateUI.setText(((Activity)c), tvStatusValue,
                                Jug.getString(R.string.porting_data_continue_status_doc));
                    }
                    bPortingContinue.setText(R.string.porting_data_continue_button);
                    bPortingContinue.setTag(Constants.GO_TO_CONSENT);
                    bPortingContinue.setBackgroundResource(R.drawable.button_pink);
                    bPortingContinue.setEnabled(true);
                }
            });
            return;
        }
    }

}
