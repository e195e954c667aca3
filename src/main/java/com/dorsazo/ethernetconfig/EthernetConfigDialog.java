/*
 * Dialog that collects a static IPv4 setup (address, netmask, gateway, and two DNS servers) and
 * hands it to an IpSettingsCallback. Every edit in any of the five fields re-runs
 * updateSaveButton, which enables the confirm button only when the address, gateway and first DNS
 * pass isValidIp, the netmask matches its pattern, and the second DNS is empty or valid. Confirm
 * copies the five strings to the callback, then notifies the OnConfirmListener, then dismisses.
 * Focus changes show or hide the soft keyboard on the focused field. Views and resources are bound
 * only in onCreate, so validation cannot run before it.
 */
package com.dorsazo.ethernetconfig;

import com.dorsazo.hardware.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

class EthernetConfigDialog extends AlertDialog
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Null until onCreate; updateSaveButton reads it, so it must not run before the dialog is
     * created.
     */
    private Resources resources = null;
    private InputMethodManager inputMethodManager = null;

    public Button cancelButton;
    private Context context;
    public Button confirmButton;
    private View dialogView;
    private EditText dns1Field;
    private EditText dns2Field;
    private EditText gatewayField;
    private EditText ipAddressField;
    public IpSettingsCallback callback;
    /**
     * Null until setListener is called; onClick calls it without a check, so it must be set before
     * confirm is pressed.
     */
    OnConfirmListener listener;
    private EditText netmaskField;

    interface OnConfirmListener {
        void onConfirm();
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the context and callback and looks up the input method service; the field views
     * are bound later, in onCreate.
     */
    public EthernetConfigDialog(Context context, boolean darkUI, IpSettingsCallback callback) {
        super(context);
        this.callback = callback;
        this.context = context;

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Clears focus at once, then hides the keyboard 200 ms later through the view's message queue,
     * using that view's window token.
     */
    private void hideKeyboard( final View focusedField )
    {
        // Clear focus here from edittext

        focusedField.clearFocus();
        focusedField.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.hideSoftInputFromWindow(focusedField.getWindowToken(), 0);
            }
        }, 200);
    }

    private boolean isValidIp(String ipAddress)
    {
        int start = 0;
        int i = 0;
        int count = 0;
        i = ipAddress.indexOf('.');
        while (start < ipAddress.length()) {
            // A missing next dot means the last block runs to the end of the string.
            if (-1 == i) {
                i = ipAddress.length();
            }
            try {
                int block = Integer.parseInt(ipAddress.substring(start, i));
                if ((block > 255) || (block < 0)) {
                    Log.w("EthernetIP", "isValidIpAddress() : invalid 'block', block = " + block);
                    return false;
                }
            } catch (NumberFormatException e) {
                Log.w("EthernetIP", "isValidIpAddress() : e = " + e);
                return false;
            }
            count ++;
            // Skips past the dot, so the next search starts after it.
            start = i + 1;
            i = ipAddress.indexOf('.', start);
        }

        return count == 4;

    }

    /**
     * Makes the field focusable and focused, then asks for the keyboard twice: at once, and again
     * 200 ms later.
     */
    private void showKeyboard( final View focusedField )
    {
        focusedField.setFocusable(true);
        focusedField.setFocusableInTouchMode(true);
        focusedField.requestFocus();
        inputMethodManager.showSoftInput(focusedField, InputMethodManager.SHOW_IMPLICIT);
        focusedField.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(focusedField, 0);
            }
        }, 200);

    }

    private void logStatus()
    {
        Log.d("blb", "Static IP status updateIpSettingsInfo");
    }

    /**
     * Any edit in any of the five fields re-checks the whole form.
     */
    public void afterTextChanged(Editable s)
    {
        updateSaveButton();
        Log.d("Ethernet", "afterTextChanged");
    }

    public void updateSaveButton()
    {
        String ip = ipAddressField.getText().toString();
        String gw = gatewayField.getText().toString();
        String dns1 = dns1Field.getText().toString();
        String dns2 = dns2Field.getText().toString();
        String nm = netmaskField.getText().toString();

        boolean maskValid = false;
        // Netmask given either as a dotted quad or as a prefix length of 0-32
        String mask = "(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)" +
                "|" +
                "^(\\d|[1-2]\\d|3[0-2])$";

        Pattern p = Pattern.compile(mask);

        maskValid = p.matcher(nm).matches();

        boolean isEnable = isValidIp(ip) && isValidIp(gw) && isValidIp(dns1);
        isEnable = isEnable && maskValid;

        // The second DNS is optional, so it is checked only when the other fields already pass; an
        // empty value leaves the button enabled.
        if (isEnable) {
            if (!TextUtils.isEmpty(dns2)) {
                isEnable = isValidIp(dns2);
            }
            Log.d("Ethernet", "enable:" + isEnable);
        }

        // The text colour follows the enabled state, so the button's look matches whether it can
        // be pressed.
        confirmButton.setEnabled(isEnable);
        if (isEnable) {
            confirmButton.setTextColor(resources.getColor(R.color.textEnabled));
        }
        else {
            confirmButton.setTextColor(resources.getColor(R.color.textDisabled));
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d("Ethernet", "beforeTextChanged");
    }

    /**
     * On Enter, a focused field among the five gets its keyboard shown again; the event is then
     * always passed on to the default dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            View vFocus = getCurrentFocus();
            int id = vFocus != null ? vFocus.getId() : View.NO_ID;
            if (id == R.id.ipAddress) {
                showKeyboard(vFocus);
            } else if (id == R.id.netmask) {
                showKeyboard(vFocus);
            } else if (id == R.id.gateway) {
                showKeyboard(vFocus);
            } else if (id == R.id.dns1) {
                showKeyboard(vFocus);
            } else if (id == R.id.dns2) {
                showKeyboard(vFocus);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passes the raw field text with no further checks, so the second DNS may be an empty string.
     */
    public void saveSettings()
    {
        context.getContentResolver();

        String ip = ipAddressField.getText().toString();
        String gateway = gatewayField.getText().toString();
        String netmask = netmaskField.getText().toString();
        String dns1 = dns1Field.getText().toString();
        String dns2 = dns2Field.getText().toString();

        callback.setIpAddress(ip);
        callback.setNetmask(netmask);
        callback.setGateway(gateway);
        callback.setDns1(dns1);
        callback.setDns2(dns2);
    }

    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.cancel) {
            dismiss();
        } else if (id == R.id.confirm) {
            // Saves before notifying, so the listener sees values already pushed to the callback.
            saveSettings();
            listener.onConfirm();
            dismiss();
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        // The view and title are set before super.onCreate, so AlertDialog's own setup uses them.
        dialogView = getLayoutInflater().inflate(R.layout.ethernet_config_dialog, null);
        setView(dialogView);
        setInverseBackgroundForced(true);

        ipAddressField = ((EditText) dialogView.findViewById(R.id.ipAddress));
        netmaskField = ((EditText) dialogView.findViewById(R.id.netmask));
        gatewayField = ((EditText) dialogView.findViewById(R.id.gateway));
        dns1Field = ((EditText) dialogView.findViewById(R.id.dns1));
        dns2Field = ((EditText) dialogView.findViewById(R.id.dns2));

        resources = context.getResources();
        cancelButton = ((Button) dialogView.findViewById(R.id.cancel));
        confirmButton = ((Button) dialogView.findViewById(R.id.confirm));
        // Starts with the disabled colour; onStart then sets the real state from the field
        // contents.
        confirmButton.setTextColor(resources.getColor(R.color.textDisabled));
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        ipAddressField.addTextChangedListener(this);
        netmaskField.addTextChangedListener(this);
        gatewayField.addTextChangedListener(this);
        dns1Field.addTextChangedListener(this);
        dns2Field.addTextChangedListener(this);

        ipAddressField.setOnFocusChangeListener(this);
        netmaskField.setOnFocusChangeListener(this);
        gatewayField.setOnFocusChangeListener(this);
        dns1Field.setOnFocusChangeListener(this);
        dns2Field.setOnFocusChangeListener(this);

        setTitle(context.getString(R.string.title));


        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the keyboard for the field that gains focus and hides it for the one that loses it.
     */
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
            showKeyboard(v);
        else  {
            hideKeyboard(v);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            inputMethodManager.isActive();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs validation once on show, so the confirm button reflects whatever the fields hold at
     * that moment.
     */
    public void onStart()
    {
        super.onStart();

        logStatus();

        updateSaveButton();
    }

    public void onTextChanged(CharSequence cs, int start, int before, int count)
    {
        Log.d("Ethernet", "onTextChanged：" + cs.toString());
    }
}
