// Stand-in for the myTarget ad SDK (com.my.target:mytarget-sdk, not served here; an ad service is
// not rebuilt): a banner view whose load() never finds an ad and reports onNoAd, so the app shows
// its own placeholder.
package com.my.target.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.my.target.common.models.IAdLoadingError;

public class MyTargetView extends FrameLayout {

  public interface MyTargetViewListener {
    void onLoad(MyTargetView ad);

    void onNoAd(IAdLoadingError reason, MyTargetView ad);

    void onClick(MyTargetView ad);

    void onShow(MyTargetView ad);
  }

  private MyTargetViewListener listener;

  public MyTargetView(Context context) {
    super(context);
  }

  public void setSlotId(int slotId) {}

  public void setListener(MyTargetViewListener listener) {
    this.listener = listener;
  }

  public void load() {
    if (listener != null) {
      listener.onNoAd(new IAdLoadingError() {}, this);
    }
  }

  public void destroy() {
    listener = null;
  }
}
