/*
 * Lists a lesson's playback recordings, one row per ReservePlayBackBean, with a photo, a numbered
 * name, the recording length and a play button. Rows reuse a ViewHolder stored in the view tag.
 * Each bind sets the image, texts and click listener again, so recycled rows show the current
 * item. The button starts ReserveLessonPlayBackActivity with the item's URL when a network is
 * available, otherwise it shows a toast.
 */
package com.midero.teaching.reservelesson;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.teaching.reservelesson.activity.ReserveLessonPlayBackActivity;
import com.midero.uplus.manager.UrlHelper;
import com.midero.uplus.model.ReservePlayBackBean;
import com.midero.uplus.util.TimeFormatter;
import com.midero.uplus.util.UplusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ReservePlayBackAdapter extends BaseAdapter{

    private List<ReservePlayBackBean> playBackList;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = UplusUtils.getAvatarOptions(false);

    private Context context;

    private class ViewHolder{
        ImageView photo;
        TextView name;
        TextView length;
        TextView funText;
    }

    public ReservePlayBackAdapter(Context context, List<ReservePlayBackBean> playBackList){
        super();
        this.playBackList = playBackList;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list must be non-null; it is counted directly.
        return playBackList.size();
    }

    /**
     * Typed accessor shared by getItem and getView; it throws for a position outside the list.
     */
    public ReservePlayBackBean getPlayBackItem(int position){
        return playBackList.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getPlayBackItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.reserve_list_tiem_layout, null);
            viewHolder.photo = (ImageView)convertView.findViewById(R.id.tutor_photo);
            viewHolder.name = (TextView)convertView.findViewById(R.id.play_back_name);
            viewHolder.length = (TextView)convertView.findViewById(R.id.lesson_length_tv);
            viewHolder.funText = (TextView)convertView.findViewById(R.id.multi_fun_tv);
            convertView.setTag(viewHolder);
        }

        // Read back for both new and recycled views, since a new view has just been given its
        // holder as tag.
        viewHolder = (ViewHolder)convertView.getTag();
        final ReservePlayBackBean item = getPlayBackItem(position);

        // The stored photo path goes through UrlHelper.resolveUrl before loading.
        imageLoader.displayImage(UrlHelper.resolveUrl(item.getPhotoPath()), viewHolder.photo, UplusUtils.getDefaultImageOptions());
        // Names are numbered from 1, so position 0 shows the playback string followed by 1.
        viewHolder.name.setText(context.getString(R.string.reserve_lesson_play_back) + (position + 1));
        String lengthText = TimeFormatter.getInstance().formatDurationSeconds(item.getLength());
        // The formatted length from formatDurationSeconds is shown inside parentheses.
        viewHolder.length.setText("(" + lengthText + ")");
        // Replaced on every bind so the button always plays the item of the row it now shows.
        viewHolder.funText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.multi_fun_tv:
                        // A network type of -1 shows the disconnected toast instead of opening the
                        // player.
                        if(NetworkUtils.getNetworkType(context) != -1){
                            Intent intent = new Intent(context, ReserveLessonPlayBackActivity.class);
                            intent.putExtra("URL", item.getUrl());
                            context.startActivity(intent);
                        } else{
                            UplusUtils.showCenterToast(context.getString(R.string.net_disconnected_cant_play));
                        }
                        break;
                }
            }
        });
        return convertView;
    }
}
