package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a;

/**
 * Click listener for video play taps; it extends the base type a, which reports clicks through
 * onNoDoubleClick.
 */
final class PlayClickListener extends a {
   final PlayClickAction holder;

   /**
    * Holds the action whose owner's videoView is read on every click.
    */
   PlayClickListener(PlayClickAction holder) {
      this.holder = holder;
   }

   @Override
   protected final void onNoDoubleClick(View view) {
      // A click on a text label is reported as source 1, any other view as source 2
      if (view instanceof TextView) {
         this.holder.owner.videoView.setTriggerClickSource(1);
      } else {
         this.holder.owner.videoView.setTriggerClickSource(2);
      }

      // Reward template mode 902 takes its own path instead of the "video_play_click" event
      if (this.holder.owner.videoView.getRewardTemplateMode() != null && this.holder.owner.videoView.getRewardTemplateMode().f() == 902) {
         // Both branches read getRewardTemplateMode() again, so its null check only guards the f()
         // call placed right after it.
         MBridgeVideoView.access$41300(this.holder.owner);
      } else {
         MBridgeVideoView.access$41400(this.holder.owner, "video_play_click");
      }
   }
}
