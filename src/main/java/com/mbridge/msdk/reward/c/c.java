/*
 * Handles the JSON reply to a campaign request and routes it to abstract callbacks that a subclass
 * implements. onSuccess reads the status field and treats only 1 as success; the mode field then
 * decides whether the reply goes to a task submitted for execution with the version, data, headers
 * and status, or is parsed right here into a CampaignUnit whose frame list goes to a(List).
 * Failures, whether a status other than 1, an empty frame list or a network error from onError,
 * end in b with a code, a message and a channel code. The unit id should be set through a(String)
 * before a reply arrives, since both parsers receive it.
 */
package com.mbridge.msdk.reward.c;

import android.text.TextUtils;

import com.mbridge.msdk.foundation.entity.CampaignUnit;
import com.mbridge.msdk.foundation.same.net.f_2;
import com.mbridge.msdk.foundation.same.net.k;
import com.mbridge.msdk.foundation.tools.y;
import com.mbridge.msdk.out.Frame;

import java.util.List;

import org.json.JSONObject;

/**
 * 加载campaign
 */
public abstract class c extends f_2<JSONObject> {
    private static final String TAG = "c";
    private String unitId;

    // 0: campaign response handled asynchronously, 1: frame response
    private int mode;

    /**
     * Static accessor that exposes the private unitId to code outside this class.
     */
    static String access$2700(c request) {
        return request.unitId;
    }

    public final void a(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    public void onSuccess(k<JSONObject> response) {
        super.onSuccess(response);
        // A null response, or one without response.c, triggers neither callback.
        if (response != null && response.c != null) {
            if (mode == 0) {
                List<com.mbridge.msdk.foundation.same.net.c.b> headers = response.c.d;
                JSONObject rawData = response.a;
                // optInt returns 0 when status is missing or not numeric, so such a reply takes
                // the error branch.
                int status = rawData.optInt("status");

                if (1 == status) {
                    // 本地计算请求耗时
                    calcRequestTime(System.currentTimeMillis());

                    String version = rawData.optString("version");

                    // The task receives the version, raw data, headers and status, so this branch
                    // returns without calling a or b itself.
                    c$1 task = new c$1(this, version, rawData, headers, status);
                    com.mbridge.msdk.foundation.same.f.b.a().execute(task);
                } else {
                    String msg = rawData.optString("msg");
                    // Channel code 3 marks failures found in the reply body; onError uses 1.
                    b(status, msg, 3);
                }
            } else if (mode == 1) {
                List<com.mbridge.msdk.foundation.same.net.c.b> headers = response.c.d;
                JSONObject rawData = response.a;
                int status = rawData.optInt("status");
                if (1 == status) {
                    // 本地计算请求耗时
                    calcRequestTime(System.currentTimeMillis());
                    CampaignUnit campaignUnits = null;
                    // Only the exact version string v5 selects the V5 parser; a missing version
                    // becomes an empty string through optString and takes the other parser.
                    if ("v5".equals(rawData.optString("version"))) {
                        campaignUnits = CampaignUnit.parseV5CampaignUnit(rawData.optJSONObject("data"), unitId);
                    } else {
                        campaignUnits = CampaignUnit.parseCampaignUnit(rawData.optJSONObject("data"), unitId);
                    }

                    // Success needs at least one frame; a null unit, a null list or an empty list
                    // all fall through to the error branch.
                    if (campaignUnits != null && campaignUnits.getListFrames() != null && campaignUnits.getListFrames().size() > 0) {
                        List<Frame> campaigns = campaignUnits.getListFrames();
                        a(campaigns);
                        saveRequestTime(campaigns.size());
                        return;
                    } else {
                        String msg = null;
                        if (campaignUnits != null) {
                            msg = campaignUnits.getMsg();
                        }
                        // The unit's own message is preferred, and the top-level msg is used only
                        // when that one is null or empty.
                        if (TextUtils.isEmpty(msg)) {
                            msg = rawData.optString("msg");
                        }
                        b(status, msg, 3);
                        return;
                    }
                } else {
                    String msg = rawData.optString("msg");
                    b(status, msg, 3);
                }
            }
        }
    }

    @Override
    public void onError(com.mbridge.msdk.foundation.same.net.a.a_2 error) {
        y.d(TAG, "errorCode = " + error.a);
        // Network errors pass error.a as the code with channel code 1, where the reply branches
        // use 3.
        b(error.a, com.mbridge.msdk.foundation.same.net.f.a_2.a(error), 1);
    }

    public abstract void a(List<com.mbridge.msdk.foundation.same.net.c.b> headers, CampaignUnit campaignUnit);

    public abstract void a(List<Frame> campaigns);

    public abstract void b(int errorCode, String errorMsg, int channelCode);
}
