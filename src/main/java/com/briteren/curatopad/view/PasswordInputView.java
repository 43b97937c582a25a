/*
 * A plain EditText with only the two-argument constructor, so it can be inflated from XML but has
 * no one-argument form.
 */
package com.briteren.curatopad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The logout password field. Its layout makes it a six-character password input.
 */
public class PasswordInputView extends EditText {
    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
