/*
 * Resolves the device's country as a GeoLocationData, preferring a value stored in private
 * SharedPreferences and otherwise trying a chain of system sources. fetch and getCachedLocation
 * share the in-memory cachedLocation, filling it lazily and writing a newly resolved country back
 * to preferences. Every candidate code passes through normalizeCountryCode, so only two-letter A–Z
 * codes other than ZZ are accepted or stored.
 */
package com.elronix.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;
import android.telephony.TelephonyManager;

import com.elronix.sdk.models.GeoLocationData;
import com.elronix.sdk.utils.MetricLogger;

import java.util.Locale;
import java.util.TimeZone;

public class GeoLocationService {

    private static final String PREFS_NAME = "ElroNix_Geo";
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Once set this is never cleared, so later calls reuse it, including an UNKNOWN fallback that
     * is kept in memory but never persisted.
     */
    private GeoLocationData cachedLocation;

    public GeoLocationService(Context context, int timeoutMs, int cacheTtlMs, String fallbackApiUrl) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void fetch(Callback callback) {
        if (cachedLocation == null) {
            cachedLocation = loadFromCache();
        }

        // The result is never null because getLocationFromSystem ends with an UNKNOWN fallback, so
        // the log line can read its fields.
        if (cachedLocation == null) {
            cachedLocation = getLocationFromSystem();
            saveToCacheIfValid(cachedLocation);
            MetricLogger.log("System geo location: " + cachedLocation.countryCode + " ("
                    + cachedLocation.countryName + ")");
        } else {
            MetricLogger.log("Using cached geo location: " + cachedLocation.countryCode);
        }

        // The callback runs synchronously on the calling thread before fetch returns.
        if (callback != null) {
            callback.onResult(cachedLocation);
        }
    }

    /**
     * Same resolution as fetch, without logging or a callback.
     */
    public GeoLocationData getCachedLocation() {
        if (cachedLocation == null) {
            cachedLocation = loadFromCache();
        }
        if (cachedLocation == null) {
            cachedLocation = getLocationFromSystem();
            saveToCacheIfValid(cachedLocation);
        }
        return cachedLocation;
    }

    private GeoLocationData loadFromCache() {
        String cc = prefs.getString("country_code", null);
        if (isValidCountryCode(cc)) {
            // A missing stored name defaults to the code itself.
            String cn = prefs.getString("country_name", cc);
            return createLocation(cc, cn);
        }
        return null;
    }

    /**
     * Sources are tried in order: SIM country, default locale, each locale in the preference list,
     * network country, time zone region; the first valid one wins. UNKNOWN fails
     * isValidCountryCode, so it is never cached.
     */
    private GeoLocationData getLocationFromSystem() {
        GeoLocationData geo = getLocationFromTelephony(true);
        if (isValidLocation(geo)) return geo;

        geo = getLocationFromLocale(Locale.getDefault());
        if (isValidLocation(geo)) return geo;

        geo = getLocationFromLocaleList();
        if (isValidLocation(geo)) return geo;

        geo = getLocationFromTelephony(false);
        if (isValidLocation(geo)) return geo;

        geo = getLocationFromTimeZone();
        if (isValidLocation(geo)) return geo;

        return new GeoLocationData("UNKNOWN", "Unknown");
    }

    private GeoLocationData getLocationFromLocale(Locale locale) {
        if (locale == null) return null;
        try {
            String cc = locale.getCountry();
            String cn = locale.getDisplayCountry(Locale.ENGLISH);
            return createLocation(cc, cn);
        } catch (Exception e) {
            MetricLogger.warn("Failed to get locale country: " + e.getMessage());
        }
        return null;
    }

    private GeoLocationData getLocationFromLocaleList() {
        try {
            LocaleList list = LocaleList.getDefault();
            for (int i = 0; i < list.size(); i++) {
                Locale l = list.get(i);
                GeoLocationData geo = getLocationFromLocale(l);
                if (isValidLocation(geo)) return geo;
            }
        } catch (Exception e) {
            MetricLogger.warn("Failed to get locale list country: " + e.getMessage());
        }
        return null;
    }

    private GeoLocationData getLocationFromTelephony(boolean useSim) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            // true reads the SIM country and false the network operator's; an empty string from
            // either becomes null in createLocation.
            String iso = useSim ? tm.getSimCountryIso() : tm.getNetworkCountryIso();
            return createLocation(iso, null);
        } catch (Exception e) {
            MetricLogger.warn("Failed to get telephony country: " + e.getMessage());
        }
        return null;
    }

    private GeoLocationData getLocationFromTimeZone() {
        try {
            String tzId = TimeZone.getDefault().getID();
            // Anything that is not two letters is rejected later by createLocation.
            String cc = android.icu.util.TimeZone.getRegion(tzId);
            // "001" is the ICU region code for "World", i.e. no specific country
            if ("001".equals(cc)) return null;
            return createLocation(cc, null);
        } catch (Exception e) {
            MetricLogger.warn("Failed to get timezone country: " + e.getMessage());
        }
        return null;
    }

    private GeoLocationData createLocation(String countryCode, String countryName) {
        String cc = normalizeCountryCode(countryCode);
        // Returning null marks the source as having no answer, so getLocationFromSystem moves on
        // to the next one.
        if (cc.isEmpty()) return null;
        if (countryName == null || countryName.trim().isEmpty()) {
            // Builds the name from a region-only Locale, for example "DE" gives "Germany"; if that
            // is blank the code itself is used.
            countryName = new Locale("", cc).getDisplayCountry(Locale.ENGLISH);
        }
        if (countryName == null || countryName.trim().isEmpty()) {
            countryName = cc;
        }
        return new GeoLocationData(cc, countryName);
    }

    private void saveToCacheIfValid(GeoLocationData location) {
        if (!isValidLocation(location)) return;
        // apply writes asynchronously, so the caller does not wait for the write to finish.
        prefs.edit()
                .putString("country_code", location.countryCode)
                .putString("country_name", location.countryName)
                .apply();
    }

    private boolean isValidLocation(GeoLocationData location) {
        return location != null && isValidCountryCode(location.countryCode);
    }

    private boolean isValidCountryCode(String value) {
        return !normalizeCountryCode(value).isEmpty();
    }

    private String normalizeCountryCode(String value) {
        if (value == null) return "";
        // Uses Locale.US so uppercasing does not depend on the device language. For example " us"
        // becomes "US", while "USA", "U1" and "ZZ" all become "".
        String cc = value.trim().toUpperCase(Locale.US);
        if (cc.length() != 2) return "";
        for (int i = 0; i < cc.length(); i++) {
            char ch = cc.charAt(i);
            if (ch < 'A' || ch > 'Z') return "";
        }
        if ("ZZ".equals(cc)) return "";
        return cc;
    }

    /**
     * Receives the resolved location; fetch passes a non-null value.
     */
    public interface Callback {
        void onResult(GeoLocationData data);
    }
}
