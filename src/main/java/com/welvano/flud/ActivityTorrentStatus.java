/*
 * Shows the status of one torrent, chosen by a SHA-1 hash from the launching intent or saved
 * state, as six tabbed pages in a ViewPager with an options menu of actions for that torrent.
 * onStart starts and binds TorrentDownloaderService. When the connection arrives the hash is
 * handed to the service, the title is set and a runnable polls the paused flag once a second to
 * rebuild the menu. Menu actions and dialogs call the service only while mBound is true, and
 * onStop unbinds and clears it. Tab and page listeners both route selection through
 * onPageSelected, which hides the previous page's fragment, shows the new one and records
 * mLastPage for restore.
 */
package com.welvano.flud;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.fragments.EditTrackerDialogFragment;
import com.welvano.flud.fragments.FileStatusFragment;
import com.welvano.flud.fragments.FolderChooserDialogWrapper;
import com.welvano.flud.fragments.FragmentForceRefreshInterface;
import com.welvano.flud.fragments.PeerListFragment;
import com.welvano.flud.fragments.PiecesFragment;
import com.welvano.flud.fragments.TorrentDetailsFragment;
import com.welvano.flud.fragments.TorrentStatusFragment;
import com.welvano.flud.fragments.TrackerListFragment;
import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.utils.Constants;
import com.welvano.flud.utils.FludUtils;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ActivityTorrentStatus extends AppCompatActivity implements FludActivity, TorrentStatusFragmentsContainer,
    EditTrackerDialogFragment.EditTrackerListener,
    FileStatusFragment.ScheduledExecutorServiceProvider {

  /**
   * Used both as the intent extra that carries the torrent hash and as the saved-state key that
   * restores it.
   */
  public static final String PARCEL_SHA1 = "p_sha1";
  public static final String PARCEL_CURRENT_PAGE = "p_cur_page";

  /**
   * Tab titles indexed by page position, so their order must match the adapter's
   * TORRENT_*_POSITION values: details at 0 through pieces at 5.
   */
  private static final int[] titles = {
      R.string.details,
      R.string.status,
      R.string.files,
      R.string.trackers,
      R.string.peers,
      R.string.pieces
  };
  /**
   * Page count reported by the adapter's getCount, six with the titles above.
   */
  private static final int NUM_ITEMS = titles.length;

  // Menu item ids
  public static final int MENU_PAUSE_RESUME      = Menu.FIRST;
  /**
   * These ids share one switch with android.R.id.home in onOptionsItemSelected, so each must stay
   * distinct from it and from the others.
   */
  public static final int MENU_FORCE_RECHECK     = Menu.FIRST + 1;
  public static final int MENU_REMOVE_TORRENT    = Menu.FIRST + 2;
  public static final int MENU_SHARE_MAGNET_URI  = Menu.FIRST + 3;
  public static final int MENU_SAVE_TORRENT_FILE = Menu.FIRST + 4;
  public static final int MENU_TORRENT_SETTINGS  = Menu.FIRST + 5;
  public static final int MENU_FORCE_REANNOUNCE  = Menu.FIRST + 6;

  /** Message handler to update pause/resume menu icon */
  Handler mHandler = new Handler();
  /**
   * Polls the service every 1000 ms and rebuilds the menu only when the paused flag differs from
   * what the menu last showed, for example when the torrent is paused from somewhere else. It is
   * first posted from onServiceConnected and removed in onStop and onDestroy.
   */
  Runnable mMenuInvalidator = new Runnable() {
    @Override
    public void run() {
      boolean isBigTorrentPaused = mService.isBigTorrentPaused();
      if (mLastIsBigTorrentPaused != isBigTorrentPaused) {
        supportInvalidateOptionsMenu();
      }

      // Reposts itself unconditionally, so the loop runs until removeCallbacks is called.
      mHandler.postDelayed(this, 1000);
    }
  };

  /** Page adapter */
  private TorrentStatusFragmentPageAdapter mAdapter;

  /**
   * Index of the page whose fragment is currently marked visible. onPageSelected reads it to find
   * the fragment to hide, and it is saved under PARCEL_CURRENT_PAGE.
   */
  private int mLastPage;
  /**
   * Paused state the menu currently reflects. It is set by onCreateOptionsMenu,
   * onPrepareOptionsMenu and the pause/resume toggle, and read by mMenuInvalidator.
   */
  private boolean mLastIsBigTorrentPaused;

  private String TAG = ActivityTorrentStatus.class.getName();
  private TorrentDownloaderService mService;
  /**
   * Guards every use of mService. It is set in onServiceConnected and cleared in
   * onServiceDisconnected and onStop.
   */
  private boolean mBound = false;
  private String mSha1;
  /**
   * Single-thread scheduler created in onCreate and handed to FileStatusFragment through
   * getScheduledExecutorService. It stays null when onCreate finishes early, and onDestroy shuts
   * it down.
   */
  private ScheduledExecutorService mScheduledExecutorService;
  private ViewPager mPager;

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
      mService = binder.getService();
      mBound = true;

      Log.d(TAG, "bound called. Hash = " + mSha1);
      // Closes the activity instead of showing a torrent before the service reports its initial
      // load as finished.
      if (!mService.isInitialLoadFinished()) {
        // Service has not finished its initial load yet.
        finish();
      } else {
        // Passes the hash to the service before the torrent name is read below, and before the
        // menu is built and the polling starts.
        mService.setBigTorrent(mSha1);
        String torrentName = mService.getBigTorrentName();
        if (torrentName != null) {
          setTitle(torrentName);
        }

        // Start the menu invalidator, and build the menu now that the service is bound
        mHandler.post(mMenuInvalidator);
        // The menu has to be rebuilt here because onCreateOptionsMenu returned false while the
        // service was unbound.
        supportInvalidateOptionsMenu();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Losing the service ends the activity, since every page and menu action depends on it.
      mBound = false;
      finish();
    }
  };

  /**
   * Both the theme-change and shutdown broadcasts simply close the activity. onCreate registers it
   * with a permission, so only senders holding that permission can reach it.
   */
  private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals("com.welvano.flud.APPLY_THEME")) {
          ActivityTorrentStatus.this.finish();
        } else if (action.equals("com.welvano.flud.SHUTDOWN")) {
          ActivityTorrentStatus.this.finish();
        }
      }
    }
  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // While unbound no menu is shown. onServiceConnected invalidates the menu so that this runs
    // again once the service is available.
    if (!mBound) {
      return false;
    }

    mLastIsBigTorrentPaused = mService.isBigTorrentPaused();
    int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
    // The first item reflects the current state: a paused torrent gets a resume action with a play
    // icon, a running one gets pause.
    if (mLastIsBigTorrentPaused) {
        MenuItemCompat.setShowAsAction(
          menu.add(
              Menu.NONE,
              MENU_PAUSE_RESUME,
              Menu.NONE,
              R.string.resume).setIcon(R.drawable.ic_play_arrow_white_24dp),
          showAsAction);
    } else {
        MenuItemCompat.setShowAsAction(
          menu.add(
              Menu.NONE,
              MENU_PAUSE_RESUME,
              Menu.NONE,
              R.string.pause).setIcon(R.drawable.ic_pause_white_24dp),
          showAsAction);
    }
    MenuItemCompat.setShowAsAction(
      menu.add(
          Menu.NONE,
          MENU_FORCE_RECHECK,
          Menu.NONE,
          R.string.force_recheck).setIcon(R.drawable.ic_repeat_white_24dp),
      showAsAction);
    MenuItemCompat.setShowAsAction(
      menu.add(
          Menu.NONE,
          MENU_FORCE_REANNOUNCE,
          Menu.NONE,
          R.string.force_reannounce).setIcon(R.drawable.ic_swap_vert_white_24dp),
      showAsAction);
    MenuItemCompat.setShowAsAction(
      menu.add(
          Menu.NONE,
          MENU_SHARE_MAGNET_URI,
          Menu.NONE,
          R.string.share_magnet_uri).setIcon(R.drawable.ic_share_white_24dp),
      showAsAction);
    MenuItemCompat.setShowAsAction(
      menu.add(
          Menu.NONE,
          MENU_SAVE_TORRENT_FILE,
          Menu.NONE,
          R.string.save_torrent_file).setIcon(R.drawable.ic_save_white_24dp),
      showAsAction);
    MenuItemCompat.setShowAsAction(
      menu.add(
          Menu.NONE,
          MENU_REMOVE_TORRENT,
          Menu.NONE,
          R.string.remove_torrent).setIcon(R.drawable.ic_delete_white_24dp),
      showAsAction);
    // Settings item is placed after the other items
    MenuItemCompat.setShowAsAction(
      menu.add(
          Menu.NONE,
          MENU_TORRENT_SETTINGS,
          2,
          R.string.torrent_settings).setIcon(R.drawable.ic_settings_white_24dp),
      showAsAction);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is about to be shown and brings the pause/resume title and icon in
    // line with the service. It returns false, which keeps the menu hidden, when unbound or when
    // that item is missing.
    if (!mBound) {
      return false;
    }

    MenuItem item = menu.findItem(MENU_PAUSE_RESUME);

    if (item != null) {
      mLastIsBigTorrentPaused = mService.isBigTorrentPaused();
      if (mLastIsBigTorrentPaused) {
        item.setIcon(R.drawable.ic_play_arrow_white_24dp);
        item.setTitle(R.string.resume);
      } else {
        item.setIcon(R.drawable.ic_pause_white_24dp);
        item.setTitle(R.string.pause);
      }

      return true;
    }

    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;

    // Handle item selection
    switch (item.getItemId()) {
    case MENU_PAUSE_RESUME:
      // Toggle torrent pause/resume
      if(!mBound) {
        isHandled = true;
        break;
      }
      if (mService.isBigTorrentPaused()) {
        mService.resumeBigTorrent();
        // Recording the new state here keeps mMenuInvalidator from invalidating the menu for a
        // change it already shows.
        mLastIsBigTorrentPaused = false;
        item.setIcon(R.drawable.ic_pause_white_24dp);
        item.setTitle(R.string.pause);
      } else {
        mService.pauseBigTorrent();
        mLastIsBigTorrentPaused = true;
        item.setIcon(R.drawable.ic_play_arrow_white_24dp);
        item.setTitle(R.string.resume);
      }
      isHandled = true;
      break;

    case MENU_FORCE_REANNOUNCE:
      if (mBound) {
        mService.forceBigTorrentReannounce();
      }

      isHandled = true;
      break;
    case MENU_FORCE_RECHECK:
      // Asks for confirmation first. One listener serves both buttons, and only the positive
      // button triggers the recheck. mBound is checked again at click time because the service may
      // have been unbound while the dialog was open.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
              if (mBound) {
                mService.forceBigTorrentRecheck();
              }
            }
            dialog.dismiss();
          }
      };
      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setTitle(getResources().getString(R.string.force_recheck_this));
      builder.setMessage(R.string.partial_piece_loss);
      builder.show();

      isHandled = true;
      break;

    case MENU_REMOVE_TORRENT:
      builder = new AlertDialog.Builder(this);
      final LayoutInflater layoutInflater = LayoutInflater.from(this);
      final View removeDialogView = layoutInflater.inflate(R.layout.delete_data_checkbox, null);

      // When the checkbox layout can't be inflated, the click is passed to the superclass instead
      // of showing the dialog.
      if (removeDialogView == null) {
        isHandled = super.onOptionsItemSelected(item);
        break;
      }

      final CheckBox deleteDataCheckBox = (CheckBox) removeDialogView.findViewById(R.id.delete_data);
      TextView tv = (TextView) removeDialogView.findViewById(R.id.delete_message);
      tv.setText(mService.getBigTorrentName());

      listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
              if (mBound) {
                mService.removeBigTorrent(deleteDataCheckBox.isChecked());
                Toast.makeText(
                    ActivityTorrentStatus.this,
                    R.string.torrent_remove_success,
                    Toast.LENGTH_LONG).show();
              }
              // OK always closes the activity, even if the service was unbound in the meantime.
              // Cancel only dismisses the dialog.
              ActivityTorrentStatus.this.finish();
            }

            dialog.dismiss();
          }
      };
      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setTitle(
          getResources().getString(R.string.remove_this)
          + " "
          + getResources().getString(R.string.torrents_will_begone));
      builder.setView(removeDialogView);
      builder.show();

      isHandled = true;
      break;

    case MENU_TORRENT_SETTINGS:
      // Show torrent settings dialog
      listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
              showEditTrackersDialogFragment();
              break;
            case 1:
              showSpeedPreferenceAndSet(true);
              break;
            case 2:
              showSpeedPreferenceAndSet(false);
              break;
            default:
              break;
            }

          }
      };

      new AlertDialog.Builder(this)
        .setTitle(R.string.torrent_settings)
        .setItems(
            R.array.torrent_settings_array,
            listener)
        .create()
        .show();
      isHandled = true;
      break;

    case MENU_SHARE_MAGNET_URI:
      if (mBound) {
        String magnetUri = mService.getBigTorrentMagnetUri();
        // Without a magnet URI there is nothing to share, so the item is consumed silently.
        if (magnetUri == null) {
          isHandled = true;
          break;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, magnetUri);
        sendIntent.setType("text/plain");
        // If no app can handle ACTION_SEND, the resulting ActivityNotFoundException is swallowed
        // and the item still counts as handled.
        try {
          startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
          // No activity can handle the intent
          isHandled = true;
          break;
        }
      }
      isHandled = true;
      break;

    case MENU_SAVE_TORRENT_FILE:
      if (mBound) {
        // Without downloaded metadata there is no .torrent content to write, so only a toast is
        // shown.
        if (!mService.getBigTorrentHasMetadata()) {
          Toast.makeText(this, R.string.metadata_not_downloaded, Toast.LENGTH_LONG).show();
        } else {
          // Opens a folder chooser rooted at the service's SD card root. The choice id 0 is not
          // read by the listener below.
          FolderChooserDialogWrapper dialog = new FolderChooserDialogWrapper(
              ActivityTorrentStatus.this,
              R.string.save_torrent_to_folder,
              TorrentDownloaderService.SD_CARD_ROOT,
              0);
          dialog.setOnFolderChosenListener(new FolderChooserDialogWrapper.OnFolderChosenListener() {
            @Override
            public void onCreateNewFolder(
                String folderPath,
                int choiceId,
                Runnable runnable) {
              // nothing to do in this case
            }
            @Override
            public void onFolderChosen(
                FolderChooserDialogWrapper dialog,
                String folderPath,
                int choiceId) {
              File folder = new File(folderPath);
              // The target folder is checked for write access before anything is asked of the
              // service.
              if (!FludUtils.canWriteToDirectory(folder)) {
                Toast.makeText(ActivityTorrentStatus.this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
              } else {
                if (mBound) {
                  String hash = mService.getBigSha1();
                  if (hash != null) {
                    String name = mService.getBigTorrentOriginalName();
                    Assert.assertNotNull(name);
                    // replace all non-alphanumeric characters
                    name = name.replaceAll("[^a-zA-Z0-9.-]", "_");
                    name = name + "_" + hash.substring(0, 10) + ".torrent";
                    String torrentFullPath = folderPath + "/" + name;
                    // The service writes the file, and the boolean result selects a success or
                    // error toast.
                    if (mService.saveTorrentFile(hash, torrentFullPath)) {
                      Toast.makeText(
                          ActivityTorrentStatus.this,
                          getString(R.string.torrent_file_save_success, name),
                          Toast.LENGTH_SHORT).show();
                    } else {
                      Toast.makeText(
                          ActivityTorrentStatus.this, R.string.torrent_file_save_error,
                          Toast.LENGTH_SHORT).show();
                    }
                  }
                }
              }
            }
          });
          dialog.show();
        }
        // When unbound, the item is reported as unhandled.
        isHandled = true;
      }
      break;

    case android.R.id.home:
      // Navigates to the parent activity declared for this one and then closes this screen.
      NavUtils.navigateUpFromSameTask(this);
      finish();
      isHandled = true;
      break;

    default:
      isHandled = super.onOptionsItemSelected(item);
      break;
    }

    return isHandled;
  }

  @Override
  public void showEditTrackersDialogFragment() {
    if (mBound) {
      String[] trackers = mService.getBigTrackerNames();
      if (trackers != null) {
        EditTrackerDialogFragment editTrackerDialogFragment =
            EditTrackerDialogFragment.newInstance(trackers);
        editTrackerDialogFragment.setOnApplyTrackerListener(this);
        editTrackerDialogFragment.show(getSupportFragmentManager(), "EditTracker");
      }
    }
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    // A tracker editor restored after recreation has lost its listener; it gets this activity back.
    if (fragment instanceof EditTrackerDialogFragment) {
      ((EditTrackerDialogFragment) fragment).setOnApplyTrackerListener(this);
    }
  }

  @Override
  public void onApplyTrackers(@NonNull String[] trackers) {
    // Hands the edited list to the service, then forces the tracker page to redraw if the pager
    // has already created it.
    if (mBound) {
      mService.setBigTrackerNames(trackers);

      // Refresh tracker list
      if (mAdapter != null) {
        FragmentForceRefreshInterface trackerFragment =
            (FragmentForceRefreshInterface) mAdapter.getRegisteredFragment(
                TorrentStatusFragmentPageAdapter.TORRENT_TRACKER_INFO_POSITION);
        if (trackerFragment != null) {
          trackerFragment.forceRefreshViews();
        }
      }
    }
  }

  /**
   * No-op when unbound or when the service returns no name.
   */
  public void refreshTitleFromTorrentName() {
    if (!mBound) {
      return;
    }

    String name = mService.getBigTorrentName();
    if (name != null) {
      setTitle(name);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Changing the menu-key flag has to happen before the action bar is built, so it is done
    // before super.onCreate.
    if (MainActivity.isMenuWorkaroundRequired()) {
      forceOverflowMenu();
    }

    // Theme chooser
    switch (MainActivity.THEME) {
    case MainPreferenceActivity.THEME_LIGHT:
      setTheme(R.style.AppTheme);
      break;
    case MainPreferenceActivity.THEME_DARK:
      setTheme(R.style.AppThemeDark);
      break;
    default:
      break;
    }

    // Set window background based on theme attr
    TypedArray array = getTheme().obtainStyledAttributes(
        new int[] {R.attr.torrent_status_window_background_color});
    // A resolved colour of 0 is treated as "no attribute", and the theme's default window
    // background is kept.
    int background = array.getColor(0, 0);
    if (background != 0) {
      getWindow().setBackgroundDrawable(new ColorDrawable(background));
    }
    // TypedArray instances must be recycled after use.
    array.recycle();

    super.onCreate(savedInstanceState);
    // At widths of 900dp and above the activity closes at once and skips the remaining setup,
    // including the pager, receiver and executor.
    if (super.getResources().getConfiguration().screenWidthDp >= 900) {
      // Running on large screen device
      finish();
    } else {
      // Running on small screen device
      setContentView(R.layout.activity_torrent_status);

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      Bundle extras = getIntent().getExtras();
      Assert.assertNotNull(extras);
      // The intent extra takes priority, and saved state is only a fallback.
      mSha1 = extras.getString(PARCEL_SHA1);
      if (mSha1 == null && savedInstanceState != null) {
        mSha1 = savedInstanceState.getString(PARCEL_SHA1);
      }

      // Without a hash there is no torrent to show.
      if (mSha1 == null) {
        finish();
      } else {
        Log.d(TAG, "onCreate called");
        mPager = (ViewPager) findViewById(R.id.pager_torrent_status);

        mAdapter = new TorrentStatusFragmentPageAdapter(getSupportFragmentManager(), getResources());
        mPager.setAdapter(mAdapter);

        // Restores the page from before recreation, defaulting to the status page at position 1.
        if (savedInstanceState != null) {
          mLastPage = savedInstanceState.getInt(PARCEL_CURRENT_PAGE, TorrentStatusFragmentPageAdapter.TORRENT_STATUS_POSITION);
        } else {
          mLastPage = TorrentStatusFragmentPageAdapter.TORRENT_STATUS_POSITION;
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.indicator_torrent_status);
        // The two proxy listeners link tabs and pager in both directions, and both route the
        // selection through onPageSelected to keep fragment visibility in step.
        tabLayout.setTabsFromPagerAdapter(mAdapter);
        tabLayout.setOnTabSelectedListener(new FludViewPagerOnTabSelectedListener(mPager));
        mPager.addOnPageChangeListener(new FludTabLayoutOnPageChangeListener(tabLayout));
        mPager.setCurrentItem(mLastPage);

        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        IntentFilter filter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        filter.addAction("com.welvano.flud.APPLY_THEME");
        // Registered only on this path, which is why onDestroy has to tolerate a missing
        // registration.
        registerReceiver(shutDownReceiver, filter, "com.welvano.flud.permission.CONTROL", null);
      }
    }
  }

  /**
   * Shows the torrent speed limit dialog and applies the entered limit to the torrent
   */
  private void showSpeedPreferenceAndSet(final boolean isDownload) {
    // The service is read below, so nothing is shown while unbound.
    if (!mBound) {
      return;
    }

    final int lastValue;
    if (isDownload) {
      // The service's limit is divided by 1024 for display, and the value is multiplied back on
      // OK. For example 51200 is shown as 50.
      lastValue = mService.getBigTorrentDownloadLimit()/1024;
    } else {
      lastValue = mService.getBigTorrentUploadLimit()/1024;
    }

    final LayoutInflater layoutInflater = LayoutInflater.from(this);
    final View dialogNumericView = layoutInflater.inflate(R.layout.edit_text_preference, null);
    final EditText editText = (EditText) dialogNumericView;
    // Caps the input at 7 characters.
    editText.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(7) });
    editText.setText(Integer.toString(lastValue));

    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          int val;
          Editable text = editText.getText();
          // Missing, empty or non-numeric input keeps the previous value instead of failing.
          if (text == null) {
            val = lastValue;
          } else {
            try {
              val = Integer.parseInt(text.toString());
            } catch (NumberFormatException ex) {
              val = lastValue;
            }
          }

          // Clamps to the Constants bounds for the chosen direction, so out-of-range entries are
          // pulled to the nearest limit instead of being rejected.
          if (isDownload) {
            // validate
            if (val < Constants.MIN_DOWNLOAD_SPEED) {
              val = Constants.MIN_DOWNLOAD_SPEED;
            } else if (val > Constants.MAX_DOWNLOAD_SPEED) {
              val = Constants.MAX_DOWNLOAD_SPEED;
            }
          } else {
            if (val < Constants.MIN_UPLOAD_SPEED) {
              val = Constants.MIN_UPLOAD_SPEED;
            } else if (val > Constants.MAX_UPLOAD_SPEED) {
              val = Constants.MAX_UPLOAD_SPEED;
            }
          }
          // Converts back to the service's scale: an entry of 50 becomes 51200.
          if (isDownload) {
            mService.setBigTorrentDownloadLimit(val*1024);
          } else {
            mService.setBigTorrentUploadLimit(val*1024);
          }

          // Refresh details fragment if it was initialized already
          if (mAdapter != null) {
            FragmentForceRefreshInterface detailsFragment =
                (FragmentForceRefreshInterface) mAdapter.getRegisteredFragment(
                    TorrentStatusFragmentPageAdapter.TORRENT_DETAIL_POSITION);
            if (detailsFragment != null) {
              detailsFragment.forceRefreshViews();
            }
          }
        }

        dialog.dismiss();
      }
    };

    int title;
    if (isDownload) {
      title = R.string.pref_max_dl_rate;
    } else {
      title = R.string.pref_max_ul_rate;
    }
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle(title)
      .setView(dialogNumericView)
      .setPositiveButton(android.R.string.ok, buttonListener)
      .setNegativeButton(android.R.string.cancel, buttonListener)
      .create();
    // The message is set on the created dialog, after setView on the builder.
    dialog.setMessage(getString(R.string.speed_pref_message));
    dialog.show();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the hash and current page so onCreate can restore both when the intent lacks the hash
    // or after recreation.
    super.onSaveInstanceState(outState);
    outState.putString(PARCEL_SHA1, mSha1);
    outState.putInt(PARCEL_CURRENT_PAGE, mLastPage);
  }

  @Override
  protected void onStart() {
    Log.d(TAG, "OnStart called");
    super.onStart();

    // Reapplies visibility to every fragment the adapter currently holds, so only the page at
    // mLastPage counts as visible when the activity returns to the foreground.
    for (int i=0; i< mAdapter.getCount(); i++) {
      FragmentForceRefreshInterface fragment =
          (FragmentForceRefreshInterface) mAdapter.getRegisteredFragment(i);
      if (fragment != null) {
        Log.d(TAG, "onStart fragment is not null : " + i);
        if (mLastPage != i) {
          fragment.setIsVisible(false);
        } else {
          fragment.setIsVisible(true);
        }
      }
    }

    // Start and bind to the service
    Intent intent = new Intent(this, TorrentDownloaderService.class);
    // Starting the service before binding keeps it running after this activity unbinds in onStop.
    startService(intent);
    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
      // Polling stops while the activity is stopped. The next onServiceConnected after onStart
      // posts it again.
      mHandler.removeCallbacks(mMenuInvalidator);
      // Released even when the connection has not arrived yet, since onStart always binds.
      unbindService(mConnection);
      mBound = false;

      super.onStop();
  }

  @Override
  public void onBackPressed() {
    // On the files page the back press is first offered to FileStatusFragment. The activity
    // handles it only if the fragment returns false.
    if(mPager != null && mPager.getCurrentItem() == TorrentStatusFragmentPageAdapter.TORRENT_FILES_POSITION) {
      FileStatusFragment fragment = (FileStatusFragment)
          ((TorrentStatusFragmentPageAdapter)mPager.getAdapter())
            .getRegisteredFragment(TorrentStatusFragmentPageAdapter.TORRENT_FILES_POSITION);
      if (fragment != null && fragment.onBackPressed()) {
        return;
      }
    }

    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // The executor is null when onCreate finished early. shutdownNow also interrupts a running
    // task.
    if (mScheduledExecutorService != null) {
      mScheduledExecutorService.shutdownNow();
    }
    mHandler.removeCallbacks(mMenuInvalidator);
    try {
        unregisterReceiver(shutDownReceiver);
    } catch (IllegalArgumentException e) {
      // receiver was not registered. Ignore the exception.
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the menu key press so that the matching key release opens the menu.
    if ((keyCode == KeyEvent.KEYCODE_MENU) && MainActivity.isMenuWorkaroundRequired()) {
      // The menu is opened on key up
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
    // Opens the options menu on release when the overflow workaround is active, and otherwise uses
    // default handling.
    if ((keyCode == KeyEvent.KEYCODE_MENU) && MainActivity.isMenuWorkaroundRequired()) {
      openOptionsMenu();
      return true;
    } else {
      return super.onKeyUp(keyCode, event);
    }
  }

  // Forces the overflow menu to be shown even on devices with a hardware menu key.
  private void forceOverflowMenu() {
    // Uses reflection to clear ViewConfiguration's private flag for a permanent menu key, which
    // makes the action bar show its overflow button. If the field is missing or inaccessible, the
    // failure is logged and the default behaviour stays.
    try {
      ViewConfiguration config = ViewConfiguration.get(this);
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if(menuKeyField != null) {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    }
    catch (IllegalAccessException e) {
      Log.w(TAG, "Failed to force overflow menu.");
    } catch (NoSuchFieldException f) {
      Log.w(TAG, "Failed to force overflow menu.");
    }
  }

  @Override
  public ScheduledExecutorService getScheduledExecutorService() {
    // Returns null if onCreate finished before creating the executor.
    return mScheduledExecutorService;
  }

  @Override
  public boolean isTwoPane() {
    // This activity always shows a single pane, since it closes itself on screens 900dp and wider.
    return false;
  }

  @Override
  public boolean isFragmentVisible(int position) {
    // A page counts as visible only while it is the pager's current item.
    return mPager.getCurrentItem() == position;
  }

  @Override
  public void leavingForOutsideActivity() {
  }

  @Override
  public void cancelLeavingForOutsideActivity() {
  }

  /**
   * Marks the previous fragment as hidden and the selected fragment as the currently
   * visible fragment
   *
   * @param position index of the tab/fragment that was selected
   */
  private void onPageSelected(int position) {
    // Pages the pager has not created yet are skipped and get their flag later, in onStart or on a
    // later selection. For example, moving from page 1 to page 3 hides fragment 1, shows fragment
    // 3 and sets mLastPage to 3.
    FragmentForceRefreshInterface prevFragment = (FragmentForceRefreshInterface) mAdapter.getRegisteredFragment(mLastPage);
    FragmentForceRefreshInterface currFragment = (FragmentForceRefreshInterface) mAdapter.getRegisteredFragment(position);

    if (prevFragment != null) {
      prevFragment.setIsVisible(false);
    }
    if (currFragment != null) {
      currFragment.setIsVisible(true);
    }

    mLastPage = position;
  }

  /**
   * Proxy pager tab selected listener that notifies the view pager of page change
   * and updates the visibility of the fragments.
   * Corresponds to {@link FludTabLayoutOnPageChangeListener}
   */
  private class FludViewPagerOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
    /**
     * Creates an {@link FludViewPagerOnTabSelectedListener} associated with the given {@link ViewPager}.
     *
     * @param viewPager the {@link ViewPager} that this tab layout is linked to
     */
    public FludViewPagerOnTabSelectedListener(ViewPager viewPager) {
      super(viewPager);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      // The superclass moves the pager to the tab. If the page actually changes, the page listener
      // below also calls onPageSelected, so it runs twice. The second run finds the previous and
      // current pages the same and ends with that fragment visible.
      super.onTabSelected(tab);

      int position = tab.getPosition();
      ActivityTorrentStatus.this.onPageSelected(position);
    }
  }

  /**
   * Proxy page change listener that notifies the tab layout of page change
   * and updates the visibility of the fragments.
   * Corresponds to {@link FludViewPagerOnTabSelectedListener}
   */
  private class FludTabLayoutOnPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {
    public FludTabLayoutOnPageChangeListener(TabLayout tabLayout) {
      super(tabLayout);
    }

    @Override
    public void onPageSelected(int position) {
      // The superclass moves the tab indicator to the new page before visibility is updated.
      super.onPageSelected(position);

      ActivityTorrentStatus.this.onPageSelected(position);
    }
  }

  /**
   * Page adapter for status fragments
   */
  public static class TorrentStatusFragmentPageAdapter extends FragmentPagerAdapter {
    /**
     * These positions must match the order of titles and the getItem switch.
     */
    public static final int TORRENT_DETAIL_POSITION = 0;
    public static final int TORRENT_STATUS_POSITION = 1;
    public static final int TORRENT_FILES_POSITION = 2;
    public static final int TORRENT_TRACKER_INFO_POSITION = 3;
    public static final int TORRENT_PEER_INFO_POSITION = 4;
    public static final int TORRENT_PIECES_INFO_POSITION = 5;

    private Resources mResources;
    /**
     * Holds only the fragments the pager currently has instantiated: added in instantiateItem and
     * removed in destroyItem. Lookups for other positions return null.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();


    public TorrentStatusFragmentPageAdapter(
        final FragmentManager fm,
        final Resources resources) {
      super(fm);
      mResources = resources;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Upper-cased with a fixed English locale, so the result does not depend on the device
      // locale.
      return mResources.getString(titles[position]).toUpperCase(Locale.ENGLISH);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      // Null observers are ignored instead of being passed to the superclass.
      if (observer != null) {
        super.unregisterDataSetObserver(observer);
      }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // remove all references to the fragment
      registeredFragments.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // FragmentPagerAdapter returns the fragment the FragmentManager already holds, such as one
      // restored after recreation, or otherwise creates one through getItem. Recording here covers
      // both cases.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      registeredFragments.put(position, fragment);
      return fragment;
    }

    @Override
    public Fragment getItem(int position) {
      // Called only when no existing fragment is found. Positions outside 0..5 fall back to a
      // status page.
      switch (position) {
      case TORRENT_TRACKER_INFO_POSITION:
        return TrackerListFragment.newInstance();
      case TORRENT_PEER_INFO_POSITION:
        return PeerListFragment.newInstance();
      case TORRENT_FILES_POSITION:
        return FileStatusFragment.newInstance();
      case TORRENT_DETAIL_POSITION:
        return TorrentDetailsFragment.newInstance();
      case TORRENT_STATUS_POSITION:
        return TorrentStatusFragment.newInstance();
      case TORRENT_PIECES_INFO_POSITION:
        return PiecesFragment.newInstance();
      default:
        // Return this by default
        return TorrentStatusFragment.newInstance();
      }
    }

    @Override
    public int getCount() {
      return NUM_ITEMS;
    }

    public Fragment getRegisteredFragment(int position) {
      // Returns null for pages that are not currently instantiated, so callers must check the
      // result.
      return registeredFragments.get(position);
    }
  }
}
