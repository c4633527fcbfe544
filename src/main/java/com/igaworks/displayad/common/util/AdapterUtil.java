/*
 * Provides static checks over ad response models and prunes mediation entries whose network
 * adapter cannot be loaded. The has* methods report whether an AdData or NativeAdResponse carries
 * a direct ad list, a campaign list or mediation items, and they treat null parts as empty.
 * removeUnavailableAdapters maps each mediation entry's network name to an AdNetworkType and loads
 * the adapter class named by getAdapterClassName. It then asks a factory-built adapter to validate
 * itself and removes the entry on any failure.
 */
package com.igaworks.displayad.common.util;

import com.igaworks.displayad.common.AdNetwork;
import com.igaworks.displayad.common.adapter.AdapterFactory;
import com.igaworks.displayad.common.adapter.AdapterInterface;
import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.model.AdItem2;
import com.igaworks.displayad.common.request.AdActions;
import com.igaworks.displayad.nativead.NativeAdResponse;

import java.util.ArrayList;

public class AdapterUtil {

    /**
     * Returns true when either the direct ad list or the mediation item list is non-empty; a null
     * response gives false.
     */
    public static boolean hasAdContent(AdData responseData){

        boolean result = false;

        if(responseData != null){
            if((responseData.getAdList() != null && responseData.getAdList().size() > 0) ||
            		(responseData.getMediation() != null && responseData.getMediation().getMediationItems() != null && responseData.getMediation().getMediationItems().size() > 0)){
                result = true;
            }
        }

        return result;
    }

    /**
     * Looks only at the campaign list and ignores any mediation data on the response.
     */
    public static boolean hasNativeAdContent(NativeAdResponse nativeAdResponse){

        boolean result = false;

        if(nativeAdResponse != null){
            if(nativeAdResponse.getCampaignList() != null && nativeAdResponse.getCampaignList().size() > 0){
                result = true;
            }
        }

        return result;
    }

    /**
     * Exact negation of hasAdContent, so a null response counts as having no content.
     */
    public static boolean hasNoAdContent(AdData responseData){
        return !hasAdContent(responseData);
    }

    /**
     * Checks only the mediation items. An exception thrown by the getters is logged and answered
     * with false instead of being propagated.
     */
    public static boolean hasNativeAdItems(NativeAdResponse nativeAdResponse){

        boolean result = false;

        try{
            if(nativeAdResponse != null){
            	if(nativeAdResponse.getMediation() != null){
            		ArrayList<AdItem2> items = nativeAdResponse.getMediation().getMediationItems();
                    if(items != null && items.size() > 0){
                        result = true;
                    }
            	}     
            }
        }catch(Exception e){
            Logger.logException(Thread.currentThread(), e);
        }

        return result;
    }

    /**
     * Unlike hasAdContent, this ignores mediation items and is true only for a non-empty direct ad
     * list.
     */
    public static boolean hasAdItems(AdData adData){

        boolean result = false;

        if(adData != null){
        	if(adData.getAdList() != null && adData.getAdList().size() > 0){
                result = true;
            }
        }

        return result;
    }

    /**
     * Performs the same mediation-item check as hasNativeAdItems, applied to an AdData.
     */
    public static boolean hasAdDetailItems(AdData adData){

        boolean result = false;

        try{
            if(adData != null){
            	if(adData.getMediation() != null){
                	
            		ArrayList<AdItem2> items = adData.getMediation().getMediationItems();
                    if(items != null && items.size() > 0){
                        result = true;
                    }
            	}
            }
        }catch(Exception e){
            Logger.logException(Thread.currentThread(), e);
        }

        return result;
    }

    // Drops mediation entries whose adapter or network SDK is not available in the app
    public static void removeUnavailableAdapters(AdData adData){

        // Returns without work when there is no mediation list or AdActions.isEmpty reports it
        // empty.
        if(adData != null && adData.getMediation() != null && !AdActions.isEmpty(adData.getMediation().getMediationItems())) {

        	ArrayList<AdItem2> ads = adData.getMediation().getMediationItems();

            // Walks backward so that removing index i never shifts an entry still to be visited.
            // With three entries, removing index 2 leaves indices 0 and 1 where the loop expects
            // them.
            for(int i = ads.size() -1 ; i >= 0 ; i--){

            	AdItem2 item = ads.get(i);
                AdNetwork.AdNetworkType type = AdNetwork.AdNetworkType.fromName(item.getNetworkName());

                try {
                	
                    @SuppressWarnings("unchecked")
					Class<AdapterInterface> adapterClass = (Class<AdapterInterface>) Class.forName(AdapterUtil.getAdapterClassName(type));
                    // The cast fails if the factory returns something other than an
                    // AdapterInterface. A throw from the cast or from checkValidMediation also
                    // leads to removal.
                    adapterClass.cast(AdapterFactory.create(type)).checkValidMediation();
                    Logger.logInfo(Thread.currentThread(), String.format("Import SDK : %s , - %s", type.getName(), AdapterUtil.getAdapterClassName(type)));
                }catch(NoClassDefFoundError e){
                    ads.remove(i);
                    Logger.logInfo(Thread.currentThread(), String.format("Not Import SDK : %s - %s ", type.getName(), item.getNetworkName()));
                }catch (Exception e) {
                    ads.remove(i);
                    Logger.logInfo(Thread.currentThread(), String.format("Not Import SDK : %s - %s", type.getName(), item.getNetworkName()));
                }

            }

        }

    }

    /**
     * Three of the network types share one adapter class; every other type, including a null one,
     * maps to an empty string.
     */
    private static String getAdapterClassName(AdNetwork.AdNetworkType adNetwork){

        String className = "";

        if(adNetwork == AdNetwork.AdNetworkType.IGAW){

            className = "com.igaworks.displayad.common.adapter.IgaworksAdapter";

        }else if(adNetwork == AdNetwork.AdNetworkType.ADMOB){

            className = "com.igaworks.displayad.common.adapter.AdmobAdapter";

        }else if(adNetwork == AdNetwork.AdNetworkType.FACEBOOK_AD
                || adNetwork == AdNetwork.AdNetworkType.FAN
                || adNetwork == AdNetwork.AdNetworkType.FAN_NATIVE){

            className = "com.igaworks.displayad.common.adapter.FacebookAudienceNetworkAdapter";

        }

        return className;
    }

}
