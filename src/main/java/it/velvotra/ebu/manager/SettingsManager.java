/*
 * Keeps the user's settings in memory fields and mirrors them to the app's default
 * SharedPreferences. load() fills every field from storage, with defaults for missing keys, and
 * save() writes the fields back, so load must run first. invalidateSettings wipes storage and
 * reloads the defaults. resetSettingsForVersionChange edits storage directly without touching the
 * fields. Screen size and the list of text scales are fixed when the singleton is first created.
 */
package it.velvotra.ebu.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import it.velvotra.ebu.Application;
import it.velvotra.ebu.model.Color;
import it.velvotra.ebu.model.TextScale;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Il settings manager si occupa di gestire i dati relativi al setup dell'utente
 */
public class SettingsManager
{
    /**
     * Built on first getInstance, which needs Application.getContext() to be ready by then.
     */
    private static SettingsManager instance = null;

    private SharedPreferences settings = null;
    private Color color = null;
    private String name = null;
    private String surname = null;
    private String email = null;
    private String phone = null;
    private DisplayMetrics metrics = null;
    private Boolean overlayEnabled = null;
    /**
     * Holds -1 after load when no first-opening time was ever stored.
     */
    private Long firstOpening = null;
    private Boolean rateOptout = null;
    private Integer blurRadius = null;
    private String appVersion = null;
    /**
     * Starts at 1 only until load replaces it with the stored value or the system font scale.
     */
    private float fontScale = 1;
    private List<TextScale>textScales = new ArrayList<>();

    private final static String COLOR_KEY = "COLOR_KEY";
    private final static String NAME_KEY = "NAME_KEY";
    private final static String SURNAME_KEY = "SURNAME_KEY";
    private final static String EMAIL_KEY = "EMAIL_KEY";
    private final static String PHONE_KEY = "PHONE_KEY";
    private final static String OVERLAY_ENABLED_KEY = "OVERLAY_ENABLED_KEY";
    private final static String FIRST_OPENING_KEY = "FIRST_OPENING_KEY";
    private final static String RATE_OPTOUT_KEY = "RATE_OPTOUT_KEY";
    private final static String BLUR_KEY = "BLUR_KEY";
    private final static String APP_VERSION_KEY = "APP_VERSION_KEY";
    private final static String FONT_KEY = "FONT_KEY";
    /**
     * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604800000.
     */
    public final static Long MILLISECOND_WEEK = 604800000L;//Millisecondi in una settimana

    private SettingsManager()
    {
        settings = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

        WindowManager wm = (WindowManager)Application.getContext().getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        // Metrics are read once, so getScreenWidth and getScreenHeight reflect the display as it
        // was when the singleton was created.
        wm.getDefaultDisplay().getMetrics(metrics);

        // Six scales from 1.0 to 2.0 in steps of 0.2, in ascending order.
        textScales.add(new TextScale(1.0));
        textScales.add(new TextScale(1.2));
        textScales.add(new TextScale(1.4));
        textScales.add(new TextScale(1.6));
        textScales.add(new TextScale(1.8));
        textScales.add(new TextScale(2.0));
    }

    public synchronized static SettingsManager getInstance()
    {
        if(instance == null)
        {
            instance = new SettingsManager();
        }
        return instance;
    }

    public final static String GOOGLE_PLAY_APP_URL = "https://goo.gl/nmymMU";

    /**
     * From 10 to 90 in steps of 5 gives 17 values.
     */
    public final static int MIN_DIM_VALUE = 10;
    public final static int MAX_DIM_VALUE = 90;
    public final static int DIM_STEP = 5;

    public final static int MIN_ALPHA_VALUE = 0;
    /**
     * From 0 to 205 in steps of 5 gives 42 values.
     */
    public final static int MAX_ALPHA_VALUE = 205;
    public final static int ALPHA_STEP = 5;

    public final static int BLUR_START_VALUE = 0;
    /**
     * From 0 to 25 in steps of 5 gives 6 values.
     */
    public final static int BLUR_MAX_VALUE = 25;
    public final static int BLUR_STEP = 5;

    public final static int TEXT_ONE_SIZE_DP = 28;
    public final static int TEXT_TWO_SIZE_DP = 22;
    public final static int TEXT_THREE_SIZE_DP = 16;
    public final static int TEXT_FOUR_SIZE_DP = 12;

