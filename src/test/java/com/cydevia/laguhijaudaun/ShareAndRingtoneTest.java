/*
 * Tests sharing tracks and setting them as ringtone, notification or alarm sound from the screen.
 * setUp gives every track 10 s and puts a recording media store under the "media" authority. It
 * also listens for the ringtone service's two result broadcasts, mounts external storage, grants
 * the storage permission and allows writing settings. Each test thus starts with every condition
 * met and turns one off. Context menu entries are picked by row and group, and the tests pair
 * group 1 with ringtone, 2 with notification, 3 with alarm and 4 with share.
 */
package com.cydevia.laguhijaudaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAndRingtoneTest {
    private Host host;
    private Audio496485 activity;
    private final List<String> results = new ArrayList<>();
    private final List<ContentValues> mediaStore = new ArrayList<>();

    /** The media store: it keeps what is added and calls every entry audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Inserts in order; insert returns the given uri with the 1-based count appended, so the
         * first is .../1, the uri the default-sound check expects.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as audio/x-wav.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new Host();
        MediaStoreProvider provider = new MediaStoreProvider();
        // The media store's content uris use the "media" authority, so the resolver sends them to
        // this provider.
        ShadowContentResolver.registerProviderInternal("media", provider);
        mediaStore.clear();
        // The ringtone service's success and error actions, matched with the default category.
        IntentFilter filter = new IntentFilter("com.cydevia.laguhijaudaun.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.cydevia.laguhijaudaun.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Each result appends every insert made so far, so after a single result
                // mediaStore.get(0) is the first insert.
                mediaStore.addAll(provider.inserted);
            }
        }, filter);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.startScreen();
        allowWriteSettings(true);
    }

    private void allowWriteSettings(boolean allowed) {
        // Switches the write-settings app op for this app's uid and package between allowed and
        // errored.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String sharedText() {
        // Takes the next started activity off the shadow's queue, so each call reads a new one.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void select(int row, int group) {
        // The menu is built once to check the entry and again to choose it; run then delivers what
        // the choice started.
        assertNotNull("entry " + group + " of row " + row, Host.contextEntry(activity, row, group));
        activity.onContextItemSelected(Host.contextEntry(activity, row, group));
        host.run();
    }

    private void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs work that the button's handler posted.
        ShadowLooper.idleMainLooper();
    }

    private boolean ringtoneServiceStarted() {
        // Polls and removes started services until it finds the ringtone service or the queue is
        // empty.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shareFromTheMenu() {
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.share, 0, "Share"));
        // With nothing played, the shared text names no track.
        assertEquals("Listening to Lagu Hijau Daun", sharedText());

        Host.list(activity).getChildAt(2).performClick();
        host.run();
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.share, 0, "Share"));
        // After row 2 plays, the share names that track and adds its web address.
        assertEquals("Listening to Rain https://audio.example.com/songs/rain.mp3", sharedText());
    }

    @Test
    public void shareATrack() {
        // Row 2 is a web track, so its share adds the address; row 0 is an asset, so only its
        // title is shared.
        select(2, 4);
        assertEquals("Listening to Rain https://audio.example.com/songs/rain.mp3", sharedText());
        select(0, 4);
        assertEquals("Listening to Morning", sharedText());
    }

    private void assertDefaultSound(int type, String folder) {
        // Exactly one result must have come, and it must be success.
        assertEquals(1, results.size());
        assertEquals("RINGTONE_SET", results.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "morning.wav");
        // Row 0's asset is copied whole into the public folder for the sound type, so its length
        // must equal 8044 bytes.
        assertEquals(8044, copy.length());
        assertEquals(copy.getAbsolutePath(), mediaStore.get(0).getAsString("_data"));
        // The default for the type must point at the entry that the first insert created.
        assertEquals(Uri.parse("content://media/external/audio/media/1"), RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    @Test
    public void setRingtone() {
        select(0, 1);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        assertTrue(mediaStore.get(0).getAsBoolean("is_ringtone"));
    }

    @Test
    public void setNotificationSound() {
        select(0, 2);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        assertTrue(mediaStore.get(0).getAsBoolean("is_notification"));
    }

    @Test
    public void setAlarmSound() {
        select(0, 3);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        assertTrue(mediaStore.get(0).getAsBoolean("is_alarm"));
    }

    @Test
    public void writeSettingsPermissionIsAskedFor() {
        allowWriteSettings(false);
        select(0, 2);
        // With writing settings refused, the dialog's positive button opens the system screen for
        // that permission, aimed at this app's package.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.cydevia.laguhijaudaun", settings.getDataString());

        // refused on the system screen: the request is dropped
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertTrue(!ringtoneServiceStarted());

        allowWriteSettings(false);
        // A second request that comes back OK while the permission is allowed goes on to the
        // ringtone service and sets the sound.
        select(0, 2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        allowWriteSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertEquals("RINGTONE_SET", results.get(0));
    }

    @Test
    public void storagePermissionRefusedDropsTheRequest() {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission denied, and a rationale wanted, make the screen explain first.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(0, 3);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request uses request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial drops the request; the grant that follows has nothing pending to act on.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(!ringtoneServiceStarted());
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertTrue("granted, with no request pending, sets nothing", results.isEmpty());
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyAreRefused() {
        // Row 3 is a live stream, which cannot become a sound.
        select(3, 2);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm copy is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 3);
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device with no phone type gets no ringtone entry; a ringtone item chosen anyway only
        // brings a toast.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull("no ringtone entry without a phone", Host.contextEntry(activity, 0, 1));
        activity.onContextItemSelected(new MenuBuilder(activity).add(1, 0, 0, "Ringtone"));
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertTrue(!ringtoneServiceStarted());
    }

    @Test
    public void missingAssetIsAnError() {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.cydevia.laguhijaudaun.SetRingtoneService.AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.cydevia.laguhijaudaun.SetRingtoneService.AUDIO_FOLDER", "Audio496485");
        intent.putExtra("com.cydevia.laguhijaudaun.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // The ringtone service is none of the services Host.deliver names, so Host builds it from
        // the class name and handles the intent at once.
        host.deliver(intent);
        host.run();

        // The asset gone.wav is not there, so the service reports ERROR and leaves the alarm
        // default unset.
        assertEquals("ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
