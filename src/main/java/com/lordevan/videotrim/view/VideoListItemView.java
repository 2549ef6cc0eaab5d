/*
 * A two-cell row for a video list. bind fills the left or right cell from a
 * VideoListLoader.VideoInfo and stores that object as the tag of both the cell and its more
 * button, and the listeners read the tag back. A tap goes through openCropTrim, and a long press
 * reports onAction. The more button opens a popup menu whose choices go to the
 * OnItemActionListener with groupPosition and the cell's position. VideoListItemViewImpl sets
 * leftItem and rightItem and attaches these listeners, so both cells must exist before bind or any
 * click.
 */
package com.lordevan.videotrim.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordevan.VideoDiet2.R;
import com.lordevan.video.CodecChecker;
import com.lordevan.videotrim.LoadCropMovie_;
import com.lordevan.videotrim.RenameDialogFragment;
import com.lordevan.videotrim.util.DensityUtils;
import com.lordevan.videotrim.util.DocumentPathResolver;
import com.lordevan.videotrim.util.Formats;
import com.lordevan.videotrim.util.SystemInfo;
import com.lordevan.videotrim.util.Toaster;
import com.lordevan.videotrim.data.VideoListLoader;

import java.io.File;

public class VideoListItemView extends LinearLayout {
	private static final String TAG = "c";
	private static final String[] FLAG_VALUES = {"g3", "b1", "b1w"};
	public ViewGroup      leftItem;
	public ViewGroup      rightItem;
	/**
	 * The last VideoInfo bound to each cell; rename reads these rather than the more button's tag.
	 */
	public VideoListLoader.VideoInfo leftVideo, rightVideo;
	/**
	 * Nothing here assigns the three positions; whatever they hold when a click happens is what
	 * reaches the listener.
	 */
	public int leftPosition;
	public int rightPosition;
	public int groupPosition;

	private OnItemActionListener actionListener;
	/**
	 * Non-null while a menu is open, which makes the more button ignore further clicks.
	 */
	private PopupMenu           popupMenu;

