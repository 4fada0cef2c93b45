/*
 * Turns relative paths into full URLs by prefixing AppConfig.ftpUrl, and builds fixed page, video
 * and update URLs the same way. Every method reads ftpUrl at call time, so a changed base is
 * picked up by later calls.
 */
package com.midero.uplus.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.midero.uplus.model.UserInfo;
import com.midero.uplus.util.AppConfig;

import java.util.List;

/**
 * Url补全
 */
public class UrlHelper
{
	/**
	 * Public and non-final, so reassigning it changes both update URLs.
	 */
	public static String updatePath = "/client/hjlaoshi_update/";
	private static String incomeDescriptionPath = "/hjlaoshi/income-description.html";
	private static String precautionsPath = "/hjlaoshi/precautions.html";
	private static String commonProblemPath = "/hjlaoshi/common-problem.html";
	private static String teacherAuthProgressPath = "/hjlaoshi/teacher-auth-progress.html";
	private static String teachingRequestPath = "/hjlaoshi/teaching-request-and-comment-sys.html";
	private static String cardInstructionPath = "/hjlaoshi/card-instruction.html";
	public static String refundRulesPath = "/hjlaoshi/refund-rules.html";
	private static String spreadActivityPath = "/rtc/spread/activity.html";
	private static String trainingVideoPath = "/hjlaoshi/training-video.mp4";
	private static String spreadPointActivityPath = "/rtc/spread/point/activity.html";
	private static String spreadPretestLocatePath = "/rtc/spread/pretest/locate.html";

	/**
	 * Null or empty input becomes "". A path with no scheme, such as "/img/a.png", becomes ftpUrl
	 * + "/img/a.png". A URL with a scheme is returned unchanged.
	 */
	public static String resolveUrl(String url)
	{
		if (TextUtils.isEmpty(url))
		{
			url = "";
		} else if (Uri.parse(url).isRelative())
		{
			String ftp = AppConfig.ftpUrl;
			url = ftp + url;
		}
		return url;
	}

	/**
	 * Edits the given list in place and returns the same list. Null or empty lists come back as
	 * they are, and null, empty or absolute entries are left alone.
	 */
	public static List<String> resolveUrls(List<String> urls)
	{
		if (urls == null || urls.size() <= 0)
		{
			return urls;
		}

		for (int i = 0; i < urls.size(); i++)
		{
			String url = (String) urls.get(i);
			if (!TextUtils.isEmpty(url) && Uri.parse(url).isRelative())
			{
				String ftp = AppConfig.ftpUrl;
				urls.set(i, ftp + url);
			}
		}
		return urls;
	}

	/**
	 * Rewrites the head portrait URL on the passed object through resolveUrl, so an empty URL
	 * becomes "". A null userInfo is ignored.
	 */
	public static void fixHeadPortrait(UserInfo userInfo)
	{
		if (userInfo != null)
		{
			userInfo.setHeadPortraitUrl(resolveUrl(userInfo.getHeadPortraitUrl()));
		}
	}

	public static String getUpdateBaseUrl()
	{
		return AppConfig.ftpUrl + updatePath;
	}

	public static String getUpdateXmlUrl()
	{
		// The update XML URL is the update base URL plus a fixed file name.
		return AppConfig.ftpUrl + updatePath + "uplus_update_android.xml";
	}

	public static String getIncomeDescriptionUrl()
	{
		return AppConfig.ftpUrl + incomeDescriptionPath;
	}

	public static String getCommonProblemUrl()
	{
		return AppConfig.ftpUrl + commonProblemPath;
	}

	public static String getTeacherAuthProgressUrl()
	{
		return AppConfig.ftpUrl + teacherAuthProgressPath;
	}

	public static String getTeachingRequestUrl()
	{
		return AppConfig.ftpUrl + teachingRequestPath;
	}

	public static String getCardInstructionUrl()
	{
		return AppConfig.ftpUrl + cardInstructionPath;
	}

	public static String getSpreadActivityUrl()
	{
		return AppConfig.ftpUrl + spreadActivityPath;
	}

	public static String getTrainingVideoUrl()
	{
		return AppConfig.ftpUrl + trainingVideoPath;
	}

	public static final String getSpreadPointActivityUrl()
	{
		return AppConfig.ftpUrl + spreadPointActivityPath;
	}

	public static String getSpreadPretestUrl()
	{
		return AppConfig.ftpUrl + spreadPretestLocatePath;
	}

	public static String getRefundRulesUrl()
	{
		return AppConfig.ftpUrl + refundRulesPath;
	}
}
