package com.syromex.bigdl.core.view.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.widget.DefaultEditTextValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * form-edittext's FormEditText on AppCompatEditText, so the fields get the AppCompat tint. The
 * checks come from the library's DefaultEditTextValidator, which reads the same XML attributes
 * (testType, emptyAllowed, testErrorString ...). A failed check shows its message through the
 * parent TextInputLayout, or setError when there is none.
 */
public class FormEditTextCompat extends AppCompatEditText {
    private final DefaultEditTextValidator editTextValidator;
    /** Validators added in code, kept to be queued again after setEmptyAllowed. */
    private final List<Validator> addedValidators = new ArrayList<>();

    public FormEditTextCompat(Context context) {
        super(context);
        editTextValidator = new DefaultEditTextValidator(this, context);
    }

    public FormEditTextCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        editTextValidator = new DefaultEditTextValidator(this, attrs, context);
    }

    public FormEditTextCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        editTextValidator = new DefaultEditTextValidator(this, attrs, context);
    }

    /**
     * Adds a check that must pass as well as those from the XML attributes.
     */
    public void addValidator(Validator validator) {
        editTextValidator.addValidator(validator);
        addedValidators.add(validator);
    }

    /**
     * Runs every check and shows the first failure's message on the field.
     */
    public boolean testValidity() {
        return editTextValidator.testValidity();
    }

    /**
     * With true an empty field passes the checks from the XML attributes. The library rebuilds
     * its chain of validators here and forgets the ones added in code, so those are queued again:
     * a caller may add its validator first and relax emptiness afterwards.
     */
    public void setEmptyAllowed(boolean emptyAllowed) {
        editTextValidator.setEmptyAllowed(emptyAllowed, getContext());
        for (Validator validator : addedValidators) {
            editTextValidator.addValidator(validator);
        }
    }
}
