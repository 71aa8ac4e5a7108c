/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives playback by sending intents to a bound AudioService. Downloads and
 * cache state go through a bound AudioCacheService, and playlist loading, expanding and saving go
 * through Audio232259_PlaylistManager, which answers with broadcasts. onStart binds both services
 * and registers four receivers, and onStop undoes all of this. The receivers swap in new
 * playlists, move the seek bar and update the title. Ringtone, notification and alarm requests
 * from the row context menu pass through a write-settings step and then a storage-permission step,
 * with pendingRequestCode and pendingItemIndex carrying the request across dialogs and activity
 * results. Shuffle and repeat modes are persisted in the PLAYLIST_PREFS preferences and copied
 * into both the activity's playlist and the service's playlist.
 */
package com.renvovik.eminemnewsongs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for the adapter's rows, so every row action ends up in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected here.
 */
public class Audio232259 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Starts at -1 and is set in onCreate to this class's position in the activity_000_classes
	 * array; it stays -1 when no entry matches. The share text falls back to
	 * ActivityNames.getActivityName with this index.
	 */
	int parentIndex = -1;
    private static boolean sIsFirstLaunch = true;
    /**
     * Static, so every instance shares one navigator; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentNavigator sParentNavigator = new AndromoActivity.ParentNavigator();
	/**
	 * Set only by onToolbarSwatchReady, and only when the color it receives is not -1.
	 */
	private int toolbarColor;
    
    /**
     * Stores the request in the pending fields first, because the rationale dialog and
     * onRequestPermissionsResult read those fields rather than these parameters. There are three
     * paths: permission already held, so act at once and clear the pending pair; permission denied
     * before, so explain in a dialog; otherwise request directly. For example, with permission
     * held and requestCode MENU_ITEM_GROUP_ALARM (3), it calls startSetRingtone(itemIndex,
     * TYPE_ALARM).
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// check if we have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// if the user has previously denied permission, show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// This listener serves both buttons of the dialog, since showConfirmDialog
				// attaches it to OK and to Cancel.
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								// request permission to write to external storage
								ActivityCompat.requestPermissions(Audio232259.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel, and any button other than OK, drop the pending pair so that
							// a later permission result cannot act on a stale row.
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				// cancel on outside touch: reset pending request code and item index
				DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// A back press or an outside touch abandons the request the same way the
						// Cancel button does.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dialogOnClickListener, dialogOnCancelListener);

			} else {

				// request permission without explanation
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

		} else {

			// already have permission to write to external storage
			switch (requestCode) {

				case MENU_ITEM_GROUP_RINGTONE:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_ITEM_GROUP_NOTIFICATION:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ITEM_GROUP_ALARM:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				// Codes other than the three sound groups start nothing, but they still fall
				// through to the reset below.
				default:
					break;
			}

			// reset pending request code and item index
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only the ringtone entry also requires a phone radio; the notification and alarm
            // entries depend on their flags alone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio232259_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentNavigator.canNavigate(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// result from general settings screen (we are requesting WRITE_SETTINGS permission)
		if (requestCode == REQUEST_CODE_GENERAL_SETTINGS) {

			// check if we now have permission to write general settings
			if (canWriteSettings()) {

				// we have permission to write general settings, so now request permission to write external storage
				// if we have a request code from a context menu item
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}

			} else {

				// we don't have permission to write general settings -- cancel attempted action
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {

            int vid = v.getId();

            if (vid == R.id.play) {

                if (audioService != null) {

					// set the playlist in the audioService
					audioService.setPlaylist(playlist);
					// The start index is reset to 0, and the track to play is passed in
					// TRACK_INDEX instead.
					audioService.startIndex = 0;

					// start playing the current track
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// For example, a playlist whose current index is 4 sends TRACK_INDEX 4.
					// Without a playlist, index 0 is sent.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					play.putExtra("com.renvovik.eminemnewsongs.extra.TRACK_INDEX", trackIndex);
					// PLAYER_TYPE 0 is the same value onStart puts on its bind intent.
					play.putExtra("com.renvovik.eminemnewsongs.extra.PLAYER_TYPE", 0);
					startService(play);
                }

            } else if (vid == R.id.pause) {

				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}

            } else if (vid == R.id.stop) {

				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}

            } else if (vid == R.id.prev) {

                // If the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn so the highlight
                // follows; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {

                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio232259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (vid == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);

                } else if (playlist != null) {

                    // Same split as the previous button; advance is told MANUAL as the reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Audio232259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (vid == R.id.indicator_shuffle) {

                // Reads the mode persisted in PLAYLIST_PREFS rather than the playlist's field. Any
                // mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode mode = loadShuffleMode();

                // for shuffle mode, we toggle between Normal and Shuffle
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (vid == R.id.indicator_repeat) {

                // The mode also comes from preferences, so the cycle continues from the last saved
                // choice even after a restart.
                Playlist.RepeatMode mode = loadRepeatMode();

                // for repeat mode, we cycle through the three options in this order:
                // Repeat Off -> Repeat One Track -> Repeat All Tracks
                switch (mode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

		boolean handled = true;

		final int itemId = item.getItemId();

		if (itemId == -1) {
			handled = super.onContextItemSelected(item);

		} else {

			switch (item.getGroupId()) {

				// If write-settings access is already granted, this goes straight to the storage
				// step. Otherwise the settings dialog comes first, and onActivityResult resumes
				// the chain with the same group and row.
				case MENU_ITEM_GROUP_RINGTONE:
					// The enable flag is checked again here. When it is false, the selection is
					// still consumed and reported as handled.
					if (ringtoneEnabled) {
						// check if we are permitted to change general settings
						if (canWriteSettings()) {
							requestStoragePermission(MENU_ITEM_GROUP_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(MENU_ITEM_GROUP_RINGTONE, itemId);
						}
					}
					break;

				case MENU_ITEM_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						// check if we are permitted to change general settings
						if (canWriteSettings()) {
							requestStoragePermission(MENU_ITEM_GROUP_NOTIFICATION, itemId);
						} else {
							requestWriteSettingsPermission(MENU_ITEM_GROUP_NOTIFICATION, itemId);
						}
					}
					break;

				case MENU_ITEM_GROUP_ALARM:
					if (alarmEnabled) {
						// check if we are permitted to change general settings
						if (canWriteSettings()) {
							requestStoragePermission(MENU_ITEM_GROUP_ALARM, itemId);
						} else {
							requestWriteSettingsPermission(MENU_ITEM_GROUP_ALARM, itemId);
						}
					}
					break;

				case MENU_ITEM_GROUP_SHARE:
					if (shareEnabled) {

						// The intent stays null on every failure path, so startActivity below runs
						// only after the text was built.
						Intent intent = null;
						String description;

						if (playlist != null) {

							final AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {

								// buildNowPlayingText always returns its text wrapped in
								// R.string.listening_to, so the fallback to the parent activity
								// name runs only if that formatted string comes out empty.
								description = buildNowPlayingText(audioItem);
								if (description.length() == 0) {
									String activityTitle = ActivityNames.getActivityName(this, parentIndex);
									description = getString(R.string.listening_to, activityTitle);
								}

								// set up the intent for sharing the item
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);

							} else {
								// could not get playlist item for selected menu item
								Toast.makeText(Audio232259.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						} else {
							// there is no current playlist
							Toast.makeText(Audio232259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Only stores the item and opens the progress dialog. onPrepareDialog for
				// DOWNLOADING_TRACK_INFO_DIALOG picks up pendingTrackInfoItem and starts the
				// matching fetch task.
				case MENU_ITEM_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(DOWNLOADING_TRACK_INFO_DIALOG);
						}
					}
					break;

				// Skips live sources and items that are not cacheable. A bound cache service is
				// called directly; otherwise a DOWNLOAD intent starts the service. The last
				// downloadFile argument and the AUTOPLAY extra carry the same choice: true in this
				// case, false in MENU_ITEM_GROUP_DOWNLOAD.
				case MENU_ITEM_GROUP_DOWNLOAD_PLAY:
					if (playlist != null) {

						AudioItem trackInfoItem = playlist.getItem(itemId);

						if (trackInfoItem != null && trackInfoItem.isCacheable() && !trackInfoItem.source.isLive()) {

							if (cacheService != null) {
								// request both download and play now
								cacheService.downloadFile(trackInfoItem.url, false, true);
							} else {
								Intent downloadIntent = new Intent("com.renvovik.eminemnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", trackInfoItem.url);
								downloadIntent.putExtra("com.renvovik.eminemnewsongs.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;

				case MENU_ITEM_GROUP_DOWNLOAD:
					if (playlist != null) {

						AudioItem trackInfoItem = playlist.getItem(itemId);
						if (trackInfoItem != null && trackInfoItem.isCacheable() && !trackInfoItem.source.isLive()) {

							if (cacheService != null) {
								cacheService.downloadFile(trackInfoItem.url, false, false);
							} else {
								Intent downloadIntent = new Intent("com.renvovik.eminemnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", trackInfoItem.url);
								downloadIntent.putExtra("com.renvovik.eminemnewsongs.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Needs a bound cache service, because the cache status is read from it and the
				// CANCEL intent to FileDownloader is sent through the service's own context.
				// Nothing happens for an empty or null URL.
				case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {

						final AudioItem trackInfoItem = playlist.getItem(itemId);
						if (trackInfoItem != null) {
							AudioCacheService service = cacheService;
							String url = trackInfoItem.url;
							if (service.cache != null && url != null && url.length() > 0) {
								CacheItem.Status status = service.cache.getStatus(url);
								// only a running download can be cancelled
								if (status == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.renvovik.eminemnewsongs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", url);
									service.startService(cancelIntent);
								}
							}
						}
					}
					break;

				// Play and resume both restart through playTrackAt; any saved position is left for
				// the service to apply.
				case MENU_ITEM_GROUP_PLAY:
					playTrackAt(itemId);
					break;

				case MENU_ITEM_GROUP_RESUME_PLAY:
					playTrackAt(itemId);
					break;

				// Pauses only when the service holds this playlist and the row's item is playable.
				// A pause chosen on a row of another list, or on a non-playable row, is ignored.
				case MENU_ITEM_GROUP_PAUSE:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {

						// reset playlist startIndex to 0, to prevent service from playing the item we are pausing, later on
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
					break;

				case MENU_ITEM_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {

						// reset playlist startIndex to 0, to prevent service from playing the item we are stopping, later on
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
					break;

				// When the service holds this playlist and the item is playable, the service seeks
				// to 0 and the cached progress for the row is cleared. seekTo takes no index, so
				// it acts on whatever the service is currently on. When the service holds another
				// list, only the cached progress is cleared, and that needs a bound cache service.
				case MENU_ITEM_GROUP_RESET_PLAYBACK_STATUS:
					if (audioService != null && playlist != null) {

						boolean updated;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isItemPlayable(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(itemId), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(itemId), 0);
							updated = true;
						} else {
							updated = false;
						}

						// The list is redrawn so the row shows its reset progress; it is not
						// redrawn when nothing changed.
						if (updated) {
							RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
							if (rvAdapter != null) {
								rvAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes through the bound cache service, or by a DELETE intent when the service
				// is not bound yet.
				case MENU_ITEM_GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {

						AudioItem trackInfoItem = playlist.getItem(itemId);
						if (trackInfoItem != null) {

							if (cacheService != null) {
								cacheService.deleteItem(trackInfoItem.url);
							} else {
								Intent deleteIntent = new Intent("com.renvovik.eminemnewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.renvovik.eminemnewsongs.extra.FROM_URI", trackInfoItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					// Returns at once, bypassing the handled flag that the known groups use.
					return super.onContextItemSelected(item);
			}
		}

		return handled;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio232259_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // set up Play and Pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton mode = findViewById(R.id.indicator_shuffle);
        if (mode != null) {
            mode.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Compares the full class name with the package name plus "." plus each entry. For
		// example, an entry "Audio232259" matches com.renvovik.eminemnewsongs.Audio232259. The
		// first match wins, and with no match the index stays -1.
		if (parentIndex == -1) {
			String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packageName = getPackageName() + ".";
			int compareIndex = -1;
			for (int i = 0, len = parentClassNames.length; i < len; ++i) {
				String parentClassName = parentClassNames[i];
				if (className.equals(packageName + parentClassName)) {
					compareIndex = i;
					break;
				}
			}
			parentIndex = compareIndex;
		}
        boolean trackInfoPending = false;
		// These keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
		// as spelled on both sides.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track-info fetch was cut off, which later forces a
			// refresh age of 0.
			trackInfoPending = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared so that neither refreshPlaylistAdapter nor the service connection auto-plays
		// track 0 on this launch.
		needsRestore = false;
		// If the manager is already loading, for example across a rotation, no second load starts.
		// Only the flags are restored, and the result arrives through PlaylistManagerReceiver.
		boolean isPlaylistLoading = Audio232259_PlaylistManager.isLoading(this);
		if (!isPlaylistLoading) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 0 while the track-info dialog is open or pending, and
				// ONE_DAY_MILLISECS (86,400,000 ms) otherwise; it is passed to the manager as
				// MAX_AGE_MILLISECS.
				long playlistRefreshAge = showingTrackInfo || trackInfoPending ? 0L : ONE_DAY_MILLISECS;
				startPlaylistLoad(playlistRefreshAge);
			} else {
				// Builds the playlist synchronously from four parallel resource arrays, marked
				// STATIC. The id string is the same one expandPlaylistFromResources sets.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio232259" + "/" + "playlist_714862_679314_232259";
				expander.state = Playlist.PlaylistExpander.ExpanderState.STATIC;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio232259_track_files);
				String[] titles = resources.getStringArray(R.array.Audio232259_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio232259_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio232259_track_types);
				expander.setTracks(files, titles, descriptions, types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				// Only the static path creates the adapter here. On the expandable path the
				// adapter is created when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh launch during a load, the flags are computed here; with saved state they
			// already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			boolean expanderRunning = Audio232259_PlaylistManager.isExpanding(this);
			if (expanderRunning) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdController.load(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColor to take the active color from the toolbar theme.
		applyThemeColor(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        boolean handled = true;

        switch (id) {

            case GETTING_TRACK_INFO_DIALOG:
				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
						// Both OK and cancel clear the flag, so a closed dialog is not reopened
						// from saved state.
						showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
                    }
                }).create();
                break;

            case DOWNLOADING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
						// only cancel if the dialog hasn't already been dismissed
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
						}
                    }
                });
                dialog = pd;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show or hide the share menu item
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
		audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// getCurrentIndex returns -1 when no track is current, and then a toast appears
				// instead of a scroll.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(Audio232259.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so
				// refreshPlaylistAdapter can scroll back to it.
				saveListState();
				expandPlaylistFromResources();
				handled = true;
				break;

			// The repeat items act only when a playlist exists. Without one, the item goes to the
			// superclass and no mode changes.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				// Builds the share text in this order: the service's now-playing text plus the
				// item URL when the item shows its URL; otherwise the local current item;
				// otherwise the parent activity's name. For example, now-playing "Song" with a
				// shown URL gives the listening_to text for "Song", a space, then the URL.
				String description = "";
				if (audioService != null && audioService.hasTrack()) {

					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder does not count as a real title.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShowingUrl()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.url;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					AudioItem audioItem = playlist.getCurrentItem();
					description = buildNowPlayingText(audioItem);
				}
				if (description.length() == 0) {
					String parentTitle = ActivityNames.getActivityName(this, parentIndex);
					description = getString(R.string.listening_to, parentTitle);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // save the user's current position in the list and the currently-playing song
		saveListState();
		retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == GETTING_TRACK_INFO_DIALOG) {

			// If the flag was cleared, the reused view keeps whatever it showed before.
			if (showingTrackInfo && trackInfoView != null) {

				// title
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// scroll to previously saved position, if necessary
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DOWNLOADING_TRACK_INFO_DIALOG) {

			// Takes a local copy so the listeners keep this item even after the field is cleared.
			// Live sources use FetchTrackInfoTask, local assets use ExtractTrackInfoTask on an
			// asset file descriptor, and other sources use RemoteTrackInfoTask.
			final AudioItem requestItem = pendingTrackInfoItem;
			if (requestItem != null) {

				if (requestItem.source.isLive()) {

					// check whether HTML has changed since the last attempt to get HTML for this item that failed
					if (hasNewHtml(requestItem.url)) {

						pendingTrackInfoItem = requestItem;

						TrackInfoTaskListener listener = new TrackInfoTaskListener() {
							@Override
							public void onTrackInfoComplete(TrackInfo info) {
								showTrackInfo(requestItem, info);
							}
						};

						FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(requestItem.url);

					} else {

						// no new HTML found
						showTrackInfo(requestItem, TrackInfo.empty());
					}

				} else {

					pendingTrackInfoItem = requestItem;

					TrackInfoTaskListener listener = new TrackInfoTaskListener() {
						@Override
						public void onTrackInfoComplete(TrackInfo info) {
							// Non-live results are handed to TrackInfoLoadedCallback instead of
							// showTrackInfo.
							new TrackInfoLoadedCallback(Audio232259.this, requestItem).onTrackInfo(info);
						}
					};

					if (requestItem.isLocalAsset()) {

						// the file is an asset--read the track info from the APK
						ExtractTrackInfoTask extractTask = new ExtractTrackInfoTask(listener);
						trackInfoTask = extractTask;
						try {
							String fileName = requestItem.url;
							// While the playlist is still being reloaded, the asset folder that every
							// built playlist uses.
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							// For example, folder "audio" and file "a.mp3" give "audio/a.mp3". A
							// null or empty folder leaves the file name alone.
							String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							extractTask.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
										Toast.makeText(Audio232259.this, getString(R.string.cant_get_item, requestItem.title), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}

					} else {

						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(requestItem.url);
					}
				}

			} else {

				// just remove the dialog
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final int menuItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem = subMenu.findItem(menuItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				final int menuItemId;
				switch (repeatMode) {
					// Any unlisted mode is shown as OFF.
					default:
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

			case MENU_ITEM_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_ITEM_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_ITEM_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		// reset pending request code and item index
		pendingRequestCode = -1;
		pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdController.resume();
            PlaylistStatus status = Audio232259_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the playlist, allowing up to 24 hours before refreshing
                startPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// if we aren't already bound to AudioService, start it and bind to it
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.renvovik.eminemnewsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renvovik.eminemnewsongs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// bindService returns false when it cannot bind. In that case cacheBound stays false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter(AudioServiceBroadcasts.STATE_CHANGED);
			audioServiceIntentFilter.addAction(AudioServiceBroadcasts.NOW_PLAYING_TEXT_CHANGED);
			audioServiceIntentFilter.addAction(AudioServiceBroadcasts.POSITION_CHANGED);
			audioServiceIntentFilter.addAction(AudioServiceBroadcasts.TRACK_CHANGED);
			audioServiceIntentFilter.addAction(AudioServiceBroadcasts.ERROR);
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneServiceIntentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			ringtoneServiceIntentFilter.addAction(BROADCAST_ERROR);
			ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter);
		}

		if (cacheServiceReceiver == null) {
			// The cache service broadcasts LOADED for any file; AudioCacheServiceReceiver keeps
			// only the one for CACHE_FILENAME.
			IntentFilter cacheServiceIntentFilter = new IntentFilter("com.renvovik.eminemnewsongs.AudioCache.broadcast.LOADED");
			cacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheServiceReceiver, cacheServiceIntentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(PlaylistBroadcasts.PLAYLIST_LOADED);
			playlistIntentFilter.addAction(PlaylistBroadcasts.PLAYLIST_NOT_LOADED);
			playlistIntentFilter.addAction(PlaylistBroadcasts.PLAYLIST_SAVED);
			playlistIntentFilter.addAction(PlaylistBroadcasts.PLAYLIST_EXPANDED);
			playlistIntentFilter.addAction(PlaylistBroadcasts.ERROR);
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, playlistIntentFilter);
		}

		// At this point the service is usually not connected yet, so the seek bar is disabled.
		// playerConnection calls this again once the service is connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable && !Audio232259_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested counts too, because bindService was already called even if
		// onServiceConnected has not run.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// unregister broadcast receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Clearing titleView makes updateSeekBar set the title again on the next start.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// -1 means: take the active color from the toolbar theme
	private void applyThemeColor(int backgroundColor) {
		// determine the active color
		if (backgroundColor == -1) {
			int colorActiveId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
			if (colorActiveId != 0) {
				activeColor = ThemeAttributes.readColor(ThemeAttributes.getStyle(this, colorActiveId));
			}
		} else {
			activeColor = backgroundColor;
		}
		// determine the inactive color, falling back to the active color
		inactiveColor = activeColor;
		int colorInactiveId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
		if (colorInactiveId != 0) {
			inactiveColor = ThemeAttributes.readColorOrDefault(ThemeAttributes.getStyle(this, colorInactiveId), activeColor);
		}
		ImageView buttonImageView = findViewById(R.id.play);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = findViewById(R.id.pause);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		buttonImageView = findViewById(R.id.prev);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = findViewById(R.id.next);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = findViewById(R.id.indicator_shuffle);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = findViewById(R.id.indicator_repeat);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

    /**
     * Starting colors, used until applyThemeColor or onToolbarSwatchReady replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Shared with the adapter. It may be replaced by the service's own instance in
	 * playerConnection, or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// audio service: controls audio playback
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	// ringtone
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	// share
	private boolean shareEnabled = true;
	// share menu item
	private boolean shareMenuVisible = true;
	// pending permission request
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * When true, the next refreshPlaylistAdapter or service connection may start track 0. onCreate
	 * sets it false.
	 */
	private boolean needsRestore;
	private boolean retainingInstance;

    /**
     * Kept apart from the group ids 1 to 3, which double as storage-permission request codes.
     */
    private static final int REQUEST_CODE_GENERAL_SETTINGS = 50;
    // context menu groups
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
    private static final int MENU_ITEM_GROUP_ALARM = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
    private static final int MENU_ITEM_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
    private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_GROUP_PLAY = 14;
    private static final int MENU_ITEM_GROUP_RESUME_PLAY = 15;
    private static final int MENU_ITEM_GROUP_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_STOP = 17;
    private static final int MENU_ITEM_GROUP_RESET_PLAYBACK_STATUS = 18;
    private static final int MENU_ITEM_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the refresh age passed to the playlist manager.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String PLAYLIST_FILENAME = "Audio232259_playlist.json";
    /**
     * Ids of the two managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 2;
    static final int DOWNLOADING_TRACK_INFO_DIALOG = 3;
    // broadcasts
    private static final String BROADCAST_RINGTONE_SET = "com.renvovik.eminemnewsongs.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.renvovik.eminemnewsongs.SetRingtoneService.ERROR";
    /**
     * Shared preferences file that holds the REPEAT_MODE and PLAYLIST_MODE enum names.
     */
    private static final String PLAYLIST_PREFS = "com.renvovik.eminemnewsongs.AudioActivity";
    private static final String CACHE_FILENAME = "Audio232259_cache.dat";
	/**
	 * True when a refresh indicator was requested before the menu item existed;
	 * onCreateOptionsMenu applies it later.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private CacheStore loader;
	private boolean cacheBound;
    /**
     * Track-info dialog content, filled by showTrackInfo and carried across configuration changes
     * through the saved-state bundle.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null when no fetch is running. The progress dialog's cancel listener and onDestroy use this
     * to cancel the fetch.
     */
    TrackInfoLoader trackInfoTask;
	int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioService audioService;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity and used to post dialog changes from task callbacks.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	View trackInfoView;
	/**
	 * Volatile, so a write from any thread is seen when hasNewHtml reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Each run flips currentTimeView between visible and invisible. startBlinking posts it through
	 * blinker.handler after blinker.delayMillis, and stopBlinking removes it and forces the view
	 * visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Starts from the title and adds a bracketed artist, album and year, joined by commas, for the
     * parts that exist. For example, title "Track" with artist "A" and album "B" gives "Track (A,
     * B)". An untitled item yields just its URL, and a null item yields empty text. The result is
     * always passed through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {

            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {

                nowPlayingText = itemTitle;

                // aggregate the track's artist, album and year if we have that info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // The URL follows the text after a single space when the item is set to show it.
                if (item.isShowingUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }

            } else {

                // can't get track's title; at least return the URL
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

	private boolean canWriteSettings() {
		// Below API 23 no runtime write-settings check exists, so access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// pre-Marshmallow
		return true;
	}

    /**
     * Maps a RingtoneManager type to its label. Callers pass only the three sound types; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeLabel(int rtType) {

        String typeLabel;

        switch (rtType) {

            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + rtType);
        }

        return typeLabel;
    }

    /**
     * The caller passes the item URL. A null URL gives false. A null lastBadHtml makes every
     * non-null URL count as new.
     */
    private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String url) {
        // False when the cache service is not bound or the URL is empty; otherwise checks the
        // service's file path on disk.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

   /**
    * Moves the playlist cursor, then reads the item through the adapter's playlist, and acts only
    * if that item and the service exist. The service receives this playlist and a TRACK_INDEX. If
    * the service is not bound yet, the same intent is used to bind, and the seek bar is updated
    * later from onServiceConnected.
    */
   private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(index);
        }

        if (audioItem != null && audioService != null) {

            // set the playlist in the service, then start it with the new index
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent startThenPlay = new Intent(audioService.getPlayAction(), null, Audio232259.this, audioService.getClass());
            startThenPlay.putExtra("com.renvovik.eminemnewsongs.extra.TRACK_INDEX", index);
            startService(startThenPlay);

            // Clearing the cached title view makes updateSeekBar show the new track's title.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(startThenPlay, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
       }
    }

    /**
     * The view is looked up lazily and cached, because onStop does not clear this field.
     */
    private void setCurrentTimeText(final String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is saved in onSaveInstanceState and compared against no_track by the service
     * receiver, so every title change goes through here.
     */
    private void setTitleText(String titleText) {

        statusText = titleText;

        // show the title of the currently playing track
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Gives the manager an empty playlist shell that carries the id and the current modes, then
     * sends the resource ids of the four track arrays. The manager saves to PLAYLIST_FILENAME
     * after expanding. The result comes back as PLAYLIST_EXPANDED, and that handler hides the
     * refresh indicator again.
     */
    private void expandPlaylistFromResources() {

        Intent expand = new Intent("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio232259_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio232259" + "/" + "playlist_714862_679314_232259";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerName = getClass().getName();

        // The shell is stored in the manager's static slot before the EXPAND intent is sent.
        Audio232259_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio232259_track_files);
        expand.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio232259_track_titles);
        expand.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio232259_track_descriptions);
        expand.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio232259_track_types);
        expand.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // signal the user that playlist is refreshing
        showRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as both row listeners, and afterwards only
     * swaps the playlist in. It then scrolls to the listIndex that saveListState stored, 0 by
     * default. A pending restore plays track 0 only under the condition below.
     */
    private void refreshPlaylistAdapter() {

        if (Audio232259.this.recyclerView != null) {

            // create the list adapter the first time, afterwards just give it the new playlist
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio232259.this, Audio232259.this, Audio232259.this, playlist));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll the recycler view to the saved position
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsRestore && playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different list. For example, a pause on this same list does not restart
                // track 0.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(0);
                }
                needsRestore = false;
            }
        }
    }

    /**
     * The preference holds an enum name written by setRepeatMode, and OFF is the default. The name
     * must match a RepeatMode constant, or valueOf throws. The playlist, then the service, then
     * OFF serve as fallbacks when the preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Activity.MODE_PRIVATE);
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Activity.MODE_PRIVATE);
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultMode));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. With a
     * playlist it also stores the player state name and the current track index. commit writes
     * synchronously.
     */
    private void saveListState() {

		if (layoutManager != null) {
			int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedIndex == -1) {
				savedIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", savedIndex);
					// save the current item
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
    }

    /**
     * True when the service holds the same logical playlist, whether or not it is playing. Most
     * controls use this to decide between commanding the service and moving only the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means a device
		// without a phone radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in startProgressWhenReady
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.b(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag whether or not the item exists.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.a(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Needs currentTimeView to be non-null. Otherwise nothing is removed and blinker.running keeps
	 * its value.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running flag keeps the runnable from being posted twice.
	 */
	private void startBlinking() {
		if (blinker != null && !blinker.running) {
			blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
			blinker.running = true;
		}
	}

	/**
	 * Used on the Stopped broadcast to put the bar and the time label back to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both indicators are redrawn from the persisted modes, not from the playlist's fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Checks in this order: storage mounted, playlist present, index valid, source not live, and a
	 * ringtone request on a device with a phone radio. Only then is SetRingtoneService started
	 * with the item, the playlist folder and the sound type. Each failed check shows its own
	 * toast.
	 */
	private void startSetRingtone(final int itemIndex, final int ringtoneType) {

		// setting a ringtone needs external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem audioItem = null;
				// isValidIndex rejects -1, which pendingItemIndex holds after a reset.
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String typeLabel = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(Audio232259.this, typeLabel, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio232259.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(Audio232259.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.renvovik.eminemnewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.renvovik.eminemnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.renvovik.eminemnewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					// could not get playlist item for selected menu item
					Toast.makeText(Audio232259.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				// there is no current playlist
				Toast.makeText(Audio232259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {

			// external storage is not mounted
			String typeLabel = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(Audio232259.this, typeLabel, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; the other modes reset the
	 * shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton modeButton = findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    modeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist. The service list takes a copy of this shuffle order when it fits, and shuffles on
     * its own otherwise. The mode is then persisted and the indicator redrawn. A null toast
     * message, as from the options menu, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        boolean sharedPlaylistShuffled = false;
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse our shuffle order if it fits the service's playlist
                if (playlist != null && playlist.shuffledItems != null) {
                    // The order fits when the service list is empty or the sizes match. For
                    // example, 10 shuffled items against 10 service items are copied; against 12
                    // the service shuffles by itself.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                        // A new ArrayList, so later reordering of one list leaves the other alone.
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        sharedPlaylistShuffled = true;
                    }
                }
                if (!sharedPlaylistShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK has its own drawable. ALL_TRACKS and OFF share the repeat icon and differ only in
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView modeImageView = findViewById(R.id.indicator_repeat);
        if (modeImageView != null) {
            switch (repeatMode) {

                case OFF:
                    modeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    modeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    modeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeImageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    modeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    modeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service through its setter and to the playlist's field, redraws the
     * indicator and persists the enum name that loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

	/**
	 * The same click listener is attached to OK and to Cancel, so it tells them apart by the
	 * button code.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
		// cancel button uses the same listener
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Stores the pending pair, then explains and opens the system screen for this app's
	 * write-settings access. The screen returns to onActivityResult with
	 * REQUEST_CODE_GENERAL_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:com.renvovik.eminemnewsongs"));
						startActivityForResult(intent, REQUEST_CODE_GENERAL_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		// cancel on outside touch: reset pending request code and item index
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

    /**
     * Action names for the service broadcasts; the filter built in onStart registers all five.
     */
    private interface AudioServiceBroadcasts {
		String STATE_CHANGED = "com.renvovik.eminemnewsongs.broadcast.STATE_CHANGED";
		String POSITION_CHANGED = "com.renvovik.eminemnewsongs.broadcast.POSITION_CHANGED";
		String NOW_PLAYING_TEXT_CHANGED = "com.renvovik.eminemnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
		String TRACK_CHANGED = "com.renvovik.eminemnewsongs.broadcast.TRACK_CHANGED";
		String ERROR = "com.renvovik.eminemnewsongs.broadcast.ERROR";
    }

    /**
     * One Toast instance is reused and its text replaced on each call, so rapid mode changes
     * update one toast instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Action names sent by the playlist manager; onStart registers all five, and
	 * PlaylistManagerReceiver handles them.
	 */
	private interface PlaylistBroadcasts {
		String PLAYLIST_LOADED = "com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_LOADED";
		String PLAYLIST_NOT_LOADED = "com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		String PLAYLIST_SAVED = "com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_SAVED";
		String PLAYLIST_EXPANDED = "com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		String ERROR = "com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.broadcast.ERROR";
	}

	/**
	 * Compares field by field after an identity check; a null other fails the instanceof test and
	 * gives false. servicePlaylist must not be null, because its fields are read directly.
	 */
	private boolean playlistEquals(Playlist servicePlaylist, Playlist other) {
		if (other == servicePlaylist) {
			return true;
		}
		if (other instanceof Playlist) {
			return ObjectUtils.equal(servicePlaylist.title, other.title) &&
					ObjectUtils.equal(servicePlaylist.subtitle, other.subtitle) &&
					ObjectUtils.equal(servicePlaylist.ownerName, other.ownerName) &&
					ObjectUtils.equal(servicePlaylist.folder, other.folder) &&
					ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode) &&
					ObjectUtils.equal(servicePlaylist.id, other.id) &&
					ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode) &&
					ObjectUtils.equal(servicePlaylist.expansionMode, other.expansionMode) &&
					ObjectUtils.equal(servicePlaylist.items, other.items) &&
					ObjectUtils.equal(servicePlaylist.shuffledItems, other.shuffledItems);
		}
		return false;
	}

	// hands the loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The callers assign loadedPlaylist to the playlist field first, so this compares
				// the service list with the loaded one.
				if (!playlistEquals(servicePlaylist, playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index counts only if its item matches getCurrentItem. For
					// example, if the index points at item X while Y is playing and Y sits at
					// position 5 of the loaded list, then 5 is used. The search tries equals first
					// and then a case-insensitive URL match.
					if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							if (loadedPlaylist.items != null) {
								for (int i = 0, size = loadedPlaylist.items.size(); i < size; i++) {
									if (currentItem.equals(loadedPlaylist.items.get(i))) {
										currentIndex = i;
										break;
									}
								}
							}
							if (currentIndex == -1) {
								String url = currentItem.url;
								if (loadedPlaylist.items != null && url != null) {
									for (int i = 0, size = loadedPlaylist.items.size(); i < size; i++) {
										if (url.equalsIgnoreCase(loadedPlaylist.items.get(i).url)) {
											currentIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// A result of -1, or an index out of range, leaves the loaded list's own index
					// unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then receives the loaded list
			// without any matching.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles each cache entry of the playlist with the disk and with playback, on a worker
	 * thread that reads the activity's fields. It returns true when any entry changed, and
	 * onPostExecute then redraws the list. onStop cancels it, and both loops stop early once it is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio232259 activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, since only the file's existence is checked.
				boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean autoDownload = AutoDownloadSettings.isEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentServiceItem;
					if (samePlaylist) {
						currentServiceItem = activity.audioService.getCurrentItem();
					} else {
						// With another playlist in the service, samePlaylist is false, so the
						// current-item checks below never match in this pass.
						currentServiceItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean sameUri;
							if (currentServiceItem != null && item.url != null && currentServiceItem.url != null) {
								// Both URLs are normalized and compared case-insensitively, so
								// small differences in spelling still count as the same track.
								sameUri = AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(currentServiceItem.url));
							} else {
								sameUri = false;
							}
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The downloaded flag is cleared when storage is not mounted or
								// the file is missing.
								if (cacheItem.downloaded && !(mounted && activity.cachedFileExists(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued entries start downloading when auto-download is on.
								// Otherwise a PLAYING or STREAMING status left on an item that is
								// not current is reset to STOPPED.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									// live items are never downloaded
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.downloadFile(item.url, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !sameUri)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item takes its status from the service. A stopped
							// service leaves the status as it is.
							if (samePlaylist && sameUri) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// no audio service: only check whether downloaded files still exist
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded && !(mounted && activity.cachedFileExists(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task does not touch the list, even if it finished its loop.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder. If the service already holds a non-empty copy
	 * of this same playlist, that instance replaces the activity's; if it holds none, it gets the
	 * activity's playlist. A pending restore then plays track 0, and the mode indicators are
	 * redrawn last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// restart blinking if the audio service is paused
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

            if (playlist != null && audioService != null) {

				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// the service already has this playlist: use its instance
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// After this the activity, the adapter and the service share one object,
						// so cursor moves made by the service show up in the list.
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

                if (needsRestore) {
                    playTrackAt(0);
                    needsRestore = false;
                }
            }

			updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Enables the bar only when the service holds this playlist. With a track, it sets the maximum
     * to the duration, shows position and total time, sets the title if it has no cached view, and
     * schedules progressUpdater after 1000 ms while playing. It then installs a listener that
     * seeks on user drags.
     */
    private void updateSeekBar() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            // enable the seekbar only if it makes sense to do so
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 shows as 0:00, and so does a duration of -1 below.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// kick off progress bar updates
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek. If the service has moved to another list,
						// the time label still follows the thumb but no seek is sent.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // not used
                    }
                });

				updatePlayPauseButtons(audioService.isPlaying());

            } else {
            	seekBar.setEnabled(false);
            }
        }
    }

	/**
	 * Each run shows the service position and reposts itself every 1000 ms while the service
	 * plays; the chain ends once playback stops. A position of -1 shows 0:00 on the label.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Puts the playlist into the manager's static slot and then sends SAVE with PLAYLIST_FILENAME.
     * onStop and the PLAYLIST_LOADED handler call this.
     */
    private void savePlaylist() {

		Intent save = new Intent("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.SAVE", null, this, Audio232259_PlaylistManager.class);
		save.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio232259_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is on and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(final String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

	/**
	 * Starts a sync only for the LOADED broadcast that names this activity's cache file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// the sync waits for this activity's cache file, so it sees the loaded entries
			if (CACHE_FILENAME.equals(intent.getStringExtra("com.renvovik.eminemnewsongs.extra.FILENAME"))) {
				startCacheSync();
			}
		}
	}

	/**
	 * A new task is created for each call. Its activity field is set before execute, because
	 * doInBackground reads it.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		cacheTask.activity = Audio232259.this;
		cacheTask.execute();
	}

	/**
	 * Every broadcast is ignored while the service holds another playlist, so controls for other
	 * screens do not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// if we aren't showing the service's playlist, its state changes are irrelevant
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if (AudioServiceBroadcasts.STATE_CHANGED.equals(action)) {

				String stateString = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.STATE");

				// The STATE extra must be the name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing already shows the pause button and resets the time display to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title unless it is already the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// update the play and paused state of the current item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (AudioServiceBroadcasts.POSITION_CHANGED.equals(action)) {

				if (seekBar != null) {
					// A broadcast without the extra moves the bar to 0.
					int position = intent.getIntExtra("com.renvovik.eminemnewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if (AudioServiceBroadcasts.NOW_PLAYING_TEXT_CHANGED.equals(action)) {

				String newText = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, and
				// the title is something other than that placeholder, new text is blanked instead.
				if (newText != null && newText.length() != 0) {
					// while the service is stopped, keep the title empty
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				} else {
					newText = getString(R.string.no_track);
				}
				setTitleText(newText);

			} else if (AudioServiceBroadcasts.ERROR.equals(action)) {

				// show the error text from the service on the title
				String errorText = intent.getStringExtra("com.renvovik.eminemnewsongs.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTitleText(errorText);
				}
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_ERROR.equals(action);
            }
        }
    }

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the persisted modes over it,
	 * sync it with the service and rebuild the adapter. LOADED also saves the list and restores
	 * the seek bar and blinking, and EXPANDED hides the refresh indicator. NOT_LOADED falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Playlist playlist;
			final String action = intent.getAction();

			if (PlaylistBroadcasts.PLAYLIST_LOADED.equals(action)) {

				boolean samePlaylist = true;
				// Computed before the playlist field is replaced. With no service the result is
				// false; with a service that holds no playlist it is true. && binds tighter than
				// ||, so the isSamePlaylist test runs only when the service playlist is non-null.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio232259.this.playlist)) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				playlist = Audio232259_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio232259.this.playlist = playlist;
					Audio232259.this.playlist.repeatMode = repeatMode;
					Audio232259.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio232259.this.playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Written back so the file holds the playlist with the modes just applied.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(Audio232259.this.playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// restart blinking
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (PlaylistBroadcasts.PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylistFromResources();
			} else if (PlaylistBroadcasts.PLAYLIST_EXPANDED.equals(action)) {

				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio232259.this.playlist)) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				playlist = Audio232259_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio232259.this.playlist = playlist;
					Audio232259.this.playlist.repeatMode = repeatMode;
					Audio232259.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio232259.this.playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (samePlaylist) {
						audioService.setPlaylist(Audio232259.this.playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (PlaylistBroadcasts.ERROR.equals(action)) {
				String statusString = intent.getStringExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status string must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// hides the refresh indicator; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
        }
    }

	private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // Besides storing the service, this makes it work on CACHE_FILENAME by one of the
            // three routes described below.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // make the cache service use this activity's cache file
            // If the service already uses another cache file, it saves that file first and
            // switches through pendingLoadFile. If it uses this one, any pending switch is
            // cleared. With no file yet, this one is loaded.
            if (CACHE_FILENAME.length() > 0) {
                if (cacheService.loadedFile != null && cacheService.loadedFile.length() != 0) {
                    if (!CACHE_FILENAME.equals(cacheService.loadedFile)) {
                        cacheService.pendingLoadFile = CACHE_FILENAME;
                        cacheService.saveCache(cacheService.loadedFile);
                    } else {
                        cacheService.pendingLoadFile = "";
                        // The file is already loaded, so the sync starts at once; in the other two
                        // branches it starts from AudioCacheServiceReceiver instead.
                        startCacheSync();
                    }
                } else {
                    cacheService.loadCache(CACHE_FILENAME);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cacheBound flag so the next onStart binds again.
            loader = null;
        }
    };

	/**
	 * The manager reads PLAYLIST_FILENAME if it is no older than maxAgeMillis, and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {

		Intent loadIntent = new Intent("com.renvovik.eminemnewsongs.Audio232259.PlaylistManager.action.LOAD", null, this, Audio232259_PlaylistManager.class);
		loadIntent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.renvovik.eminemnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Clears the task and the pending item first, so the progress dialog's cancel listener becomes
	 * a no-op. All dialog work is then posted to the handler. Non-empty info adds the station name
	 * under the title and builds five status lines, for example the online line followed by the
	 * listener counts and the bitrate.
	 */
	void showTrackInfo(final AudioItem requestItem, final TrackInfo info) {

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {

			final Runnable runnable = new Runnable() {

				@Override
				public void run() {

					removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);

					// TrackInfo.empty() is compared by reference, so only that exact instance
					// takes the plain-title branch.
					if (info != null && info != TrackInfo.empty()) {
						String divider = System.getProperty("line.separator");

						if (info.getName().length() > 0) {
							// For example, item title "Radio" and station name "Station" give
							// "Radio", a blank line, then "Station".
							trackInfoTitle = requestItem.title + divider + divider + info.getName();
						} else {
							trackInfoTitle = requestItem.title;
						}

						StringBuilder strBld = new StringBuilder();
						strBld.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						strBld.append(divider);
						strBld.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						strBld.append(divider);
						strBld.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						strBld.append(divider);
						strBld.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						strBld.append(divider);
						strBld.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = strBld.toString();
					} else {
						trackInfoTitle = requestItem.title;
						trackInfoShoutcast = "";
					}

					// These sections stay hidden for track info built here, because
					// onPrepareDialog skips empty strings.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = requestItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			};
			handler.post(runnable);
		}
	}
}
