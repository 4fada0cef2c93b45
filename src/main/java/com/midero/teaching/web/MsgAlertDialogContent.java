/*
 * Jackson-mapped exit-confirmation settings that the page can send, read from snake_case keys with
 * unknown keys ignored. While the active flag is true, onBackPressed shows a dialog built from the
 * text and the two button labels instead of leaving.
 */
package com.midero.teaching.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
* 退出确认框展示的内容
* */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MsgAlertDialogContent {
    @JsonProperty("is_active_confirm_alert")
    private boolean confirmAlertActive;//是否需要显示退出确认框

    @JsonProperty("alert_content_text")
    private String contentText;//退出确认框文案提示

    @JsonProperty("alert_ok_btn_text")
    private String okBtnText;//退出确认框，确认按钮文案

    @JsonProperty("alert_cancel_btn_text")
    private String cancelBtnText;//退出确认框，取消按钮文案

    /**
     * An absent key leaves this false, so back navigation stays normal.
     */
    public boolean isConfirmAlertActive() {
        return confirmAlertActive;
    }

    public String getContentText() {
        return contentText;
    }

    public String getOkBtnText() {
        return okBtnText;
    }

    public String getCancelBtnText() {
        return cancelBtnText;
    }

    @Override
    public String toString() {
        return "MsgAlertDialogContent [isActiveConfirmAlert="
                + confirmAlertActive + ", contentText=" + contentText
                + ", okBtnText=" + okBtnText + ", cancelBtnText="
                + cancelBtnText + "]";
    }

}
