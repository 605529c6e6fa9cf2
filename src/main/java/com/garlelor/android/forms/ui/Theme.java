/*
 * Keeps the app's single theme (an identifier, a background colour and a logo file path) in a
 * private SharedPreferences file that is loaded lazily on first use. update uses an identifier to
 * decide between resetting to defaults and queueing a server pull, while configure stores a new
 * identifier, the lightest of the given colours and a logo path. Every change writes all three
 * values back, and a change that should be seen broadcasts ACTION_THEME_CHANGED so open screens
 * can reapply the background, the list selector and the logo through the configure helpers.
 * Instance methods are synchronized on the one instance, and each static entry that reads fields
 * goes through delayInit first.
 */
package com.garlelor.android.forms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlelor.android.forms.FormsApplication;
import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.R;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.net.PullThemeTask;

import java.io.File;
import java.util.Vector;

public class Theme {
    private final static String PREFERENCES_FILE = "FormsTheme";
    private final static String IDENTIFIER_KEY = "Identifier";
    private final static String BACKGROUND_COLOR_KEY = "BackgroundColor";
    private final static String LOGO_PATH_KEY = "LogoPath";

    public final static String CATEGORY_THEME = "com.garlelor.android.forms.CATEGORY_THEME";
    public final static String ACTION_THEME_CHANGED =
            "com.garlelor.android.forms.ACTION_THEME_CHANGED";

    /**
     * Created eagerly but empty; delayInit fills the fields on first access.
     */
    private static Theme instance = new Theme();

    /**
     * Stays null until loadPreferences runs, which is how delayInit tells that loading is still
     * pending.
     */
    private SharedPreferences preferences;
    private String identifier;
    private int backgroundColor;
    /**
     * Decoded bitmap cached by loadLogo; clearLogo drops it together with the file.
     */
    private Bitmap logo;
    private String logoPath;

    private Theme() {
    }

    // PUBLIC INTERFACE

    public static void update(Context context, String identifier) {
        // Trimming first makes an all-space identifier count as empty, so it resets the theme.
        if (identifier != null) {
            identifier = identifier.trim();
        }

        if (TextUtils.isEmpty(identifier)) {
            reset(context, true);
        }

        else if (!identifier.equalsIgnoreCase(instance.delayInit(context).identifier)) {
            // A pull is queued only for an identifier that differs, ignoring case, from the stored
            // one; sending the same identifier again does nothing.
            FormsApplication.queueServerTask(new PullThemeTask(identifier));
        }
    }

    public static void reset(Context context, boolean notify) {
        boolean didReset = instance.delayInit(context).reset(context);

        // A broadcast follows a reset only when a custom theme was actually dropped, so resetting
        // a default theme sends nothing.
        if (didReset && notify) {
            notifyListeners(context);
        }
    }

    /**
     * identifier must be non-blank and logoFile non-null. iconFile is deleted, and a failed delete
     * is only logged. Listeners are always notified.
     */
    public static void configure(
            Context context,
            String identifier,
            Vector<Integer> colors,
            File logoFile,
            File iconFile)
            throws FormException {
        if (identifier != null) {
            identifier = identifier.trim();
        }

        if (TextUtils.isEmpty(identifier)) {
            throw new FormException("Theme.configure requires a non-empty identifier");
        }

        // Computed before anything changes, so a null entry in colors throws FormException and
        // leaves the stored theme untouched.
        int backgroundColor = lightestColor(context, colors);

        if (iconFile != null && !iconFile.delete()) {
            FormsLog.logErrorLocally(
                    "Theme", "configure", "failed to delete icon image file");
        }

        instance.delayInit(context).configure(
            context, identifier, backgroundColor, logoFile.getAbsolutePath());

        notifyListeners(context);
    }

    // ANDROID THEMING UTILITY FUNCTIONS

    private static void notifyListeners(Context context) {
        // Carries the action and category that receivers such as ThemeChangeReceiver filter on.
        Intent intent = new Intent(ACTION_THEME_CHANGED);
        intent.addCategory(CATEGORY_THEME);
        context.sendBroadcast(intent);
    }

    // TODO: Should be any way to query the OS to get this?

    private static int defaultBackgroundColor(Context context) {
        return context.getResources().getColor(R.color.activity_background);
    }

    private static int lightestColor(Context context, Vector<Integer> colors)
            throws FormException {
        int lightestColor;

        // If there are no colors defined, default to the application default.

        if (colors == null || colors.size() == 0) {
            lightestColor = defaultBackgroundColor(context);
        }

        // If there are colors, we need to look for the lightest one.

        else {
            // Starting at 0 gives intensity 0. For 0xFF336699 and 0xFFFFFFFF the intensities are
            // 51*299+102*587+153*114 = 92565 and 255000, so white is chosen.
            lightestColor = 0;

            for (Integer nextIntegerColor : colors) {
                if (nextIntegerColor == null) {
                    throw new FormException("Theme.lightColor has a null color");
                }

                int nextColor = nextIntegerColor;

                // The strict comparison keeps the earlier colour when two colours have the same
                // intensity.
                if (colorIntensity(nextColor) > colorIntensity(lightestColor)) {
                    lightestColor = nextColor;
                }
            }
        }

        return lightestColor;
    }

