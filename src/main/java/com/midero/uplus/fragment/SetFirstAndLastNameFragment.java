/*
 * Collects a first name and a last name, checks each one when the next button is tapped and, only
 * if both pass, hands them to the host activity in a map keyed by first and last name.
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
 * Name step for first and last name. Both names must be Chinese-only, and they are passed on
 * through trackEventById(8).
 */
public class SetFirstAndLastNameFragment extends BaseFragment {
    private EditText firstNameEdit;
    private EditText lastNameEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.set_first_and_last_name_fragment, container, false);
        initViews(contentView);
        setupWatchers();
        return contentView;
    }

    private void initViews(View parent) {
        firstNameEdit = (EditText) parent.findViewById(R.id.first_name);
        lastNameEdit = (EditText) parent.findViewById(R.id.last_name);
        // The button is kept only as a local, because its click handler reads the two edit fields
        // directly.
        Button nextButton = (Button) parent.findViewById(R.id.next_step);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {
                // Both names are trimmed before checking, so input made only of whitespace counts
                // as empty.
                String firstName = firstNameEdit.getText().toString().trim();
                String lastName = lastNameEdit.getText().toString().trim();
                do {
                    // The first name is checked first and the block stops at the first failure, so
                    // at most one toast shows per tap; if both names are empty, only the first
                    // name's message appears.
                    if (!validateName(firstName)) {
                        break;
                    }
                    if (!validateName(lastName)) {
                        break;
                    }
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("ACTION_SET_FIRST_AND_LAST_NAME_DONE_KEY_FIRST_NAME", firstName);
                    data.put("ACTION_SET_FIRST_AND_LAST_NAME_DONE_KEY_LAST_NAME", lastName);
                    getHostActivity().trackEventById(8, data);
                } while (false);
            }
        });
    }

    private void setupWatchers() {
        // Both watchers share one listener, so an overflow in either field shows the same toast.
        ByteLimitTextWatcher.OverflowListener l = new ByteLimitTextWatcher.OverflowListener() {

            @Override
            public void onOverflow() {
                showToast(getString(R.string.teacher_name_exceed_tip));
            }
        };
        ByteLimitTextWatcher watcher1 = new ByteLimitTextWatcher(firstNameEdit, 2, l);
        firstNameEdit.addTextChangedListener(watcher1);
        ByteLimitTextWatcher watcher2 = new ByteLimitTextWatcher(lastNameEdit, 2, l);
        lastNameEdit.addTextChangedListener(watcher2);
    }

    private boolean validateName(String name) {
        boolean pass = false;
        do {
            // Null or empty input gets the empty-name toast before the character check runs.
            if ((name == null) || (name.length() == 0)) {
                showToast(getString(R.string.username_isnull));
                break;
            }
            if (!UplusUtils.isChineseOnly(name)) {
                showToast(getString(R.string.teacher_name_chinese_tip));
                break;
            }
            pass = true;
        } while (false);
        return pass;
    }
}
