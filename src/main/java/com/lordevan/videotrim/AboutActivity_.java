/*
 * Shows the About screen and wires its buttons once the layout is set. Every setContentView
 * override notifies helper, which calls onViewChanged to look up the views and attach click
 * handlers. In onCreate, helper is swapped in as the global notifier while the superclass
 * initialises, and the previous notifier is then restored. Feedback opens a mail composer
 * prefilled with app and device details, rate opens the store page for this package, and ten taps
 * on the icon toggle a preference. IntentBuilder builds and launches the intent that opens this
 * activity.
 */
package com.lordevan.videotrim;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.util.StoreLauncher;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutActivity_
  extends VideoTrimActivity
  implements HasViews, OnViewChangedListener
{
  /**
   * Per-activity notifier that dispatches view-change events to onViewChanged.
   */
  private final OnViewChangedNotifier helper = new OnViewChangedNotifier();
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    // Listen for view changes while the super class initialises, then restore the previous notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(helper);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    
    // Inflating this layout triggers onViewChanged, which binds the views and listeners.
    setContentView(R.layout.layout_info);
  }
  
  /**
   * HasViews lookup that onViewChanged uses to find children.
   */
  @Override
  public final <T extends View> T internalFindViewById(int id)
  {
    return findViewById(id);
  }
  
  /**
   * Each overload notifies after the content is set, so the lookups in onViewChanged find the new
   * views.
   */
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
  
  /**
   * Entry point for opening this screen, e.g. AboutActivity_.with(context).start().
   */
  public static IntentBuilder with(Context context)
  {
    return new IntentBuilder(context);
  }
  
  @Override
  public final void onViewChanged(HasViews view)
  {
    // versionView is a field of VideoTrimActivity; the other views are only used to attach
    // listeners.
    this.versionView = ((TextView)view.internalFindViewById(R.id.version));
    View feedbackView = view.internalFindViewById(R.id.feedback);
    View rateView = view.internalFindViewById(R.id.rate);
    View iconView = view.internalFindViewById(R.id.icon);
    
    // A layout lacking an id just skips that listener.
    if (feedbackView != null) {
      feedbackView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View clickedView)
        {
          Context context = AboutActivity_.this;
          try
          {
            // Builds a SENDTO mail intent whose subject is the app label in brackets and whose
            // body lists the OS release, app version name and device model. Any failure, such as
            // no app handling the intent, is printed and otherwise ignored.
            Uri uri = Uri.parse("mailto:" + "feedback@support.example ");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            PackageManager packageManager = context.getPackageManager();
            String versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            intent.putExtra(Intent.EXTRA_SUBJECT, "[" + packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0)).toString() + "]");
            intent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n\nOS Ver : %s\nApp Ver : %s\nModel : %s", Build.VERSION.RELEASE, versionName, Build.MODEL));
            context.startActivity(intent);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      });
    }
    if (rateView != null) {
      rateView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View clickedView)
        {
          // Passes this package name so the store page shown is this app's own.
          StoreLauncher.openStorePage(AboutActivity_.this, AboutActivity_.this.getPackageName());
        }
      });
    }
    if (iconView != null) {
      iconView.setOnClickListener(new View.OnClickListener()
      {
        // The tenth tap on the icon toggles the "enable_speed" preference.
        @Override
        public final void onClick(View clickedView)
        {
          VideoTrimActivity activity = AboutActivity_.this;
          // Nothing here resets tapCount, so only the tenth tap toggles; taps 11, 12 and later
          // change nothing.
          activity.tapCount += 1;
          if (activity.tapCount == 10) {
            Context context = activity.getApplicationContext();
            // Reads the stored value, defaulting to false, and writes its negation; commit saves
            // synchronously.
            boolean enableSpeed = !PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("enable_speed", false);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("enable_speed", enableSpeed);
            editor.commit();
          }
        }
      });
    }
    try
    {
      // A failed package lookup or a missing version view is swallowed and leaves the text as it
      // was.
      String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      versionView.setText("Version : " + versionName);
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Intent builder for this activity; the fragment fields decide which component starts it.
   */
  public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder>
  {
    private Fragment fragment;
    private android.support.v4.app.Fragment supportFragment;
    
    public IntentBuilder(Context context)
    {
      super(context, AboutActivity_.class);
    }
    
    @Override
    public final PostActivityStarter startForResult(int requestCode)
    {
      // Launches through the first available starter in this order: support fragment, framework
      // fragment, activity via ActivityCompat, then plain context.
      if (this.supportFragment != null) {
        this.supportFragment.startActivityForResult(intent, requestCode);
      } else if (fragment != null) {
        fragment.startActivityForResult(intent, -1, lastOptions);
      } else if ((context instanceof Activity)) {
        ActivityCompat.startActivity((Activity)context, intent, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
      return new PostActivityStarter(context);
    }
  }
}
