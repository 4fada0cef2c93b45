/*
 * Shows a list of lesson additions and cancellations received as "result_list" in two headed
 * sections, and on confirmation sends the list to ReserveLessonManager to be saved. onCreate
 * splits the list by operate code into affirmList and cancelList. The inner adapter lays these out
 * as a header row plus item rows for each non-empty group. The publish button opens a dialog whose
 * confirm path calls saveLessons. A successful response updates the cached lesson list for the
 * current account and opens ReserveTimeSettingSucceedActivity with the conflicts and the counts of
 * successful adds and cancels.
 */
package com.midero.teaching.reservelesson.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.teaching.R;
import com.midero.teaching.activity.BaseActivity;
import com.midero.teaching.reservelesson.ReserveLessonManager;
import com.midero.uplus.httpservice.NetResponse;
import com.midero.uplus.httpservice.OnResponseListener;
import com.midero.uplus.model.ReserveLessonInfo;
import com.midero.uplus.session.UserInfoManager;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;
import com.midero.uplus.widget.refreshlistview.KJListView;

import java.util.ArrayList;
import java.util.List;

public class TeacherReserveTimeSettingResultListActivity extends BaseActivity{
    private ArrayList<ReserveLessonInfo> resultList;
    private TextView returnForCorrectionTv, updateAndPublishTv;
    private KJListView resultListView;
    private ResultListAdapter adapter;
    private ImageView backView;
    /**
     * Both lists are filled once by splitLessons in onCreate and then only read by the adapter,
     * which maps list positions into them by offset.
     */
    private ArrayList<ReserveLessonInfo> affirmList = new ArrayList<ReserveLessonInfo>();
    private ArrayList<ReserveLessonInfo> cancelList = new ArrayList<ReserveLessonInfo>();
    /**
     * These hold the row count of each section including its header; 0 means the section is
     * absent. getCount computes them and getItemViewType and getView read them, so they depend on
     * getCount having run first.
     */
    private int affirmCount;
    private int cancelCount;
    private int totalCount;

