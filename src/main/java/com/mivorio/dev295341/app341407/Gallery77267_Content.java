/*
 * Shows the gallery's bundled photo assets in a swipeable pager, one PhotoViewerFragment per entry
 * in the gallery's string arrays, and lets the user toggle captions, share the current photo or
 * use it as wallpaper. Caption visibility is a single activity-wide flag. It is saved across
 * recreation and pushed to live fragments as the pager scrolls or the menu toggles it. A wallpaper
 * request first passes a storage-permission check. It then either writes the asset straight
 * through WallpaperManager or exports it to public Pictures storage, registers it with the media
 * store and offers an attach-data chooser. A receiver registered in onCreate and unregistered in
 * onDestroy confirms direct wallpaper writes.
 */
package com.mivorio.dev295341.app341407;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery77267_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
	
	
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Set to 2 before any request so the rationale dialog's listener and
	 * onRequestPermissionsResult agree on the same code.
	 */
	private int permissionRequestCode;
	int pendingIndex = -1;
	/**
	 * When true, onCreate jumps to the page named by the "index_position" intent extra.
	 */
	private boolean useIntentIndex = true;
	/**
	 * False on restricted devices, which removes the wallpaper entries from both the options menu
	 * and the context menu.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperRestricted();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Raised just before a direct WallpaperManager write and lowered on failure, so the receiver
	 * toasts only for wallpaper changes this activity started.
	 */
	private boolean wallpaperPending = false;
	private boolean captionsVisible = captionsEnabled;
	private AppSettings appSettings = null;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentAccessChecker parentAccessChecker = new MivorioActivity.ParentAccessChecker();

  
	/**
	 * Listens for ACTION_WALLPAPER_CHANGED and clears the pending flag after one toast, so later
	 * wallpaper changes from elsewhere show nothing.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	
	
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		this.setToolbarTitle(R.string.Gallery77267_activity_title);

		// Missing key defaults to visible, the same default onRestoreInstanceState uses.
		if (icicle != null) {
			captionsVisible = icicle.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsEnabled;
		}
      
      appSettings = AppSettings.getInstance(this);

	// Must stay paired with the unregisterReceiver call in onDestroy, or the receiver outlives the
	// activity.
	IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
	registerReceiver(wallpaperReceiver, wallpaperFilter);
	
	pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    
    this.pager = (PhotoViewPager) findViewById(R.id.pager);

	// Converts 16dp to pixels for the current density, e.g. 32px at density 2.0.
	int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
	this.pager.setPageMargin(pageMargin);
	
	this.pager.setAdapter(pagerAdapter);
	this.pager.setOnPageChangeListener(this);
	
	if (useIntentIndex) {
		Intent intent = getIntent();

		Bundle bundle_index = intent.getExtras();
		int index = -1;

		if (bundle_index != null) {
			index = bundle_index.getInt("index_position", -1);
		}

		// A missing extra or -1 leaves the pager on page 0; the jump is made without animation.
		if (index != -1) {
			this.pager.setCurrentItem(index, false);
		}
	}



		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.UP);
	}
	
	@Override
	public void onPageScrollStateChanged(final int state) {
	}
	
	@Override
	public void onPageScrolled(final int position, final float offset, final int offsetPixels) {
		// Both pages visible during a drag are updated, so the incoming page already matches the
		// caption state; updateFragment ignores position + 1 past the last page.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}
	
	@Override
	public void onPageSelected(final int position) {
		// Clears the pager's activeItem before the newly selected page gets the current caption
		// state, without forcing.
		this.pager.activeItem = null;
		updateFragment(position, captionsVisible, false);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery77267_activity_title);
	}
   
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Photo";
   }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentAccessChecker.isReachable(this, "material");
	}

	/**
	* Maps the unpinned detail override styles to their pinned counterparts.
	*/
	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else {
			return resId;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// Removes items from the inflated menu resource rather than hiding them, so disabled
			// features leave no entry behind.
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareEnabled) {
			// Share is added in code, not in the menu resource, and stays in the toolbar with its
			// icon.
			MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		int itemId = mi.getItemId();
		switch(itemId) {
			case R.id.captions:
				// Flips the flag and forces the change on the current page. Every other fragment
				// still held weakly gets it without force. Collected fragments are skipped;
				// getItem passes the flag to any page it recreates later.
				captionsVisible = !captionsVisible;
				int currentItem = pager.getCurrentItem();
				updateFragment(currentItem, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment frag = null;
					// A null reference or a cleared one yields null here and is skipped by the
					// check below.
					WeakReference<Fragment> wr = pagerAdapter.fragments.get(i);
					if (wr != null) {
						frag = wr.get();
					}
					PhotoViewerFragment f = (PhotoViewerFragment) frag;
					if (i != currentItem && f != null) {
						f.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				savePhotoWithPermission();
				return true;
			case R.id.share:
				Intent shareIntent = createShareIntent(pager.getCurrentItem());
				startActivity(shareIntent);
				return true;
		}
		return super.onOptionsItemSelected(mi);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// The group id selects the action in onContextItemSelected: 1 for wallpaper, 3 for
			// share; every item id is 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int index = pager.getCurrentItem();
		// Only when a page index is available are the wallpaper and share groups handled here;
		// anything else goes to the superclass.
		if (index != -1) {
			switch(item.getGroupId()) {
				case 1:
					// Set as wallpaper
					if (wallpaperEnabled) {
						savePhotoWithPermission();
					}
					result = true;
					break;
				case 2:
					result = true;
					break;
				case 3:
					// Share Photo
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(index);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			// Same key and default as onCreate, so the state survives both restore paths.
			captionsVisible = state.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (state != null) {
			// Stored under the key that onCreate and onRestoreInstanceState read back.
			state.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the ad into the same slot onCreate uses.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.UP);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keeps a weak reference per position to each fragment it hands out, so the captions toggle
	 * can reach live pages without keeping them from being collected.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer,WeakReference<Fragment>> fragments;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new HashMap<Integer,WeakReference<Fragment>>();
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment instance = null;
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery77267_photo_files);
				String photoPath = null;

				String[] photoTitles = res.getStringArray(R.array.Gallery77267_photo_titles);
				String photoTitle = null;

				String[] photoCaptions = res.getStringArray(R.array.Gallery77267_photo_captions);
				String photoCaption = null;

				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					photoPath = "Gallery77267/gallery_341407_295341_77267/" + photoFiles[pos];
					photoTitle = photoTitles[pos];
					photoCaption = photoCaptions[pos];
					instance = PhotoViewerFragment.newInstance(photoPath, photoTitle, photoCaption, captionsVisible, appSettings);
				}
			}
			return instance;
		}

		@Override
		public int getCount() {
			Resources res = getResources();
			// The page count is the length of the photo file array.
			return res.getStringArray(R.array.Gallery77267_photo_files).length;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already added for this position if there is one,
			// which is why updateFragment can call this just to look a page up.
			Object instantiatedObject = super.instantiateItem(container, position);
			if (instantiatedObject != null) {
				PhotoViewerFragment fragmentInstance = (PhotoViewerFragment) instantiatedObject;
				WeakReference<Fragment> wr = fragments.get(position);
				if (wr != null) {
					// Clears the old reference before storing a fresh one for the same position.
					wr.clear();
				}

				// Put it back in the map
				fragments.put(position, new WeakReference<Fragment>(fragmentInstance));
			}
			
			return instantiatedObject;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Only the reference is cleared; the key stays, so later lookups get a reference whose
			// get() is null.
			WeakReference<Fragment> wr = fragments.get(position);
			if (wr != null) {
				wr.clear();
			}
		}
	}
	
	/**
	 * The bounds check makes calls with -1 or with the page count harmless. The fragment comes
	 * from instantiateItem, which may create it if it is not yet added.
	 */
	private void updateFragment(int position, boolean visible, boolean force) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(this.pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(visible, force);
			}
		}
	}
	
	/**
	 * Returns "" for an out-of-range position or an empty entry; otherwise the folder prefix plus the
	 * file name.
	 */
	private String getPhotoAssetPath(int position) {
		String assetPath = "";
		Resources res = getResources();
		String[] photoFiles = res.getStringArray(R.array.Gallery77267_photo_files);
		if (position >= 0 && position < photoFiles.length) {
			// An empty array entry yields "", which the callers treat as no photo.
			if (!"".equals(photoFiles[position])) {
				assetPath = "Gallery77267/gallery_341407_295341_77267/" + photoFiles[position];
			}
		}
		return assetPath;
	}
	
	/**
	 * Copies in 8 KB chunks. Read or write errors are logged and rethrown. Both streams are closed
	 * in finally, and a close error is rethrown as well.
	 */
	private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));
			
			// Transfer bytes from in to out
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally  {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	private static String uniqueFileUri(String dir, String filename, String fileExtension) {
		String uniqueFilename = filename + fileExtension;
		int offset = 0;
		File f = new File(dir, uniqueFilename);
		while (f.exists()) {
			offset += 1;
			uniqueFilename = filename + offset + fileExtension;
			f = new File(dir, uniqueFilename);
		}
		
		return "file://" + dir + File.separator + uniqueFilename;
	}

	/**
	 * Copies the asset to the app folder under public Pictures under a fresh name and asks the
	 * media scanner to index it. Returns that file URI even when the copy fails, since the error
	 * is only logged. Returns null when the position has no asset.
	 */
	private Uri exportPhoto(int position, boolean isWallpaper) {
		final String assetPath = getPhotoAssetPath(position);
		if (assetPath != "") {
			Uri assetToExport = Uri.parse(assetPath);
			if (assetToExport != null) {
				String assetFilename = "";
				String assetExtension = "";
				assetFilename = assetToExport.getLastPathSegment();
				// Keeps the dot, e.g. ".png".
				assetExtension = assetFilename.substring(assetFilename.lastIndexOf("."));
				if (isWallpaper) {
					// Wallpaper exports are named "wallpaper" plus the asset's extension, e.g.
					// "beach.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is
					// taken.
					String wallpaperFilename = "wallpaper";
					String wallpaperExtension = ".jpg";
					if (assetFilename != null && !"".equals(assetFilename)) {
						wallpaperExtension = assetExtension;
					}

					assetFilename = wallpaperFilename;
					assetExtension = wallpaperExtension;
				} else {
					String photoFilename = "image";
					String photoExtension = ".jpg";
					if (assetFilename != null && !"".equals(assetFilename)) {
						photoFilename = assetFilename;
						photoExtension = assetExtension;
					}

					assetFilename = photoFilename;
					assetExtension = photoExtension;
				}

				File tmpDir = null;
				// API 8 and above has the public Pictures directory; older builds compose the same
				// path from external storage.
				if (Build.VERSION.SDK_INT >= 8) {
					tmpDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fashion Designer Women's Shop");
				} else {
					tmpDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Fashion Designer Women's Shop");
				}

				// The folder is created on first export so the copy has somewhere to land.
				if (!tmpDir.exists()) {
					tmpDir.mkdirs();
				}

				String uniquePath = tmpDir.getAbsolutePath();
				if (uniquePath != null) {
					uniquePath = uniqueFileUri(uniquePath, assetFilename, assetExtension);
				}

				Uri uniqueUri = null;
				File assetFile = null;
				if (uniquePath != null) {
					uniqueUri = Uri.parse(uniquePath);
					assetFile = uniqueUri != null ? new File(uniqueUri.getPath()) : null;
				}

				if (assetFile != null) {
					try {
						AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
						copyAssetToFile(afd, assetFile);
						// The scan broadcast makes the new file visible to gallery apps and lets
						// the media store find it by path.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uniqueUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return uniqueUri;
			}
		}
		return null;
	}
	
	/**
	 * Shares through the app's FileAssetProvider content URI with the asset path appended, so no
	 * file is copied. The MIME type is always image/jpeg. Returns a chooser, or null when sharing
	 * is disabled or the position has no asset.
	 */
	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");

			String photoUri = "";
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				photoUri = "content://com.mivorio.dev295341.app341407.provider.FileAssetProvider/" + assetPath;
			}

			if (photoUri != "") {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
			} else {
				shareIntent = null;
			}

			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return null;
	}
	
	/**
	 * Below API 9 without attach-data support, the asset stream goes straight to WallpaperManager.
	 * Otherwise the photo is exported, matched to or inserted into the media store, and offered
	 * through an ACTION_ATTACH_DATA chooser. If no activity takes it, an alternative setter or the
	 * direct write is used.
	 */
	private void setAsWallpaperOrAttach(int position) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < 9 && !IntentUtils.canAttachData()) {
				final String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					try {
						// Raised before the write so the wallpaper-changed broadcast it triggers
						// produces the success toast.
						wallpaperPending = true;
						InputStream is = getResources().getAssets().open(assetPath);
						WallpaperManager wm = WallpaperManager.getInstance(Gallery77267_Content.this);
						wm.setStream(is);
						is.close();
						Analytics.logEvent("Photo", "Set as wallpaper", assetPath);
						Analytics.logAction("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(Gallery77267_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (wallpaperEnabled) {
					final String assetPath = getPhotoAssetPath(position);
					Uri assetFileUri = null;
					File assetFile = null;
					String filePath = "";
					Uri mediaUri = null;
					if (assetPath != "") {
						assetFileUri = exportPhoto(position, wallpaperEnabled);
						assetFile = new File(assetFileUri.getPath());
						filePath = assetFile.getAbsolutePath();
						// Reuses the media row if the scanner has already indexed this path.
						// Otherwise a row is inserted, but only when the exported file exists.
						Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
							MediaStore.Images.Media._ID
						}, MediaStore.Images.Media.DATA + "=? ", new String[] {
							filePath
						}, null);
						if (c != null && c.moveToFirst()) {
							int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
							mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (assetFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (c != null) {
							c.close();
						}

						if (mediaUri != null) {
							Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							attachIntent.setDataAndType(mediaUri, "image/*");
							attachIntent.putExtra("mimeType", "image/*");
							// Grants the chosen app access to the media URI so it can read the
							// image.
							attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent wallpaperIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));

							// The chooser is started in a new task.
							wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							Analytics.logEvent("Photo", "Set picture as", assetPath);
							Analytics.logAction("Photo", "Set picture as", null);
							try {
								startActivity(wallpaperIntent);
							} catch (final ActivityNotFoundException e) {
								// Falls back first to the alternative setter and, failing that, to
								// the same direct WallpaperManager write used on old devices.
								if (IntentUtils.hasAlternativeSetter()) {
									IntentUtils.startAlternativeSetter(Gallery77267_Content.this);
								} else {
									try {
										if (assetPath != "") {
											try {
												wallpaperPending = true;
												InputStream is = getResources().getAssets().open(assetPath);
												WallpaperManager wm = WallpaperManager.getInstance(Gallery77267_Content.this);
          
												wm.setStream(is);
												is.close();
												Analytics.logEvent("Photo", "Set as wallpaper", assetPath);
												Analytics.logAction("Photo", "Set as wallpaper", null);
											} catch (IOException e1) {
												wallpaperPending = false;
												Toast.makeText(Gallery77267_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e_A) {
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Proceeds at once when storage permission is held. Otherwise it asks, showing a rationale
	 * dialog first when the platform suggests one; only OK there triggers the request. The outcome
	 * arrives in onRequestPermissionsResult under code 2.
	 */
	private void savePhotoWithPermission() {
		permissionRequestCode = 2;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery77267_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery77267_Content.this.permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;

							default:
								break;
						}
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		} else {
			setAsWallpaperOrAttach(pager.getCurrentItem());
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// Acts on whichever page is current when the result arrives.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaperOrAttach(this.pager.getCurrentItem());
				}
				break;
			}
			default:
				// Request codes other than 2 are left to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
