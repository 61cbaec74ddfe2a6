/*
 * Lets the user switch between two SIM slots by sending AT commands through the phone's OEM RIL
 * string hook, and shows each slot's card state. onCreate gets a Phone object by reflection and
 * asks for the active slot. Every reply comes back to one Handler, keyed by message code: the slot
 * reply starts the SIM status query, and the status reply redraws the buttons. A button click
 * shows a progress dialog and sends a switch command; its reply is checked, then Refresh waits and
 * starts the query chain again. mActiveSlot and mCardStatus are written by the reply parsers and
 * read by updateDisplay, so status is always parsed after the slot.
 */
package com.android.simswitcher;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.internal.telephony.Phone;

import java.lang.reflect.Method;

public class SimSwitcher extends Activity {
    private ReflectedPhoneFactory reflectPhoneObj = null;

    private Phone mPhone = null;
    ImageButton mButtonSim1 = null;
    ImageButton mButtonSim2 = null;
    ProgressDialog mDialog = null;

    int mActiveSlot = 0;
    int mCardStatus = 0;


    /**
     * Every request array has three parts: this option, then one of the line constants below, then
     * the AT command text.
     */
    private final String AT_COMMAND_OPTION_FOR_OEM_HOOK = "-2";
    private final String NO_LINE = "0";
    private final String SINGLE_LINE = "1";
    private final String MULTI_LINE = "2";