    private CommonDialog publishDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // If the extra is absent this is null; splitLessons then leaves both groups empty and the
        // list shows no rows.
        resultList = (ArrayList<ReserveLessonInfo>) this.getIntent().getSerializableExtra("result_list");
        splitLessons(resultList);
        setContentView(R.layout.reserve_time_setting_result_list_layout);
        initViews();
        initAdapter();
    }

    private void initViews(){
        returnForCorrectionTv = (TextView) this.findViewById(R.id.return_for_correction_tv);
        updateAndPublishTv = (TextView) this.findViewById(R.id.update_and_publish_tv);
        resultListView = (KJListView) this.findViewById(R.id.reserve_time_setting_result_lv);
        backView = (ImageView) findViewById(R.id.back_view);

        backView.setOnClickListener(this);
        updateAndPublishTv.setOnClickListener(this);
        returnForCorrectionTv.setOnClickListener(this);
        resultListView.setPullRefreshEnable(false);
        resultListView.setPullLoadEnable(false);
    }

    private void initAdapter(){
        adapter = new ResultListAdapter();
        resultListView.setAdapter(adapter);
    }

    private void splitLessons(List<ReserveLessonInfo> resultList){
        if(null != resultList){
            for(ReserveLessonInfo lesson : resultList){
                // Only operate code 1 goes to the add group; every other code, not just 0, is
                // treated as a cancellation.
                if(lesson.getLessonOperate() == 1){//增加
                    affirmList.add(lesson);
                }else{//减少
                    cancelList.add(lesson);
                }
            }
            AppLogger.debug(TAG, "affirmList size:" + affirmList.size());
            AppLogger.debug(TAG, "cancelList size:" + cancelList.size());
        }

    }


    @Override
    public void onClick(View v){
        super.onClick(v);
        switch(v.getId()){
            case R.id.back_view:
            // The back arrow and the return button share the same path.
            case R.id.return_for_correction_tv:
                onBackPressed();
            break;
            case R.id.update_and_publish_tv:
                showPublishDialog();
            break;
        }
    }

    private void showPublishDialog(){

        // The dialog is built once and reused on later taps.
        if(null == publishDialog){
            TextView tipView = UplusUtils.createLeftTextView(getString(R.string.teacher_reserve_lesson_publish_tip), TeacherReserveTimeSettingResultListActivity.this);
            publishDialog = new CommonDialog(TeacherReserveTimeSettingResultListActivity.this, tipView, new String[]{getString(R.string.cancel_publish),
                    getString(R.string.affirm_publish)
            }, 1);
            publishDialog.setCancelOnTouchOutside(false);
            publishDialog.setCallback(new DialogListener(){
                @Override
                public void onConfirm(Object data){
                    // The whole resultList is sent rather than the split groups, so adds and
                    // cancels go in one request.
                    saveLessons(resultList);
                    publishDialog.dismiss();
                }

                @Override
                public void onCancel(Object data){
                    publishDialog.dismiss();
                }

                @Override
                public void onDismiss(Object data){

                }
            });
        }
        publishDialog.show();
    }

    private String getAccountId(){
        return UserInfoManager.getInstance().getUserInfo().getAccountId();
    }

    private void saveLessons(List<ReserveLessonInfo> list){

        for(ReserveLessonInfo l :list){
            AppLogger.debug(TAG, "saveLessonTime beginTime:" + TimeFormatter.getInstance().formatDateTime(l.getBeginTime()));
            AppLogger.debug(TAG, "saveLessonTime endTime:" + TimeFormatter.getInstance().formatDateTime(l.getEndTime()));
        }

        showProgress(getString(R.string.teacher_reserve_lesson_time_setting_saving_tip));
        ReserveLessonManager.getInstance().saveLessons(list, new OnResponseListener(){
            @Override
            public void onResponse(NetResponse response){
                // The progress indicator is dismissed on every response, before success is
                // checked.
                dismissProgress();
               if(NetResponse.isSucess(response)){
                   List successList = (List) response.getData("lesson_operate_sucess_list");
                   List conflictList = (List) response.getData("lesson_operate_error_list");

                   // Only entries the server reports as successful are applied to the cached
                   // lesson list; conflicting entries are not applied.
                   uploadLessonChanges(successList);
                   // These are local counters, separate from the adapter fields with the same
                   // names. As in splitLessons, any code other than 1 counts as a cancel. For
                   // example, operates 1, 1, 0 give add_count 2 and cancel_count 1.
                   int cancelCount = 0, addCount = 0;
                   if(!UplusUtils.isCollectionEmpty(successList)){
                       for(ReserveLessonInfo l : (List<ReserveLessonInfo>) successList){
                           if(l.getLessonOperate() == 1){//添加
                               addCount++;
                           }else{
                               cancelCount++;
                           }
                       }
                   }

                   Intent intent = new Intent(TeacherReserveTimeSettingResultListActivity.this, ReserveTimeSettingSucceedActivity.class);
                   Bundle bundle = new Bundle();
                   // The conflict list is cast to ArrayList so the bundle can hold it as
                   // Serializable. This activity is not finished, so it stays under the next
                   // screen.
                   bundle.putSerializable("conflict_list", (ArrayList<ReserveLessonInfo>) conflictList);
                   bundle.putInt("add_count", addCount);
                   bundle.putInt("cancel_count", cancelCount);
                   intent.putExtras(bundle);
                   startActivity(intent);

               }else{
                   //保存失败
                   String msg = NetResponse.getDesc(response, getString(R.string.teacher_reserve_lesson_time_setting_saving_failed_tip));
                   // The server's description is shown if there is one; otherwise the local
                   // failure text is used.
                   showToast(msg);
               }
            }
        });
    }

    /**
     * Works on the list that getCachedLessons returns for the current account. Code 0 removes the
     * matching lesson through removeSameLesson, code 1 appends the lesson, and other codes are
     * ignored. A null list makes the loop exit at once with nothing changed. Nothing here stores
     * the list back, so the effect depends on what getCachedLessons returns.
     */
    private void uploadLessonChanges(List<ReserveLessonInfo> successList){
        if(!UplusUtils.isCollectionEmpty(successList)){
            List<ReserveLessonInfo> uploadList = ReserveLessonManager.getInstance().getCachedLessons(getAccountId());
            boolean needSort = false;
            for(ReserveLessonInfo lesson : successList){
                if(uploadList == null){
                    break;
                }
                if(lesson.getLessonOperate() == 0){//取消预约
                    ReserveLessonManager.removeSameLesson(uploadList, lesson);
                }else if(lesson.getLessonOperate() == 1){//预约
                    uploadList.add(lesson);
                    needSort = true;
                }

            }
            AppLogger.debug(TAG, "saveLessonTime mUploadList:" + uploadList);

            // The list is sorted only if something was appended; removals alone leave the existing
            // order.
            if(needSort){
                ReserveLessonManager.sortLessons(uploadList);
            }
        }
    }

    class ResultListAdapter extends BaseAdapter{

        @Override
        public int getCount(){

            // Each non-empty group adds its size plus one header row. For example, 2 adds and 3
            // cancels give affirmCount 3, cancelCount 4 and totalCount 7. The rows are then 0 for
            // the add header, 1–2 for adds, 3 for the cancel header and 4–6 for cancels.
            if(affirmList != null && affirmList.size() != 0){
                affirmCount = affirmList.size() + 1;
            }
            if(cancelList != null && cancelList.size() != 0){
                cancelCount = cancelList.size() + 1;
            }
            totalCount = affirmCount + cancelCount;
            return totalCount;
        }

        @Override
        public Object getItem(int position){
            return null;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public int getViewTypeCount(){
            // There are two row types, header (0) and item (1), so a recycled convertView always
            // has the layout its type needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position){
            // Headers sit at row 0 and, when adds exist, at row affirmCount. With no adds,
            // affirmCount is 0, so row 0 is the only header.
            if(position == 0) return 0;
            if(affirmCount != 0 && position == affirmCount){ //如果增加课程的部分为空，则取消课程的标题显示在position为0的位置
                return 0;
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            // A new holder fills only the fields of its own layout. Header holders get groundView
            // and titleTv; item holders get rangeTv and statusIv.
            if(convertView == null){
                ResultItemHolder holder = new ResultItemHolder();
                switch(getItemViewType(position)){
                    case 0:
                        convertView = View.inflate(TeacherReserveTimeSettingResultListActivity.this, R.layout.setting_result_list_tilte_layout, null);
                        holder.groundView = convertView.findViewById(R.id.ground_v);
                        holder.titleTv = (TextView) convertView.findViewById(R.id.title_tv);
                    break;
                    case 1:
                        convertView = View.inflate(TeacherReserveTimeSettingResultListActivity.this, R.layout.setting_result_list_item_layout, null);
                        holder.rangeTv = (TextView) convertView.findViewById(R.id.lesson_range_tv);
                        holder.statusIv = (ImageView) convertView.findViewById(R.id.status_iv);
                    break;
                }
                convertView.setTag(holder);
            }
            ResultItemHolder holder = (ResultItemHolder) convertView.getTag();
            switch(getItemViewType(position)){
                case 0:
                    // Row 0 shows the add header only when adds exist, because affirmCount > 1
                    // means at least one add. Otherwise this row is the cancel header. Its ground
                    // view is hidden when it is the first row and shown when it follows the add
                    // section.
                    if(position == 0 && affirmCount > 1){
                        holder.groundView.setVisibility(View.GONE);
                        holder.titleTv.setText(getResources().getString(R.string.reserve_result_add_lesson_count, affirmCount - 1));
                    }else{
                        holder.titleTv.setText(getResources().getString(R.string.reserve_result_cancel_lesson_count, cancelCount - 1));
                        if(affirmCount < 1){
                            holder.groundView.setVisibility(View.GONE);
                        }else{
                            holder.groundView.setVisibility(View.VISIBLE);
                        }

                    }

                break;
                case 1:
                    long beginTimeStr;
                    long endTimeStr;
                    String timeRangeStr = null;
                    // Item rows below affirmCount index affirmList at position - 1 and get a green
                    // dot. Later rows skip the add section and the cancel header and get a red
                    // dot. In the 2/3 example, row 5 maps to cancelList index 5 - 3 - 1 = 1. With
                    // no adds, row 1 maps to cancelList index 0.
                    if(position <= affirmCount){
                        beginTimeStr = affirmList.get(position - 1).getBeginTime();
                        endTimeStr = affirmList.get(position - 1).getEndTime();
                        holder.statusIv.setImageResource(R.drawable.circle_point_green);
                        timeRangeStr = UplusUtils.formatTimeRange(beginTimeStr, endTimeStr, true);
                    }else{
                        beginTimeStr = cancelList.get(position - affirmCount - 1).getBeginTime();
                        endTimeStr = cancelList.get(position - affirmCount - 1).getEndTime();
                        holder.statusIv.setImageResource(R.drawable.circle_point_red);
                        timeRangeStr = UplusUtils.formatTimeRange(beginTimeStr, endTimeStr, true);
                    }
                    holder.rangeTv.setText(timeRangeStr);
                break;
            }
            return convertView;
        }

        /**
         * Caches the child views of one row. Only the fields for that row's type are set.
         */
        class ResultItemHolder{
            TextView titleTv;
            TextView rangeTv;
            View groundView;
            ImageView statusIv;
        }

    }
}