    //Persistenza in SharedPrefs
    public void save()
    {
        SharedPreferences.Editor editor = settings.edit();
        try
        {
            editor.putString(COLOR_KEY, JsonManager.getInstance().serialize(color));

            editor.putString(NAME_KEY, name);
            editor.putString(SURNAME_KEY, surname);
            editor.putString(EMAIL_KEY, email);
            editor.putString(PHONE_KEY, phone);
            // Unboxing overlayEnabled, blurRadius, firstOpening or rateOptout needs non-null
            // values, which load provides. Otherwise an exception jumps to the catch, and every
            // put after it is skipped.
            editor.putBoolean(OVERLAY_ENABLED_KEY, overlayEnabled);
            editor.putInt(BLUR_KEY, blurRadius);
            editor.putFloat(FONT_KEY, fontScale);

            // The current time is stored only while the key is unset, since load gives -1 then.
            // The field itself stays -1 until the next load.
            if(firstOpening < 0)
                editor.putLong(FIRST_OPENING_KEY, System.currentTimeMillis());

            editor.putBoolean(RATE_OPTOUT_KEY, rateOptout);

            // A null or blank version is skipped, so the stored version is never erased here.
            if(StringUtils.isNotBlank(appVersion))
                editor.putString(APP_VERSION_KEY, appVersion);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // commit runs even after an exception, so the puts made before the failure are still
        // saved. Its boolean result is ignored.
        editor.commit();
    }

    //Caricamento da SharedPrefs
    public void load()
    {
        color = JsonManager.getInstance().deserialize(settings.getString(COLOR_KEY, ""), Color.class);
        // When the stored color is absent or deserialization gives null, a default Color is used,
        // so getColor does not return null after load.
        if(color == null)
            color = new Color();
        name = settings.getString(NAME_KEY, "");
        surname = settings.getString(SURNAME_KEY, "");
        email = settings.getString(EMAIL_KEY, "");
        phone = settings.getString(PHONE_KEY, "");
        overlayEnabled = settings.getBoolean(OVERLAY_ENABLED_KEY, false);
        firstOpening = settings.getLong(FIRST_OPENING_KEY, -1);
        rateOptout = settings.getBoolean(RATE_OPTOUT_KEY, false);
        blurRadius = settings.getInt(BLUR_KEY, BLUR_START_VALUE);
        // With no saved value, the default is the font scale from the current system
        // configuration.
        fontScale = settings.getFloat(FONT_KEY, Application.getContext().getResources().getConfiguration().fontScale);
        appVersion = settings.getString(APP_VERSION_KEY, null);
    }

    public void invalidateSettings()
    {
        SharedPreferences.Editor editor = settings.edit();
        // clear() then load() resets every field to its default, including firstOpening back to
        // -1, so the next save records a new first-opening time.
        editor.clear();
        editor.commit();
        load();
   }

    /**
     * L'utente risulta registrato se nome, cognome ed email sono valorizzati
     */
    public Boolean isUserRegistered()
    {
        // Whitespace-only values count as blank. The phone number is not required.
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(surname) && StringUtils.isNotBlank(email);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public Boolean getOverlayEnabled()
    {
        return overlayEnabled;
    }

    public void setOverlayEnabled(Boolean overlayEnabled)
    {
        this.overlayEnabled = overlayEnabled;
    }

    public void setFontScale(float fontScale)
    {
        this.fontScale = fontScale;
    }

    public float getFontScale()
    {
        return fontScale;
    }

    public Long getFirstOpening() {
        return firstOpening;
    }

    public Boolean getRateOptout() {
        return rateOptout;
    }

    public void setRateOptout(Boolean rateOptout) {
        this.rateOptout = rateOptout;
    }

    public int getScreenWidth()
    {
        return metrics.widthPixels;
    }

    public int getScreenHeight()
    {
        return metrics.heightPixels;
    }

    public List<TextScale> getTextScales()
    {
        // Returns the internal list itself, so changes made by a caller affect every later reader.
        return textScales;
    }

    public Integer getBlurRadius()
    {
        return blurRadius;

    }

    public void setBlurRadius(Integer blurRadius)
    {
        this.blurRadius = blurRadius;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCurrentAppVersion()
    {
        String version = null;
        try 
        {
            Context context = Application.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any exception, such as the package not being found, leaves the result null.
            version = pInfo.versionName;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * Settaggi da resettare in caso di aggiornamento dell'app
     */
    public void resetSettingsForVersionChange()
    {
        // Only storage changes here, not the in-memory fields. A save() before the next load()
        // would write the cached color and overlay flag back.
        SharedPreferences.Editor editor = settings.edit();
        try
        {
            editor.remove(COLOR_KEY);
            editor.putBoolean(OVERLAY_ENABLED_KEY, false);
            editor.putString(APP_VERSION_KEY, getCurrentAppVersion());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Read once when the class is initialized: the system property wins if set, otherwise the
     * built-in default URL is used.
     */
    public final static String REGISTRATION_URL = System.getProperty("registration.url", "https://www.app.example/json/dati/users");
}