	public void setOnItemActionListener(OnItemActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public VideoListItemView(Context context) {
		super(context);

	}

	View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag comes from bind; an unbound cell has a null tag, and openCropTrim then does
			// nothing.
			VideoListLoader.VideoInfo videoInfo = (VideoListLoader.VideoInfo)v.getTag();

			openCropTrim(getContext(), videoInfo);
		}
	};

	/**
	 * Rejects the file with a toast if its last dot-separated part is "ts" in any case, or if
	 * CodecChecker.canDecode fails. Otherwise it starts LoadCropMovie_ with the VideoInfo as the
	 * "video_data" extra. A null videoInfo is ignored.
	 */
	public static void openCropTrim(Context context, VideoListLoader.VideoInfo videoInfo) {
		if(videoInfo != null) {
			// split takes a regular expression, so the dot is escaped; "clip.TS" gives ["clip",
			// "TS"], while a name with no dot gives one part and skips the check.
			String[] nameParts = new File(videoInfo.filepath).getName().split("\\.");
			if (nameParts.length > 1) {
				if (nameParts[nameParts.length - 1].equalsIgnoreCase("ts")) {
					Toaster.showShortToast(R.string.croptrim_msg_not_supported_media);
					return;
				}
			}

			if (!CodecChecker.canDecode(videoInfo.filepath, 1)) {
				Toaster.showShortToast(R.string.croptrim_msg_not_supported_media);
				return;
			}

			Intent intent = new Intent(context, LoadCropMovie_.class);
			intent.putExtra("video_data", videoInfo);
			context.startActivity(intent);
		}
	}

	View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			VideoListLoader.VideoInfo videoInfo = (VideoListLoader.VideoInfo)v.getTag();
			if(videoInfo != null) {
				int position;
				// The cell is found by identity with leftItem; any other view counts as the right
				// cell.
				if(v == leftItem)
					position = leftPosition;
				else
					position = rightPosition;

				if(actionListener != null)
					actionListener.onAction(groupPosition, position);
			}
			// Returns true even when nothing was reported, so the long press is always consumed.
			return true;
		}
	};

	View.OnClickListener onMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(popupMenu != null) return; // 이미 연속 클릭으로 열린것.
			final VideoListLoader.VideoInfo videoInfo = (VideoListLoader.VideoInfo)v.getTag();
			if(videoInfo == null) return;

			final boolean isRight;
			final int position;
			// The button is matched by identity against the left cell's more view; any other
			// button is treated as the right one.
			if(v == leftItem.findViewById(R.id.more)) {
				position = leftPosition;
				isRight = false;
			} else {
				position = rightPosition;
				isRight = true;
			}

			popupMenu = new PopupMenu(getContext(), v);
			popupMenu.inflate(R.menu.video_more);
			// The actionKakao item stays visible only where KakaoTalk is offered.
			if(!SystemInfo.isKakaoTalkOffered(getContext())) {
				popupMenu.getMenu().findItem(R.id.actionKakao).setVisible(false);
			}
			popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					// Clearing is queued on the view rather than done at once, so popupMenu stays
					// non-null until the queued runnable runs.
					leftItem.post(new Runnable() {
						@Override
						public void run() {
							popupMenu = null;
						}
					});
				}
			});
			// Share, play, delete and actionKakao are only forwarded, rename is handled here, and
			// any other item returns false.
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.actionShare) {
						if (actionListener != null)
							actionListener.onActionShare(groupPosition, position);
						return true;
					}

					if (item.getItemId() == R.id.actionPlay) {
						if (actionListener != null)
							actionListener.onActionPlay(groupPosition, position);
						return true;
					}

					if (item.getItemId() == R.id.actionDelete) {
						if (actionListener != null)
							actionListener.onActionDelete(groupPosition, position);
						return true;
					}

					if (item.getItemId() == R.id.actionKakao) {
						if (actionListener != null)
							actionListener.onActionKakao(groupPosition, position);
						return true;
					}

					if (item.getItemId() == R.id.actionRename) {
						// Takes the stored cell video for the side chosen when the menu opened.
						final VideoListLoader.VideoInfo renameVideo = isRight ? rightVideo : leftVideo;
						if (renameVideo != null) {
							File file = new File(renameVideo.filepath);
							// A missing file ends the rename silently while still consuming the
							// menu click.
							if (!file.exists())
								return true;

							// On KitKat and later, a path containing the removable storage path is
							// refused with a toast.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								String storagePath = DocumentPathResolver.getRemovableStoragePath(getContext());
								if (storagePath != null && renameVideo.filepath.contains(storagePath)) {
									Toaster.showShortToast(R.string.file_cannot_change_name);
									return true;
								}
							}

							String baseName = file.getName();
							final String originalBaseName;
							String extension;
							// The split is at the last dot: "trip.final.mp4" leaves "trip.final"
							// as the base name, and a name with no dot stays whole.
							int dotIndex = baseName.lastIndexOf(".");
							if (dotIndex != -1) {
								extension = baseName.substring(dotIndex + 1, baseName.length());
								baseName = baseName.substring(0, dotIndex);
							}
							originalBaseName = baseName;

							RenameDialogFragment renameDialogFragment = RenameDialogFragment.newInstance(baseName, getContext().getString(R.string.common_ok));
							renameDialogFragment.listener = new RenameDialogFragment.OnRenameListener() {
								@Override
								public void onNameEntered(String name) {
									// An unchanged name is dropped, and the listener receives only
									// the base name without the extension.
									if (originalBaseName.equals(name))
										return;

									if (actionListener != null)
										actionListener.onActionRename(groupPosition, position, name);
								}
							};

							// The cast requires the view's context to be a FragmentActivity.
							renameDialogFragment.show((FragmentActivity) getContext());
						}
						return true;
					}

					return false;
				}
			});

			popupMenu.show();
		}
	};

	/**
	 * Fills the chosen cell's thumbnail, path (external storage prefix removed), duration, size
	 * and resolution. It also records the video in leftVideo or rightVideo and as tags, which the
	 * click handlers depend on.
	 */
	public final void bind(VideoListLoader.VideoInfo videoInfo, boolean isRight) {
		ViewGroup layout = isRight ? rightItem : leftItem;
		if(isRight)
			rightVideo = videoInfo;
		else
			leftVideo = videoInfo;

		Glide.with(getContext())
				.load(Uri.parse("file://" + videoInfo.thumbnail))
				.centerCrop()
				.crossFade()
				.into(((ImageView)layout.findViewById(R.id.thumbnail)));

		((TextView) layout.findViewById(R.id.filename)).setText(videoInfo.filepath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
		((TextView) layout.findViewById(R.id.duration)).setText(String.format("%s", Formats.formatDuration(videoInfo.durationUS)));
		((TextView) layout.findViewById(R.id.size)).setText(Formats.formatSize(videoInfo.size));
		layout.findViewById(R.id.more).setTag(videoInfo);
		// For rotation 90 or 270, height is passed first: width 1920, height 1080 and orientation
		// 90 give formatResolution(1080, 1920).
		if(videoInfo.orientation == 90 || videoInfo.orientation == 270) {
            ((TextView) layout.findViewById(R.id.resolution)).setText(Formats.formatResolution(videoInfo.height, videoInfo.width));
        } else {
            ((TextView) layout.findViewById(R.id.resolution)).setText(Formats.formatResolution(videoInfo.width, videoInfo.height));
        }

		// This is the tag read by the tap and long-press listeners.
		layout.setTag(videoInfo);
	}

	/**
	 * The last row gets 22dp of bottom padding; any other row is set to zero, clearing padding set
	 * earlier.
	 */
	public void setLastItemView(boolean isLastItem) {
		if (isLastItem) {
			setPadding(0, 0, 0, DensityUtils.dpToPx(getResources(), 22f));
		} else {
			setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Each callback receives groupPosition and the tapped cell's position; rename also receives
	 * the new base name.
	 */
	public interface OnItemActionListener {
		void onAction(int groupPosition, int position);
		void onActionShare(int groupPosition, int position);
		void onActionDelete(int groupPosition, int position);
		void onActionRename(int groupPosition, int position, String newName);
		void onActionPlay(int groupPosition, int position);
		void onActionKakao(int groupPosition, int position);
	}
}
