/*
 * Shows a verification tip screen whose image and two texts depend on a type passed as an
 * argument.
 */
package com.midero.teaching.livelesson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.uplus.fragment.BaseFragment;

public class TeacherLiveLessonVerifyTipFragment extends BaseFragment {

    private int tipType;

    /**
     * Stores the type under "tipType", where onCreate reads it back, so the fragment should be
     * built through this method.
     */
    public static TeacherLiveLessonVerifyTipFragment newInstance(int type) {
        TeacherLiveLessonVerifyTipFragment f = new TeacherLiveLessonVerifyTipFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tipType", type);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built without newInstance, and this call then
        // throws.
        tipType = getArguments().getInt("tipType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied.
        View view = inflater.inflate(R.layout.teacher_live_lesson_verify_tip_fragment, null);
        initTipViews(view);
        return view;
    }

    private void initTipViews(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.tip_img);
        TextView tipTextUp = (TextView) view.findViewById(R.id.tip_text_up);
        TextView tipDesTv = (TextView) view.findViewById(R.id.tip_des_tv);
        // Type 8 shows the success image with the verify tips, and types 1 and 4 show the error
        // image with their own tips; any other value leaves the views as the layout defines them.
        switch (tipType) {
            case 8:
                imageView.setImageResource(R.drawable.sucess_tip);
                tipTextUp.setText(this.getString(R.string.teacher_live_lesson_verify_tip));
                tipDesTv.setText(this.getString(R.string.teacher_live_lesson_verify_detail_tip));
                break;
            case 1:
                imageView.setImageResource(R.drawable.icon_data_empty_or_net_error);
                tipTextUp.setText(this.getString(R.string.teacher_not_authentication_tip));
                tipDesTv.setText(this.getString(R.string.teacher_live_lesson_not_authentication_detail_tip));
                break;
            case 4:
                imageView.setImageResource(R.drawable.icon_data_empty_or_net_error);
                tipTextUp.setText(this.getString(R.string.teacher_live_lesson_not_verify_tip));
                tipDesTv.setText(this.getString(R.string.teacher_live_lesson_not_verify_detail_tip));
                break;
        }
    }
}
