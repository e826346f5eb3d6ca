package com.ralnetro.icpooch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Asks for the e-mail address to send a password reset to; its button calls
 * LoginActivity.actionSendEmail.
 */
public class ForgotPwFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forgot_pw_page, container, false);
        if (getArguments() != null) {
            EditText email = (EditText) v.findViewById(R.id.et_email);
            email.setText(getArguments().getString(LoginActivity.EMAIL_ADDRESS));
        }
        return v;
    }
}
