/*
 * Dialog fragment that asks for an email and password for one site, showing the site's address,
 * and passes what was typed, together with that address, to the callback given to newInstance. The
 * address and callback live in static fields set by newInstance, which must be called before the
 * fragment is shown.
 */
package com.quadazo.ccranch.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.quadazo.ccranch.R;

public class SaveCredentialDialogFragment extends DialogFragment {

    /**
     * The callback and URL are static, so a new newInstance call replaces them for any instance
     * still showing, and they are lost if the process restarts: a dialog restored without its
     * callback is closed.
     */
    private static onSaveCredentialsButtonClick onSaveCredentialsButtonClick;
    /**
     * Holds the most recently created fragment and is replaced by each newInstance call.
     */
    public static SaveCredentialDialogFragment mInstance;
    private Context mContext;
    /**
     * setStyle in onCreate applies these before the dialog is built, giving an untitled dialog
     * with the MyDialog theme.
     */
    int style = DialogFragment.STYLE_NO_TITLE, theme = R.style.MyDialog;
    public static String mUrl;

    public static SaveCredentialDialogFragment newInstance(String title, onSaveCredentialsButtonClick onClick) {
        SaveCredentialDialogFragment frag = new SaveCredentialDialogFragment();
        mInstance = frag;
        // The argument named title is the site address shown in the prompt and returned to the
        // callback.
        mUrl = title;
        onSaveCredentialsButtonClick = onClick;
        return frag;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set shape of dialog
        setStyle(style, theme);
        if (onSaveCredentialsButtonClick == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_save_credentials, container, false);

        AppCompatTextView btSave = view.findViewById(R.id.btSave);
        AppCompatTextView tvUrlShow = view.findViewById(R.id.tvUrlShow);
        EditText etEmail = view.findViewById(R.id.activity_login_et_sign_email);
        EditText etPassword = view.findViewById(R.id.activity_login_et_sign_pwd);
        // The prompt is built in code from the static mUrl.
        tvUrlShow.setText("Please enter your credentials for this community service: " + mUrl);

        btSave.setOnClickListener(v -> {
            if (etEmail.getText().toString() == null && etEmail.getText().toString() == null) {
                Toast.makeText(requireActivity(), "Please enter valid input.", Toast.LENGTH_SHORT).show();
            } else {
                // Pressing Save hands both fields and the static mUrl to the callback, then closes
                // the dialog.
                onSaveCredentialsButtonClick.onSaveButtonClick(etEmail.getText().toString(), etPassword.getText().toString(), mUrl);
                dismiss();
            }
        });


        return view;
    }

    /**
     * Implemented by the caller to receive the credentials the user typed.
     */
    public interface onSaveCredentialsButtonClick {
        void onSaveButtonClick(String email, String password, String siteUrl);
    }
}