    /**
     * Return an independent measure of color intensity,
     * used to compare brightness of one color with another.
     */
    private static int colorIntensity(int color) {
        // Human perception version:
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
    }

    static void configureBackground(Context context, View view) {
        if (view != null) {
            // Until a theme is configured, this is the default colour from resources.
            view.setBackgroundColor(instance.delayInit(context).backgroundColor);
        }
    }

    static void configureList(Context context, ListView list) {
        if (list != null) {
            // The selector reuses the background colour as a solid drawable.
            list.setSelector(new ColorDrawable(instance.delayInit(context).backgroundColor));
        }
    }

    static void configureLogo(Context context, ImageView logoView) {
        if (logoView != null) {
            try {
                // A default theme, a missing logo and a logo that fails to decode all end by
                // hiding the view.
                if (instance.delayInit(context).isCustom()) {
                    Bitmap logo = instance.loadLogo(context);

                    if (logo != null) {
                        logoView.setImageBitmap(scaleLogo(logo, context));
                        logoView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
            catch (Exception e) {
                FormsLog.logError(logoView.getContext(), "Theme", "configureLogo", e);
            }

            logoView.setVisibility(View.GONE);
        }
    }

    private static Bitmap scaleLogo(Bitmap logo, Context context) {
        if (logo != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            // On a 1080x1920 screen the limits are 864 wide and 320 high; a 1000x500 logo has
            // ratios 1.157 and 1.5625 and is scaled by 1.5625 to 640x320.
            int logoWidthLimit = Math.min(screenWidth, screenHeight) * 4 / 5;
            int logoHeightLimit = Math.max(screenWidth, screenHeight) / 6;

            if (logo.getWidth() > logoWidthLimit || logo.getHeight() > logoHeightLimit) {
                float logoScaleX = (float) logo.getWidth() / logoWidthLimit;
                float logoScaleY = (float) logo.getHeight() / logoHeightLimit;
                // Dividing both sides by the larger ratio keeps the aspect ratio and fits within
                // both limits.
                float logoScale = Math.max(logoScaleX, logoScaleY);
                int newLogoWidth = (int) (logo.getWidth() / logoScale);
                int newLogoHeight = (int) (logo.getHeight() / logoScale);

                logo = Bitmap.createScaledBitmap(logo, newLogoWidth, newLogoHeight, true);
            }
        }

        return logo;
    }

    // INSTANCE METHODS

    private boolean isCustom() {
        return !TextUtils.isEmpty(identifier);
    }

    /**
     * Loads the preferences at most once and returns this so that callers can read a field in the
     * same expression.
     */
    private synchronized Theme delayInit(Context context) {
        if (preferences == null) {
            loadPreferences(context);
        }

        return this;
    }

    private synchronized boolean reset(Context context) {
        boolean wasCustom = !TextUtils.isEmpty(identifier);

        identifier = null;
        backgroundColor = defaultBackgroundColor(context);
        // Deletes the logo file on disk as well as dropping the cached bitmap.
        clearLogo();
        commitPreferences();

        return wasCustom;
    }

    private synchronized void clearLogo() {
        logo = null;

        // A failed delete is only logged; the path is forgotten either way.
        if (!TextUtils.isEmpty(logoPath) && !new File(logoPath).delete()) {
            FormsLog.logErrorLocally("Theme", "clearLogo", "Failed to delete logo image file");
        }

        logoPath = null;
    }

    private synchronized void configure(
            Context context, String identifier, int backgroundColor, String logoPath) {
        this.identifier = identifier;
        this.backgroundColor = backgroundColor;

        // Clearing first deletes the previous logo file and its cached bitmap before the new path
        // is stored, so loadLogo decodes the new file on its next call.
        clearLogo();
        this.logoPath = logoPath;
        commitPreferences();
    }

    private synchronized Bitmap loadLogo(Context context) {
        delayInit(context);

        if (logo != null) {
            return logo;
        }
        else if (!TextUtils.isEmpty(logoPath)) {
            try {
                // decodeFile returns null for a file it cannot decode, which leaves logo null, so
                // the next call tries again.
                logo = BitmapFactory.decodeFile(logoPath);
            }
            catch (Exception e) {
                FormsLog.logError(context, "Theme", "loadLogo", e);
            }
            return logo;
        }
        else {
            return null;
        }
    }

    private synchronized void loadPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        identifier = preferences.getString(IDENTIFIER_KEY, null);
        // Missing keys fall back to no identifier, the default colour and no logo.
        backgroundColor = preferences.getInt(BACKGROUND_COLOR_KEY, defaultBackgroundColor(context));
        logoPath = preferences.getString(LOGO_PATH_KEY, null);
    }

    private synchronized boolean commitPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(IDENTIFIER_KEY, identifier);
        editor.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
        editor.putString(LOGO_PATH_KEY, logoPath);
        // commit writes synchronously and returns success, but the callers here do not use the
        // result.
        return editor.commit();
    }
}
