/*
 * Shows a teacher's past teaching records as list rows and overlays the live upload state of each
 * record's session data. getView binds each row from a TeachingHistoryDetailModle: it loads the
 * images, formats the date and duration, and sets the praise icon, the upload indicator and an
 * optional month header. Upload updates come in through onEventMainThread or refreshFromManager.
 * Both pass through onUploadUpdate, which copies the update into the entries whose rtc id matches
 * and redraws the list. The constructor and setData both call refreshFromManager, so a new list
 * shows the upload state the manager already holds.
 */
package com.midero.teaching.teacher;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.teaching.tutor.UploadTutorDataManager;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.TeachingHistoryDetailModle;
import com.midero.uplus.model.UpdateInfo;
import com.midero.uplus.util.ActivityNavigator;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.NumberFormatUtils;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeachingHistoryDetailAdapter extends BaseAdapter
{

    private Map<String, Integer> positionMap = new HashMap<String, Integer>();

    private ImageLoader imageLoader = null;

    private List<TeachingHistoryDetailModle> data;

    private Activity activity;

    /**
     * Each ViewHolder created for a newly inflated row is appended here; recycled rows reuse their
     * tagged holder and are not added again.
     */
    private List<ViewHolder> holders = new ArrayList<ViewHolder>();

    /**
     * Options for the teaching screenshot; avatarOptions below are used for the head photo.
     */
    private DisplayImageOptions defaultOptions = UplusUtils.getDefaultImageOptions();

    private DisplayImageOptions avatarOptions = UplusUtils.getAvatarOptions(true);

    /**
     * data must be non-null, because getCount calls size() on it; refreshFromManager runs at once
     * so the first draw already reflects any upload in progress.
     */
    public TeachingHistoryDetailAdapter(Activity context,
                                        List<TeachingHistoryDetailModle> modles)
    {
        this.imageLoader = ImageLoader.getInstance();
        this.data = modles;
        this.activity = context;
        refreshFromManager();
    }

    /**
     * refreshFromManager notifies again when the list is not empty, so a new list gets a second
     * redraw once the upload state has been merged in.
     */
    public void setData(List<TeachingHistoryDetailModle> modles)
    {
        this.data = modles;
        notifyDataSetChanged();
        refreshFromManager();

    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    public TeachingHistoryDetailModle getEntry(int position)
    {
        return this.data.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids do not follow an entry across a setData call.
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent)
    {
        final TeachingHistoryDetailModle entry = this.getEntry(position);
        ViewHolder holder;
        // A recycled row may still carry visibility set for another entry, for example a praise
        // icon hidden for praise 1 or a visible pause label. These three views are reset before
        // binding so the old state does not leak into this row.
        if (contentView != null)
        {
            holder = (ViewHolder)contentView.getTag();
            holder.praiseImage.setVisibility(View.VISIBLE);
            holder.updateStateImage.setVisibility(View.GONE);
            holder.updatePauseText.setVisibility(View.GONE);
        }
        else
        {
            // New row: inflate the layout once, cache its child views in the holder and attach the
            // holder as the view's tag for later reuse.
            holder = new ViewHolder();
            contentView = View.inflate(activity,
                    R.layout.teacher_teaching_history_detail_list_item2, null);
            holder.sectionLayout = (LinearLayout)contentView
                    .findViewById(R.id.section_layout);
            holder.teachingImage = (ImageView)contentView
                    .findViewById(R.id.teaching_iv);
            holder.headImage = (ImageView)contentView
                    .findViewById(R.id.head_img);
            holder.flowersRating = (RatingBar)contentView
                    .findViewById(R.id.flowers_rb);
            holder.sectionLayout = (LinearLayout)contentView
                    .findViewById(R.id.section_layout);
            holder.sectionLeftText = (TextView)contentView
                    .findViewById(R.id.section_left_text);
            holder.sectionRightText = (TextView)contentView
                    .findViewById(R.id.section_right_text);

            holder.itemNameText = (TextView)contentView
                    .findViewById(R.id.item_name_text);
            holder.teacherDesText = (TextView)contentView
                    .findViewById(R.id.teacher_des_text);
            holder.dayText = (TextView)contentView
                    .findViewById(R.id.day_text);
            holder.costText = (TextView)contentView
                    .findViewById(R.id.cost_text);
            holder.flowerText = (TextView)contentView
                    .findViewById(R.id.flower_tv);
            holder.progressBar = (ProgressBar)contentView
                    .findViewById(R.id.update_pb);
            holder.updateStateImage = (ImageView)contentView
                    .findViewById(R.id.updatestate_iv);
            holder.praiseImage = (ImageView)contentView
                    .findViewById(R.id.praise_img);
            holder.updatePauseText = (TextView)contentView
                    .findViewById(R.id.updata_pause);
            contentView.setTag(holder);
            holders.add(holder);
        }
        imageLoader.displayImage(
                UrlHelper.resolveUrl(entry.getImagePath()),
                holder.teachingImage, defaultOptions);
        imageLoader.displayImage(
                UrlHelper.resolveUrl(entry.getPhotoPath()),
                holder.headImage, avatarOptions);
        holder.itemNameText.setText(entry.getFullName());
        // A null area becomes an empty string, and the grade is appended directly with no
        // separator.
        holder.teacherDesText.setText(
                (entry.getArea() == null ? "" : entry.getArea())
                        + entry.getGrade());
        holder.dayText.setText(TimeFormatter.getInstance().formatMonthDay(entry.getCreateTime()));
        // The cost is formatted as a clock string; a record status of 1 adds the free-record label
        // on a new, tab-indented line.
        String temp = TimeFormatter.formatClock(null, entry.getCost());
        if (entry.getRecordStatus() == 1)
        {
            temp = temp + "\n\t" + activity.getString(R.string.free_record);
        }
        holder.costText.setText(temp);
        // The same flower count feeds both the numeric label and the rating bar's star value.
        holder.flowerText.setText("" + entry.getFlower());
        holder.flowersRating.setRating(entry.getFlower());

        // Praise 0 shows the small praise icon, while 1 and 2 hide it but keep its space
        // (INVISIBLE). Any other value leaves the icon visible with whatever drawable it last had.
        switch (entry.getPraise())
        {
            case 0:
                holder.praiseImage.setImageResource(R.drawable.icon_praise_small_true);
                break;
            case 1:
                holder.praiseImage.setVisibility(View.INVISIBLE);
                break;
            case 2:
                holder.praiseImage.setVisibility(View.INVISIBLE);
                break;
        }

        // upload status: 10 finished, 1 uploading or paused, anything else not shown
        if (entry.getUploadStatus() == 10)
        {
            holder.updateStateImage.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }
        else
        {
            if (entry.getUploadStatus() == 1)
            {
                holder.updateStateImage.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // isUploading is true only for entries that matched the latest UpdateInfo in
                // onUploadUpdate. Other status-1 rows get the pause drawable and the pause label.
                if (entry.isUploading())
                {
                    holder.progressBar.setProgressDrawable(ResourceCache.getCachedDrawable(R.drawable.update_progress_uploading));
                }
                else
                {
                    holder.progressBar.setProgressDrawable(ResourceCache.getCachedDrawable(R.drawable.update_progress_pause));
                    holder.updatePauseText.setVisibility(View.VISIBLE);
                }
                // The ratio from calculateProgressRatio is scaled to a percent and rounded; for
                // example, 3000 of 12000 bytes gives a ratio of 0.25, which sets progress 25.
                holder.progressBar.setProgress(Math.round(UplusUtils.calculateProgressRatio(
                        (float) entry.getHasUploadSize(),
                        (float) entry.getUploadFileSize()) * 100.00f));
            }
            else
            {
                holder.updateStateImage.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.updatePauseText.setVisibility(View.GONE);
            }
        }

        // The header shows the year and month of the entry's create time on the left and that
        // month's total cost as a clock string on the right.
        if (entry.isIfSetSection())
        {

            final long dateMonth = entry.getCreateTime();
            String month = TimeFormatter.getInstance().formatYearMonth(
                    dateMonth);
            holder.sectionLayout.setVisibility(View.VISIBLE);
            holder.sectionLeftText.setText(month);
            String monthTime = TimeFormatter.formatClock(null, entry.getMonthTotalCost());
            holder.sectionRightText.setText(monthTime);
        }
        else
        {
            holder.sectionLayout.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind and captures this row's entry, so a recycled
        // view never toasts for its previous entry. Upload statuses other than 0, 1 and 10 produce
        // no toast.
        contentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (entry.getUploadStatus())
                {
                    case 0:
                        UplusUtils.showCenterToast(activity.getResources().getString(R.string.upload_tutor_noupload_tip));
                        break;
                    case 1:
                    {
                        // The same ratio used for the progress bar is formatted as a percent and
                        // appended to whichever tip applies.
                        String size = NumberFormatUtils.getInstance().formatPercent(UplusUtils.calculateProgressRatio(
                                (float) entry.getHasUploadSize(),
                                (float) entry.getUploadFileSize()));
                        if (entry.isUploading())
                        {
                            UplusUtils.showCenterToast(ResourceCache
                                    .getString(R.string.upload_tutor_onupload_tip)
                                    + size);
                        }
                        else
                        {
                            UplusUtils.showCenterToast(ResourceCache
                                    .getString(R.string.upload_tutor_onpause_tip)
                                    + size);
                        }
                    }
                    break;
                    case 10:
                        UplusUtils.showCenterToast(activity.getResources().getString(R.string.upload_tutor_hasdone_tip));
                        break;
                }
            }
        });

        // Replay opens only for fully uploaded records (status 10); an overdue record shows a tip
        // instead, and other statuses ignore the tap.
        holder.teachingImage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                switch (entry.getUploadStatus())
                {
                    case 10:
                        if (entry.getOverdue())
                        {
                            UplusUtils.showCenterToast(activity.getString(R.string.teaching_history_overdue_tip));
                            break;
                        }
                        playReplay(entry.getReplayerLink());
                        break;
                }

            }

        });
        return contentView;
    }

    /**
     * Every entry whose rtc id equals the update's takes its state, total size and uploaded size
     * and is marked uploading. All other entries are unmarked, so at most the matching rows show
     * the active drawable. A null or empty list is left alone and not redrawn.
     */
    public void onUploadUpdate(UpdateInfo updateInfo)
    {
        if (!UplusUtils.isCollectionEmpty(data))
        {
            for (TeachingHistoryDetailModle entry : data)
            {
                if (entry.getRtcId().equals(updateInfo.getRtcId()))
                {
                    entry.setUploading(true);
                    entry.setUploadStatus(updateInfo.getState());
                    entry.setUploadFileSize(updateInfo.getSize());
                    entry.setHasUploadSize(updateInfo.getProgress());
                }
                else
                {
                    entry.setUploading(false);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so rebinding skips findViewById; each instance is stored as its
     * row view's tag.
     */
    class ViewHolder implements View.OnClickListener
    {
        ImageView teachingImage;

        ImageView headImage;

        RatingBar flowersRating;

        LinearLayout sectionLayout;

        TextView sectionLeftText;

        TextView sectionRightText;

        TextView itemNameText;

        TextView teacherDesText;

        TextView dayText;

        TextView costText;

        ImageView praiseImage;

        TextView flowerText;

        ProgressBar progressBar;

        ImageView updateStateImage;

        TextView updatePauseText;

        @Override
        public void onClick(View v)
        {
            if (v == progressBar)
            {

            }
        }
    }

    /**
     * When the manager has no progress, a new empty UpdateInfo is passed instead of null, so
     * onUploadUpdate still runs and redraws the list.
     */
    public void refreshFromManager()
    {
        final UpdateInfo current = UploadTutorDataManager.getInstance().getProgressInfo();
        this.onUploadUpdate(current == null ? new UpdateInfo() : current);
    }

    /**
     * By the greenrobot EventBus naming convention, this runs on the main thread for each posted
     * UpdateInfo while the adapter is registered as a subscriber.
     */
    public void onEventMainThread(UpdateInfo updateInfo)
    {
        AppLogger.info("TeachingHistoryDetailListAdapter",
                "onEventMainThread updateInfo:" + updateInfo);
        this.onUploadUpdate(updateInfo);

    }

    /**
     * getNetworkType returns -1 when there is no network; in that case a toast is shown instead of
     * opening playback.
     */
    private void playReplay(String url)
    {
        int size = NetworkUtils.getNetworkType(activity);
        if (size != -1)
        {
            ActivityNavigator.openPlayBack(activity, url);
        }
        else
        {
            UplusUtils.showCenterToast(activity.getString(R.string.net_disconnected_cant_play));
        }
    }

}
