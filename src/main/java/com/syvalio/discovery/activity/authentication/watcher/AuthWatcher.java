/*
 * Binds a sign-in form's username field, password field and button, then re-evaluates the form on
 * every text change in either field and enables the button only while it is valid. bind must run
 * before the other methods, since they read the bound fields.
 */
package com.syvalio.discovery.activity.authentication.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.R;

/**
 * Manages the view state of a sign-in form.
 */
public abstract class AuthWatcher implements TextWatcher {

    @BindView(R.id.login_edittext_refid)
    public EditText userField;

    @BindView(R.id.nim_sync_open_subtitle) public EditText passField;

    @BindView(R.id.sign_in_button)
    Button signInButton;

    public void bind(View containerView) {
        // Fills the @BindView fields; adding the listeners before this would dereference null
        // fields.
        ButterKnife.bind(this, containerView);
        userField.addTextChangedListener(this);
        passField.addTextChangedListener(this);
    }

    public boolean isFormValid() {
        String username = getUsername();
        String password = passField.getText().toString();
        // For example, a non-empty username with a five-character password is invalid, while six
        // characters make it valid; subclasses may override this rule.
        return !username.isEmpty() && password.length() >= 6;
    }

    protected final String getUsername() {
        return userField.getText().toString();
    }

    public final void updateSignInButton() {
        boolean formValid = isFormValid();
        signInButton.setEnabled(formValid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSignInButton();
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
