/*
 * Lets the user pick one of two identities from a radio group, sizes the two choice views as equal
 * squares, and hands the choice to the host activity when the done button is tapped.
 * updateIdentity turns the checked radio id into the identity value that the button handler sends.
 */
package com.midero.uplus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Identity step choosing student (0) or teacher (1). The result is passed on through trackEventById(7).
 */
public class SetIdentityFragment extends BaseFragment {
    // 身份：0 学生，1 老师
    private int identity = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.set_identity_fragment, container, false);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View parent) {
        RadioGroup group = (RadioGroup) parent.findViewById(R.id.group);
        // Seeds identity from the group state at creation; if nothing is checked, the id matches
        // neither case and identity keeps its default of 0.
        updateIdentity(group.getCheckedRadioButtonId());
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateIdentity(checkedId);
                onIdentityChanged(checkedId);
            }
        });

        Button nextButton = (Button) parent.findViewById(R.id.regist_done);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {
                Map<String, Object> data = new HashMap<String, Object>();
                // identity is read at tap time, so it holds the last value set by updateIdentity.
                data.put("ACTION_SET_INDENTITY_DONE_INDENTITY", identity);
                getHostActivity().trackEventById(7, data);
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Side length is the screen width minus two edge margins and the single gap between the
        // views, halved; for example, a width of 1080 with edge margin 40 and gap 20 gives (1080 -
        // 80 - 20) / 2 = 490 pixels.
        float size = dm.widthPixels - ResourceCache.getDimension(R.dimen.set_identity_button_edge_margin) * 2 - ResourceCache.getDimension(R.dimen.set_identity_button_margin);
        size /= 2f;
        int targetEdge = (int) size;
        View teacherView = parent.findViewById(R.id.teacher);
        View studentView = parent.findViewById(R.id.student);
        // Width and height get the same value, so both views are equal squares.
        teacherView.getLayoutParams().width = targetEdge;
        teacherView.getLayoutParams().height = targetEdge;
        studentView.getLayoutParams().width = targetEdge;
        studentView.getLayoutParams().height = targetEdge;
    }

    private void updateIdentity(int checkedId) {
        // Ids other than the two radio buttons leave identity unchanged.
        switch (checkedId) {
            case R.id.student:
                identity = 0;
                break;
            case R.id.teacher:
                identity = 1;
                break;
        }
    }

    private void onIdentityChanged(int checkedId) {

    }
}
