/*
 * Exercises the gallery grid and its pager viewer: grid thumbnails, opening a photo, toggling
 * captions, sharing through the app's asset content provider, and setting a photo as wallpaper.
 * Wallpaper passes through the storage permission, then a copy of the asset into the device's
 * Pictures folder, then a MediaStore row that the test prepares with indexed. Depending on which
 * activities resolve, the app then starts a chooser, starts a wallpaper picker, or calls
 * WallpaperManager itself. Started intents are read one at a time from the Robolectric shadows, so
 * each test consumes them in the order the app starts them.
 */
package com.mivorio.dev295341.app341407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

import stubs.AppHost;

public class GalleryTest extends AppTest {
    /**
     * Asset folder of the gallery's photos and thumbnails; asset names are opened below it.
     */
    private static final String FOLDER = "Gallery77267/gallery_341407_295341_77267/";
    /**
     * Content URI prefix of the asset provider; a photo's URI is this prefix, then FOLDER, then
     * the file name.
     */
    private static final String PROVIDER = "content://com.mivorio.dev295341.app341407.provider.FileAssetProvider/";
    /**
     * Used both for permission grants and for the results passed to onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The app's folder in the device's pictures, new for each test. */
    private static File pictures() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Fashion Designer Women's Shop");
    }

    private static Gallery77267 openGrid() {
        return (Gallery77267) AppHost.open(Robolectric.buildActivity(HomeActivity.class).setup().get(), "Gallery77267");
    }

    private static View cell(Gallery77267 grid, int position) {
        // Assumes the RecyclerView has bound a holder at that position; at an unbound position the
        // lookup returns null and this throws.
        return ((RecyclerView) grid.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the photo's thumbnail and returns the viewer it opened. */
    private static Gallery77267_Content openViewer(Gallery77267 grid, int position) {
        cell(grid, position).performClick();
        // The viewer is whichever activity the grid started last.
        return (Gallery77267_Content) AppHost.follow(grid);
    }

    /** Long-presses the view and picks the context menu item of that group. */
    private static void pick(Activity activity, View view, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        // Selects every item of the group, not only the first; the tests use group 1 for setting
        // wallpaper and group 3 for sharing.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** The page shown at that position of the viewer's pager, or null when it is not built. */
    private static View page(Gallery77267_Content viewer, int position) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // Only pages the pager has built are children; the tests expect the current page and one
        // on each side.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Matches a page by its title against that position's entry in the photo titles array.
            if (((TextView) page.findViewById(R.id.title)).getText().equals(
                    viewer.getResources().getStringArray(R.array.Gallery77267_photo_titles)[position])) {
                return page;
            }
        }
        return null;
    }

    private static boolean captionShown(View page) {
        // A caption counts as shown when the scrim view is VISIBLE.
        return page.findViewById(R.id.scrim).getVisibility() == View.VISIBLE;
    }

    /**
     * A device (Android 11+) indexes a file as an app creates it in Pictures, so the app finds its
     * row by path; Robolectric's MediaStore does not, and refuses the app's fallback insert of a path
     * as Android 10+ does, so the test indexes the file the app is about to write.
     */
    private static Uri indexed(String name) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The row is created with only a display name, and a second update then writes the file
        // path into it.
        Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, new File(pictures(), name).getAbsolutePath());
        resolver.update(row, values, null, null);
        // The wallpaper intent must carry this row URI.
        return row;
    }

    private static Intent chosen(Activity activity, String action) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Every share and set-as goes through a chooser; this unwraps the chooser and checks the
        // inner action.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void theGridShowsEachPhotosThumbnailInASquare() throws Exception {
        Gallery77267 grid = openGrid();
        String[] thumbs = grid.getResources().getStringArray(R.array.Gallery77267_photo_index_files);
        assertEquals(thumbs.length, ((RecyclerView) grid.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < thumbs.length; i++) {
            ImageView thumbnail = (ImageView) cell(grid, i).findViewById(R.id.thumbnail);
            // Compares only the top-left pixel of the decoded asset with the same pixel of the
            // shown bitmap.
            int color = BitmapFactory.decodeStream(grid.getAssets().open(FOLDER + thumbs[i])).getPixel(0, 0);
            assertEquals(color, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0));
            // A bound thumbnail carries no tag.
            assertNull(thumbnail.getTag());
            assertTrue(thumbnail.getLayoutParams().width > 0);
            // A positive width equal to the height makes each cell a square.
            assertEquals(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
        }
    }

    @Test
    public void aTappedPhotoOpensInTheViewerWithItsTitleAndCaption() {
        Gallery77267_Content viewer = openViewer(openGrid(), 2);
        // Tapping position 2 opens the viewer on pager item 2.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        View page = page(viewer, 2);
        assertEquals("A blue placeholder photo.", ((TextView) page.findViewById(R.id.summary)).getText().toString());
        assertTrue(page.findViewById(R.id.scrim) instanceof SlidingPanel);
        // Captions start shown.
        assertTrue(captionShown(page));
        assertNotNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
    }

    @Test
    public void theCaptionsItemHidesAndShowsThemOnEveryPageAndItsStateSurvivesRecreation() {
        // Starts the viewer directly at position 1, so pages 0 to 2 are built.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery77267_Content.class)
                .putExtra("index_position", 1);
        ActivityController<Gallery77267_Content> controller = Robolectric.buildActivity(Gallery77267_Content.class, intent).setup();
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.captions));
        AppHost.settle();
        for (int i = 0; i < 3; i++) {
            // One toggle hides the caption on every built page, not only on the current one.
            assertFalse(captionShown(page(controller.get(), i)));
        }
        controller.recreate();
        Gallery77267_Content viewer = controller.get();
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(3, false);
        // Jumping to item 3 without animation builds page 4, which must still hide its caption
        // after recreation.
        assertFalse(captionShown(page(viewer, 4)));
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.captions));
        AppHost.settle();
        // A second toggle shows the captions again on pages 2 to 4.
        for (int i = 2; i < 5; i++) {
            assertTrue(captionShown(page(viewer, i)));
        }
    }

    @Test
    public void sharesAPhotoThroughTheAssetProviderFromTheGridAndTheViewer() throws Exception {
        Gallery77267 grid = openGrid();
        // Cell 1 is photo_02.jpg, because positions count from 0 and file names from 01.
        pick(grid, cell(grid, 1), 3);
        Uri photo = chosen(grid, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + FOLDER + "photo_02.jpg", photo.toString());

        Gallery77267_Content viewer = openViewer(grid, 3);
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.share));
        photo = chosen(viewer, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + FOLDER + "photo_04.jpg", photo.toString());

        ContentResolver resolver = viewer.getContentResolver();
        // The provider's descriptor length, type and query row must all match the asset itself.
        long size = viewer.getAssets().openFd(FOLDER + "photo_04.jpg").getLength();
        assertEquals(size, resolver.openAssetFileDescriptor(photo, "r").getLength());
        assertEquals("image/jpeg", resolver.getType(photo));
        try (Cursor row = resolver.query(photo, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("photo_04.jpg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(size, row.getLong(row.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
    }

    @Test
    public void setsAPhotoAsWallpaperAfterAskingForStorageWithItsExplanation() throws Exception {
        Gallery77267 grid = openGrid();
        // When a rationale is due, the permission request waits behind an explanation dialog.
        shadowOf(grid.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        pick(grid, cell(grid, 0), 1);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(grid.getString(R.string.file_save_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        // Only the positive button goes on to request the permission.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(grid).getLastRequestedPermission().requestedPermissions));
        // The test grants the permission and indexes the row before delivering the result, because
        // the copy and the row lookup follow right after it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Uri row = indexed("wallpaper.jpg");
        // Request code 2 must match the code the app used, as the refused-permission test also
        // asserts.
        grid.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent setAs = chosen(grid, Intent.ACTION_ATTACH_DATA);
        assertEquals(row, setAs.getData());
        assertEquals("image/*", setAs.getType());
        assertEquals(grid.getAssets().openFd(FOLDER + "photo_01.jpg").getLength(), new File(pictures(), "wallpaper.jpg").length());
    }

    @Test
    public void whereNothingTakesThePhotoItIsSetDirectlyAndTheChangeIsToasted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Gallery77267_Content viewer = openViewer(openGrid(), 4);
        // No activity resolves now, so the photo cannot go to another app and is set directly.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        indexed("wallpaper.jpg");
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper));
        WallpaperManager wallpaper = WallpaperManager.getInstance(viewer);
        int purple = BitmapFactory.decodeStream(viewer.getAssets().open(FOLDER + "photo_05.jpg")).getPixel(0, 0);
        // Position 4 is photo_05.jpg, and its top-left pixel must equal the system wallpaper's.
        assertEquals(purple, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        // No toast yet: the toast is tied to the wallpaper-changed broadcast, not to the set call.
        assertNull(ShadowToast.getLatestToast());
        viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        AppHost.settle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProviderDescribesAnAssetWithItsSizeAndAMissingOneWithout() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri missing = Uri.parse(PROVIDER + FOLDER + "photo_99.png");
        try (Cursor row = resolver.query(Uri.parse(PROVIDER + FOLDER + "thumb_01.jpg"), null, null, null, null)) {
            // An existing asset's row has four columns, SIZE among them.
            assertEquals(Arrays.asList(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA), Arrays.asList(row.getColumnNames()));
        }
        try (Cursor row = resolver.query(missing, null, null, null, null)) {
            // A missing asset's row leaves out SIZE. Name and DATA are both the file name, and the
            // type is image/jpeg even for a .png name.
            assertEquals(Arrays.asList(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA), Arrays.asList(row.getColumnNames()));
            assertTrue(row.moveToFirst());
            assertEquals("photo_99.png", row.getString(0));
            assertEquals("image/jpeg", row.getString(1));
            assertEquals("photo_99.png", row.getString(2));
        }
        try {
            // Opening a missing asset must throw FileNotFoundException with the URI in its
            // message.
            resolver.openAssetFileDescriptor(missing, "r");
            throw new AssertionError("opened a missing asset");
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open " + missing, e.getMessage());
        }
    }

    @Test
    public void eachWallpaperCopyGetsAFileNameOfItsOwn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Gallery77267_Content viewer = openViewer(openGrid(), 0);
        // Each set-as makes a new copy named wallpaper.jpg, then wallpaper1.jpg, then
        // wallpaper2.jpg; the counter starts at 1 once the plain name is taken.
        for (String name : new String[] {"wallpaper.jpg", "wallpaper1.jpg", "wallpaper2.jpg"}) {
            Uri row = indexed(name);
            assertTrue(shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper));
            assertEquals(row, chosen(viewer, Intent.ACTION_ATTACH_DATA).getData());
        }
        // Exactly those three files end up in Pictures.
        String[] copies = pictures().list();
        Arrays.sort(copies);
        assertEquals(Arrays.asList("wallpaper.jpg", "wallpaper1.jpg", "wallpaper2.jpg"), Arrays.asList(copies));
    }

    @Test
    public void withTheStoragePermissionRefusedNothingIsCopiedOrOffered() {
        Gallery77267 grid = openGrid();
        pick(grid, cell(grid, 0), 1);
        // No rationale is set, so the request goes out at once with code 2.
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);
        grid.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        Gallery77267_Content viewer = openViewer(grid, 0);
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper));
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        // An empty result array, as when a request is cancelled, must count as a refusal too.
        viewer.onRequestPermissionsResult(2, STORAGE, new int[0]);
        for (Activity screen : new Activity[] {grid, viewer}) {
            // Only permission-request intents may have been started, with no chooser or wallpaper
            // intent among them.
            for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
                assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
            }
        }
        // Pictures is absent or empty, so nothing was copied.
        assertFalse(pictures().exists() && pictures().list().length > 0);
    }

    @Test
    public void theSharedPhotosAndThumbnailsAreTheJpegsTheirTypeNames() throws Exception {
        Gallery77267 grid = openGrid();
        pick(grid, cell(grid, 0), 3);
        // The share intent carries the JPEG type.
        assertEquals("image/jpeg", chosen(grid, Intent.ACTION_SEND).getType());
        Resources resources = grid.getResources();
        for (int files : new int[] {R.array.Gallery77267_photo_files, R.array.Gallery77267_photo_index_files}) {
            for (String file : resources.getStringArray(files)) {
                Uri uri = Uri.parse(PROVIDER + FOLDER + file);
                assertEquals("image/jpeg", grid.getContentResolver().getType(uri));
                try (InputStream in = grid.getContentResolver().openAssetFileDescriptor(uri, "r").createInputStream()) {
                    // Reads the first two bytes big-endian, so 0xFF then 0xD8 give 0xFF00 | 0xD8 =
                    // 0xFFD8, the JPEG start marker; the file name is the failure message.
                    assertEquals(file, 0xFFD8, in.read() << 8 | in.read());
                }
            }
        }
    }

    @Test
    public void whereOnlyAWallpaperPickerTakesThePhotoBothScreensOpenIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Gallery77267 grid = openGrid();
        Gallery77267_Content viewer = openViewer(grid, 1);
        // Two rows are needed because the grid and the viewer each copy once, as wallpaper.jpg and
        // then wallpaper1.jpg.
        indexed("wallpaper.jpg");
        indexed("wallpaper1.jpg");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.wallpaper";
        picker.activityInfo.name = "Picker";
        // Only ACTION_SET_WALLPAPER resolves, and with the check on, both screens must start it
        // instead of a chooser.
        shadowOf(grid.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pick(grid, cell(grid, 0), 1);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(grid).getNextStartedActivity().getAction());
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper));
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(viewer).getNextStartedActivity().getAction());
    }
}
