// Stand-in for the QQ wallet open-pay SDK: PayResponse, mobile QQ's answer to a PayApi request.
package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public class PayResponse extends BaseResponse {
}
