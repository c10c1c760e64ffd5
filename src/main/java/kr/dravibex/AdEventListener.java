/*
 * Callbacks a host implements to learn of interactions, ad arrival or failure, ad events and
 * status changes.
 */
package kr.dravibex;

import com.rentanix.adlib.AdError;

import kr.dravibex.AdEnums.AdEventType;
import kr.dravibex.AdEnums.AdStatus;

public interface AdEventListener {
	void onReceivedInteraction(String interaction);
	void onReceiveAd();
	void onFailedToReceiveAd(AdError error);
	void onReceiveEvent(AdEventType event);
	void onChangeStatus(AdStatus status);
}
