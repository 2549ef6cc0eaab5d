/*
 * Backs an ExpandableListView of videos grouped by date: each group is a VideoDateInfo header and
 * each child row shows up to two of that date's videos. reload() starts a VideoListLoader whose
 * callback appends date groups through videoInfoAdded and reports each batch to the
 * OnVideoCountListener. videoDateList is the state every getter reads, and deleting or renaming a
 * video changes it in place. Row views pass user actions to dialogs that delete, share, play or
 * rename the file and keep MediaStore in step. setListView must be called before any action dialog
 * opens, because dialogs are built on the list view's context.
 */
package com.lordevan.videotrim.data;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lordevan.VideoDiet2.R;
import com.lordevan.videotrim.data.VideoListLoader.OnVideoListListener;
import com.lordevan.videotrim.data.VideoListLoader.VideoDateInfo;
import com.lordevan.videotrim.data.VideoListLoader.VideoInfo;
import com.lordevan.videotrim.util.DensityUtils;
import com.lordevan.videotrim.util.DocumentPathResolver;
import com.lordevan.videotrim.util.Toaster;
import com.lordevan.videotrim.view.VideoListItemView;
import com.lordevan.videotrim.view.VideoListItemView.OnItemActionListener;
import com.lordevan.videotrim.view.VideoListItemViewImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseExpandableListAdapter
{
    private static final String TAG = "VideoListAdapter";
    
    /**
     * Package-private so the subclass can assign it before initAdapter runs; the loader,
     * resources, content resolver and intents all use it.
     */
    Context context;
    
    /**
     * One entry per date group, in the order the loader delivers them; cleared on reload and
     * shrunk when a delete empties a group.
     */
    private ArrayList<VideoDateInfo> videoDateList = new ArrayList<VideoListLoader.VideoDateInfo>();
    
    private VideoListLoader videoLoader;
    
    private ExpandableListView listView;
    /**
     * Set true just before a load starts and cleared once loadVideoDateList returns.
     */
    private boolean loading = false;
    private OnVideoCountListener listener;
    /**
     * Created on the thread that builds the adapter; only used to delay the no-video callback.
     */
    private Handler handler = new Handler();
    
    /**
     * Entry point that runs once context is set; it just starts the first load.
     */
    void initAdapter()
    {
        reload();
    }
    
    public void setListView(ExpandableListView listView)
    {
        this.listView = listView;
    }
    
    public void setOnVideoCountListener(OnVideoCountListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Stops the current loader, and does nothing when no load was ever started.
     */
    public void finish()
    {
        if (videoLoader != null)
        {
            videoLoader.finish();
        }
    }
    
    /**
     * Stops any running loader, drops the current groups and starts a fresh load; the adapter is
     * notified at once so the list empties before new groups arrive.
     */
    public void reload()
    {
        if (videoLoader != null)
        {
            videoLoader.finish();
        }

        // The loop clears the flag before sleeping, so it waits through at most one 100 ms pause.
        while (loading)
        {
            loading = false;
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        videoDateList.clear();

        videoLoader = new VideoListLoader();
        // The count comes from the new loader; when it is zero, onNoVideo fires about one second
        // later through the handler, and the load below still starts.
        if (videoLoader.getVideoCount(context) == 0)
        {
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (listener != null) listener.onNoVideo();
                }
            }, 1000);
        }
        
        loading = true;
        loadVideoList(null);
        this.notifyDataSetChanged();
    }
    
    /**
     * The date argument is not used here; groups come back through videoInfoAdded, and loading is
     * cleared once loadVideoDateList returns.
     */
    void loadVideoList(String date)
    {
        videoLoader.loadVideoDateList(context, new OnVideoListListener()
        {
            @Override
            public void onVideoLoaded(List<VideoDateInfo> dateInfoList)
            {
                videoInfoAdded(dateInfoList);
            }
        });
        loading = false;
    }
    
    /**
     * Appends rather than replaces, so several batches from one load add up; the listener gets
     * this batch's size, not the total, with a null date.
     */
    void videoInfoAdded(List<VideoDateInfo> dateInfoList)
    {
        videoDateList.addAll(dateInfoList);
        
        this.notifyDataSetChanged();
        if (listener != null)
        {
            listener.onVideoListLoaded(null, dateInfoList.size());
        }
    }
    
    void reloadList(String date)
    {
        this.notifyDataSetChanged();
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Returns the group's whole video list whatever childPosition is.
        return videoDateList.get(groupPosition).videoList;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        VideoListItemView videoItemView;
        // A new row gets its action listener only once; recycled rows keep it, and because every
        // callback takes group and index as arguments it stays valid for whatever the row shows
        // now.
        if (convertView == null)
        {
            videoItemView = VideoListItemViewImpl.create(parent.getContext());
            videoItemView.setOnItemActionListener(new OnItemActionListener()
            {
                public void onAction(final int groupPosition, final int index)
                {
                    // Shows one dialog offering delete, share and play for a single video, with
                    // its path as the message.
                    final List<VideoInfo> videoList = videoDateList.get(groupPosition).videoList;
                    if (videoList == null) return;
                    AlertDialog dialog = new AlertDialog.Builder(listView.getContext()).setTitle("Select Action").setMessage(videoList.get(index).filepath).setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            deleteVideo(groupPosition, index);
                        }
                    }).setNegativeButton(R.string.common_share, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            shareVideo(groupPosition, index, null);
                        }
                    }).setNeutralButton(R.string.common_play, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            playVideo(groupPosition, index);
                        }
                    }).create();
                    dialog.show();
                }

                public void onActionShare(int groupPosition, int index)
                {
                    shareVideo(groupPosition, index, null);
                }

                public void onActionPlay(int groupPosition, int index)
                {
                    playVideo(groupPosition, index);
                }

                public void onActionDelete(int groupPosition, final int index)
                {
                    deleteVideo(groupPosition, index);
                }

                @Override
                public void onActionKakao(final int groupPosition, final int index)
                {
                    List<VideoInfo> videoList = videoDateList.get(groupPosition).videoList;
                    if (videoList == null) return;
                    VideoInfo videoInfo = videoList.get(index);
                    // Files over 20 MB need confirmation before being sent to KakaoTalk
                    if (videoInfo.size > 20 * 1024 * 1024)
                    {
                        // Over the limit, the positive button sends anyway and the negative one
                        // does nothing; at or under 20971520 bytes the file is shared without
                        // asking.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.common_notice).setPositiveButton(R.string.send_force, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                shareVideo(groupPosition, index, "com.kakao.talk");
                            }
                        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                        builder.setMessage(R.string.send_kakao_limit);
                        builder.create().show();
                    }
                    else
                    {
                        shareVideo(groupPosition, index, "com.kakao.talk");
                    }
                }

                @Override
                public void onActionRename(int groupPosition, int index, String title)
                {
                    // Keeps the folder and extension and replaces only the base name; for example
                    // /sdcard/DCIM/a.mp4 with title trip becomes /sdcard/DCIM/trip.mp4, splitting
                    // at the last dot.
                    VideoInfo videoInfo = getVideoInfo(groupPosition, index);

                    File file = new File(videoInfo.filepath);

                    String filename = file.getName();
                    String name = filename;
                    String ext = "";
                    int pos = name.lastIndexOf(".");
                    if (pos != -1)
                    {
                        name = filename.substring(0, pos);
                        ext = filename.substring(pos + 1, filename.length());
                    }
                    String newFilepath = file.getParent() + "/" + title + "." + ext;
                    File newFile = new File(newFilepath);
                    // An existing file at the new path is never overwritten; the rename stops with
                    // a toast.
                    if (newFile.exists())
                    {
                        Toaster.showShortToast(R.string.file_already_exist);
                        return;
                    }
                    if (file.renameTo(newFile))
                    {
                        // After a successful rename, the old path's MediaStore row is removed and
                        // a scan broadcast is sent for the new file, so the media store follows
                        // the move.
                        ContentResolver resolver = context.getContentResolver();
                        resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { videoInfo.filepath });
        
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(newFile);
                        mediaScanIntent.setData(contentUri);
                        context.sendBroadcast(mediaScanIntent);
                        // Updating the entry in memory lets the row show the new path without a
                        // reload.
                        videoInfo.filepath = newFilepath;
                        notifyDataSetChanged();
                    }
                    else
                    {
                        Toaster.showShortToast(R.string.file_cannot_change_name);
                    }
                }
            });
        }
        else
        {
            videoItemView = (VideoListItemView)convertView;
        }

        // With no video list the row is returned unbound, only with its last-item flag set.
        List<VideoInfo> videoList = videoDateList.get(groupPosition).videoList;
        if (videoList != null)
        {
            VideoInfo firstVideo = null;
            VideoInfo secondVideo = null;

            // Each row shows two videos side by side
            int firstPosition = childPosition * 2;
            int secondPosition = firstPosition + 1;

            // Example: with 5 videos, child 2 maps to positions 4 and 5; 5 is out of range, so the
            // right half is made INVISIBLE and still takes up its space.
            if (firstPosition < videoList.size())
            {
                firstVideo = videoList.get(firstPosition);
            }
            
            if (secondPosition < videoList.size())
            {
                secondVideo = videoList.get(secondPosition);
            }

            // Clearing both video references first keeps a recycled row from holding the videos it
            // showed before; the stored positions let the row report group and index back to the
            // listener.
            videoItemView.groupPosition = groupPosition;
            videoItemView.leftVideo = null;
            videoItemView.rightVideo = null;
            
            if (firstVideo != null)
            {
                videoItemView.leftItem.setVisibility(View.VISIBLE);
                videoItemView.bind(firstVideo, false);
                videoItemView.leftPosition = firstPosition;
            }
            else
            {
                videoItemView.leftItem.setVisibility(View.INVISIBLE);
            }

            if (secondVideo != null)
            {
                videoItemView.rightItem.setVisibility(View.VISIBLE);
                videoItemView.bind(secondVideo, true);
                videoItemView.rightPosition = secondPosition;
            }
            else
            {
                videoItemView.rightItem.setVisibility(View.INVISIBLE);
            }
        }
        videoItemView.setLastItemView(isLastChild);
        return videoItemView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        VideoDateInfo videoDateInfo = videoDateList.get(groupPosition);
        // Rows needed for two videos per row, rounded up: a count of 5 gives 2 + 1 = 3. This reads
        // the count field, not videoList.size(), so deleting must decrement count as it removes
        // entries.
        return videoDateInfo.count / 2 + (videoDateInfo.count % 2);
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // Group views read videoDateList directly, so no group object is handed out.
        return null;
    }

    @Override
    public int getGroupCount()
    {
        return videoDateList.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        TextView label;
        if (convertView == null)
        {
            // The header label is created and styled from resources once, with 6, 9, 0 and 6 dp of
            // left, top, right and bottom padding; recycled labels only get new text.
            label = new TextView(parent.getContext());
            convertView = label;

            Resources r = context.getResources();
            label.setTextColor(r.getColor(R.color.video_list_date_title_color));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.video_list_date_title_size));
            label.setPadding(DensityUtils.dpToPx(r, 6), DensityUtils.dpToPx(r, 9), 0, DensityUtils.dpToPx(r, 6));
            label.setClickable(true);
        }
        else
        {
            label = (TextView)convertView;
        }
        label.setText(videoDateList.get(groupPosition).date);
        // The tag holds the date string, so code handed the view can find its date.
        label.setTag(videoDateList.get(groupPosition).date);
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }
    
    /**
     * Returns null when the group has no video list, and throws when index is out of range.
     */
    private VideoInfo getVideoInfo(int groupPosition, int index)
    {
        List<VideoInfo> videoList = videoDateList.get(groupPosition).videoList;
        if (videoList == null) return null;
        return videoList.get(index);
    }
    
    /**
     * On KitKat and later, files whose path contains the removable storage path are refused before
     * any dialog; otherwise the delete waits for confirmation.
     */
    private void deleteVideo(final int groupPosition, final int index)
    {
        final List<VideoInfo> videoList = videoDateList.get(groupPosition).videoList;
        if (videoList == null) return;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String storagePath = DocumentPathResolver.getRemovableStoragePath(context);
            if (storagePath != null)
            {
                if (videoList.get(index).filepath.contains(storagePath))
                {
                    Toaster.showShortToast(R.string.file_cannot_delete);
                    return;
                }
            }
        }
        
        AlertDialog dialog = new AlertDialog.Builder(listView.getContext()).setTitle(R.string.common_delete)
        .setMessage(context.getString(R.string.delete_confirm, videoList.get(index).filepath)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The index is checked again when confirmed, because the list may have shrunk
                // while the dialog was open.
                if (videoList.size() <= index) return;
                
                VideoInfo videoInfo = videoList.get(index);
                
                File file = new File(videoInfo.filepath);
                // A file that is already gone counts as deleted, so the list and MediaStore are
                // still updated; only a failed delete stops here.
                if (file.exists())
                {
                    if (!file.delete())
                    {
                        Toaster.showShortToast(R.string.file_cannot_delete);
                        return;
                    }
                }

                boolean collapseGroup = false;
                VideoDateInfo dateInfo = videoDateList.get(groupPosition);
                // The group is removed when its count reaches zero; the video is then removed
                // through the captured list reference, which still works after its group is gone.
                dateInfo.count--;
                if (dateInfo.count <= 0)
                {
                    videoDateList.remove(groupPosition);
                    collapseGroup = true;
                }

                // Fires onNoVideo as soon as the last group is removed.
                if (videoDateList.size() == 0 && listener != null)
                {
                    listener.onNoVideo();
                }
                
                videoList.remove(index);
                notifyDataSetChanged();

                // Forces visible rows to rebind, since positions after the deleted video have
                // shifted.
                listView.invalidateViews();

                // A group was removed, so refresh the expanded state of all groups
                if (collapseGroup)
                {
                    // Taken after the removal, so it covers only the groups that remain.
                    int groupCount = getGroupCount();
                    for (int i = 0; i < groupCount; i++)
                    {
                        listView.collapseGroup(i);
                    }
                    
                    for (int i = 0; i < groupCount; i++)
                    {
                        listView.expandGroup(i);
                    }
                }

                ContentResolver resolver = context.getContentResolver();
                // The MediaStore row is removed last, matched by the deleted file's path.
                resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { videoInfo.filepath });
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        }).create();
        dialog.show();
    }
    
    /**
     * Sends the file as a FileProvider content URI; a null packagename leaves the choice of app
     * open, otherwise the intent is limited to that package.
     */
    private void shareVideo(int groupPosition, int index, String packagename)
    {
        List<VideoInfo> videoList = videoDateList.get(groupPosition).videoList;
        if (videoList == null) return;
        
        String filepath = videoList.get(index).filepath;
        
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Needed because context may not be an Activity, and starting an activity from another
            // context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("video/*");
            
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.lordevan.VideoDiet2.fileprovider", new File(filepath)));
            
            if (packagename != null)
            {
                intent.setPackage(packagename);
            }
            
            // Failures such as no matching app or a path outside the provider's roots are printed
            // and otherwise ignored.
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void playVideo(int groupPosition, int index)
    {
        List<VideoInfo> videoList = videoDateList.get(groupPosition).videoList;
        if (videoList == null) return;
        
        String filepath = videoList.get(index).filepath;
        
        try
        {
            // As in shareVideo, the file goes out through the FileProvider, readable by the viewer.
            Uri uri = FileProvider.getUriForFile(context, "com.lordevan.VideoDiet2.fileprovider", new File(filepath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the viewing app open the content URI it receives.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("video/*");
            // This replaces the type set on the line above and sets the data URI along with it.
            intent.setDataAndType(uri, "video/*");
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Callbacks for each loaded batch of date groups and for the state where no video is left or
     * found.
     */
    public interface OnVideoCountListener
    {
        void onVideoListLoaded(String date, int count);
        void onNoVideo();
    }
}
