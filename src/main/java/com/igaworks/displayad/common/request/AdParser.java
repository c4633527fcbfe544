/*
 * Turns the server's JSON text into AdData or MediationData objects. The two public entry points
 * wrap a private recursive parse: an ad answer may hold a Mediation object, whose FallbackAdData
 * is again a full ad answer parsed the same way. A type mismatch or bad element anywhere in the
 * tree aborts the whole parse. The entry point then logs it and returns null rather than a partial
 * object.
 */
package com.igaworks.displayad.common.request;

import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.model.AdItem2;
import com.igaworks.displayad.common.model.Asset;
import com.igaworks.displayad.common.model.BannerAdData;
import com.igaworks.displayad.common.model.MediationData;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.common.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the ad server's JSON answers. Keys that are missing or null leave the model's defaults;
 * a list is set, possibly empty, only when its key is present.
 */
public class AdParser {

    private static final String KEY_RESULT_CODE = "ResultCode";
    private static final String KEY_AD_LIST = "AdList";
    private static final String KEY_MEDIATION = "Mediation";

    private static final String KEY_IS_HTML = "IsHtml";
    private static final String KEY_HTML = "Html";
    private static final String KEY_IMPRESSION_URL = "ImpressionURL";
    private static final String KEY_CLICK_URL = "ClickURL";
    private static final String KEY_ASSETS = "Assets";
    private static final String KEY_ASSET_URL = "URL";

    private static final String KEY_HAS_MEDIATION = "HasMediation";
    private static final String KEY_MEDIATION_ITEMS = "MediationItems";
    private static final String KEY_NETWORK_NAME = "NetworkName";
    private static final String KEY_FALLBACK_AD_DATA = "FallbackAdData";

    /**
     * Returns null for null, empty or malformed JSON.
     */
    public static AdData parse(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return parseAdData(new JSONObject(json));
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
            return null;
        }
    }

    /**
     * Parses the value of a "Mediation" key. Returns null for null, empty or malformed JSON.
     */
    public static MediationData parseMediation(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return parseMediationData(new JSONObject(json));
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
            return null;
        }
    }

    private static AdData parseAdData(JSONObject json) throws Exception {
        AdData adData = new AdData();

        // org.json's isNull is true both for an absent key and for an explicit JSON null, so
        // either one leaves the field at its default; {"ResultCode":null} gives resultCode 0.
        if (!json.isNull(KEY_RESULT_CODE)) {
            // getInt also accepts a numeric string such as "3", but throws for text like "abc",
            // which fails the whole parse.
            adData.setResultCode(json.getInt(KEY_RESULT_CODE));
        }
        // {"AdList":[]} sets an empty list, while leaving the key out keeps adList null, so
        // callers see both forms.
        if (!json.isNull(KEY_AD_LIST)) {
            JSONArray items = json.getJSONArray(KEY_AD_LIST);
            ArrayList<BannerAdData> adList = new ArrayList<BannerAdData>();
            for (int i = 0; i < items.length(); i++) {
                // Each element must be an object; a null or a number in the array throws.
                adList.add(parseBannerAdData(items.getJSONObject(i)));
            }
            adData.setAdList(adList);
        }
        if (!json.isNull(KEY_MEDIATION)) {
            // Shares parseMediationData with parseMediation, so both entry points read mediation
            // the same way.
            adData.setMediation(parseMediationData(json.getJSONObject(KEY_MEDIATION)));
        }

        return adData;
    }

    private static BannerAdData parseBannerAdData(JSONObject json) throws Exception {
        BannerAdData item = new BannerAdData();

        if (!json.isNull(KEY_IS_HTML)) {
            // getBoolean also accepts the strings "true" and "false" in any case.
            item.setIsHtml(json.getBoolean(KEY_IS_HTML));
        }
        if (!json.isNull(KEY_HTML)) {
            item.setHtml(json.getString(KEY_HTML));
        }
        if (!json.isNull(KEY_IMPRESSION_URL)) {
            item.setImpressionUrl(json.getString(KEY_IMPRESSION_URL));
        }
        if (!json.isNull(KEY_CLICK_URL)) {
            item.setClickUrl(json.getString(KEY_CLICK_URL));
        }
        if (!json.isNull(KEY_ASSETS)) {
            JSONArray assetArray = json.getJSONArray(KEY_ASSETS);
            ArrayList<Asset> assets = new ArrayList<Asset>();
            for (int i = 0; i < assetArray.length(); i++) {
                JSONObject assetJson = assetArray.getJSONObject(i);
                Asset asset = new Asset();
                // An asset without a URL key is still added, with a null url, so list positions
                // match the JSON array.
                if (!assetJson.isNull(KEY_ASSET_URL)) {
                    asset.setUrl(assetJson.getString(KEY_ASSET_URL));
                }
                assets.add(asset);
            }
            item.setAssets(assets);
        }

        return item;
    }

    private static MediationData parseMediationData(JSONObject json) throws Exception {
        MediationData mediation = new MediationData();

        if (!json.isNull(KEY_HAS_MEDIATION)) {
            mediation.setHasMediation(json.getBoolean(KEY_HAS_MEDIATION));
        }
        if (!json.isNull(KEY_MEDIATION_ITEMS)) {
            JSONArray itemArray = json.getJSONArray(KEY_MEDIATION_ITEMS);
            ArrayList<AdItem2> items = new ArrayList<AdItem2>();
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJson = itemArray.getJSONObject(i);
                AdItem2 item = new AdItem2();
                // Mediation items work the same way: a missing NetworkName keeps the entry with a
                // null name, which AdNetworkType.fromName maps to null.
                if (!itemJson.isNull(KEY_NETWORK_NAME)) {
                    item.setNetworkName(itemJson.getString(KEY_NETWORK_NAME));
                }
                items.add(item);
            }
            mediation.setMediationItems(items);
        }
        if (!json.isNull(KEY_FALLBACK_AD_DATA)) {
            // Recursion point: the fallback goes through parseAdData, so it may carry its own
            // Mediation, nested as deep as the JSON goes.
            mediation.setFallbackAdData(parseAdData(json.getJSONObject(KEY_FALLBACK_AD_DATA)));
        }

        return mediation;
    }
}
