/*
 * Publishes and removes launcher shortcuts that open AppShortcutRedirectActivity, and reports the
 * identifier of the shortcut that launched the app to a listener. The launched identifier and the
 * listener are static, so every instance shares them. If setLaunchedShortcut runs first, the
 * identifier is kept until Initialize registers a listener and replays it. Add places the shortcut
 * identifier in the intent under IDENTIFIER_KEY and can attach an icon read from the app's raw
 * resources.
 */
package com.priterex.essentialkit.appshortcuts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.StringUtil;
import com.priterex.essentialkit.utilities.common.annotations.RunOnUiThread;
import com.priterex.essentialkit.utilities.common.interfaces.IFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AppShortcuts implements IFeature
{
    public static final String IDENTIFIER_KEY = "identifier";
    /**
     * Never cleared after delivery, so each later Initialize call replays the same identifier.
     */
    static String launchedShortcut;
    public static IAppShortcutClickListener clickListener;
    /**
     * Can run before or after Initialize; with no listener yet, delivery waits for Initialize.
     */
    public static void setLaunchedShortcut(String launchedShortcut) {
        AppShortcuts.launchedShortcut = launchedShortcut;
        if(clickListener != null) {
            clickListener.onClick(launchedShortcut);
        }
    }
    private final String ACTION_APP_SHORTCUT_OPEN    = "com.priterex.appshortcuts.OPEN";
    private Context                        context;

    public AppShortcuts(Activity context)
    {
        this.context = context;
    }

    @RunOnUiThread
    public void Add(AppShortcutItem item)
    {
        Intent launchIntent = new Intent(context, AppShortcutRedirectActivity.class);
        launchIntent.setAction(ACTION_APP_SHORTCUT_OPEN);
        launchIntent.putExtra(IDENTIFIER_KEY, item.identifier);
        Uri iconUri = null;
        if(!StringUtil.isNullOrEmpty(item.iconFileName)) {
            // Builds an android.resource URI into the raw folder; "My Icon-2.png" is lowercased,
            // stripped of its extension by StringUtil, and then has dashes and spaces turned into
            // underscores, giving "my_icon_2" if the helper drops ".png".
            iconUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://"
                    + context.getPackageName()
                    + "/raw/"
                    + StringUtil.getFileNameWithoutExtension(
                    item
                            .iconFileName
                            .toLowerCase())
                    .replace("-", "_").replace(" ", "_"));
        }

        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, item.identifier).setShortLabel(item.title).setLongLabel(item.subtitle).setIntent(launchIntent);
        if (iconUri != null) {
            // The stream is closed once the bitmap is read.
            try (InputStream iconStream = context.getContentResolver().openInputStream(iconUri)) {
                // A missing raw resource is rethrown unchecked, so Add fails instead of publishing
                // the shortcut without an icon.
                builder.setIcon(IconCompat.createWithBitmap(BitmapFactory.decodeStream(iconStream)));
            }catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        ShortcutInfoCompat shortcut = builder.build();
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);
    }

    public void Initialize(IAppShortcutClickListener clickListener)
    {
        // Assigns the shared static field, replacing any listener set through another instance.
        AppShortcuts.clickListener = clickListener;
        if (launchedShortcut != null)
        {
            // Deliver the shortcut the app was launched with after a 100 ms delay
            ApplicationUtil.fireAfterDelay(new Runnable() {
                @Override
                public void run() {
                    // Reads the field again when the delayed task runs, so a listener cleared
                    // during the delay is skipped.
                    if (AppShortcuts.clickListener != null) {
                        AppShortcuts.clickListener.onClick(launchedShortcut);
                    }
                }
            }, 100);
        }
    }

    @RunOnUiThread
    public void Remove(String identifier)
    {
        // Wraps the single identifier in a list for the removal call.
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(identifier);
        ShortcutManagerCompat.removeDynamicShortcuts(context, ids);
    }

    @Override
    public String getFeatureName()
    {
        return "App Shortcuts";
    }
}
