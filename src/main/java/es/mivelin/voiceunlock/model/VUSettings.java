/*
 * Stores the app's settings and runtime state in one private SharedPreferences file, with every
 * key resolved from a string resource and every write committed at once. Most members are plain
 * getter/setter pairs, but several derive values. A single security boost is split into bands over
 * 0 to 100 and converted to and from a base security level and a security level, with display
 * strings for both. Voiceprint updates are kept as a comma-joined queue. Unlock counters trigger a
 * rating notification, and an ongoing notification is shown while the lock manager is temporarily
 * disabled. TutorialStates numbers the setup steps that initStep, nextInitStep and prevInitStep
 * walk through, and the theme methods pick style ids and apply the lock background to a view.
 */
package es.mivelin.voiceunlock.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.activity.MainActivity;
import es.mivelin.voiceunlock.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class VUSettings {

    /**
     * Defaults used when a key has never been written. A security level of 50 and a boost of 50
     * are the points that the boost conversion maps to each other: boost 50 falls in band 40..60,
     * giving base 1.00 and level (50-40)*5 = 50.
     */
    private final static int DEFAULT_SECURITY_LEVEL = 50;
    private final static int DEFAULT_SECURITY_BOOST = 50;
    /**
     * Attempt count returned by nIntentos. It is not read from preferences, so this constant is
     * the only place that sets it.
     */
    private final static int DEFAULT_N_INTENTOS = 3;

    private Context context;
    /**
     * One private preferences file named after the package. Every accessor looks up its key
     * through context.getString, so renaming a key string resource leaves old values unreachable
     * and the getters fall back to their defaults.
     */
    private SharedPreferences preferences;

    /**
     * The context is kept for resources, system services and theme lookups. The methods that
     * resolve theme attributes use this context's theme, so the theme in effect depends on which
     * context is passed in.
     */
    public VUSettings(Context ctx){
        context = ctx;
        preferences = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    public int versionNumber(){
        return preferences.getInt(context.getString(R.string.KEY_VERSION_NUMBER), 0);
    }

    public void setVersionNumber(int versionNumber){
        // commit() writes synchronously and its boolean result is ignored, here and in every
        // preferences write of this class, so each setter blocks the calling thread until the
        // write finishes.
        preferences.edit().putInt(context.getString(R.string.KEY_VERSION_NUMBER), versionNumber).commit();
    }

    /**
     * Enumerado para los pasos del tutorial de acceso VU
     */
    public enum TutorialStates {
        /**
         * MIN and MAX bound the range. prevInitStep stops at PRESENTACION, so this class never
         * stores MIN, while nextInitStep can advance the stored step up to MAX.
         */
        MIN(-1), PRESENTACION(0), ANDROID6(1), UPDATE_FROM_FREE(2), FIRMA(3), CALIBRACION(4),
        PWD(5), SYSTEM_SCREENLOCK(6), ADMIN(7), ENABLE(8), DONE(9), MAX(10);

        private int value;

        private TutorialStates(int Value) {
            this.value = Value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Does a linear search over values() and returns null for any number outside -1..10, so a
         * stored step that maps to no constant reaches callers of initStep as null.
         */
        public static TutorialStates fromInt(int i) {
            for (TutorialStates b : TutorialStates.values()) {
                if (b.getValue() == i) {
                    return b;
                }
            }
            return null;
        }
    }

    /*Security level*/
    public int securityLevel(){
        return preferences.getInt(context.getString(R.string.KEY_SECURITY_LEVEL), DEFAULT_SECURITY_LEVEL);
    }

    public void setSecurityLevel(int securityLevel){
        preferences.edit().putInt(context.getString(R.string.KEY_SECURITY_LEVEL), securityLevel).commit();
    }

    /*Base security level asociado al llavero*/
    public float baseSecurityLevel(){
        // Reads the base level kept in preferences, with a default of 1. This is a separate source
        // from getBaseSecurityLevel, which reads a file. setSecurityBoostFromSL uses this one,
        // while getAppBaseSecurityLevelString uses the file.
        return preferences.getFloat(context.getString(R.string.KEY_LAST_CONSOLIDATED_BSL), 1);
    }

    /*Base security level que utilizará la app*/
    public void setBaseSecurityLevel(float fBaseSecurityLevel){
        preferences.edit().putFloat(context.getString(R.string.KEY_LAST_CONSOLIDATED_BSL), fBaseSecurityLevel).commit();
    }

    /**
     * Reads the base level from the text file VoiceUnlock/demo.mp3 under the app files directory.
     * The first line containing BASE_SECURITY= has the marker removed and the rest parsed as a
     * float, so "BASE_SECURITY=1.02" gives 1.02. A missing file, a read error or an unparsable
     * number is caught and returns 1, as does a file with no such line.
     */
    public float getBaseSecurityLevel(){
        /*Cargo el archivo de texto con la información de cfg*/
        String filePath = context.getFilesDir() + java.io.File.separator + "VoiceUnlock" + java.io.File.separator + "demo.mp3";
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(filePath));
            String line = "";
            while ((line = reader.readLine()) != null){
                if (line.contains("BASE_SECURITY=")){
                    Util.log("Leido BSL: " + line);
                    line = line.replace("BASE_SECURITY=", "");
                    return Float.parseFloat(line);
                }
            }
        } catch (Exception e){
            Util.log("Excepción al modificar el cfg: " + e.toString());
            return 1;
        } finally {
            // The finally block runs on every path, including the early return of the parsed
            // value, so the reader is closed each time. Errors while closing are ignored.
            if (reader != null){
                try{
                    reader.close();
                } catch (IOException e){
                }
                reader = null;
            }
        }

        return 1;
    }

    /*Cálculo del base security level para mostrar en la aplicación*/
    public String getAppBaseSecurityLevelString() {
        float f_bsl = getBaseSecurityLevel();
        // Maps base level 1.0 to 0, with each 0.01 above or below adding or subtracting 1. For
        // example, 1.02 gives about 2.0 and 0.97 about -3.0, within float rounding.
        float f_app_bsl = (f_bsl - 1) * 100;
        int i_sl = securityLevel();
        // Scales the security level by 1/50, so the default 50 adds 1.0 and 100 adds 2.0. With
        // base 1.02 and level 50, the sum is 3.0 and is shown as "+3.0".
        float f_app_sl = (float)(i_sl / 50.0);
        float f_app_boost = f_app_bsl + f_app_sl;
        Util.log("BSL: " + f_bsl + "(" + f_app_bsl + ") U SL " + i_sl + "(" + f_app_sl + ") = " + f_app_boost);
        // The "+" prefix is chosen by the sign of the base part only, not of the sum.
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (f_app_bsl >= 0){
            return "+" + String.format("%.1f", f_app_boost);
        } else {
            return String.format("%.1f", f_app_boost);
        }
    }

    /*SecurityBoost*/
    public int securityBoost(){
        return preferences.getInt(context.getString(R.string.KEY_SECURITY_BOOST), DEFAULT_SECURITY_BOOST);
    }

    public String securityBoostString(){
        // Shows boost 50 as zero, with every 10 points counting as 1.0: 70 gives "+2.0", 30 gives
        // "-2.0" and 50 gives "+0.0".
        float f_sb_app = (securityBoost() - 50.0f) / 10.0f;
        if (f_sb_app >= 0) {
            return "+" + String.format("%.1f", f_sb_app);
        } else {
            return String.format("%.1f", f_sb_app);
        }
    }

    /**
     * Stores the boost, then returns its display text from securityBoostString, so a caller can
     * save and refresh a label in one call.
     */
    public String setSecurityBoost(int securityBoost){
        preferences.edit().putInt(context.getString(R.string.KEY_SECURITY_BOOST), securityBoost).commit();
        return securityBoostString();
    }

    /*SecurityBoostAuto*/
    public int securityBoostAuto(){
        // Uses the same default as the manual boost. setSecurityBoostFromSL writes both keys with
        // the same number, so after that call they match until one is changed alone.
        return preferences.getInt(context.getString(R.string.KEY_SECURITY_BOOST_AUTO), DEFAULT_SECURITY_BOOST);
    }

    public void setSecurityBoostAuto(int securityBoost){
        preferences.edit().putInt(context.getString(R.string.KEY_SECURITY_BOOST_AUTO), securityBoost).commit();
    }

    /**
     * Six inclusive bounds define five boost bands of width 20. Band i
     * (sb_ranges[i]..sb_ranges[i+1]) pairs with bsl_vals[i], so the arrays must keep six bounds
     * and five values to match the loops below.
     */
    int sb_ranges[] = {0, 20, 40, 60, 80, 100};
    float bsl_vals[] = {0.96f, 0.98f, 1.00f, 1.02f, 1.04f};

    /*Establecer el securityboost a partir del base security level y el security level*/
    public void setSecurityBoostFromSL() {
        /*Cálculo del security boost*/
        float bsl = baseSecurityLevel();
        int sl = securityLevel();
        /* Calculo del valor guardado */
        int i_sb = 0;
        // The compound assignment adds a float and truncates toward zero. Base 1.00 gives 50,
        // because 1.00f - 0.95f is slightly above 0.05. The level then adds level/5 by integer
        // division, and 10 is subtracted. For base 1.00 and level 50 this gives 50 + 10 - 10 = 50,
        // which the FromBoost methods map back to 1.00 and 50.
        i_sb += ((bsl - 0.95f) * 1000);
        i_sb += (sl/5);
        i_sb -= 10;
        /* Guardo el valor y actualizo el securityboost auto */
        Util.log("bsl:" + bsl + ", sl:" + sl + ", i_sb:" + i_sb + ", f_sb_app:" + setSecurityBoost(i_sb));
        // Written after the manual boost, so both keys end up holding the same computed value.
        setSecurityBoostAuto(i_sb);
    }

    public float getBaseSecurityLevelFromBoost() {
        int sb = securityBoost();
        // Bounds are inclusive on both sides and the loop stops at the first match, so a boost on
        // a shared bound belongs to the lower band. For example, 20 gives 0.96, 40 gives 0.98 and
        // 50 gives 1.00. A boost above 100 returns 1.05, and one below 0 falls through the loop to
        // 0.95.
        if (sb <= sb_ranges[5]) {
            for (int i = 0; i < 5; i++) {
                if ((sb >= sb_ranges[i]) && (sb <= sb_ranges[i + 1])) {
                    return bsl_vals[i];
                }
            }
            return 0.95f; // Por si acaso.
        }
        return 1.05f;  // Por si acaso.
    }

    public int  getSecurityLevelFromBoost() {
        int sb = securityBoost();
        if (sb <= sb_ranges[5]) {
            for (int i = 0; i < 5; i++) {
                if ((sb >= sb_ranges[i]) && (sb <= sb_ranges[i + 1])) {
                    // The level is the offset inside the band times 5, from 0 to 100. Boost 50
                    // gives (50-40)*5 = 50 and boost 60 gives 100. Boost 20 also gives 100,
                    // because a shared bound counts as the top of the lower band. Values above 100
                    // return 100, and values below 0 return 0.
                    return (sb - sb_ranges[i]) * 5;
                }
            }
            return 0; // Por si acaso.
        }
        return 100; // Por si acaso.
    }

    /*Estado de calibración*/
    public boolean isCalibrated(){
        return preferences.getBoolean(context.getString(R.string.KEY_IS_CALIBRATED), false);
    }

    public void setCalibrated(boolean isCalibrated){
        preferences.edit().putBoolean(context.getString(R.string.KEY_IS_CALIBRATED), isCalibrated).commit();
    }

    public boolean biovoxEstaOcupado() {
        // Because the busy flag lives in preferences, it stays set across process restarts until
        // setBioVoxEstaOcupado(false) clears it.
        return preferences.getBoolean(context.getString(R.string.KEY_BIOVOX_IS_PROCESSING), false);
    }

    public void setBioVoxEstaOcupado(boolean ocupado) {
        preferences.edit().putBoolean(context.getString(R.string.KEY_BIOVOX_IS_PROCESSING), ocupado).commit();
    }

    /*Pasos para la inicialización*/
    public TutorialStates initStep(){
        // Falls back to PRESENTACION when nothing is stored. fromInt can still return null for a
        // stored number that has no matching constant.
        return TutorialStates.fromInt(preferences.getInt(context.getString(R.string.KEY_VU_INITIALIZATION_STEP), TutorialStates.PRESENTACION.getValue()));
    }

    public void nextInitStep(){
        // The guard lets the stored step reach MAX (10) but not go past it. initStep is read
        // twice, so the stored step must map to a constant or the call fails dereferencing null.
        if (initStep().getValue() < TutorialStates.MAX.getValue())
            preferences.edit().putInt(context.getString(R.string.KEY_VU_INITIALIZATION_STEP), initStep().getValue() + 1).commit();
    }

    public void prevInitStep(){
        // Floors at PRESENTACION: from step 3, repeated calls store 2, 1 and 0, then leave 0 in
        // place.
        if (initStep().getValue() > TutorialStates.PRESENTACION.getValue())
            preferences.edit().putInt(context.getString(R.string.KEY_VU_INITIALIZATION_STEP), initStep().getValue() - 1).commit();
    }

    /*Número de intentos*/
    public int nIntentos(){
        return DEFAULT_N_INTENTOS;
    }

    /*Número de fallos*/
    public void reiniciaFallos(){
        preferences.edit().putInt(context.getString(R.string.KEY_N_FALLOS), 0).commit();
    }

    public void incrementarFallos(){
        // Reads, then writes one more than the stored count, starting from 0. reiniciaFallos puts
        // it back to 0.
        preferences.edit().putInt(context.getString(R.string.KEY_N_FALLOS), nFallos() + 1).commit();
    }

    public int nFallos(){
        return preferences.getInt(context.getString(R.string.KEY_N_FALLOS), 0);
    }

    /*Fallback password para el lock manager*/
    public String getFallbackPassword(){
        String pwd = "";
        try{
            // The stored text goes through Util.decrypt, and any exception is logged with ""
            // returned. Callers therefore get the same result for a failed decryption as for no
            // password.
            pwd = Util.decrypt(preferences.getString(context.getString(R.string.KEY_LOCK_MANAGER_PASSWORD), ""));
        }catch (Exception e){
            Util.log(e.toString());
        }

        return pwd;
    }

    public boolean setFallbackPassword(String fallbackPassword){
        // An empty password is stored as "" without encryption; any other value is stored
        // encrypted. If Util.encrypt throws, nothing is written, the previous value stays and the
        // method returns false.
        if("".equals(fallbackPassword)){
            preferences.edit().putString(context.getString(R.string.KEY_LOCK_MANAGER_PASSWORD), "").commit();
        }else{
            try{
                preferences.edit().putString(context.getString(R.string.KEY_LOCK_MANAGER_PASSWORD), Util.encrypt(fallbackPassword)).commit();
            }catch (Exception e){
                Util.log(e.toString());
                return false;
            }
        }

        return true;
    }

    /*Se está usando el lockmanager*/
    public boolean lockManagerIsUserEnabled(){
        return preferences.getBoolean(context.getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED), false);
    }

    public void setLockManagerIsUserEnabled(boolean enabled){
        // Writes the same value to two keys in two separate commits, so both keys always agree
        // after this call returns.
        preferences.edit().putBoolean(context.getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED), enabled).commit();
        preferences.edit().putBoolean(context.getString(R.string.KEY_LOCK_MANAGER_USER_ENABLED_PREFERENCE), enabled).commit();
    }

    public boolean lockManagerIsTemporaryEnabled(){
        return preferences.getBoolean(context.getString(R.string.KEY_LOCK_MANAGER_TEMPORARY_ENABLED), false);
    }

    public void setLockManagerIsTemporaryEnabled(boolean enabled){
        preferences.edit().putBoolean(context.getString(R.string.KEY_LOCK_MANAGER_TEMPORARY_ENABLED), enabled).commit();
    }

    public boolean deviceIsVUKeyguardLocked(){
        return preferences.getBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_KEYGUARD_LOCKED), false);
    }

    public void setDeviceIsVUKeyguardLocked(boolean locked){
        Util.log("Establezco VU Fallback: " + (locked?"ON":"OFF"));
        // This flag and the two below are separate keys. Each setter logs its new state as ON or
        // OFF before committing it.
        preferences.edit().putBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_KEYGUARD_LOCKED), locked).commit();
    }

    public boolean deviceMustVULock(){
        return preferences.getBoolean(context.getString(R.string.KEY_DEVICE_MUST_VU_LOCK), false);
    }

    public void setDeviceMustVULock(boolean locked){
        Util.log("Se debe bloquear con VU: " + (locked?"ON":"OFF"));
        preferences.edit().putBoolean(context.getString(R.string.KEY_DEVICE_MUST_VU_LOCK), locked).commit();
    }

    public boolean deviceIsVULocked(){
        return preferences.getBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_LOCKED), false);
    }

    public void setDeviceIsVULocked(boolean locked){
        Util.log("Establezco Bloqueo VU: " + (locked?"ON":"OFF"));
        preferences.edit().putBoolean(context.getString(R.string.KEY_DEVICE_IS_VU_LOCKED), locked).commit();
    }

    public String lastUnlockDate(){
        return preferences.getString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), "");
    }

    public String previousUnlockDate(){
        return preferences.getString(context.getString(R.string.KEY_LAST_UNLOCK_TIME_2), "");
    }

    /*Actualización de las últimas desbloqueos*/
    public void updateUnlockDate(){
        // Moves the current last-unlock text into the previous slot before overwriting it, so the
        // two keys hold the two most recent unlocks. Doing it in the other order would copy the
        // new date into both keys.
        String ultimo = preferences.getString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), "");
        preferences.edit().putString(context.getString(R.string.KEY_LAST_UNLOCK_TIME_2), ultimo).commit();
        // Picks the format string by SDK level: date_format before KITKAT, date_format_kitkat
        // otherwise. The result is stored as formatted text, not as a timestamp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            preferences.edit().putString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), DateFormat.format(context.getString(R.string.date_format), new java.util.Date()).toString()).commit();
        } else {
            preferences.edit().putString(context.getString(R.string.KEY_LAST_UNLOCK_TIME), DateFormat.format(context.getString(R.string.date_format_kitkat), new java.util.Date()).toString()).commit();
        }
    }

    /*Estado de la llamada*/
    public int lastCallState(){
        return preferences.getInt(context.getString(R.string.KEY_LAST_CALL_STATE), 0);
    }

    public void setLastCallState(int callState){
        preferences.edit().putInt(context.getString(R.string.KEY_LAST_CALL_STATE), callState).commit();
    }

    /*Estado de la sim*/
    public int lastSimState(){
        return preferences.getInt(context.getString(R.string.KEY_LAST_SIM_STATE), 0);
    }

    public void setLastSimState(int simState){
        preferences.edit().putInt(context.getString(R.string.KEY_LAST_SIM_STATE), simState).commit();
    }

    /*Recording mode*/
    public int modoGrabacion(){
        return preferences.getInt(context.getString(R.string.KEY_REC_MODE), 0);
    }

    public void setModoGrabacion(int modoGrabacion){
        Util.log("Cambio el modo de grabación a: " + modoGrabacion);
        preferences.edit().putInt(context.getString(R.string.KEY_REC_MODE), modoGrabacion).commit();
    }

    /**
     * Writes 0, the same value the getter returns when nothing is stored.
     */
    public void resetModoGrabacion(){
        preferences.edit().putInt(context.getString(R.string.KEY_REC_MODE), 0).commit();
    }

    public int modoGrabacionAux(){
        return preferences.getInt(context.getString(R.string.KEY_REC_MODE_AUX), 0);
    }

    public void setModoGrabacionAux(int modoGrabacion){
        Util.log("Cambio el modo de grabación auxiliar a: " + modoGrabacion);
        preferences.edit().putInt(context.getString(R.string.KEY_REC_MODE_AUX), modoGrabacion).commit();
    }

    /*Sign data*/
    public long signCreationDate(){ return preferences.getLong(context.getString(R.string.KEY_SIGN_CREATION_DATE), 0); }

    public void setSignCreationDate(long scd){ preferences.edit().putLong(context.getString(R.string.KEY_SIGN_CREATION_DATE), scd).commit(); }

    public boolean isCreating(){
        return preferences.getBoolean(context.getString(R.string.KEY_CREATING_VOICEPRINT), false);
    }

    public void setCreating(boolean creating){
        preferences.edit().putBoolean(context.getString(R.string.KEY_CREATING_VOICEPRINT), creating).commit();
    }

    public boolean isCreated(){
        return preferences.getBoolean(context.getString(R.string.KEY_VOICEPRINT_CREATED), false);
    }

    public void setCreated(boolean created){
        preferences.edit().putBoolean(context.getString(R.string.KEY_VOICEPRINT_CREATED), created).commit();
    }

    public boolean isUpdating(){
        return preferences.getBoolean(context.getString(R.string.KEY_UPDATING_VOICEPRINT), false);
    }

    public void setUpdating(boolean updating){
        preferences.edit().putBoolean(context.getString(R.string.KEY_UPDATING_VOICEPRINT), updating).commit();
    }

    public boolean isUpdated(){
        return preferences.getBoolean(context.getString(R.string.KEY_VOICEPRINT_UPDATED), false);
    }

    public void setUpdated(boolean updated){
        preferences.edit().putBoolean(context.getString(R.string.KEY_VOICEPRINT_UPDATED), updated).commit();
    }

    public boolean autoLearnActivado(){
        return preferences.getBoolean(context.getString(R.string.KEY_AUTO_LEARN), false);
    }

    public void setAutoLearn(boolean activar){
        preferences.edit().putBoolean(context.getString(R.string.KEY_AUTO_LEARN), activar).commit();
    }

    public float maxSilenceVolume(){
        return preferences.getFloat(context.getString(R.string.KEY_MAX_SILENCE_VOLUME), 0.0f);
    }

    public void setMaxSilenceVolume(float volume){
        preferences.edit().putFloat(context.getString(R.string.KEY_MAX_SILENCE_VOLUME), volume).commit();
    }

    public float lastVoiceprintQuality(){
        // Returns -1.0 when no quality has been stored, a value the setter is never given
        // automatically.
        return preferences.getFloat(context.getString(R.string.KEY_LAST_VOICEPRINT_QUALITY), -1.0f);
    }

    public void setLastVoiceprintQuality(float vq){
        preferences.edit().putFloat(context.getString(R.string.KEY_LAST_VOICEPRINT_QUALITY), vq).commit();
    }

    /*Voiceprint updates*/
    public String voiceprintUpdatesList(){
        // Returns null when no list is stored. add and delete treat null, not an empty string, as
        // an empty queue.
        return preferences.getString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), null);
    }

    public void setVoiceprintUpdate(String lista){
        preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
    }

    /*Añade voiceprintupdate*/
    public void addVoiceprintUpdate(String update) {
        // Joins entries with a comma, so entries must not contain commas or
        // deleteFirstVoiceprintUpdate will split them. Adding "a" and then "b" stores "a,b".
        String lista = voiceprintUpdatesList();
        if(lista != null){
            preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), new StringBuilder(lista).append(",").append(update).toString()).commit();
        }else{
            preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), update).commit();
        }
    }

    /*Coge el primer voiceprint nuevo y lo borra*/
    public String deleteFirstVoiceprintUpdate(){
        String first;
        // Each voiceprintUpdatesList call reads preferences again. With list "a,b", calls return
        // "a" leaving "b", then "b" leaving null, then null. A stored empty string returns "" and
        // clears the list.
        if(voiceprintUpdatesList() == null){
            return null;
        }else{
            // Takes the text before the first comma and keeps the rest as the new list. A list
            // without a comma is taken whole and leaves no list (null).
            int coma = voiceprintUpdatesList().indexOf(',');
            first = coma < 0 ? voiceprintUpdatesList() : voiceprintUpdatesList().substring(0, coma);
            String newList = coma < 0 ? null : voiceprintUpdatesList().substring(coma + 1);
            preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_UPDATES_LIST_STRING), newList).commit();
        }
        return first;
    }

    /*Voiceprint updates en proceso*/
    public String effectiveVoiceprintUpdatesList(){
        return preferences.getString(context.getString(R.string.KEY_EFFECTIVE_VOICEPRINT_UPDATES_LIST_STRING), null);
    }

    public void setEffectiveVoiceprintUpdate(String lista){
        preferences.edit().putString(context.getString(R.string.KEY_EFFECTIVE_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
    }

    /*Voiceprint updates consolidados*/
    public String consolidatedVoiceprintUpdatesList(){
        return preferences.getString(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_LIST_STRING), null);
    }

    public void setConsolidatedVoiceprintUpdate(String lista){
        preferences.edit().putString(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
    }

    /*Voiceprint updates supervisados*/
    public String supervisedVoiceprintUpdatesList(){
        return preferences.getString(context.getString(R.string.KEY_SUPERVISED_VOICEPRINT_UPDATES_LIST_STRING), null);
    }

    public void setSupervisedVoiceprintUpdate(String lista){
        preferences.edit().putString(context.getString(R.string.KEY_SUPERVISED_VOICEPRINT_UPDATES_LIST_STRING), lista).commit();
    }

    /*Añade voiceprintupdate*/
    public void addSupervisedVoiceprintUpdate(String update) {
        // Uses the same comma-joined format as addVoiceprintUpdate but on the supervised key.
        // setSupervisedVoiceprintUpdate replaces the whole string.
        String lista = supervisedVoiceprintUpdatesList();
        if(lista != null){
            preferences.edit().putString(context.getString(R.string.KEY_SUPERVISED_VOICEPRINT_UPDATES_LIST_STRING), new StringBuilder(lista).append(",").append(update).toString()).commit();
        }else{
            preferences.edit().putString(context.getString(R.string.KEY_SUPERVISED_VOICEPRINT_UPDATES_LIST_STRING), update).commit();
        }
    }

    /*Voiceprint updates size*/
    public void resetVoiceprintUpdatesSize(){
        preferences.edit().putLong(context.getString(R.string.KEY_VOICEPRINT_UPDATES_FILE_SIZE), 0).commit();
    }

    public void addVoiceprintUpdatesSize(long size){
        // Adds size to the stored running total, which starts at 0 and is set back to 0 by
        // resetVoiceprintUpdatesSize.
        preferences.edit().putLong(context.getString(R.string.KEY_VOICEPRINT_UPDATES_FILE_SIZE), getVoiceprintUpdatesSize() + size).commit();
    }

    public long getVoiceprintUpdatesSize(){
        return preferences.getLong(context.getString(R.string.KEY_VOICEPRINT_UPDATES_FILE_SIZE), 0);
    }

    public void resetTotalVoiceprintUpdatesSize(long size){
        // Sets the total to the given size rather than to zero. addTotalVoiceprintUpdatesSize then
        // adds to that value.
        preferences.edit().putLong(context.getString(R.string.KEY_TOTAL_VOICEPRINT_UPDATES_FILE_SIZE), size).commit();
    }

    public void addTotalVoiceprintUpdatesSize(long size){
        preferences.edit().putLong(context.getString(R.string.KEY_TOTAL_VOICEPRINT_UPDATES_FILE_SIZE), getTotalVoiceprintUpdatesSize() + size).commit();
    }

    public long getTotalVoiceprintUpdatesSize(){
        return preferences.getLong(context.getString(R.string.KEY_TOTAL_VOICEPRINT_UPDATES_FILE_SIZE), 0);
    }

    /*Consolidated voiceprint updates size*/
    public void setConsVoiceprintUpdatesSize(long size){
        preferences.edit().putLong(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_FILE_SIZE), size).commit();
    }

    public long getConsVoiceprintUpdatesSize(){
        return preferences.getLong(context.getString(R.string.KEY_CONSOLIDATED_VOICEPRINT_UPDATES_FILE_SIZE), 0);
    }

    /*Last update progress*/
    public void setLastUpdateProgress(long progress){
        preferences.edit().putLong(context.getString(R.string.KEY_LAST_UPDATE_PROGRESS), progress).commit();
    }

    public long lastUpdateProgress(){
        return preferences.getLong(context.getString(R.string.KEY_LAST_UPDATE_PROGRESS), 0);
    }

    /*Autolock a mínimo*/
    public void setToShortLockTime(String currentALString){
        // Writes the system screen-off timeout, which Android reads as milliseconds, from a
        // numeric string. A non-numeric string throws NumberFormatException, and writing system
        // settings needs the WRITE_SETTINGS permission.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.valueOf(currentALString));
    }

    /*Tiempo para reactivar*/
    public int temporarilyDisableTime(){
        // The value is stored as a string with default "90" and parsed on every call.
        // reactivateTime adds it as minutes, and a non-numeric stored string throws
        // NumberFormatException.
        return Integer.valueOf(preferences.getString(context.getString(R.string.KEY_DISABLE_AUTOLOCK_TIME), "90"));
    }

    /*Deshabilitación temporal*/
    public boolean lockManagerIsTemporaryDisabled(){
        boolean val = preferences.getBoolean(context.getString(R.string.KEY_LOCK_MANAGER_TEMPORARILY_DISABLED), false);
        // Logs on every read, so a frequent caller fills the log.
        Util.log("lockManagerIsTemporaryDisabled: " + val);
        return val;
    }

    public void setLockManagerTemporarilyDisabled(boolean disabled){
        Util.log("setLockManagerTemporarilyDisabled: " + disabled);
        // Both branches use the id Constants.VU_DISABLED_NOTIFICATION, so cancel removes exactly
        // the notice that notify posted.
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(disabled){    /*Muestra la notificación de deshabilitación temporal de la app*/
            Util.log("Muestro la notificación de deshabilitado temporalmente -> EXTRA: " + MSG_REENABLE_VU);
            /*Intent REenable*/
            Intent iReenable = new Intent(context, MainActivity.class).putExtra(MSG_REENABLE_VU, true);
            // Request code and notification id Constants.VU_DISABLED_NOTIFICATION are shared by
            // notify and cancel below, so all three must stay equal.
            PendingIntent piReenable = PendingIntent.getActivity(context, Constants.VU_DISABLED_NOTIFICATION, iReenable, 0);
            /*Notificación de deshabilitación VU*/
            String texto = context.getResources().getString(R.string.txt_temp_disable_notification_text) + ": " + reactivateTime();
            // The notice is ongoing, so it cannot be swiped away, and its only action reopens
            // MainActivity with MSG_REENABLE_VU set. The text ends with the time from
            // reactivateTime.
            NotificationCompat.Builder bReenable = new NotificationCompat.Builder(context)
                    .setTicker(context.getString(R.string.app_name))
                    .setContentTitle(context.getString(R.string.txt_temp_disable_notification_title))
                    .setContentText(texto)
                    .setSmallIcon(R.drawable.grafic_white)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_created))
                    .setProgress(0, 0, false)
                    .setOngoing(true)
                    .addAction(R.drawable.small_icon_check, context.getString(R.string.txt_temp_disable_notification_button), piReenable)
                    ;
            mNotifyMgr.notify(Constants.VU_DISABLED_NOTIFICATION, bReenable.build());  //Muestro la notificación
            // The flag is committed only after notify returns. A reader of
            // lockManagerIsTemporaryDisabled therefore sees true once the notice has been posted.
            preferences.edit().putBoolean(context.getString(R.string.KEY_LOCK_MANAGER_TEMPORARILY_DISABLED), true).commit();
        }else{  /*Cancela la notificación y la desactivación*/
            // Cancelling an id that is not showing has no effect, so calling with false twice
            // leaves the same state: no notice and the flag false.
            mNotifyMgr.cancel(Constants.VU_DISABLED_NOTIFICATION);  //Cancelo la notificación si se ha granado
            preferences.edit().putBoolean(context.getString(R.string.KEY_LOCK_MANAGER_TEMPORARILY_DISABLED), false).commit();
        }
    }

    private String reactivateTime(){
        // Computes the current time plus temporarilyDisableTime minutes and formats it with
        // date_format. With 90 minutes at 14:00, it shows 15:30 in that format.
        Calendar calendar = Calendar.getInstance();
        java.util.Date now = new java.util.Date();
        calendar.setTime(now);
        calendar.add(Calendar.MINUTE, temporarilyDisableTime());
        Date newTime = calendar.getTime();
        return DateFormat.format(context.getString(R.string.date_format), newTime).toString();
    }

    /*La aplicación ha sido valorada*/
    public Boolean appHasBeenRated(){
        return preferences.getBoolean(context.getString(R.string.KEY_APP_RATED), false);
    }

    public void setAppHasBeenRated(Boolean rated){
        preferences.edit().putBoolean(context.getString(R.string.KEY_APP_RATED), rated).commit();
    }

    /*La voz ha sido actualizada automáticamente*/
    public Boolean voiceprintHasBeenUpdated(){
        return preferences.getBoolean(context.getString(R.string.KEY_VOICEPRINT_IS_UPDATED), false);
    }

    public void setVoiceprintHasBeenUpdated(Boolean updated){
        preferences.edit().putBoolean(context.getString(R.string.KEY_VOICEPRINT_IS_UPDATED), updated).commit();
        // Resets both unlock counters whatever value is passed, so counting for the rating prompts
        // starts again from zero.
        setNUnlocksAfterUpdate(0);
        setNUnlocks(0);
    }

    /*Número de unlocks acumulados*/
    public int nUnlocks(){
        return preferences.getInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS), 0);
    }

    public void setNUnlocks(int n){
        preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS), n).commit();
    }

    public void addNUnlocks(){
        int n = nUnlocks();
        n++;
        preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS), n).commit();
        // Prompts on every multiple of Constants.NSuccessfullUnlocksToRateApp while the app is
        // unrated. If that constant were 10, the prompt would fire at unlocks 10, 20 and 30.
        if ((n >= Constants.NSuccessfullUnlocksToRateApp)&&(n%Constants.NSuccessfullUnlocksToRateApp == 0)&&(!appHasBeenRated())){ //Habrá que preguntar por el rating
            AskForRating();
        }
        // The after-update counter only advances while voiceprintHasBeenUpdated is true, and it
        // shares the reset done in setVoiceprintHasBeenUpdated.
        if (voiceprintHasBeenUpdated()){
            addNUnlocksAfterUpdate();
        }
    }

    /*Número de unlocks después de un update automático*/
    public int nUnlocksAfterUpdate(){
        return  preferences.getInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS_AFTER_AUTO_IMPROVEMENT), 0);
    }

    public void setNUnlocksAfterUpdate(int n){
        preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS_AFTER_AUTO_IMPROVEMENT), n).commit();
    }

    public void addNUnlocksAfterUpdate(){
        int n = nUnlocksAfterUpdate();
        n++;
        preferences.edit().putInt(context.getString(R.string.KEY_N_SUCCESSFULL_UNLOCKS_AFTER_AUTO_IMPROVEMENT), n).commit();
        // Only the first unlock after the reset prompts. Later unlocks keep counting but do not
        // prompt again until setVoiceprintHasBeenUpdated resets n.
        if ((n == 1)&&(!appHasBeenRated())){ //El primer desbloqueo después de una actualización
            AskForRating();
        }
    }

    /**
     * Extra names set to true on the MainActivity intents built by AskForRating and by
     * setLockManagerTemporarilyDisabled.
     */
    public static final String MSG_RATE_APP = "MSG_RATE_VOICEUNLOCK";
    public static final String MSG_REENABLE_VU = "MSG_REENABLE_VOICEUNLOCK";

    /**
     * Does not check appHasBeenRated itself. Its two callers, addNUnlocks and
     * addNUnlocksAfterUpdate, apply that check before calling.
     */
    public void AskForRating() {
        NotificationManager mNotifyMgr = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent VUintent = new Intent(context, MainActivity.class).putExtra(MSG_RATE_APP, true);
        // Uses id Constants.VU_RATE_NOTIFICATION_ID, kept apart from
        // Constants.VU_DISABLED_NOTIFICATION so the rating prompt and the re-enable notice do not
        // replace each other. Not ongoing, so it can be dismissed. A tap opens MainActivity with
        // MSG_RATE_APP set.
        PendingIntent VUpendingIntent = PendingIntent.getActivity(context, Constants.VU_RATE_NOTIFICATION_ID, VUintent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.app_name))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.txt_rating_title))
                        .setSmallIcon(R.drawable.grafic_white)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_created))
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setContentIntent(VUpendingIntent)
                ;
        mNotifyMgr.notify(Constants.VU_RATE_NOTIFICATION_ID, mBuilder.build());
    }

    public static Intent rateIntentForUrl(Context c, String url, String n) {
        // Builds "U?id=Pn" from url U, package name P and suffix n, with n appended directly after
        // the package name and no separator.
        Intent finalintent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s%s", url, c.getPackageName(), n)));
        // NO_HISTORY keeps the opened page off the back stack. MULTIPLE_TASK, combined with
        // NEW_DOCUMENT from API 21 or its older name CLEAR_WHEN_TASK_RESET before that, opens the
        // page in a separate task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            flags |=  Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |=  Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        finalintent.addFlags(flags);

        return finalintent;
    }


    public Boolean oneStepUnlock(){
        // Only read in this class, with false when the key is absent.
        return preferences.getBoolean(context.getString(R.string.KEY_ONE_STEP_UNLOCK), false);
    }

    /*Lista de ficheros de calibracion de voz*/
    public String voiceprintCalibrationFile(){
        return preferences.getString(context.getString(R.string.KEY_VOICEPRINT_CALIBRATION_FILE_STRING), null);
    }

    public void setVoiceprintCalibrationFile(String lista){
        preferences.edit().putString(context.getString(R.string.KEY_VOICEPRINT_CALIBRATION_FILE_STRING), lista).commit();
    }


    /*listeners*/
    public void registerPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        // SharedPreferences holds listeners by weak reference, so the caller must keep its own
        // reference for the callbacks to keep arriving. Pair each registration with
        // unregisterPreferenceChangeListener.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /*Borrado de los ficheros de autoaprendizaje*/
    public boolean deleteAutoImprovementFiles(){
        return preferences.getBoolean(context.getString(R.string.FLAG_DELETE_AUTO_IMPROVEMENT_FILES), false);
    }

    public void setDeleteAutoImprovementFiles(boolean borrar){
        preferences.edit().putBoolean(context.getString(R.string.FLAG_DELETE_AUTO_IMPROVEMENT_FILES), borrar).commit();
    }

    /*ULTRA short*/
    public boolean ultraShortEnabled (){
        return preferences.getBoolean(context.getString(R.string.KEY_ULTRA_SHORT_ENABLED), false);
    }

    public void setUltraShortEnabled (boolean enabled){
        // Follows the same two-key pattern as setLockManagerIsUserEnabled: both keys receive the
        // same value in separate commits.
        preferences.edit().putBoolean(context.getString(R.string.KEY_ULTRA_SHORT_ENABLED), enabled).commit();
        preferences.edit().putBoolean(context.getString(R.string.KEY_ULTRA_SHORT_PREFERENCE), enabled).commit();
    }

    /*Setting theme*/
    public void setCurrentTheme(int valor) {
        preferences.edit().putInt(context.getString(R.string.KEY_THEME_SELECTION), 0).commit();
    }

    public int currentThemeIndex() {
        // Resets any stored nonzero index to 0 and returns 0 in every case.
        // currentThemeBackgroundIsCustomizable therefore always looks up entry 0.
        int themeIndex = preferences.getInt(context.getString(R.string.KEY_THEME_SELECTION), 0);
        if(themeIndex != 0){
            setCurrentTheme(0);
        }
        return 0;
    }


    /**
     * These three style ids are fixed and do not depend on currentThemeIndex.
     */
    public int currentTheme() {
        return R.style.OriginalTheme_0;
    }

    public int currentSettingsTheme() {
        return R.style.OriginalTheme_0_PreferenceScreen;
    }

    public int currentDialogTheme() {
        return R.style.OriginalTheme_0_PreferenceDialog;
    }

    /*Background customizable*/
    public void setBackgroundImage(String path_fichero){
        Util.log("SetBackgroundImage:" + path_fichero);
        preferences.edit().putString(context.getString(R.string.KEY_BACKGROUND_IMAGE_PATH), path_fichero).commit();
    }

    public String backgroundImage(){
        return preferences.getString(context.getString(R.string.KEY_BACKGROUND_IMAGE_PATH), null);
    }

    public boolean currentThemeBackgroundIsCustomizable(){
        return themeBackgroundIsCustomizable(currentThemeIndex());
    }

    public boolean themeBackgroundIsCustomizable(int theme){
        // Indexes a resource int array by theme, where an entry of 1 means yes. An index past the
        // end of the array throws ArrayIndexOutOfBoundsException, in this method and in the next
        // two.
        int[] values = context.getResources().getIntArray(R.array.custom_theme_background);
        return values[theme] == 1;
    }

    public boolean themeNeedsHighContrastLogo(int theme){
        int[] values = context.getResources().getIntArray(R.array.theme_high_contrast_logo);
        return values[theme] == 1;
    }

    public boolean themeApplyBackgroundToDialog(int theme){
        int[] values = context.getResources().getIntArray(R.array.theme_apply_background_to_dialog);
        return values[theme] == 1;
    }

    public void setThemeBackgroundToView(View v){
        if (v != null){ //Si existe la vista sobre la que tenemos que aplicarlo
            // A null path uses the theme's lock_background attribute. An existing file is loaded
            // with Drawable.createFromPath and set through Util.setViewDrawable. A path whose file
            // is gone falls back to the same default, and a null view does nothing.
            String path = preferences.getString(context.getString(R.string.KEY_BACKGROUND_IMAGE_PATH), null);
            if(path == null){ //Fondo por defecto
                Util.log("Set default background");
                int resourceId;
                TypedValue typedValue = new TypedValue();
                // resolveAttribute with resolveRefs true follows references, so resourceId holds
                // the drawable resource from this context's theme.
                context.getTheme().resolveAttribute(R.attr.lock_background, typedValue, true);
                resourceId = typedValue.resourceId;
                v.setBackgroundResource(resourceId);
            }else{ //Fondo de personalización
                File file = new File(path);
                if(file.exists()){
                    Util.log("Imagen encontrada, la establezco de fondo");
                    Drawable d = Drawable.createFromPath(path);
                    Util.log("Set custom background:" + path);
                    Util.setViewDrawable(v, d);
                } else { //El archivo no existe: fondo por defecto
                    Util.log("File not found: Set default background");
                    int resourceId;
                    TypedValue typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(R.attr.lock_background, typedValue, true);
                    resourceId = typedValue.resourceId;
                    v.setBackgroundResource(resourceId);
                }
            }
        }
    }

    public int currentBackgroundColor() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.background_color, typedValue, true);
        // data holds the color itself when the attribute resolves to a color value, which is
        // returned as an ARGB int.
        @ColorInt int color = typedValue.data;
        return color;
    }

}
