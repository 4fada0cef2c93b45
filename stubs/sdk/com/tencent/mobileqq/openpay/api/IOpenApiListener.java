// Stand-in for the QQ wallet open-pay SDK: IOpenApiListener, receives mobile QQ's answers.
package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public interface IOpenApiListener {

    void onOpenResponse(BaseResponse response);
}
