/*
 * Binds TrimActivity's share screen: setting the layout fills the video, texture and control-bar
 * fields, wires whichever of save, share and KakaoTalk the layout contains, and works out the
 * video's size as displayed. onCreate uses the same notifier swap as the editor, so setContentView
 * with activity_share triggers onViewChanged. The size is set before the surface and layout
 * listeners are attached, and the layout listener sizes the preview from it.
 */
package com.lordevan.videotrim;

import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lordevan.VideoDiet2.R;
import com.lordevan.video.MediaInfo;
import com.lordevan.video.MediaUtils;
import com.lordevan.videotrim.util.SystemInfo;
import com.lordevan.videotrim.view.VideoLayout;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShareMovie_
  extends TrimActivity
  implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier helper = new OnViewChangedNotifier();

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    // Registrations made until the previous notifier is restored, this activity's included, go to
    // helper.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(helper);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // No finishing check comes first here, so onViewChanged runs on every creation.
    setContentView(R.layout.activity_share);
  }

  @Override
  public final <T extends View> T internalFindViewById(int id)
  {
    return findViewById(id);
  }

  @Override
  public final void setContentView(int layoutResID)
  {
    super.setContentView(layoutResID);
    helper.notifyViewChanged(this);
  }

  @Override
  public final void setContentView(View view, ViewGroup.LayoutParams params)
  {
    super.setContentView(view, params);
    helper.notifyViewChanged(this);
  }

  @Override
  public final void setContentView(View view)
  {
    super.setContentView(view);
    helper.notifyViewChanged(this);
  }

  @Override
  public final void onViewChanged(HasViews view)
  {
    this.videoLayout = ((VideoLayout)view.internalFindViewById(R.id.videoLayout));
    this.textureView = ((TextureView)view.internalFindViewById(R.id.textureView));
    this.controlBar = view.internalFindViewById(R.id.controlBar);
    this.saveButton = ((Button)view.internalFindViewById(R.id.save));
    this.shareButton = ((Button)view.internalFindViewById(R.id.share));
    View kakaoView = view.internalFindViewById(R.id.KakaoTalk);

    // Each button is optional; a layout without it is left unwired instead of failing.
    if (saveButton != null) {
      saveButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View clickedView)
        {
          ShareMovie_.this.shareOrSave();
        }
      });
    }
    if (shareButton != null) {
      shareButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View clickedView)
        {
          ShareMovie_.this.shareToOthers();
        }
      });
    }
    if (kakaoView != null) {
      // As on the main list, KakaoTalk is offered only in Korean with the app installed.
      if (!SystemInfo.isKakaoTalkOffered(this)) {
        kakaoView.setVisibility(View.GONE);
      }
      kakaoView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View clickedView)
        {
          ShareMovie_.this.shareToKakao();
        }
      });
    }
    // The layout listener sizes the preview from the frame as displayed, so 90 and 270 swap the
    // stored width and height.
    MediaInfo info = MediaUtils.getMediaInfo(videoPath);
    int rotation = MediaUtils.getRotation(videoPath);
    // A 1920x1080 clip stored with rotation 90 gives videoWidth 1080 and videoHeight 1920; 0 and
    // 180 keep the stored order.
    if (rotation == 90 || rotation == 270) {
      videoWidth = info.height;
      videoHeight = info.width;
    } else {
      videoWidth = info.width;
      videoHeight = info.height;
    }
    // Attached only after the size is known, so their callbacks find videoWidth and videoHeight
    // already set.
    textureView.setSurfaceTextureListener(surfaceListener);
    textureView.setOnClickListener(playToggleListener);
    videoLayout.setListener(new VideoLayoutSizeListener(this));
  }
}
