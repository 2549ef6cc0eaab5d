/*
 * Builds the editor on top of CropTrimActivity: setting the layout binds the super class's view
 * fields, creates the preview player for the clip and attaches a listener to each control.
 * onCreate makes helper the current notifier while the super class is created, so each
 * setContentView override calls back into onViewChanged, where all the work happens. The dialogs
 * write their choices into fields shared with the super class (ratioIndex, targetResolution,
 * qualityLevel, speedIndex, filterIndex), then call its update methods to refresh bitrate and
 * labels.
 */
package com.lordevan.videotrim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.video.InvalidVideoException;
import com.lordevan.video.VideoPlayer;
import com.lordevan.video.view.GLTextureView;
import com.lordevan.videotrim.filter.LookupFilter;
import com.lordevan.videotrim.util.Toaster;
import com.lordevan.videotrim.view.EncodingTimeBar;
import com.lordevan.videotrim.view.TrimTimeBar;
import com.lordevan.videotrim.view.VideoLayout;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * The editor screen: binds CropTrimActivity's views and controls, and starts its preview.
 */
public final class LoadCropMovie_
  extends CropTrimActivity
  implements HasViews, OnViewChangedListener
{
  /**
   * Fires onViewChanged after each setContentView below; it holds this activity because the
   * registration in onCreate happens while helper is the current notifier.
   */
  private final OnViewChangedNotifier helper = new OnViewChangedNotifier();

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    // replaceNotifier returns the notifier that was current, and restoring it after super.onCreate
    // sends later registrations back there; only those made between these calls, this activity's
    // and any made during super.onCreate, go to helper.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(helper);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);

    // Without "video_data" the super class has already finished, and there is nothing to bind.
    if (isFinishing()) {
      return;
    }
    // Goes through the override below, so all binding and wiring in onViewChanged happen within
    // this call.
    setContentView(R.layout.activity_crop_trim);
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
    // Notifying after the super call lets onViewChanged find the new layout's views; the other
    // overloads do the same, so any way of setting content rebinds the fields and rebuilds the
    // player.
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
    // The listeners below use these views without null checks, so activity_crop_trim must contain
    // every id looked up here.
    this.container = ((ViewGroup)view.internalFindViewById(R.id.container));
    this.videoLayout = ((VideoLayout)view.internalFindViewById(R.id.videoLayout));
    this.horizontalScroller = ((HorizontalScrollView)view.internalFindViewById(R.id.horizontalScroller));
    this.verticalScroller = ((ScrollView)view.internalFindViewById(R.id.verticalScroller));
    this.textureView = ((GLTextureView)view.internalFindViewById(R.id.textureView));
    this.trimBar = ((TrimTimeBar)view.internalFindViewById(R.id.trimBar));
    this.timeBar = ((EncodingTimeBar)view.internalFindViewById(R.id.timeBar));
    this.playButton = ((ImageView)view.internalFindViewById(R.id.playButton));
    this.sizeInfoText = ((TextView)view.internalFindViewById(R.id.sizeInfoText));
    this.infoTextLeft = ((TextView)view.internalFindViewById(R.id.infoTextLeft));
    this.infoTextRight = ((TextView)view.internalFindViewById(R.id.infoTextRight));
    this.bottomBar = view.internalFindViewById(R.id.bottomBar);
    this.ratioButton = ((Button)view.internalFindViewById(R.id.ratio));
    this.qualityButton = ((Button)view.internalFindViewById(R.id.quality));
    this.musicButton = ((ImageView)view.internalFindViewById(R.id.music));
    this.captureButton = ((ImageView)view.internalFindViewById(R.id.capture));
    // Speed, filter and save stay local because only their own listeners need them; the two
    // buttons are final so those listeners can set their text.
    final Button speedButton = ((Button)view.internalFindViewById(R.id.speed));
    final Button filterButton = ((Button)view.internalFindViewById(R.id.filter));
    View saveView = view.internalFindViewById(R.id.save);

    // The preview draws the whole video, as displayed, through the lookup filter into the texture view.
    player = new VideoPlayer();
    player.setSize(sourceWidth, sourceHeight);
    player.output = new LookupFilter();
    player.setDisplay(textureView);
    player.listener = playerCallback;
    try
    {
      player.addVideoClip(videoClip());
    }
    catch (InvalidVideoException e)
    {
      // On an unsupported clip the screen closes with a message, and the return leaves the trim
      // bar and every control without listeners.
      Toaster.showLongToast(R.string.croptrim_msg_not_supported_media);
      finish();
      return;
    }

    // The trim bar works in ms.
    trimBar.setMaxTime(videoInfo.durationUS / 1000L);
    trimBar.setTrimBarMotionListener(trimListener);
    // Both calls get the length in ms by integer division: a 12,345,678 µs clip gives 12,345 ms,
    // dropping the remainder.
    trimBar.loadFrames(videoInfo.filepath, videoInfo.durationUS / 1000L);

    // The preview is sized once, on the first layout that gives the container its size.
    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public final void onGlobalLayout()
      {
        // Passes that come before the container is measured report a zero side; returning keeps
        // the listener registered until both sides are non-zero.
        if (container.getWidth() == 0 || container.getHeight() == 0) {
          return;
        }
        // Removed before any sizing, so later layout passes do not size the preview again.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        containerWidth = container.getWidth();
        containerHeight = container.getHeight();
        layoutPreview(true);
        selectResolution();
        updateQualityLabel();
      }
    });

    // One click listener serves both the play button and the preview itself, and one touch
    // listener both scrollers around the preview.
    playButton.setOnClickListener(playClickListener);
    textureView.setOnClickListener(playClickListener);
    horizontalScroller.setOnTouchListener(previewTouchListener);
    verticalScroller.setOnTouchListener(previewTouchListener);

    captureButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        captureFrame();
      }
    });
    // The other controls do nothing while an export runs.
    saveView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        // Starting only while encoder is null keeps a tap during an export from starting a second
        // one.
        if (encoder == null) {
          startEncoding();
        }
      }
    });
    ratioButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (encoder != null) {
          return;
        }
        // The list is rebuilt with a fresh ResolutionAdapter on each tap, and every group is
        // expanded so all options show without tapping a header.
        ExpandableListView listView = new ExpandableListView(LoadCropMovie_.this);
        ResolutionAdapter adapter = new ResolutionAdapter();
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
          listView.expandGroup(i);
        }
        // Created before the child listener is set, so that listener can capture and dismiss this
        // dialog.
        final AlertDialog dialog = new AlertDialog.Builder(LoadCropMovie_.this).setView(listView).create();
        // Only selectable children reach this listener.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
          @Override
          public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
          {
            // Group position is the ratio and child position the size within it: tapping child 2
            // of group 1 sets ratioIndex 1 and targetResolution to resolutionOptions[1][2]. The
            // ratio is applied before bitrate and labels are recalculated.
            ratioIndex = groupPosition;
            targetResolution = resolutionOptions[groupPosition][childPosition];
            applyRatio();
            updateBitrate();
            updateRatioLabel();
            updateSizeLabel();
            dialog.dismiss();
            return true;
          }
        });
        dialog.show();
      }
    });
    qualityButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (encoder != null) {
          return;
        }
        String[] labels = new String[]{getString(R.string.quality_low), getString(R.string.quality_standard), getString(R.string.quality_high)};
        new AlertDialog.Builder(LoadCropMovie_.this).setItems(labels, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Low, standard and high are the levels 2, 4 and 6.
            qualityLevel = (which + 1) * 2;
            // commit writes the level under "video_quality" synchronously, before the label,
            // bitrate and size estimate are refreshed in that order.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("video_quality", qualityLevel).commit();
            updateQualityLabel();
            updateBitrate();
            updateSizeLabel();
          }
        }).show();
      }
    });
    // The speed control shows only once About has turned "enable_speed" on.
    speedButton.setVisibility(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enable_speed", false) ? View.VISIBLE : View.GONE);
    // The label is the current entry of speedOptions followed by "x"; speedIndex keeps the super
    // class's value until the dialog changes it.
    speedButton.setText(speedOptions[speedIndex] + "x");
    speedButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (encoder != null) {
          return;
        }
        new AlertDialog.Builder(LoadCropMovie_.this).setItems(speedOptions, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The dialog lists speedOptions itself, so its position indexes the array directly.
            // Speed changes only the size estimate here; the player is not told.
            speedIndex = which;
            speedButton.setText(speedOptions[speedIndex] + "x");
            updateSizeLabel();
          }
        }).show();
      }
    });
    // getFilterNames and getFilters share indexes, so filterIndex picks both the button's label
    // and, below, the filter id sent to the preview.
    filterButton.setText(LookupFilter.getFilterNames()[filterIndex]);
    filterButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (encoder != null) {
          return;
        }
        new AlertDialog.Builder(LoadCropMovie_.this).setItems(LookupFilter.getFilterNames(), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            filterIndex = which;
            filterButton.setText(LookupFilter.getFilterNames()[filterIndex]);
            // The preview takes the filter id the export will use, at full intensity.
            HashMap<String, String> options = new HashMap<String, String>();
            options.put("intensity", "100");
            player.setOutputOptions(LookupFilter.getFilters()[filterIndex].filterId, options);
          }
        }).show();
      }
    });
    musicButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (encoder != null) {
          return;
        }
        // onActivityResult takes the picked audio under request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        startActivityForResult(intent, 1);
      }
    });
  }
}
