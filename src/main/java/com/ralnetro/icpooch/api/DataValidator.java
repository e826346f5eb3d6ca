/*
 * Checks EditText contents and, when a check fails, sets the field's error text from string
 * resources read through the context. validateInput chooses a check from the field's input type,
 * validateAll applies it across several fields, and the SSID and Wi-Fi password checks are called
 * directly.
 */
package com.ralnetro.icpooch.api;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import com.ralnetro.icpooch.R;

public class DataValidator {
    private Context mContext;
    public DataValidator(Context c) {
        mContext  = c;
    }
    
    public boolean validateAll(EditText... fields) {
        boolean result = true;
        if (fields != null) {
            for (EditText field : fields) {
                // The non-short-circuit &= validates every field, so each invalid one shows its
                // error even after an earlier one has failed.
                result &= validateInput(field);
            }
        }
        return result;
    }
    
    public boolean validateInput(EditText field) {
        boolean isValid = false;
        // The switch matches the full input-type value. A field whose type adds any flag, for
        // example TYPE_TEXT_FLAG_CAP_WORDS, matches no case and is reported invalid without an
        // error message.
        switch(field.getInputType()) {
            
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME : {
                isValid = validateName(field);
                break;
            }
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : {
                isValid =  validateEmail(field);
                break;
            }
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : 
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : {
                isValid =  validatePassword(field);
                break;
            }
        }
        return isValid;
    }
    
    private boolean validateWifi(EditText field) {
        String wifi = field.getText().toString();
        if (wifi.length() == 0) {
            field.setError(mContext.getString(R.string.error_wifi));
            return false;
        }
        return true;
        
    }
    private boolean validateName(EditText field) {
        String name = field.getText().toString();
        // Only empty text fails, so a name made of a single space passes.
        if (name.length() == 0) {
            field.setError(mContext.getString(R.string.error_generic));
            return false;
        }
        return true;
        
    }
    private boolean validateEmail(EditText field) {
        String email = field.getText().toString().replaceAll("\\s+", "");
        boolean result = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!result) {
            field.setError(mContext.getString(R.string.error_email));
        } else {
            field.setText(email);
        }
        return result;
    }
    
    
    private boolean validatePassword(EditText field) {
        return true;
    }

    
    public boolean validateSsid(EditText field) {
        boolean result = true;
        String ssid = field.getText().toString();
        if (ssid.length() < 1 ) {
            field.setError(mContext.getText(R.string.error_wifi));
            result = false;
        }
        return result;
    }
    public boolean validateWifiPassword(EditText field) {
        boolean result = true;
        String password = field.getText().toString();
        // Length must be between 8 and 63 inclusive, the WPA passphrase range: 7 characters fail,
        // 63 pass, and 64 fail.
        if (password.length() < 8 || password.length() > 63) {
            field.setError(mContext.getText(R.string.error_wpa_password) );
            result = false;
        }
        return result;
    }
}
