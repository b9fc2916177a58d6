/*
 * Keeps a registry of app pages keyed by page ID and starts their activities: by ID, by the saved
 * last source, or by stepping through the pages marked as sources on the Mode key.
 * notifyTopPackage records the top package that the stepping starts from. Lookups by package
 * return the first registered page for that package. The pages map is locked for every read and
 * write, while topPackage and the boot flag are volatile so another thread sees their latest
 * value.
 */
package com.eltenix.source;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.eltenix.EltenixManagerService;
import com.eltenix.common.LogUtils;
import com.eltenix.common.SystemProperty;
import com.eltenix.data.DataStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages that apps register, in registration order, and their launch.
 */
public class SourceMgr {
    private static final String TAG = "SourceMgr";
    private static final String KEY_BOOT_SERVICES = "persist.eltenix.bootservices";
    private Context context;
    /**
     * LinkedHashMap keeps registration order, which is the order switchSource cycles through.
     */
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private volatile String topPackage;
    private volatile boolean mbBootServiceComplete = false;

    /**
     * bSource puts a page in the Mode-key cycle, and bMedia lets getMediaByAudioFocus report it.
     */
    static class Page {
        String pageID;
        String packageName;
        String activityName;
        boolean bSource;
        boolean bMedia;
    }

    public SourceMgr(Context context, EltenixManagerService.JacSystem jacSystem) {
        this.context = context;
    }

    /**
     * The same pageID replaces the earlier page.
     */
    public boolean registerSource(String pageID, String packageName, String activityName, boolean bSource, boolean bMedia) {
        Page page = new Page();
        page.pageID = pageID;
        page.packageName = packageName;
        page.activityName = activityName;
        page.bSource = bSource;
        page.bMedia = bMedia;
        synchronized (pages) {
            // put on an existing pageID overwrites the page but leaves it in the slot where it was
            // first registered, so the switching order does not change.
            pages.put(pageID, page);
        }
        LogUtils.LOGE(TAG, "registerSource:" + pageID + " " + packageName + "/" + activityName + " source:" + bSource + " media:" + bMedia);
        return true;
    }

    /**
     * A linear scan in registration order, so two pages of one package always resolve to the
     * earlier one; a package without a page gives null.
     */
    private Page findByPackage(String packageName) {
        synchronized (pages) {
            for (Page page : pages.values()) {
                if (page.packageName.equals(packageName)) {
                    return page;
                }
            }
        }
        return null;
    }

    public String queryPageName(String packageName, String clientID) {
        Page page = findByPackage(packageName);
        return page == null ? null : page.pageID;
    }

    /**
     * @return "package/activity" of the media page that gained the audio focus, else null
     */
    public String getMediaByAudioFocus(int durationHint, int stream, String packageName, String clientID) {
        Page page = findByPackage(packageName);
        // Only a full AUDIOFOCUS_GAIN counts, so transient gains return null even for a media
        // page.
        if (durationHint == AudioManager.AUDIOFOCUS_GAIN && page != null && page.bMedia) {
            return page.packageName + "/" + page.activityName;
        }
        return null;
    }

    public void launcherAppEx(JacMessage.Source source) {
        Page page;
        synchronized (pages) {
            page = pages.get(source.page);
        }
        if (page == null) {
            LogUtils.LOGE(TAG, "unknown page, " + source);
            return;
        }
        Intent intent = new Intent().setComponent(new ComponentName(page.packageName, page.activityName));
        // setFlags replaces rather than adds, so the caller's flag value is the whole flag set.
        intent.setFlags(source.flag);
        if (source.extraData != null) {
            intent.putExtras(source.extraData.getBundle());
        }
        startActivity(intent);
    }

    public void launcherApp(String packageName, String activityName) {
        Intent intent = new Intent().setComponent(new ComponentName(packageName, activityName));
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Any failure to start, such as an unknown component, is printed and swallowed, so the launch
     * methods never throw.
     */
    private void startActivity(Intent intent) {
        try {
            LogUtils.LOGE(TAG, "startActivity:" + intent + " " + intent.getExtras());
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launcherLastSource() {
        String lastSource = DataStore.getLastSource();
        LogUtils.LOGE(TAG, "last source:" + lastSource);
        if (lastSource != null) {
            // The stored value has the form "package/activity", the same shape
            // getMediaByAudioFocus returns.
            String[] keys = lastSource.split("/");
            launcherApp(keys[0], keys[1]);
        }
    }

    /**
     * Mode key: the source page after the current one, wrapping.
     */
    public void switchSource() {
        List<Page> sources = new ArrayList<>();
        synchronized (pages) {
            for (Page page : pages.values()) {
                if (page.bSource) {
                    sources.add(page);
                }
            }
        }
        if (sources.isEmpty()) {
            LogUtils.LOGW(TAG, "switchSource: no source page");
            return;
        }
        Page current = findByPackage(topPackage);
        // When the top app is not a source page, the cycle continues from the last saved source
        // instead.
        if (current == null || !current.bSource) {
            String lastSource = DataStore.getLastSource();
            current = lastSource == null ? null : findByPackage(lastSource.split("/")[0]);
        }
        // indexOf gives -1 when current is null or not a source, so the index becomes 0 and the
        // first source starts. With sources music and fm and fm on top, (1 + 1) % 2 = 0 gives
        // music.
        Page next = sources.get((sources.indexOf(current) + 1) % sources.size());
        launcherApp(next.packageName, next.activityName);
    }

    public void notifyTopPackage(String packageName) {
        topPackage = packageName;
    }

    /**
     * Starts, on its own thread, each service named in persist.eltenix.bootservices
     * (comma-separated "package/class").
     */
    public void runBootService(final Context context) {
        // The starts run on their own thread, so the caller does not wait for them.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An unset property splits into one empty string, which unflattenFromString turns
                // into null, so nothing starts. Names are trimmed, so spaces after the commas are
                // allowed.
                for (String name : SystemProperty.get(KEY_BOOT_SERVICES, "").split(",")) {
                    ComponentName component = ComponentName.unflattenFromString(name.trim());
                    if (component != null) {
                        try {
                            LogUtils.LOGE(TAG, "start boot service:" + component);
                            context.startService(new Intent().setComponent(component));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Set after every start attempt, failed ones included; runBootServiceComplete
                // reads it.
                mbBootServiceComplete = true;
            }
        });
        thread.setName("BootService");
        thread.start();
    }

    public boolean runBootServiceComplete() {
        return mbBootServiceComplete;
    }

    /**
     * Scans the running app processes for the pid and returns null when none matches or the list
     * is null.
     */
    public static String getProssNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
