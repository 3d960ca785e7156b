/*
 * A runnable driver, not a check. Its one test launches Audio24512 as the launcher does, plays the
 * steps given in the -Dactions system property, and prints a text picture of the screen after the
 * start and after each step. start() records the cache, playlist manager and ringtone broadcasts.
 * perform() turns a step word into a click, a dialog or permission answer, a service intent or a
 * clock advance. settle() waits for background work to end, and print() renders the toolbar,
 * controls, menu, rows, the newest toast and dialog, default sounds, broadcasts, cached files, the
 * download notification and any started activity. restart replaces controller and activity, while
 * toasts and broadcasts carry over so each print shows only what is new.
 */
package com.cyrevik.abuali_anasheeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;


/**
 * The start: launches Audio24512 in Robolectric as the launcher does and prints the screen, then
 * does what -Dactions asks, a user's step at a time, printing the screen after each, e.g.
 * -Dactions="tap 1; wait 2000; pause; next; long 0; choose Track info; option shuffle_mode_on".
 * Steps: tap N (a row), long N (long press a row), choose TEXT (an item of the open list dialog),
 * play, pause, prev, next, shuffle, repeat, seek MILLIS, option ID (an options menu item),
 * ok, cancel (the open dialog's buttons), back, allow, deny (the permission asked for),
 * save-playlist (the playlist manager saves the list shown), wait MILLIS, restart,
 * send SERVICE ACTION [NAME=VALUE ...] (an intent to one of the app's services).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private AndroidHost host;
    private ActivityController<Audio24512> controller;
    private Audio24512 activity;
    /**
     * How many toasts have already been printed. A larger shown count means there is a new toast
     * to print.
     */
    private int toasts;
    private List<Intent> broadcasts;

    @Test
    public void start() {
        host = new AndroidHost();
        List<String> logged = new ArrayList<>();
        for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE" }) {
            // The cache broadcasts use a fixed prefix, while the playlist broadcasts use the
            // manager's getActionPrefix().
            logged.add("com.cyrevik.abuali_anasheeds.AudioCache.broadcast." + name);
        }
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            logged.add(Audio24512_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        logged.add("com.cyrevik.abuali_anasheeds.SetRingtoneService.RINGTONE_SET");
        logged.add("com.cyrevik.abuali_anasheeds.SetRingtoneService.ERROR");
        broadcasts = host.record(logged.toArray(new String[0]));
        launch();
        print("start");
        // With no property the string is empty, and splitting it yields one blank step, which the
        // trim check skips. For example, "tap 1; wait 2000" gives two steps.
        String actions = System.getProperty("actions", "");
        for (String action : actions.split(";")) {
            if (action.trim().length() > 0) {
                perform(action.trim());
                settle();
                print(action.trim());
            }
        }
    }

    /**
     * Delivers what the step started and waits, ten seconds at most, for the app's background
     * tasks to end, so that the screen shows where the step ends.
     */
    private void settle() {
        // The cast relies on AsyncTask's pool being a ThreadPoolExecutor, which is needed to read
        // its active count and queue.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // 200 rounds of 50 ms gives the ten-second cap. Each round delivers first, because results
        // posted to the main thread can start more tasks.
        for (int i = 0; i < 200; i++) {
            host.deliver();
            if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
                break;
            }
            SystemClock.sleep(50);
        }
        // A final delivery picks up whatever the last finished task posted.
        host.deliver();
    }

    private void launch() {
        // ACTION_MAIN with the launcher category, so the activity sees the same intent as a real
        // launch.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio24512.class.getName());
        controller = Robolectric.buildActivity(Audio24512.class, intent).setup();
        activity = controller.get();
        host.deliver();
    }

    private void perform(String action) {
        // A limit of 2 keeps the rest of the step as one argument. For example, "choose Track
        // info" gives the argument "Track info".
        String[] words = action.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            // N is an adapter position, and the row must be laid out, because row() reads the
            // holder's view.
            case "tap": row(Integer.parseInt(arg)).performClick(); break;
            case "long": row(Integer.parseInt(arg)).performLongClick(); break;
            case "choose": chooseInDialog(arg); break;
            case "play": click(R.id.play); break;
            case "pause": click(R.id.pause); break;
            case "prev": click(R.id.prev); break;
            case "next": click(R.id.next); break;
            case "shuffle": click(R.id.indicator_shuffle); break;
            case "repeat": click(R.id.indicator_repeat); break;
            case "seek":
                // As a drag does: the progress changes from the user.
                ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.seekbar),
                        "setProgressInternal",
                        ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(arg)),
                        ReflectionHelpers.ClassParameter.from(boolean.class, true),
                        ReflectionHelpers.ClassParameter.from(boolean.class, false));
                break;
            case "option":
                // The ID is a resource entry name looked up at run time. For example, "option
                // shuffle_mode_on" clicks R.id.shuffle_mode_on.
                shadowOf(activity).clickMenuItem(
                        activity.getResources().getIdentifier(arg, "id", activity.getPackageName()));
                break;
            case "allow": answerPermission(PackageManager.PERMISSION_GRANTED); break;
            case "deny": answerPermission(PackageManager.PERMISSION_DENIED); break;
            case "save-playlist":
                // As the app does on stop for a refreshable list: the manager saves the list shown.
                Audio24512_PlaylistManager.setCurrentPlaylist(((PlaylistAdapter)
                        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist);
                // Uses the same FILENAME that the activity loads at start, so a later restart
                // reads back this save.
                activity.startService(new Intent(
                        Audio24512_PlaylistManager.getActionPrefix() + "action.SAVE", null, activity,
                        Audio24512_PlaylistManager.class).putExtra(
                        "com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME",
                        "Audio24512_playlist.json"));
                break;
            case "ok": dialogButton(Dialog.BUTTON_POSITIVE); break;
            case "cancel": dialogButton(Dialog.BUTTON_NEGATIVE); break;
            // cancel() acts like a back press and runs the dialog's cancel path rather than its
            // negative button.
            case "back": ShadowDialog.getLatestDialog().cancel(); break;
            // Advances the main looper's clock by MILLIS and runs the delayed posts that fall due
            // in that time.
            case "wait": ShadowLooper.idleMainLooper(Long.parseLong(arg), java.util.concurrent.TimeUnit.MILLISECONDS); break;
            case "restart":
                // Takes the old activity through pause, stop and destroy before launch() builds a
                // new one, so the saving and loading on exit and start both run.
                controller.pause().stop().destroy();
                launch();
                break;
            // Arguments are split on whitespace, so a string value cannot contain a space.
            case "send": send(arg.split("\\s+")); break;
            default: System.out.println("unknown step: " + action);
        }
    }

    /**
     * send SERVICE ACTION [NAME=VALUE ...]: starts one of the app's services with an intent, as
     * its callers do. A name without a dot is an extra of com.cyrevik.abuali_anasheeds.extra;
     * true and false are booleans, 12L a long, 12 an int, anything else a string.
     */
    private void send(String[] words) {
        // words[0] is a class name inside the app's package and words[1] is the action. For
        // example, "send AudioService ACTION TRACK_INDEX=2" puts int 2 under
        // com.cyrevik.abuali_anasheeds.extra.TRACK_INDEX.
        Intent intent = new Intent(words[1]).setClassName(host.app,
                "com.cyrevik.abuali_anasheeds." + words[0]);
        for (int i = 2; i < words.length; i++) {
            // The split is at the first '=', so a value may itself contain '='. A word without '='
            // throws.
            String name = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(name.length() + 1);
            name = name.contains(".") ? name : "com.cyrevik.abuali_anasheeds.extra." + name;
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            }
            else if (value.matches("-?\\d+L")) {
                intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
            }
            else if (value.matches("-?\\d+")) {
                intent.putExtra(name, Integer.parseInt(value));
            }
            else {
                intent.putExtra(name, value);
            }
        }
        activity.startService(intent);
    }

    /**
     * Answers the app's latest permission request as the user does in Android's dialog.
     */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer, as a single allow or deny does.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        for (String permission : request.requestedPermissions) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                // The grant is made before the callback, so permission checks made inside
                // onRequestPermissionsResult see it. A deny revokes nothing that was granted
                // earlier.
                shadowOf(host.app).grantPermissions(permission);
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Returns null for a position that has no bound holder, and reading itemView then throws.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both the support and the platform AlertDialog. Any other dialog is left
        // untouched without a message.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        else if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    private void chooseInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a platform AlertDialog's list is searched. Items are compared by String.valueOf, so
        // the text must match exactly.
        ListView list = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getListView() : null;
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached when there is no list or no item matches.
        System.out.println("no such choice: " + text);
    }

    private void print(String step) {
        StringBuilder out = new StringBuilder("\n=== " + step + " ===\n");
        out.append("Toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        out.append("Controls: ").append(text(R.id.track_title)).append(" | ")
                .append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total))
                .append(" | seek ").append(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress())
                .append(" | ").append(shown(R.id.play) ? "[Play]" : "").append(shown(R.id.pause) ? "[Pause]" : "")
                .append(" | shuffle ").append(indicator(R.id.indicator_shuffle))
                .append(" | repeat ").append(indicator(R.id.indicator_repeat)).append('\n');
        Menu menu = shadowOf(activity).getOptionsMenu();
        out.append("Menu:");
        // The menu may be null before the options menu is created, and the loop then prints
        // nothing.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.append(' ').append(item.getTitle())
                    .append(item.isActionViewExpanded() ? " (spinning)" : "").append(';');
        }
        out.append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Activated rows are marked with " > ".
            out.append(row.isActivated() ? " > " : "   ").append(rowText(row)).append('\n');
        }
        // A toast is printed only when the shown count has grown since the last print.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is printed only while it is still showing, using the visible texts of
        // its decor view.
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(rowText(dialog.getWindow().getDecorView())).append('\n');
        }
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE,
                RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (sound != null) {
                // The sound type is printed as RingtoneManager's raw int.
                out.append("Default sound ").append(type).append(": ").append(sound).append('\n');
            }
        }
        for (Intent broadcast : broadcasts) {
            out.append("Broadcast: ").append(broadcast.getAction()
                    .replace("com.cyrevik.abuali_anasheeds.", "")).append(' ')
                    .append(broadcast.getExtras()).append('\n');
        }
        // Cleared so that the next print lists only broadcasts sent after this one.
        broadcasts.clear();
        // Lists the files in the audio cache map's directory with their sizes, and nothing when
        // the directory does not exist.
        File cache = new File(new AudioCacheMap(null).getDirectory());
        for (File file : cache.exists() ? cache.listFiles() : new File[0]) {
            out.append("Cached file: ").append(file.getName()).append(' ')
                    .append(file.length()).append(" bytes\n");
        }
        Notification download = shadowOf((NotificationManager) activity.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        if (download != null) {
            out.append("Notification: ").append(download.extras.get(Notification.EXTRA_TITLE))
                    .append(' ').append(download.extras.get(Notification.EXTRA_TEXT)).append('\n');
        }
        // Takes the next started activity off the queue, so a share or settings screen appears in
        // one print only.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            out.append("Started: ").append(started.getAction()).append(' ')
                    .append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        System.out.print(out);
    }

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String indicator(int id) {
        ImageView view = activity.findViewById(id);
        // The resource name comes from the drawable's creating resource id. With no id the name is
        // "?".
        int resId = shadowOf(view.getDrawable()).getCreatedFromResId();
        String name = resId > 0 ? activity.getResources().getResourceEntryName(resId) : "?";
        Integer color = view.getColorFilter() == null ? null
                : (Integer) ReflectionHelpers.callInstanceMethod(view.getColorFilter(), "getColor");
        // For example, ic_shuffle_black_24dp prints as "shuffle". The filter colour's top byte
        // (alpha) decides on or off: 0x8A000000 >>> 24 is 0x8A, which is below 0xdf, so it prints
        // "(off)". No filter prints "(on)".
        return name.replace("ic_", "").replace("_black_24dp", "")
                + (color != null && (color >>> 24) < 0xdf ? " (off)" : " (on)");
    }

    /**
     * The texts of the visible TextViews in a view tree, joined.
     */
    private static String rowText(View view) {
        // A view that is not visible adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView is a leaf and returns its own text, even when that text is empty.
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = rowText(group.getChildAt(i));
                if (child.length() > 0) {
                    // Non-empty child texts are joined with " | ". For example, a row holding "A"
                    // and "3:00" gives "A | 3:00".
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
