/*
 * Collects one name, which setName can fill in ahead of time, and on the next button checks it and
 * hands it to the host activity. The name field is used only for that prefill; the click handler
 * reads the edit text on each tap.
 */
package com.midero.uplus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.midero.teaching.R;
import com.midero.uplus.util.ByteLimitTextWatcher;
import com.midero.uplus.util.UplusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Single-name step. The name may contain only letters or Chinese characters, and it is passed on
 * through trackEventById(3).
 */
public class SetNameFragment extends BaseFragment {
    private EditText nameEdit;
    /**
     * Prefill value from setName; initViews copies it into the edit field, so setName must be
     * called before onCreateView to have any effect.
     */
    private String name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.set_name_fragment, container, false);
        initViews(contentView);
        setupWatcher();
        return contentView;
    }

    private void initViews(View parent) {
        nameEdit = (EditText) parent.findViewById(R.id.input_reallyname);
        Button nextButton = (Button)parent.findViewById(R.id.next_step);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {
                // Trimmed, so surrounding spaces are dropped both for the check and in the value
                // sent on.
                String name = nameEdit.getText().toString().trim();
                do {
                    if (!validateName(name)) {
                        break;
                    }
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("ACTION_SET_NAME_DONE_KEY_NAME", name);
                    getHostActivity().trackEventById(3, data);
                } while (false);
            }
        });
        // Runs before setupWatcher adds the byte limit watcher, so the prefilled text is not
        // passed through that watcher.
        if (name != null) {
            nameEdit.setText(name);
        }
    }

    private void setupWatcher() {
        ByteLimitTextWatcher.OverflowListener l = new ByteLimitTextWatcher.OverflowListener() {

            @Override
            public void onOverflow() {
                showToast(getString(R.string.student_name_exceed_tip));
            }
        };
        ByteLimitTextWatcher watcher = new ByteLimitTextWatcher(nameEdit, 10, l);
        nameEdit.addTextChangedListener(watcher);
    }

    public void setName(String name) {
        this.name = name;
    }

    private boolean validateName(String name) {
        boolean pass = false;
        do {
            // An empty name fails before the character check, so it gets the empty-name toast
            // rather than the format one.
            if (name == null || name.length() == 0) {
                showToast(getString(R.string.username_isnull));
                break;
            }
            if (!UplusUtils.isLetterOrChinese((CharSequence) name)) {
                showToast(getString(R.string.student_name_chinese_tip));
                break;
            }
            pass = true;
        } while (false);
        return pass;
    }
}
