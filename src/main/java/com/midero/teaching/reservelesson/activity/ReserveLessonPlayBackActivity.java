/*
 * Plays back a reserved lesson inside the base browser's web view and keeps the page script told
 * about the host's state. Lifecycle callbacks tell the page whether it is in front (1 on resume, 0
 * on pause). Network events arrive through EventBus and are passed on to the page as an is_online
 * flag; when the network drops, a dialog offers to leave the screen. On resume over a non-Wi-Fi
 * connection, a confirmation dialog runs unless StudentManager's getFlagThree is already set. The
 * page can close the screen or show a toast through onJsMessage.
 */
package com.midero.teaching.reservelesson.activity;

import android.os.Bundle;
import android.view.View;

import com.midero.NetworkUtils;
import com.midero.teaching.R;
import com.midero.teaching.activity.TipFragmentManager;
import com.midero.teaching.student.StudentManager;
import com.midero.teaching.web.BaseBrowserActivity;
import com.midero.uplus.event.NetStateEvent;
import com.midero.uplus.fragment.TipFragment;
import com.midero.uplus.util.AppLogger;
import com.midero.uplus.util.UplusUtils;
import com.midero.uplus.widget.ButtonDialog;
import com.midero.uplus.widget.CommonDialog;
import com.midero.uplus.widget.DialogListener;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 预约课节的回放视频界面
 */
public class ReserveLessonPlayBackActivity extends BaseBrowserActivity implements View.OnClickListener {


    private View titleLayout;
    private CommonDialog wifiDialog;

    /**
     * Sent to the page as the client_msg_pager_is_in_front value: this one on resume,
     * pagerBehindCode on pause.
     */
    private static int pagerInFrontCode = 1;
    private static int pagerBehindCode = 0;
    private ButtonDialog netErrorDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sticky registration delivers the most recently posted NetStateEvent right away, so the
        // page gets the current online state without waiting for the next change; onDestroy
        // unregisters.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyPagerInFront(pagerInFrontCode);
        // The mobile-data dialog shows only when a network is up, it is not Wi-Fi, and flag three
        // is false. Confirming sets the flag, so later resumes skip the dialog; cancelling clears
        // it and finishes.
        if (NetworkUtils.isNetworkAvailable() && !NetworkUtils.isWifiConnected() && !StudentManager.getInstance().getFlagThree()) {
            initWebView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        notifyPagerInFront(pagerBehindCode);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleLayout = findViewById(R.id.title_layout);
        // The base layout's title bar is hidden on this screen.
        titleLayout.setVisibility(View.GONE);


        this.setTipListener(new TipFragmentManager.TipFragmentListener() {
            @Override
            public void onNoDataTip(TipFragment fragment) {
            }

            @Override
            public void onNetErrorTip(TipFragment fragment) {
                fragment.setDownTextVisibility(View.VISIBLE);
                fragment.setUpText(getString(R.string.singin_points_net_err));
                fragment.setDownText(getString(R.string.re_try_net));
                fragment.setRightVisibility(View.VISIBLE);
                fragment.setRightText(getString(R.string.exit_paly_back_tip));
                fragment.setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                fragment.setDownClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (webView != null) {
                            loadUrl(webView, url);
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onLoadingTip(TipFragment fragment) {
            }
        });

    }


    @Override
    protected void onJsMessage(String id, Object content) {
        AppLogger.debug(TAG, "id:" + id + "content:" + content);
        if ("js_msg_close_page".equals(id)) {
            finish();
        } else if ("js_msg_showTip".equals(id)) {
            Map<String, Object> params = (Map<String, Object>) content;
            String tip = (String) params.get("tip");
            if (tip != null) {
                showToast(tip);
            }
        }
    }


    /**
     * Any state other than -1, for example 1, is sent to the page as is_online true. On -1 the
     * network dialog is shown and is_online false is sent.
     */
    public void onEventMainThread(NetStateEvent event) {
        boolean isConnected = false;
        // -1 means the network went offline
        if (event.getNetState() != -1) {
            isConnected = true;
        } else {
            showShareDialog();
        }
        updateShareButton(isConnected);
    }

    private void showShareDialog() {
        // Created once and reused, so repeated offline events reshow the same dialog instead of
        // stacking new ones.
        if (netErrorDialog == null) {
            netErrorDialog = new ButtonDialog(this,
                    UplusUtils.createLeftTextView(getString(R.string.net_disconnected_reserve_cant_play), this),
                    new String[]{getResources().getString(R.string.exit_retry)},
                    1);
            netErrorDialog.setListener(new DialogListener() {
                @Override
                public void onCancel(Object data) {
                    netErrorDialog.dismiss();
                    // Finishing runs 200 ms after the dismiss, posted through the base class's
                    // handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 200);
                }

                @Override
                public void onConfirm(Object data) {

                }

                @Override
                public void onDismiss(Object data) {

                }
            });
        }
        netErrorDialog.show();
    }

    private void initWebView() {

        // The dialog is built once, but its outside-touch rule, colour and listener are reapplied
        // on every call.
        if (wifiDialog == null) {
            wifiDialog = new CommonDialog(ReserveLessonPlayBackActivity.this, UplusUtils.createCenterTextView(getString(R.string.not_wifi_text), this),
                    new String[]{getString(R.string.btn_text_stop_play), getString(R.string.btn_text_gono)}, 1);
        }
        wifiDialog.setCancelOnTouchOutside(false);
        wifiDialog.setRightTextColor(getResources().getColor(R.color.app_green));
        wifiDialog.setCallback(new DialogListener() {
            @Override
            public void onConfirm(Object data) {
                StudentManager.getInstance().setFlagThree(true);
                wifiDialog.dismiss();
            }

            @Override
            public void onCancel(Object data) {
                StudentManager.getInstance().setFlagThree(false);
                wifiDialog.dismiss();
                finish();
            }

            @Override
            public void onDismiss(Object data) {
            }
        });
        wifiDialog.show();

    }


    /**
     * Sends the page a map with a single is_online boolean under client_msg_isOnline.
     */
    private void updateShareButton(boolean isConnected) {
        Map<String, Object> networkArgs = new HashMap<String, Object>();
        networkArgs.put("is_online", isConnected);
        AppLogger.info(TAG, "发送网络状态:" + networkArgs);
        this.callJs("client_msg_isOnline", networkArgs);
    }

    private void notifyPagerInFront(int inFrontCode) {
        this.callJs("client_msg_pager_is_in_front", inFrontCode);
    }

}