    /**
     * Built with no Looper argument, so it is bound to the thread running field initialisation,
     * which is the UI thread here. Each reply's obj is an AsyncResult holding either an exception
     * or the response String array.
     */
    private final Handler mUnsolEventHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AsyncResult ar = (AsyncResult)msg.obj;
            switch (msg.what) {
                // Refresh runs whether or not the switch reply reports success.
                case 1005:
                    RilOemHookSwitchSlotResponse(ar);
                    Refresh();
                    break;

                // Chains to the status query, so the status and the slot it belongs to are read
                // one after the other.
                case 1006:
                    RilOemHookGetActiveSlotResponse(ar);
                    getSIMStatus();
                    break;

                case 1007:
                    RilOemHookGetSIMStatusResponse(ar);
                    updateDisplay();
                    break;

                default:
                    Log.d("SIMSWITCHER", "Unhandled response");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simswitcher);
        setTitle(R.string.app_title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_NETWORK_STATE},
            1);
        }

        // makeDefaultPhone must run before getDefaultPhone fetches the phone, which is then cast
        // to Phone for all OEM hook requests.
        reflectPhoneObj = new ReflectedPhoneFactory();
        reflectPhoneObj.makeDefaultPhone(getApplicationContext());
        mPhone = (Phone)reflectPhoneObj.getDefaultPhone(getApplicationContext());


        this.mButtonSim1 = this.findViewById(R.id.imgbtn_sim_1);
        this.mButtonSim2 = this.findViewById(R.id.imgbtn_sim_2);

        // Each button gets its own listener instance; onClick tells the buttons apart by view
        // identity.
        this.mButtonSim1.setOnClickListener(new clicker());
        this.mButtonSim2.setOnClickListener(new clicker());

        this.mDialog = new ProgressDialog(this);
        this.mDialog.setMessage("Loading...");
        // Cancelable, so Back can close the dialog before Refresh hides it.
        this.mDialog.setCancelable(true);
        this.mDialog.setInverseBackgroundForced(false);

        Log.d("SIMSWITCHER", "OnCreate done!");

        // Starts the slot, status and display chain; replies arrive later on mUnsolEventHandle.
        getActiveSlot();
    }

    @Override
    public void onDestroy() {
        Log.d("SIMSWITCHER", "onDestroy");
        // Drops pending replies and any delayed Refresh runnable, so none of them touches the
        // views or the dialog after destroy.
        mUnsolEventHandle.removeCallbacksAndMessages(null);
        mDialog.dismiss();
        super.onDestroy();
    }

    public void switchSlot1() {
        // The first button selects modem index 0; the reply goes to RilOemHookSwitchSlotResponse,
        // which reads element 1 as the result.
        String[] oemhookstring = {AT_COMMAND_OPTION_FOR_OEM_HOOK, NO_LINE, "AT!UIMS=0"};
        mPhone.invokeOemRilRequestStrings(oemhookstring,
                mUnsolEventHandle.obtainMessage
                (1005));
    }

    public void switchSlot2() {
        // The second button selects index 1.
        String[] oemhookstring = {AT_COMMAND_OPTION_FOR_OEM_HOOK, NO_LINE, "AT!UIMS=1"};
        mPhone.invokeOemRilRequestStrings(oemhookstring,
                mUnsolEventHandle.obtainMessage
                (1005));
    }

    public void getActiveSlot() {
        // MULTI_LINE is used because the reply lines are scanned for the slot marker.
        String[] oemhookstring = {AT_COMMAND_OPTION_FOR_OEM_HOOK, MULTI_LINE, "AT!UIMS?"};
        mPhone.invokeOemRilRequestStrings(oemhookstring,
                mUnsolEventHandle.obtainMessage
                (1006));
    }

    public void getSIMStatus() {
        // AT+CPIN? is the standard SIM PIN state query; only the card in the active slot answers
        // it.
        String[] oemhookstring = {AT_COMMAND_OPTION_FOR_OEM_HOOK, MULTI_LINE, "AT+CPIN?"};
        mPhone.invokeOemRilRequestStrings(oemhookstring,
                mUnsolEventHandle.obtainMessage
                (1007));
    }

    // mCardStatus: 0 = unknown, 1 = absent, 2 = present
    public void updateDisplay() {
        Log.d("SIMSWITCHER", "updateDisplay mActiveSlot " +
                mActiveSlot + ",mCardStatus" + mCardStatus);
        // Only the active slot can show a real state; the other slot always shows unknown.
        // Example: mActiveSlot 1 and mCardStatus 2 give SIM 2 present and SIM 1 unknown. A slot of
        // -1 shows both as unknown.
        if (mActiveSlot == 0) {
            if (mCardStatus == 1) {
                mButtonSim1.setImageResource(R.drawable.sim_absent);
            } else if (mCardStatus == 2) {
                mButtonSim1.setImageResource(R.drawable.sim_present);
            } else {
                mButtonSim1.setImageResource(R.drawable.sim_unknown);
            }
            mButtonSim2.setImageResource(R.drawable.sim_unknown);
        } else if (mActiveSlot == 1) {
            if (mCardStatus == 1) {
                mButtonSim2.setImageResource(R.drawable.sim_absent);
            } else if (mCardStatus == 2) {
                mButtonSim2.setImageResource(R.drawable.sim_present);
            } else {
                mButtonSim2.setImageResource(R.drawable.sim_unknown);
            }
            mButtonSim1.setImageResource(R.drawable.sim_unknown);
        } else {
            mButtonSim1.setImageResource(R.drawable.sim_unknown);
            mButtonSim2.setImageResource(R.drawable.sim_unknown);
        }
    }

    /**
     * The dialog shown on click is hidden only here, unless onDestroy dismisses it first and drops
     * this refresh. Here it happens 5000 ms after the switch reply,
     * whether the switch succeeded or failed. The active slot is then re-read, which starts the
     * query chain again.
     */
    public void Refresh() {
        // hide rather than dismiss keeps the dialog so the next click can show it again.
        mUnsolEventHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDialog.hide();
                    getActiveSlot();
                }
           }, 5000);
    }

    private void RilOemHookSwitchSlotResponse(AsyncResult ar) {
        // A RIL exception only raises a toast; the dialog stays up until Refresh hides it.
        if (ar.exception != null) {
            Log.d("SIMSWITCHER", "Exception:" + ar.exception);
            Toast.makeText(this, "SIM Switch failed",
                    Toast.LENGTH_SHORT).show();
        } else {
            // A null result returns with no toast and no log.
            if (ar.result == null) {
                return;
            }
            String[] oemStrResponse = (String[]) ar.result;
            // Needs at least two elements; element 1 is compared with OK, ignoring case, so "ok"
            // also counts as success.
            if (oemStrResponse[1].compareToIgnoreCase("OK") != 0) {
                Log.e("SIMSWITCHER", "UIM SWITCH failed");
                Toast.makeText(this, "SIM Switch failed",
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.e("SIMSWITCHER", "UIM SWITCH success");
            }
        }
    }

    private void RilOemHookGetActiveSlotResponse(AsyncResult ar) {
        // -1 stands for unknown and is kept when there is an exception or when no line matches.
        mActiveSlot = -1;
        if (ar.exception != null) {
            Log.d("SIMSWITCHER", "Exception:" + ar.exception);
        } else {
            String[] oemStrResponse = (String[]) ar.result;
            int sizeStr = oemStrResponse.length;
            // Element 0 is skipped, and a later match overrides an earlier one. Example: {"x",
            // "!UIMS: 1", "OK"} sets 1. The result must be a non-null String array.
            for (int j = 1; j < sizeStr; j++) {
                Log.d("SIMSWITCHER", "oemResponseString [" + oemStrResponse[j]+ "]");
                if (oemStrResponse[j].contains("!UIMS: 0")) {
                    mActiveSlot = 0;
                } else if (oemStrResponse[j].contains("!UIMS: 1")) {
                    mActiveSlot = 1;
                }
            }
        }
    }

    private void RilOemHookGetSIMStatusResponse(AsyncResult ar) {
        // 0 means unknown. It stays 0 when the reply has no line with the marker.
        mCardStatus = 0;
        if (ar.exception != null) {
            Log.d("SIMSWITCHER", "Exception:" + ar.exception);
            // A failed query is taken to mean no card, shown as absent.
            mCardStatus = 1;
        } else {
            String[] oemStrResponse = (String[]) ar.result;
            int sizeStr = oemStrResponse.length;
            for (int j = 1; j < sizeStr; j++) {
                Log.d("SIMSWITCHER", "oemResponseString [" + oemStrResponse[j]+ "]");
                // Any line holding "+CPIN:" counts as present, whatever state text follows it.
                if (oemStrResponse[j].contains("+CPIN:")) {
                    mCardStatus = 2;
                }
            }
        }
    }

    /**
     * Reaches PhoneFactory through reflection. IllegalArgumentException is rethrown. Any other
     * failure is only logged, so getDefaultPhone then returns null.
     */
    public class ReflectedPhoneFactory {
        public Object getDefaultPhone(Context context)
                     throws IllegalArgumentException {
            Object ret = null;

            try {
                // The class is loaded from the app's own class loader at run time, so no
                // compile-time link to it is needed.
                Class<?> PhoneFactory = context.getClassLoader()
                                        .loadClass(
                                        "com.android.internal.telephony.PhoneFactory");
                Method get = PhoneFactory.getMethod("getDefaultPhone",
                         (Class[])null );
                // A null receiver works because getDefaultPhone is static; ret stays null if
                // anything before this throws.
                ret = get.invoke(null, (Object[])null);
            } catch (IllegalArgumentException iAE) {
                throw iAE;
            } catch (Exception e) {
                Log.e("SIMSWITCHER", "getDefaultPhone", e);
            }
            return ret;
        }

        public void makeDefaultPhone(Context context)
                        throws IllegalArgumentException {
            try {
                Class<?> PhoneFactory = context.getClassLoader().loadClass(
                                        "com.android.internal.telephony.PhoneFactory");
                Class[] paramTypes = new Class[1];
                paramTypes[0] = Context.class;
                // Looks up the static makeDefaultPhone(Context) and passes the application context
                // to it.
                Method get = PhoneFactory.getMethod("makeDefaultPhone", paramTypes);
                Object[] params = new Object[1];
                params[0] = context;
                get.invoke(null,params);
            } catch (IllegalArgumentException iAE) {
                throw iAE;
            } catch (Exception e) {
                Log.e("SIMSWITCHER", "makeDefaultPhone", e);
            }
        }
    }

    /**
     * Shows the dialog first, then sends the switch for whichever button was pressed.
     */
    private class clicker implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            SimSwitcher.this.mDialog.show();

            // Reference comparison is enough because only these two views have this listener.
            if (v == SimSwitcher.this.mButtonSim1) {
                SimSwitcher.this.switchSlot1();
            } else if (v == SimSwitcher.this.mButtonSim2) {
                SimSwitcher.this.switchSlot2();
            }
        }
    }
}
