/*
 * Fetches a campaign list from a server, parses it with Gson, and picks the next campaign the user
 * can act on, all off the UI thread. The parsed list is cached in the LockAdView, and ptsLoadCount
 * serves as a resume index, so each run continues after the last campaign shown. A chosen campaign
 * goes to AdDisplayTask through adView.post. Every other outcome posts a task that moves on to the
 * next ad.
 */
package kr.mirino.phoneusage.lock;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.iconnect.app.pts.network.ServerList;

import kr.mirino.phoneusage.AdIdUtil;
import kr.mirino.phoneusage.datastore.util.ImageManager3;

class FetchAdTask implements Runnable {
    final LockAdView adView;

    FetchAdTask(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void run() {
        try {
            String adId = AdIdUtil.getAdId(this.adView.getContext());
            String deviceID = AdIdUtil.getDeviceID(this.adView.getContext());
            // Both ids go into every campaign URL, so no campaign can be requested without either
            // one.
            if (adId == null || deviceID == null) {
                this.adView.post(new HideAdNoIdTask(this));
                return;
            }
            // The cached list is dropped every 30 refresh cycles, which forces a fresh download on
            // this run.
            if (this.adView.refreshCycleCount >= 30) {
                this.adView.refreshCycleCount = 0;
                this.adView.campaignResponse = null;
            }
            if (this.adView.campaignResponse == null) {
                String serverText = ServerList.getServerText("https://ad.focusm.kr/service/freeList_URL.php?mediaId=YOUR_MEDIA_ID&adimg=ptscs&out=json");
                if (serverText == null) {
                    this.adView.post(new HideAdNoServerTask(this));
                    return;
                }
                this.adView.campaignResponse = new Gson().fromJson(serverText, LockAdView.CampaignResponse.class);
            }
            // A response counts only when it parsed, has a campaign array and has a ResultCode of
            // "1"; anything else falls to HideAdFailedResponseTask.
            if (this.adView.campaignResponse != null && this.adView.campaignResponse.Campaigns != null && "1".equals(this.adView.campaignResponse.ResultCode)) {
                // Example with 3 campaigns: ptsLoadCount is 0, campaign 0 is already installed and
                // campaign 1 is shown, so ptsLoadCount becomes 2. The next run tries only campaign
                // 2. If that fails, ptsLoadCount becomes 3, and later runs post
                // HideAdNoCampaignTask.
                if (this.adView.ptsLoadCount < this.adView.campaignResponse.Campaigns.length) {
                    boolean adShown = false;
                    int i = this.adView.ptsLoadCount;
                    while (true) {
                        if (i >= this.adView.campaignResponse.Campaigns.length) {
                            break;
                        }
                        LockAdView.CampaignResponse.CampaignAd campaignAd = this.adView.campaignResponse.Campaigns[i];
                        if (!AdIdUtil.isAppExist(this.adView.getContext(), campaignAd.AppPackage)) {
                            String idParams = "&puid2=" + deviceID + "&adid=" + adId;
                            if ("click".equals(campaignAd.AdType)) {
                                String showText = ServerList.getServerText(campaignAd.AppShowUrl + "charge" + idParams);
                                // When the show request returns nothing, the click campaign is not
                                // skipped and still goes on to image loading.
                                if (showText != null) {
                                    LockAdView.CampaignResponse showResponse = new Gson().fromJson(showText, LockAdView.CampaignResponse.class);
                                    // skip click campaigns whose show request was not accepted
                                    if (showResponse == null || !"10".equals(showResponse.ResultCode)) {
                                        i++;
                                        continue;
                                    }
                                }
                            }
                            String downloadUrl = campaignAd.AppDownloadUrl + "charge" + idParams;
                            Bitmap iconBitmap = ImageManager3.getInstance(this.adView.getContext()).getBitmap(campaignAd.AppIcon);
                            Bitmap descBitmap = ImageManager3.getInstance(this.adView.getContext()).getBitmap(campaignAd.addImage);
                            // One loaded image is enough to show the ad; when both are null the
                            // loop moves on to the next campaign.
                            if (iconBitmap != null || descBitmap != null) {
                                this.adView.post(new AdDisplayTask(this, downloadUrl, descBitmap, iconBitmap, campaignAd));
                                adShown = true;
                                this.adView.ptsLoadCount = i + 1;
                                break;
                            }
                        }
                        i++;
                    }
                    if (!adShown) {
                        this.adView.ptsLoadCount = this.adView.campaignResponse.Campaigns.length;
                        this.adView.post(new HideAdAllCampaignsTask(this));
                        return;
                    }
                    return;
                }
                this.adView.post(new HideAdNoCampaignTask(this));
                return;
            }
            this.adView.post(new HideAdFailedResponseTask(this));
        } catch (Exception e) {
            e.printStackTrace();
            this.adView.post(new HideAdFailedResponseTask(this));
        }
    }
}
