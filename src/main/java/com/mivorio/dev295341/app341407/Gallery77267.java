/*
 * Shows a scrolling grid of photos bundled as app assets, opens a detail screen when one is
 * tapped, and offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes
 * square thumbnails from the display and connects a RecyclerView to PhotoAdapter, whose view
 * holders report taps through PositionListener and build the context menu. Menu choices go to
 * onContextItemSelected; the wallpaper path checks the storage write permission and keeps the
 * position in selectedPosition so onRequestPermissionsResult can finish it later. applyPhoto then
 * writes the asset to WallpaperManager or exports a copy and offers a "set as" chooser, while
 * wallpaperPending links those writes to the receiver that shows the success toast.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements PositionListener so each PhotoViewHolder can pass the tapped adapter position back to
 * onPositionChanged.
 */
public class Gallery77267 extends MivorioActivity implements
		PositionListener {
	
	/**
	 * Static so the static nested PhotoViewHolder can read it; it decides whether the share menu
	 * entry is added and whether group 3 is acted on.
	 */
	private static boolean shareEnabled = true;
	/**
	 * Computed once when the class loads; it gates the wallpaper menu entry, the permission flow
	 * and all of applyPhoto.
	 */
	private static boolean storageEnabled = !DeviceCapabilities.isWallpaperRestricted();
	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentAccessChecker navigationHelper = new MivorioActivity.ParentAccessChecker();

    PhotoAdapter adapter;
    /**
     * Color.WHITE is 0xFFFFFFFF, which as a Java int is -1, so onCreate's check for -1 passes with
     * this starting value and the theme color is loaded.
     */
    int themeColor = Color.WHITE;

    protected RecyclerView recyclerView;

    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Adapter position picked from the context menu, kept here because the permission answer
     * arrives later in onRequestPermissionsResult.
     */
    private int selectedPosition;
    private int pendingPosition = -1;
	/**
	 * Set just before a direct WallpaperManager write and cleared on IOException or by
	 * WallpaperReceiver, so the success toast is tied to a write started here.
	 */
	private boolean wallpaperPending = false;

    /**
     * Final so the same receiver object registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Both stay zero until onCreate derives them from the display width.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * Set to 2 before asking for permission; the rationale dialog's listener reads it when the
     * user presses OK.
     */
    int requestCode;
    /**
     * 1 equals GridLayoutManager.VERTICAL, so onCreate builds a grid with spacing.
     */
    private int layoutMode = 1;
    
    /**
     * Copies the asset at position into a folder under the public Pictures directory and returns a
     * file Uri for the copy, or null when the position has no asset path. With setAsWallpaper the
     * base name becomes "wallpaper" but the extension is kept: asset "beach.png" becomes
     * wallpaper.png, or wallpaper1.png if that exists. IOException from the copy is printed, not
     * passed on, and the destination Uri is returned either way.
     */
    private Uri exportPhoto(int position, boolean setAsWallpaper) {
		Uri destUri = null;
		String srcString = getPhotoPath(position);
		if (srcString != "") {
			Uri uri = Uri.parse(srcString);
			if (uri != null) {
				String filename = uri.getLastPathSegment();
				// The extension keeps its dot and comes from the last one, so "a.b.jpg" gives
				// ".jpg".
				String extension = filename.substring(filename.lastIndexOf("."));
				if (setAsWallpaper) {
					if (filename != null && !"".equals(filename)) {
						extension = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper"; // Use generic filename for wallpaper
					} else {
						filename = "wallpaper"; // Use generic filename for wallpaper
						extension = ".jpg";
					}
				} else if (filename == null || "".equals(filename)) {
					filename = "image";
					extension = ".jpg";
				}
				int sdk = android.os.Build.VERSION.SDK_INT;
				File path;
				// getExternalStoragePublicDirectory was added in API 8 (FROYO), so older releases
				// build the Pictures path by hand from the storage root.
				if(sdk < android.os.Build.VERSION_CODES.FROYO){
					path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fashion Designer Women's Shop");
				} else {
					path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fashion Designer Women's Shop");
				}
				// Creates the folder and any missing parents on the first export.
				if (!path.exists()) {
					path.mkdirs();
				}
				String destFilename = null;
				String dirPath = path.getAbsolutePath();
				if (dirPath != null) {
					destFilename = uniqueFileName(dirPath, filename, extension);
				}
				File destFd = null;
				if (destFilename != null) {
					destUri = Uri.parse(destFilename);
					if (destUri != null) {
						destFd = new File(destUri.getPath());
					}
				}
				try {
					if (destFd != null) {
						// AssetManager.openFd works only for assets stored uncompressed; otherwise
						// it throws FileNotFoundException, caught below as an IOException.
						copyStream(getResources().getAssets().openFd(srcString), destFd);
						// Asks the media scanner to index the new file so gallery apps and the
						// MediaStore lookup in applyPhoto can see it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			destUri = null;
		}
		return destUri;
	}
    
    /**
     * Adds a rising counter before the extension until no file has that name: photo.jpg, then
     * photo1.jpg, photo2.jpg and so on. It only checks names and creates nothing; the caller
     * writes the file afterwards.
     */
    private static String uniqueFileName(String dir, String filename, String extension) {
		int fileCounter = 0;
		String retVal;
		String fullName = filename + extension;
		File file = new File(dir, fullName);
		while (file.exists()) {
			fileCounter++;
			fullName = filename + fileCounter + extension;
			file = new File(dir, fullName);
		}
		retVal = "file://" + dir + File.separator + fullName;
		return retVal;
	}
    
    /**
     * Streams the asset into dest in 8 KB chunks, prints and rethrows any IOException, and closes
     * both streams in finally whether or not the copy finished.
     */
    private static void copyStream(AssetFileDescriptor src, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] data = new byte[8192];
			int read;
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));

			// read gives -1 at end of stream; only the count actually read is written, since the
			// last chunk is usually partial.
			while ((read = in.read(data)) != -1) {
				out.write(data, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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
    
    /**
     * Looks up position in the photo_files array and returns the asset path inside the gallery
     * folder, or an empty string when that entry is empty. This array is separate from the
     * adapter's photo_index_files, so positions must line up between the two; an out-of-range
     * position throws ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int position) {
		Resources resources = getResources();
		String[] photoArray = resources.getStringArray(R.array.Gallery77267_photo_files);
		String fileName = "";
		if (!"".equals(photoArray[position])) {
			fileName = "Gallery77267/gallery_341407_295341_77267/" + photoArray[position];
		}
		return fileName;
    }
    
	/**
	 * Sets the photo at position as wallpaper by one of two routes, and does nothing when
	 * storageEnabled is false. Before API 9, when IntentUtils.canAttachData() is false, the asset
	 * is streamed straight into WallpaperManager. Otherwise a copy is exported, given a MediaStore
	 * content Uri, and handed to an ACTION_ATTACH_DATA chooser so the user picks the app that
	 * applies it.
	 */
	private void applyPhoto(int position) {
		String srcString;
		if (storageEnabled) {
			if ((Build.VERSION.SDK_INT < 9) && (!IntentUtils.canAttachData())) {
				srcString = getPhotoPath(position);
				if (srcString != "") {
					try {
						// Raised before setStream so the wallpaper-changed broadcast finds it true
						// and shows the success toast.
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(srcString);
						WallpaperManager wpm = WallpaperManager.getInstance(this);
						wpm.setStream(inputStream);
						inputStream.close();
						Analytics.logEvent("Photo", "Set as wallpaper", srcString);
						Analytics.logAction("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else if (storageEnabled) {
				srcString = getPhotoPath(position);
				if (srcString != "") {
					// storageEnabled is true at this point, so the export uses the "wallpaper"
					// file name.
					Uri uri = exportPhoto(position, storageEnabled);
					String filePath = null;
					Uri exportUri = null;
					File f = new File(uri.getPath());
					filePath = f.getAbsolutePath();

					// Looks for an existing MediaStore row whose DATA column holds this file path,
					// so its id can be reused; id 42 gives the content Uri ending in
					// images/media/42.
					Cursor cursor = getContentResolver()
							.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ android.provider.MediaStore.Images.ImageColumns._ID }, android.provider.MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{filePath}, null);
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID));
						exportUri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (f.exists()) {
						ContentValues values = new ContentValues();
						values.put(android.provider.MediaStore.Images.ImageColumns.DATA, filePath);
						exportUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}
					if (exportUri != null) {
						// ACTION_ATTACH_DATA lets the chosen app use the image, for example as
						// wallpaper; the grant flags let that app open the content Uri.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(exportUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// The chooser is started as a new task, so the chosen app runs in its own
						// task.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Analytics.logEvent("Photo", "Set picture as", srcString);
						Analytics.logAction("Photo", "Set picture as", null);
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							if (IntentUtils.hasAlternativeSetter()) {
								IntentUtils.startAlternativeSetter(this);
								return;
							} else {
								try {
									if (srcString != "") {
										try {
											wallpaperPending = true;
											InputStream inputStream = getResources().getAssets().open(srcString);
											WallpaperManager wpm = WallpaperManager.getInstance(this);
											wpm.setStream(inputStream);
											inputStream.close();
											Analytics.logEvent("Photo", "Set as wallpaper", srcString);
											Analytics.logAction("Photo", "Set as wallpaper", null);
										} catch (IOException ex) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException ex) {
									return;
								}
							}
						}
					}
				}
			}
		}
	}

    /**
     * Called by PhotoViewHolder on a tap; it loads the detail activity by class name and passes
     * the position as "index_position". With CLEAR_TOP, if that activity is already in the task,
     * the activities above it are cleared. If the class cannot be found the tap does nothing.
     */
    @Override
    public final void onPositionChanged(final int position) {
        try {
            final Class<?> cls = Class.forName("com.mivorio.dev295341.app341407.Gallery77267_Content");
            final Intent intent = new Intent(this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            IntentLauncher.launch(Gallery77267.this, intent);
        }catch(ClassNotFoundException ex){
            //do nothing
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery77267_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentAccessChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each context menu item carries the adapter position as its item id, set in
     * onCreateContextMenu, and its group id picks the action: 1 for wallpaper, 3 for share. Item
     * id -1 and unknown groups go to the superclass; group 2 is consumed without action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case -1:
                return super.onContextItemSelected(item);

            default: {
                final int groupId = item.getGroupId();
                switch (groupId){
                    case 1:
                        if (storageEnabled) {
							// Check WRITE_EXTERNAL_STORAGE permission
							requestCode = 2;
							// The position is stored before the permission check, since a grant
							// arrives asynchronously and the callback needs to know which photo to
							// apply.
							selectedPosition = itemId;
							if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
								// We need this permission so we will ask for it
								// First show an explanation if this app has already asked for the permission before.
								if (ActivityCompat.shouldShowRequestPermissionRationale(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									// The rationale is shown when the user has already declined
									// once; only OK repeats the request, and Cancel just closes
									// the dialog.
									String message = getString(R.string.file_save_permission_request);
									DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													// Attempt to request permission
													ActivityCompat.requestPermissions(Gallery77267.this,
															new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															requestCode);

													break;
											}
										}
									};
									// Show explanation and re-try requesting permission when this explanation is acknowledged
									new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
								} else {
									// Uses code 2, the same value as requestCode, which
									// onRequestPermissionsResult matches.
									ActivityCompat.requestPermissions(this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											2);
								}
								// The item is consumed here; the wallpaper is applied only from
								// the permission callback once the user grants access.
								return true;
							}
							// Permission is already held, so the photo is applied at once.
							applyPhoto(selectedPosition);
						}
                        break;

                    case 2:
                        break;

                    case 3:
                        // Shares through the app's asset content provider, with the asset path
                        // appended to its authority Uri. When the position has no asset path no
                        // chooser is built, and the code falls through to return true without
                        // starting anything.
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("image/jpeg");
                            final String srcString = getPhotoPath(itemId);
                            if (srcString != "") {
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.mivorio.dev295341.app341407.provider.FileAssetProvider/" + srcString));
                                shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                // Groups 1, 2 and 3 all end here and report the item as handled.
                return true;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any wallpaper write can happen, so the broadcast from applyPhoto is
        // not missed.
        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        setToolbarTitle(R.string.Gallery77267_activity_title);
        
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        if (this.recyclerView != null) {
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();

            // The tile base is a third of the smaller screen side, and the column count is width
            // divided by it, rounded up. At 1080x1920 the base is 360, giving 3 columns of 360 px;
            // at 1920x1080 the base is also 360, 1920/360 is 5.33, so 6 columns of 320 px.
            final int defaultSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / defaultSize;
            if (columnCount < ((double)display.getWidth() / defaultSize)) {
                columnCount += 1;
            }

            thumbnailSize = display.getWidth() / columnCount;

            this.recyclerView.setHasFixedSize(true);

            // HORIZONTAL (0) and any other unknown value give a single-column list; VERTICAL (1)
            // gives the grid.
            switch(layoutMode){
                case GridLayoutManager.HORIZONTAL:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case GridLayoutManager.VERTICAL:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            this.recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this, thumbnailSize, this);
            // Spacing is added only in grid mode, the only mode with several columns.
            if(layoutMode == GridLayoutManager.VERTICAL){
                final SpacingDecoration itemDecoration = new SpacingDecoration(this, 4.0f);
                this.recyclerView.addItemDecoration(itemDecoration);
            }
            this.recyclerView.setAdapter(adapter);
        }
        // The ad is loaded here and again in onDelayedAdLoad, which finds the same layout.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(wallpaperReceiver);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: // file_save_permission_callback
	        	// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Call file_save_callback
                    applyPhoto(selectedPosition);
                }
                return;

            default:
                // Let super class handle this
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void setContentView(){
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Feeds the recycler one square thumbnail per entry of photo_index_files, so the item count is
     * that array's length. Thumbnails come from AppSettings.loadDrawable, and each holder gets the
     * same size and click listener.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private AppSettings imageCache = null;
        int photoIndexArrayId = R.array.Gallery77267_photo_index_files;

        public PhotoAdapter(final Context context, final int thumbnailSize,
                            final PositionListener clickListener) {

            inflater = LayoutInflater.from(context);
            this.imageCache = AppSettings.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        private PositionListener clickListener;
        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles = null;
        private int thumbnailSize;

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Tags the view with the file name before loading. When loadDrawable returns a drawable at
         * once it is shown and the tag cleared; otherwise the tag stays, and imageLoadCallback,
         * given the same view and name, handles the later result.
         */
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder)holder;
            if(photoHolder != null && photoHolder.thumbnail != null){
                final String fileName = "Gallery77267/gallery_341407_295341_77267/" + photoFiles[position];
                final PhotoViewTagCallback imageLoadCallback = new PhotoViewTagCallback(photoHolder.thumbnail, fileName);
                photoHolder.thumbnail.setTag(fileName);
                final BitmapDrawable thumbnail = imageCache.loadDrawable(fileName, imageLoadCallback);
                if (thumbnail != null) {
                    photoHolder.thumbnail.setImageDrawable(thumbnail);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Gives every thumbnail the same square size and forwards taps and long-press menus for
         * its row; the context menu listener is set only when at least one of the two actions is
         * enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            private PositionListener clickListener;
            ImageView thumbnail = null;

            public PhotoViewHolder(final View view, final int thumbnailSize, final PositionListener clickListener) {
                super(view);
                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // only create context menu if there are sharing or wallpaper options
                if (storageEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if(thumbnail != null){
                    final LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(thumbParams);
                }
            }

            @Override
            public final void onClick(final View v) {
                if (clickListener != null) {
                    // The position is read at click time rather than stored, so it stays correct
                    // after items are rebound or moved.
                    final int position = this.getAdapterPosition();
                    clickListener.onPositionChanged(position);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v,
                                                  final ContextMenu.ContextMenuInfo menuInfo) {
                // The position goes in as the item id and the group ids 1 and 3 match the switch
                // in onContextItemSelected.
                final int adapterPosition = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (storageEnabled) {
                    menu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Non-static so it can read and clear the activity's wallpaperPending; clearing it means one
     * toast per wallpaper write started by this activity.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent){
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
