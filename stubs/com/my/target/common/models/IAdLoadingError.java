// Stand-in for the myTarget ad SDK (com.my.target:mytarget-sdk, not served here; an ad service is
// not rebuilt): the reason handed to MyTargetView's onNoAd.
package com.my.target.common.models;

public interface IAdLoadingError {
}
