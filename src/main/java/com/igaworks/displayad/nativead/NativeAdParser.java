/*
 * Turns native ad server JSON into a success flag, an error code or model objects. isSuccess and
 * parseErrorCode are the quick checks the network controller uses to choose a callback.
 * parseNativeAd builds a full NativeAdResponse, delegating the campaign array to parseCampaignList
 * and the Mediation value to AdParser. None of these methods throws on bad input: parse errors are
 * swallowed or logged, and a default or partial result is returned.
 */
package com.igaworks.displayad.nativead;

import com.igaworks.displayad.common.request.AdParser;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.common.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAdParser {

	/**
	 * True only when the text parses as a JSON object and its Result value reads as a boolean
	 * true. Null input, malformed JSON or a missing key all give false.
	 */
	public static boolean isSuccess(String resultJson)
	{
		boolean result = false;
		if(resultJson != null){
			try
			{
				JSONObject mainJson = new JSONObject(resultJson);
				if(mainJson.has("Result"))
					result = mainJson.getBoolean("Result");
				else 
					result = false;
			}
			catch(Exception e){}
		}
		return result;
	}

	/**
	 * Null or empty input gives null. Malformed JSON gives an empty NativeAdResponse, because the
	 * object is created before parsing. An error on a later key keeps the fields already set, logs
	 * the exception and returns the partial object.
	 */
	public static NativeAdResponse parseNativeAd(String resultJson)
	{
		NativeAdResponse resultData = null;
		
		final String KEY_IS_TEST = "IsTest";
		final String KEY_RESULT = "Result";
		final String KEY_RESULT_CODE = "ResultCode";
		final String KEY_RESULT_MSG = "ResultMsg";
		final String KEY_CAMPAIGN_LIST = "CampaignList";
		final String KEY_MEDIATION = "Mediation";
		final String KEY_RES_CLOSE_BUTTON = "ResCloseButton";
		
		try
		{
			if(StringUtils.isNotEmpty(resultJson))
			{
				resultData = new NativeAdResponse();
				JSONObject mainJson = new JSONObject(resultJson);
				
				if(mainJson.has(KEY_IS_TEST))
					resultData.setTest(mainJson.getBoolean(KEY_IS_TEST));
				if(mainJson.has(KEY_RESULT))
					resultData.setResult(mainJson.getBoolean(KEY_RESULT));
				if(mainJson.has(KEY_RESULT_CODE))
					resultData.setResultCode(mainJson.getInt(KEY_RESULT_CODE));
				if(mainJson.has(KEY_RESULT_MSG))
					resultData.setResultMsg(mainJson.getString(KEY_RESULT_MSG));		
				if(mainJson.has(KEY_CAMPAIGN_LIST))
					resultData.setCampaignList(parseCampaignList(resultJson));
				if(mainJson.has(KEY_MEDIATION)) {
					// Read as text and handed to AdParser.parseMediation to parse.
					resultData.setMediation(AdParser.parseMediation(mainJson.getString(KEY_MEDIATION)));
				}
				if(mainJson.has(KEY_RES_CLOSE_BUTTON)) {
					resultData.setCloseButton(mainJson.getString(KEY_RES_CLOSE_BUTTON));
				}
			}
			else
			{
				// json 이 null 이면 파싱불가.
				resultData = null;
			}
		}
		catch(Exception e){
			Logger.logException(Thread.currentThread(), e);
		}
		
		return resultData;
	}

	/**
	 * Returns null when the input is null, Result is not true, CampaignList is absent, or the top
	 * level fails to parse. An empty array gives an empty list. A malformed entry stops the loop,
	 * and the campaigns read before it are returned.
	 */
	public static ArrayList<Campaign> parseCampaignList(String resultJson)
	{
		final String KEY_RESULT = "Result";
		final String KEY_CAMPAIGN_LIST = "CampaignList";

		final String KEY_CAMPAIGN_KEY = "Key";
		final String KEY_CAMPAIGN_NAME = "Name";
		final String KEY_CAMPAIGN_REDIRECT_URL = "RedirectURL";
		final String KEY_CAMPAIGN_IMPRESSION_URL = "ImpressionURL";
		final String KEY_CAMPAIGN_DATA = "Data";
		
		ArrayList<Campaign> resultData = null;
		JSONArray jsonArray = null;
		
		if(resultJson != null)
		{
			try{
				
				JSONObject mainJson = new JSONObject(resultJson);
				
				boolean result = false;
				if(mainJson.has(KEY_RESULT))
					result = mainJson.getBoolean(KEY_RESULT);
				else
					result = false;
				
				if(result)
				{
					if(mainJson.has(KEY_CAMPAIGN_LIST)){
						// The value is read as a string and parsed again, which accepts an
						// embedded array or an array written inside a JSON string.
						jsonArray = new JSONArray(mainJson.getString(KEY_CAMPAIGN_LIST));
					}
					
					if(jsonArray != null)
					{
						JSONObject campaignJson = null;
						resultData = new ArrayList<Campaign>();
						for(int i=0; i<jsonArray.length(); i++)
						{
							campaignJson = jsonArray.getJSONObject(i);
							Campaign campaignInfo = new Campaign();
							// Every campaign key is optional, and missing ones keep the Campaign
							// defaults.
							if(campaignJson.has(KEY_CAMPAIGN_KEY))
								campaignInfo.setKey(campaignJson.getString(KEY_CAMPAIGN_KEY));
							if(campaignJson.has(KEY_CAMPAIGN_NAME))
								campaignInfo.setName(campaignJson.getString(KEY_CAMPAIGN_NAME));
							if(campaignJson.has(KEY_CAMPAIGN_REDIRECT_URL))
								campaignInfo.setRedirectUrl(campaignJson.getString(KEY_CAMPAIGN_REDIRECT_URL));
							if(campaignJson.has(KEY_CAMPAIGN_IMPRESSION_URL))
								campaignInfo.setImpressionUrl(campaignJson.getString(KEY_CAMPAIGN_IMPRESSION_URL));
							if(campaignJson.has(KEY_CAMPAIGN_DATA))
								campaignInfo.setData(campaignJson.getString(KEY_CAMPAIGN_DATA));
							
							resultData.add(campaignInfo);
						}
					}
				}
			}
			catch(Exception e){}
		}
		
		return resultData;
	}
	
	/**
	 * Returns 200 when the input is null, is not JSON, lacks ResultCode, or has a ResultCode that
	 * cannot be read as an int.
	 */
	public static int parseErrorCode(String responseDataJson)
	{
		JSONObject cJson = null;
		int statusCode = 200;
		
		if(responseDataJson != null){
			try
			{
				cJson = new JSONObject(responseDataJson);
				if(cJson.has("ResultCode"))
					statusCode = cJson.getInt("ResultCode");
			}
			catch(Exception e){}
		}
		return statusCode;
	}
}
