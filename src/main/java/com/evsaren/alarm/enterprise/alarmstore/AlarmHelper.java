/*
 * Keeps the app's alarm, voice, illustration and timer state in one process-wide instance and
 * exposes all of it through static methods. initialize reads a bundled JSON master resource into
 * voice, illustration, tap-voice, link and product tables. It then loads alarms from the default
 * SharedPreferences key "UserData", seeding three 08:00 alarms when nothing is stored, and saves
 * them back. Editing screens pick an alarm with selectAlarm, change it through setters that work
 * on getCurrentAlarm and raise the modified flag, and then call saveAlarms, which serializes every
 * alarm and has registerAlarms arm one AlarmManager broadcast for the nearest enabled alarm on a
 * background thread. Ringing code sets ringingAlarmIndex before it uses getRingingAlarm, the
 * snooze counters or voice picking, and voice clips are decrypted from raw resources into a
 * private file and played through one shared MediaPlayer.
 */
package com.evsaren.alarm.enterprise.alarmstore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.evsaren.alarm.enterprise.R;
import com.evsaren.alarm.enterprise.receiver.AlarmReceiver;
import com.evsaren.alarm.enterprise.receiver.TimerReceiver;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmHelper {

    public static int sampleRate = 44100;
    public static String randomMarker = "<RAMDOM>";

    /**
     * Created eagerly when the class loads, and the private constructor prevents a second
     * instance, so every static method below reads and writes these same fields for the life of
     * the process.
     */
    private static AlarmHelper instance = new AlarmHelper();

    public static Integer defaultLimit = 500;
    private static Integer threshold = 6;

    /**
     * These four lists are filled by loadMasterData only when the matching master array holds
     * exactly four integers; otherwise they stay null, and getClockMarkup and getTimerMarkup then
     * return null.
     */
    private List<Integer> clockMarkup;
    private List<Integer> timerMarkup;
    private List<Integer> timerStartButton;
    private List<Integer> timerCancelButton;

    /**
     * Set by startTimer and read by cancelTimer, so cancelTimer needs startTimer to have run
     * earlier in the same process.
     */
    private PendingIntent timerIntent;

    /**
     * Replaced by each playEncryptedVoice call on its worker thread; stopSound reaches the current
     * player through this field.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Only compared with 60 in getSnoozeLabel: with 60 the normal snooze format is used, and any
     * other value selects the debug format.
     */
    private Integer snoozeMode = 60;

    /**
     * Position in alarms of the alarm being edited; getCurrentAlarm reads it, selectAlarm,
     * findAlarmById and updateAlarm set it, and removeAlarm can reset it to 0.
     */
    private Integer selectedIndex = 0;

    private Integer snoozeMinutes = 0;

    /**
     * Position in getSnoozeOptions (0 means the no-snooze entry), kept in step with the current
     * alarm's snoozeDuration by selectAlarm and setSnoozeOption.
     */
    private Integer snoozeOptionIndex = 0;

    /**
     * Index into alarms of the alarm that rang, -1 until one rings; getRingingAlarm reads it.
     */
    private Integer ringingAlarmIndex = -1;

    /**
     * Raised by each setter that edits the current alarm. saveAlarms reads it to decide whether to
     * re-enable that alarm and clear all snooze counters, and then lowers it.
     */
    private Boolean modified = false;

    private Boolean customVolume = false;

    private Boolean voiceEnabled = true;

    private Boolean ringStopped = false;

    /**
     * Written by registerAlarms. When no alarm is enabled it holds now plus eight days, so
     * getNextAlarmText reads it only after hasEnabledAlarm is true.
     */
    private Calendar nextAlarmTime = Calendar.getInstance();

    /**
     * List positions double as alarm identities: registerAlarms sends the position as
     * "alarm_index" and ringingAlarmIndex is a position, so inserting or removing alarms after
     * scheduling changes which alarm an index refers to.
     */
    private List<AlarmSchedule> alarms = new ArrayList<>();
    /**
     * illusts and illustIds come from the same master array, so position i in both describes the
     * same illustration; indexOfIllust and pickIllustId rely on that pairing.
     */
    private List<BackgroundConfig> illusts = new ArrayList<>();
    private List<String> illustIds = new ArrayList<>();
    private List<String> monthIllustIds = new ArrayList<>();
    private List<String> clockIllustIds = new ArrayList<>();
    /**
     * First element of the master "alarm_illusts_volume" array; in all-random mode pickIllustId
     * draws only from the first this-many entries of illustIds.
     */
    private int alarmIllustVolume = 0;

    /**
     * Keyed by voice id in master order. enabledVoiceIds is the playable subset in that same
     * order, and UI voice indexes refer to positions in enabledVoiceIds, not in this map.
     */
    private LinkedHashMap<String, VoiceClip> voices = new LinkedHashMap<>();
    private List<String> voiceKeys = new ArrayList<>();
    private List<String> enabledVoiceIds = new ArrayList<>();

    /**
     * Tap voice ids from the master "tap_voices" section: a flat list for the clock, lists keyed
     * by month number for the calendar, and lists keyed by "MM/dd" dates for specific days.
     */
    private List<String> tapClockVoices = new ArrayList<>();
    private HashMap<String, List<String>> tapCalendarVoices = new HashMap<>();
    private HashMap<String, List<String>> tapDateVoices = new HashMap<>();
    private List<String> tapVoiceNames = new ArrayList<>();

    /**
     * Products keyed by productId; productVoices maps the same ids to the voice clips whose
     * contentId appears in that product's contents.
     */
    private LinkedHashMap<String, ProductInfo> products = new LinkedHashMap<>();

    private LinkedHashMap<String, List<VoiceClip>> productVoices = new LinkedHashMap<>();

    /**
     * Countdown length in milliseconds, added to the current time by startTimer.
     */
    private long timerDuration = 0l;

    /**
     * selectedIllust indexes illusts and selectedVoice indexes enabledVoiceIds; startTimer sends
     * both indexes as intent extras.
     */
    private int selectedIllust = 0;
    private int selectedVoice = 0;

    private List<String> linkUrls = new ArrayList<>();
    private List<String> linkIcons = new ArrayList<>();

    /**
     * Set only by initialize once both loads and the first save have run, so later initialize
     * calls return at once.
     */
    private Boolean loaded = false;


    // Don't create me
    private AlarmHelper() {
    }

    /**
     * Used to parse "08:00" for the default alarms; parsing a time alone gives a Date on the first
     * day of 1970 in the default time zone, at that hour.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");

    public static int getRingingAlarmIndex() {
        AlarmHelper instance = getInstance();
        return instance.ringingAlarmIndex;
    }

    /**
     * Scans the enabled alarms for the earliest next trigger time and schedules one broadcast to
     * AlarmReceiver. Every call uses request code 0 and an equal intent, so FLAG_UPDATE_CURRENT
     * replaces the single pending broadcast instead of adding another, and at most one alarm is
     * pending for this receiver.
     */
    private void registerAlarms(Context context) {

        Log.d("AppManager", "registerAlarms: ");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);

        Calendar nearestAlarm = null;
        int nearestIndex = -1;

        // The search starts at now plus eight days, so an alarm whose next trigger is eight or
        // more days away is never chosen.
        nearestAlarm = Calendar.getInstance();
        nearestAlarm.add(Calendar.DATE, 8);
        for (int n = 0; n < alarms.size(); n++) {
            AlarmSchedule check = alarms.get(n);
            if (check.enabled) {
                Calendar checkTime = check.nextTriggerTime();
                // Calendar.compareTo returns 1 when nearestAlarm is later than checkTime, so only
                // a strictly earlier alarm wins; on a tie the alarm with the lower index stays
                // chosen.
                if (nearestAlarm.compareTo(checkTime) == 1) {
                    nearestAlarm = checkTime;
                    nearestIndex = n;
                }
            }
        }

        // Stored even when nothing was found, which leaves the eight-day placeholder in
        // nextAlarmTime.
        getInstance().nextAlarmTime = nearestAlarm;

        Log.d("AppManager", " nearestDate: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", nearestAlarm));

        if (nearestIndex != -1) {

            AlarmSchedule alarm = AlarmHelper.getAlarm(nearestIndex);
            Calendar nextTime = alarm.nextTriggerTime();

            // The receiver identifies the alarm by its position in alarms, not by scheduleId.
            intent.putExtra("alarm_index", nearestIndex);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // From API 19, set may deliver late to batch wakeups, so setExact is used there to
            // ring on time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), pendingIntent);
            }
        } else {
            // With no enabled alarm, the same pending intent is re-armed at Long.MAX_VALUE, which
            // replaces any earlier schedule with one that in practice never fires.
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, pendingIntent2);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, pendingIntent2);
            }
        }
    }

    /**
     * Picks a voice id through pickVoiceId for the ringing alarm and returns that clip's length;
     * ringingAlarmIndex must already point at a valid alarm.
     */
    public static int getAlarmVoiceLength() {

        String voiceId = pickVoiceId(getRingingAlarm());
        VoiceClip voiceInfo = getInstance().voices.get(voiceId);

        return voiceInfo.length;
    }

    /**
     * Rebuilds the playable voice list in master order: a voice is included when its contentId is
     * empty or PurchaseManager reports that content as purchased.
     */
    public static void refreshEnabledVoices() {
        getInstance().enabledVoiceIds = new ArrayList<>();
        for (Map.Entry<String, VoiceClip> entry : getInstance().voices.entrySet()) {
            if (entry.getValue().contentId.length() == 0 || PurchaseManager.isContentPurchased(entry.getValue().contentId)) {
                getInstance().enabledVoiceIds.add(entry.getKey());
            }
        }
    }

    public static LinkedHashMap<String, ProductInfo> getProducts() {
        return getInstance().products;
    }

    /**
     * For each product, concatenates the clips of every content id in product.contents, in
     * contents order and then in master order within each id; a content id listed twice
     * contributes its clips twice.
     */
    public static void refreshProductVoices() {
        getInstance().productVoices = new LinkedHashMap<>();
        for (ProductInfo product :
                getInstance().products.values()) {

            List<VoiceClip> childVoices = new ArrayList<>();
            for (String vid :
                    product.contents) {
                List<VoiceClip> subVoices = getVoicesInProduct(vid);
                childVoices.addAll(subVoices);
            }

            getInstance().productVoices.put(product.productId, childVoices);
        }
    }

    /**
     * Clears the snooze counters on every alarm; saveAlarms calls this when the current alarm was
     * edited.
     */
    public static void resetAlarmStates() {
        for (AlarmSchedule alarm : getInstance().alarms) {
            alarm.repeatCount = 0;
            alarm.repeatInterval = 0;
        }
    }

    public static long getTimerDuration() {
        return getInstance().timerDuration;
    }

    public static int getSelectedIllust() {
        return getInstance().selectedIllust;
    }

    public static int getSelectedVoice() {
        return getInstance().selectedVoice;
    }

    public static int getSelectedVoiceLength() {
        // selectedVoice is a position in enabledVoiceIds, so it is turned into a voice id before
        // the clip lookup.
        String targetId = getInstance().enabledVoiceIds.get(getInstance().selectedVoice);
        VoiceClip voiceConfig = getInstance().voices.get(targetId);

        return voiceConfig.length;
    }

    /**
     * Stops and releases the shared player only while it is playing; any exception from the player
     * is printed and not passed on.
     */
    public static void stopSound() {

        try {
            if (getInstance().mediaPlayer != null && getInstance().mediaPlayer.isPlaying()) {
                getInstance().mediaPlayer.stop();
                getInstance().mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<String> getLinkUrls() {
        return getInstance().linkUrls;
    }

    public static List<String> getLinkIcons() {
        return getInstance().linkIcons;
    }

    private static Boolean hasSnoozedAlarm() {

        for (AlarmSchedule alarm : getInstance().alarms) {
            if (alarm.repeatCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * getIdentifier looks the raw resource up by the clip's path name and returns 0 when no
     * resource has that name.
     */
    public static int getVoiceResourceId(Context context, VoiceClip voice) {

        String resId = voice.path;
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "raw", packageName);
    }

    /**
     * Maps a month to an illustration id through monthIllustIds, then to its position in illusts,
     * and resolves the path with an "_m" suffix, so a path "x" becomes the drawable "x_m".
     */
    public static int getMonthIllustResourceId(Context context, Integer month) {

        String monthIllustId = getInstance().monthIllustIds.get(month);
        int index = getInstance().illustIds.indexOf(monthIllustId);
        BackgroundConfig illust = getInstance().illusts.get(index);

        String resId = illust.path + "_m";
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "drawable", packageName);
    }

    public static AlarmSchedule getAlarm(int index) {
        return getInstance().alarms.get(index);
    }

    /**
     * Linear search by scheduleId. A negative id returns null at once, and a match also becomes
     * the selected alarm as a side effect.
     */
    public static AlarmSchedule findAlarmById(long scheduleId) {

        if (scheduleId < 0) {
            return null;
        }
        for (int n = 0; n < getInstance().alarms.size(); n++) {
            if (getInstance().alarms.get(n).scheduleId == scheduleId) {
                getInstance().selectedIndex = n;
                return getInstance().alarms.get(n);
            }
        }

        return null;
    }

    public static AlarmHelper getInstance() {
        return instance;
    }

    public static Integer indexOfVoiceId(String id) {
        return getInstance().enabledVoiceIds.indexOf(id);
    }

    /**
     * index is a position in getSnoozeOptions; for example, index 2 is 10 minutes and gives the
     * snooze format with 10, while index 0 is 0 minutes and gives the no-snooze string.
     */
    public static String getSnoozeLabel(int index, Context context) {
        Integer minutes = getSnoozeOptions().get(index);
        if (minutes == 0) {
            return context.getString(R.string.no_snooze);
        }

        if (getInstance().snoozeMode == 60) {
            return String.format(context.getString(R.string.snooze_fmt), minutes);
        } else {
            return String.format(context.getString(R.string.debug_snooze_fmt), minutes);
        }
    }

    public static String formatAlarmTime(Integer targetIndex) {
        return (String) DateFormat.format("kk:mm", getInstance().alarms.get(targetIndex).time);
    }

    /**
     * weekSelection runs Sunday to Saturday, matching getWeekdayNames. Seven days give the
     * everyday text, two to six are joined with the separator string, one gives that day's full
     * name, and none gives the no-day text, all inside the bracket strings.
     */
    public static String formatAlarmWeekdays(Integer targetIndex, Context context) {
        List<String> daySelect = new ArrayList<>();
        List<String> weeks = getWeekdayNames();
        AlarmSchedule target = getAlarm(targetIndex);
        for (int n = 0; n < target.weekSelection.size(); n++) {
            if (target.weekSelection.get(n)) {
                daySelect.add(weeks.get(n));
            }
        }
        // Only in Japanese, a weekend-only selection [true, false, false, false, false, false,
        // true] is reversed, so the collected days Sunday then Saturday are shown as Saturday then
        // Sunday.
        if (weeks.get(0).equals("日")) {
            if (target.weekSelection.equals(Arrays.asList(new Boolean[]{true, false, false, false, false, false, true}))) {
                Collections.reverse(daySelect);
            }
        }

        String label = context.getString(R.string.week_bracket_open);
        if (daySelect.size() == 7) {
            label += context.getString(R.string.week_everyday);
        } else if (1 < daySelect.size()) {
            for (int i = 0; i < daySelect.size(); i++) {
                label += daySelect.get(i);
                label += ((i == daySelect.size() - 1) ? "" : context.getString(R.string.week_separator));
            }
        } else if (daySelect.size() == 1) {
            // Short and full day names share positions, so the short name's index picks the
            // matching full name.
            int index = weeks.indexOf(daySelect.get(0));
            label += getWeekdayFullNames().get(index);
        } else {
            label += context.getString(R.string.week_none);
        }
        label += context.getString(R.string.week_bracket_close);

        return label;
    }

    /**
     * Japanese locales get year then month, for example "2020年3月", and other locales get a short
     * month name, a comma and the year.
     */
    public static String formatMonthYear(Calendar calendar) {
        String formatString = "MMM, yyyy";
        if (Locale.getDefault().getLanguage().equals("ja")) {
            formatString = "yyyy年M月";
        }

        return (String) DateFormat.format(formatString, calendar);
    }

    public static List<VoiceClip> getProductVoices(ProductInfo product) {
        return getInstance().productVoices.get(product.productId);
    }

    /**
     * Sets minutes and seconds on a calendar placed at the epoch in UTC, so 5 min 30 s gives
     * 330000 ms and 75 minutes roll over into an hour.
     */
    public static void setTimerDurationMinSec(int minute, int second) {
        Calendar baseCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        baseCal.setTimeInMillis(0L);
        baseCal.set(Calendar.MINUTE, minute);
        baseCal.set(Calendar.SECOND, second);

        AlarmHelper instance = getInstance();
        instance.timerDuration = baseCal.getTimeInMillis();
    }

    /**
     * Runs on a new thread: it decrypts the whole raw resource with AES/CBC/PKCS5Padding, writes
     * the plain audio to "temp.m4a" in the app's private files directory (overwriting the previous
     * clip), and plays that file through a new shared MediaPlayer on the given stream. A positive
     * duration, in seconds, cuts playback short. Any exception is only logged, so the completion
     * listener is not called when decryption or playback setup fails.
     */
    private static void playEncryptedVoice(int rawId, int duration, int mediaSource, final MediaPlayer.OnCompletionListener completion, final Activity activity) {

        final Context context = activity;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE,
                            buildAesKey("AES_KEY_HEX_PLACEHOLDER"),
                            buildIv("AES_IV_HEX_PLACEHOLDER"));

                    // The whole encrypted resource is read into memory because doFinal below
                    // decrypts it in one pass.
                    InputStream inputStream = activity.getResources().openRawResource(rawId);

                    FileOutputStream fos = activity.openFileOutput("temp.m4a", Context.MODE_PRIVATE);

                    byte[] inputBytes = new byte[inputStream.available()];
                    inputStream.read(inputBytes);
                    inputStream.close();

                    // doFinal also checks and strips the PKCS5 padding; a wrong key or IV or
                    // damaged data throws here and ends in the log-only catch below.
                    byte[] decryptedBytes = cipher.doFinal(inputBytes);
                    fos.write(decryptedBytes);
                    fos.close();

                    // The same path that openFileOutput wrote to, since that call places files in
                    // getFilesDir.
                    File file = new File(context.getFilesDir().getPath() + "/" + "temp.m4a");
                    FileInputStream fis = new FileInputStream(file);
                    FileDescriptor fd = fis.getFD();

                    getInstance().mediaPlayer = new MediaPlayer();
                    getInstance().mediaPlayer.setOnCompletionListener(completion);
                    // The stream type has to be set before prepare for it to take effect, which is
                    // why it comes before setDataSource and prepare.
                    getInstance().mediaPlayer.setAudioStreamType(mediaSource);

                    getInstance().mediaPlayer.setDataSource(fd);
                    fis.close(); // the player keeps its own copy of the descriptor

                    // prepare blocks until the file is ready; that is acceptable because this runs
                    // on the worker thread, not the UI thread.
                    getInstance().mediaPlayer.prepare();
                    getInstance().mediaPlayer.start();

                    // Duration is in seconds, for example 5 makes the helper thread sleep 5000 ms;
                    // -1 or 0 lets the clip play to its natural end, where the listener set above
                    // fires.
                    if (duration > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep((duration) * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                stopSound();
                                // The completion callback is posted to the UI thread so listeners
                                // can touch views, and it receives the shared player after
                                // stopSound has run.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        completion.onCompletion(getInstance().mediaPlayer);
                                    }
                                });
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.e("AppManager", e.toString());
                }
            }
        }).start();
    }

    /**
     * Music stream with a cut-off after duration seconds.
     */
    public static void playVoiceWithDuration(int rawId, int duration, MediaPlayer.OnCompletionListener completion, Activity activity) {
        playEncryptedVoice(rawId, duration, AudioManager.STREAM_MUSIC, completion, activity);
    }

    /**
     * Music stream played to its end, since -1 disables the cut-off.
     */
    public static void playVoice(int rawId, MediaPlayer.OnCompletionListener completion, Activity activity) {
        playEncryptedVoice(rawId, -1, AudioManager.STREAM_MUSIC, completion, activity);
    }

    /**
     * index is a weekday position with 0 for Sunday and 6 for Saturday.
     */
    public static void setWeekdayEnabled(int index, Boolean value) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().weekSelection.set(index, value);
    }

    /**
     * Runs once per process: master tables first, then alarms, then a save, which also persists
     * the seeded defaults on first launch and schedules the nearest alarm.
     */
    public static void initialize(Context context) {

        if (getInstance().loaded) {
            return;
        }

        loadMasterData(context);

        loadAlarms(context);

        saveAlarms(context);
        getInstance().loaded = true;
    }

    public static void setRingStopped(Boolean stopped) {
        getInstance().ringStopped = stopped;
    }

    public static void scheduleAlarms(Context context) {
        getInstance().registerAlarms(context);
    }

    public static void setVoiceEnabled(Boolean status) {
        AlarmHelper instance = getInstance();
        instance.voiceEnabled = status;
    }

    /**
     * Lowers modified, so a plain on/off toggle does not make the next saveAlarms re-enable the
     * selected alarm or clear snooze counters.
     */
    public static void setAlarmEnabled(Boolean target, Integer alarmIndex) {
        Log.d("AppManager", "setEnable: " + target + ", " + alarmIndex);

        AlarmHelper instance = getInstance();
        instance.modified = false;
        getAlarm(alarmIndex).enabled = target;
    }

    public static void setAlarmVolume(Float selectedVolume) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().volume = selectedVolume;
    }

    public static void setAlarmTime(Date newTime) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().time = newTime;
    }

    public static boolean isRandomVoice(AlarmSchedule alarm) {
        return alarm.isAllRandomVoice;
    }

    /**
     * Chooses a calendar tap voice in three tiers. When month is the current month and today has
     * date voices, a coin flip may pick one of them. If none was picked or it is not purchased,
     * the month's list is tried; the last resort is any enabled voice. For example, for month 3 on
     * 03/14 with a "03/14" entry, half the calls try a date voice first.
     */
    public static int getCalendarVoiceResourceId(Context context, Integer month) {
        VoiceClip entry = null;

        Random rand = new Random();

        Calendar nowCal = Calendar.getInstance();
        String nowCalendar = (String) DateFormat.format("MM/dd", nowCal);

        int selectedOption = rand.nextInt(2);

        // month is expected as 1 to 12, since it is compared with Calendar.MONTH plus one.
        boolean isCurrentMonth = month == nowCal.get(Calendar.MONTH) + 1;
        boolean hasTapDateVoice = getInstance().tapDateVoices.containsKey(nowCalendar);
        if (isCurrentMonth && hasTapDateVoice && selectedOption == 0) {
            List<String> dateVoices = getInstance().tapDateVoices.get(nowCalendar);
            String targetId = dateVoices.get(rand.nextInt(dateVoices.size()));
            entry = getInstance().voices.get(targetId);
        }

        if (entry == null || !PurchaseManager.isContentPurchased(entry.contentId)) {
            String monthString = String.valueOf(month);
            if (getInstance().tapCalendarVoices.containsKey(monthString)) {
                List<String> tapCalendarVoices = getInstance().tapCalendarVoices.get(monthString);
                int optionSize = tapCalendarVoices.size();
                if (optionSize > 0) {
                    int retries = 0;
                    do {
                        String targetId = tapCalendarVoices.get(rand.nextInt(optionSize));
                        entry = getInstance().voices.get(targetId);
                    } while (!PurchaseManager.isContentPurchased(entry.contentId) && ++retries < optionSize * 100);

                    // If no draw was purchased, the list's first entry is taken; when that is
                    // unpurchased as well, the final tier below replaces it.
                    if (!PurchaseManager.isContentPurchased(entry.contentId)) {
                        String targetId = tapCalendarVoices.get(0);
                        entry = getInstance().voices.get(targetId);
                    }
                }
            }
        }

        // enabledVoiceIds must not be empty, because Random.nextInt(0) throws
        // IllegalArgumentException.
        if (entry == null || !PurchaseManager.isContentPurchased(entry.contentId)) {
            int optionSize = getInstance().enabledVoiceIds.size();
            String targetId = getInstance().enabledVoiceIds.get(rand.nextInt(optionSize));
            entry = getInstance().voices.get(targetId);
        }

        Log.d("AppManager", "calendarVoiceResourceId: " + (selectedOption == 0) + ", " + nowCalendar + ", " + entry.path);

        String resId = entry.path;
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "raw", packageName);
    }

    public static Boolean isAlarmEnabled(Integer alarmIndex) {
        return getAlarm(alarmIndex).enabled;
    }

    /**
     * inputIllust is a position in illusts; the path is used as the drawable name with no suffix,
     * giving the full-size image.
     */
    public static Integer getIllustResourceId(Integer inputIllust, Context context) {

        String illustId = getInstance().illusts.get(inputIllust).path;

        String resId = illustId;
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "drawable", packageName);
    }

    public static Integer indexOfIllust(String illustId) {
        return getInstance().illustIds.indexOf(illustId);
    }

    /**
     * Same lookup as getIllustResourceId but with the "_s" suffix, so a path "x" becomes the
     * drawable "x_s".
     */
    public static Integer getIllustSmallResourceId(Integer inputIllust, Context context) {
        String illustId = getInstance().illusts.get(inputIllust).path;

        String resId = illustId + "_s";
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "drawable", packageName);
    }

    /**
     * Reads a raw resource and decodes it as UTF-8; it returns null when an IOException occurs or
     * no bytes were read, and loadMasterData depends on this result.
     */
    private String readRawText(int resId, Context context) {

        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            byte[] inputBytes = new byte[inputStream.available()];

            int length = inputStream.read(inputBytes);
            inputStream.close();
            if (length != 0) {
                return new String(inputBytes, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new fixed-size list each call; countUpSnoozeWithSelection copies it before removing an
     * entry, because Arrays.asList cannot shrink.
     */
    public static List<Integer> getSnoozeOptions() {
        return Arrays.asList(0, 5, 10, 15, 20, 25, 30);
    }

    /**
     * Goes through setAlarmEnabled and so also lowers modified.
     */
    public static void setCurrentAlarmEnabled(Boolean value) {
        setAlarmEnabled(value, getInstance().selectedIndex);
    }

    /**
     * snoozeOptionIndex becomes the position of the stored snoozeDuration in getSnoozeOptions. A
     * duration outside that list gives -1, and getSnoozeLabelCurrent would then fail.
     */
    public static void selectAlarm(Integer alarmIndex) {
        getInstance().modified = false;
        getInstance().selectedIndex = alarmIndex;

        AlarmSchedule alarm = getCurrentAlarm();
        getInstance().snoozeOptionIndex = getSnoozeOptions().indexOf(alarm.snoozeDuration);
    }

    public static boolean isRandomIllust(AlarmSchedule alarm) {
        return alarm.isAllRandomIllust;
    }

    /**
     * One label per option, 0 included, so a label's position can be passed straight to
     * setSnoozeOption.
     */
    public static CharSequence[] getSnoozeLabels(Context context) {
        List<Integer> options = getSnoozeOptions();
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            labels.add(getSnoozeLabel(i, context));
        }


        return labels.toArray(new CharSequence[labels.size()]);
    }

    public static ProductInfo getProduct(String productId) {
        return getInstance().products.get(productId);
    }

    /**
     * In all-random mode, any enabled voice can be picked; otherwise one entry of the alarm's
     * voiceList is picked. Each call makes a new Random, so two calls for the same alarm can
     * return different ids, and an empty voiceList makes nextInt(0) throw.
     */
    public static String pickVoiceId(AlarmSchedule alarm) {
        String targetId;
        if (isRandomVoice(alarm)) {
            int selectedOption = new Random().nextInt(getInstance().enabledVoiceIds.size());
            targetId = getInstance().enabledVoiceIds.get(selectedOption);
        } else {
            int selected = 0;
            if (alarm.voiceList.size() == 1) {
                selected = 0;
                targetId = alarm.voiceList.get(selected);
            } else {
                selected = new Random().nextInt(alarm.voiceList.size());
                targetId = alarm.voiceList.get(selected);
            }
        }

        return targetId;
    }

    /**
     * Same pattern as pickVoiceId, but all-random mode draws only from the first alarmIllustVolume
     * illustration ids, and a value of 0 makes nextInt throw.
     */
    public static String pickIllustId(AlarmSchedule alarm) {
        String illustId;

        if (isRandomIllust(alarm)) {
            int selectedOption = new Random().nextInt(getInstance().alarmIllustVolume);
            illustId = getInstance().illustIds.get(selectedOption);
        } else {
            int selected = 0;
            if (alarm.illustList.size() == 1) {
                selected = 0;
                illustId = alarm.illustList.get(selected);
            } else {
                selected = new Random().nextInt(alarm.illustList.size());
                illustId = alarm.illustList.get(selected);
            }
        }

        return illustId;
    }

    /**
     * Sunday-first short day names, Japanese only when the default locale's language is "ja";
     * formatAlarmWeekdays and the color lists depend on this order.
     */
    public static List<String> getWeekdayNames() {
        String[] names = new String[]{"日", "月", "火", "水", "木", "金", "土"};
        if (!Locale.getDefault().getLanguage().equals("ja")) {
            names = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        }
        return Arrays.asList(names);
    }

    /**
     * The first three positions, which hold the seeded defaults on first launch, are never
     * removed, and an index past the end is ignored. The selection falls back to 0 when the
     * removed alarm was selected or the selection now points past the end: with five alarms,
     * selection 4 and index 3 removed, the size becomes 4 and the selection resets.
     */
    public static void removeAlarm(int index) {
        if (index < 3) {
            return;
        }
        if (getInstance().alarms.size() <= index) {
            return;
        }

        getInstance().alarms.remove(index);

        if (index == getInstance().selectedIndex || getInstance().selectedIndex >= getInstance().alarms.size()) {
            getInstance().modified = false;
            getInstance().selectedIndex = 0;
        }
    }


    /**
     * Japanese locales color Sunday red and Saturday blue with gray for the other days; other
     * locales get seven gray entries. API 23 and later use the getColor overload that takes a
     * theme.
     */
    public static List<Integer> getWeekdayColors(Context context) {
        List<Integer> colors = new ArrayList<>();
        if (Locale.getDefault().getLanguage().equals("ja")) {
            for (String name : getWeekdayNames()) {
                int resId = R.color.text_gray;
                if (name.equals("日")) {
                    resId = R.color.sunday_red;
                } else if (name.equals("土")) {
                    resId = R.color.saturday_blue;
                }
                // A null theme resolves the color without theme attributes.
                colors.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        context.getResources().getColor(resId, null) :
                        context.getResources().getColor(resId));
            }
        } else {
            for (int i = 0; i < 7; i++) {
                int resId = R.color.text_gray;
                colors.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        context.getResources().getColor(resId, null) :
                        context.getResources().getColor(resId));
            }
        }

        return colors;
    }

    public static void setAlarmVibration(Boolean vibration) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().vibration = vibration;
    }

    public static void setSnoozeMinutes(Integer minutes) {

        AlarmHelper instance = getInstance();
        instance.snoozeMinutes = minutes;
    }

    /**
     * Maps a choice on the ringing screen to snooze minutes, stores them as repeatInterval on the
     * ringing alarm and reschedules on a background thread.
     */
    public static void countUpSnoozeWithSelection(Integer selection, Context context) {
        // Options without the "no snooze" entry
        List<Integer> options = new ArrayList<>(getSnoozeOptions());
        int minutes = 0;
        // indexOf returns an int, so remove(int) deletes by position, giving [5, 10, 15, 20, 25,
        // 30].
        options.remove(options.indexOf(0));
        // Selections 0 to 5 map to 5 to 30 minutes, so selection 2 gives 15. The extra default
        // entry from getRingSnoozeLabels is selection 6, which falls through here and leaves
        // minutes at 0.
        if (selection < options.size()) {
            minutes = options.get(selection);
        }
        Log.d("AppManager", "countUpSnoozeWithSelection: " + minutes);

        getRingingAlarm().repeatInterval = minutes;
        // incrementSnooze returns early for alarms whose snoozeDuration is 0, so the count is
        // raised here in that case.
        if (getRingingAlarm().snoozeDuration == 0) {
            getRingingAlarm().repeatCount++;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmHelper.getInstance().registerAlarms(context);
            }
        }).start();
    }

    /**
     * Replaces the alarm with the same scheduleId, or appends it when none matches; either way it
     * becomes the selected alarm and its position is returned.
     */
    public static int updateAlarm(AlarmSchedule alarm) {
        for (int i = 0; i < getInstance().alarms.size(); i++) {
            if (getInstance().alarms.get(i).scheduleId == alarm.scheduleId) {
                getInstance().alarms.set(i, alarm);
                Log.i("AppManager", "Alarm Number:" + i + " / " + alarm.time.toString());
                getInstance().selectedIndex = i;
                return i;
            }
        }

        getInstance().alarms.add(alarm);
        getInstance().selectedIndex = getInstance().alarms.size() - 1;
        Log.i("AppManager", "New Alarm Number :" + getInstance().selectedIndex);
        return getInstance().selectedIndex;
    }

    /**
     * Same playback as playVoice, but on the alarm stream so the alarm volume setting applies.
     */
    public static void playAlarmVoice(int rawId, MediaPlayer.OnCompletionListener completion, Activity activity) {
        playEncryptedVoice(rawId, -1, AudioManager.STREAM_ALARM, completion, activity);
    }

    public static void setTimerDuration(long duration) {

        AlarmHelper instance = getInstance();
        instance.timerDuration = duration;
    }

    /**
     * Reloads master data and alarms only when the list is empty, without saving or setting
     * loaded, unlike initialize.
     */
    public static void loadAlarmsIfEmpty(Context context) {
        if (getInstance().alarms.size() == 0) {

            loadMasterData(context);
            loadAlarms(context);
        }
    }

    public static void setCustomVolume(Boolean checked) {

        AlarmHelper instance = getInstance();
        instance.customVolume = checked;
    }

    /**
     * Same day layout as getWeekdayColors, with black instead of gray for ordinary days.
     */
    public static List<Integer> getWeekdayTextColors(Context context) {

        List<Integer> colors = new ArrayList<>();
        if (Locale.getDefault().getLanguage().equals("ja")) {
            for (String name : getWeekdayNames()) {
                int resId = R.color.text_black;
                if (name.equals("日")) {
                    resId = R.color.sunday_red;
                } else if (name.equals("土")) {
                    resId = R.color.saturday_blue;
                }
                colors.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        context.getResources().getColor(resId, null) :
                        context.getResources().getColor(resId));
            }
        } else {
            for (int i = 0; i < 7; i++) {
                int resId = R.color.text_black;
                colors.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        context.getResources().getColor(resId, null) :
                        context.getResources().getColor(resId));
            }
        }

        return colors;
    }

    public static boolean isVoiceEnabled() {
        return getInstance().voiceEnabled;
    }

    public static List<String> getWeekdayFullNames() {
        String[] names = new String[]{"日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日"};
        if (!Locale.getDefault().getLanguage().equals("ja")) {
            names = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        }
        return Arrays.asList(names);
    }

    public static VoiceClip getVoice(String id) {
        return getInstance().voices.get(id);
    }

    /**
     * The argument is compared with each clip's contentId, so it selects clips by content id; the
     * result keeps master order.
     */
    public static List<VoiceClip> getVoicesInProduct(String product) {
        List<VoiceClip> voiceClips = new ArrayList<>();
        for (VoiceClip voiceClip :
                getInstance().voices.values()) {

            if (voiceClip.contentId.equals(product)) {
                voiceClips.add(voiceClip);
            }
        }

        return voiceClips;
    }

    public static void setAlarmCustomVolume(Boolean enable) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().customizeVolume = enable;
    }

    /**
     * index is a position in getSnoozeOptions including the no-snooze 0 at position 0, so index 3
     * stores 15 minutes.
     */
    public static void setSnoozeOption(Integer index) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        instance.snoozeOptionIndex = index;
        getCurrentAlarm().snoozeDuration = getSnoozeOptions().get(index);
    }

    public static int getAlarmIllustVolume() {
        return getInstance().alarmIllustVolume;
    }

    /**
     * Locale short date plus full weekday name; Japanese places the weekday in parentheses after
     * the date.
     */
    public static String formatCurrentDate(Context context) {
        Calendar nowCalendar = Calendar.getInstance();
        String date = DateFormat.getDateFormat(context).format(nowCalendar.getTime());
        String week = (String) DateFormat.format("EEEE", nowCalendar.getTime());
        String result = Locale.getDefault().getLanguage().equals("ja") ? date + " (" + week + ")" : date + " " + week;
        return result;
    }

    /**
     * Two hex characters make one byte, for example "1f" gives (1 << 4) + 15 = 31 and "a0" gives
     * 160, stored as the byte -96. An odd length makes charAt run past the end and throw
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Uses nextAlarmTime from the most recent registerAlarms run, and switches to the snooze
     * wording when any alarm has a positive repeatCount.
     */
    public static String getNextAlarmText(Context context) {
        String nextAlarmText = context.getString(R.string.no_next_alarm);

        if (hasEnabledAlarm()) {
            Date time = getInstance().nextAlarmTime.getTime();
            String date = DateFormat.getDateFormat(context).format(time);
            String timeStr = DateFormat.getTimeFormat(context).format(time);
            nextAlarmText = date + " " + timeStr;
            if (hasSnoozedAlarm()) {
                nextAlarmText = String.format(context.getString(R.string.next_snooze_fmt), nextAlarmText);
            } else {
                nextAlarmText = String.format(context.getString(R.string.next_alarm_fmt), nextAlarmText);
            }
        }

        return nextAlarmText;
    }

    public static List<Integer> getClockMarkup() {
        return getInstance().clockMarkup;
    }

    /**
     * index is a position in enabledVoiceIds; the voice is added only when the current alarm does
     * not already list it.
     */
    public static void addVoiceToAlarm(Integer index) {

        if (indexOfVoiceInAlarm(index) < 0) {
            AlarmHelper instance = getInstance();
            instance.modified = true;
            String targetId = instance.enabledVoiceIds.get(index);
            getCurrentAlarm().voiceList.add(targetId);
        }
    }

    /**
     * Chooses a clock tap voice in four tiers: a date voice for today with a 1-in-2 chance, a
     * voice from this month's calendar list with a 1-in-5 chance, the clock list with bounded
     * retries and a fallback to its first entry, and finally any enabled voice. Each later tier
     * runs only when no purchased clip has been chosen yet.
     */
    public static int getClockVoiceResourceId(Context context) {
        VoiceClip entry = null;

        Random rand = new Random();
        boolean flag = rand.nextInt(2) == 0;

        Calendar clockCal = Calendar.getInstance();
        String clockCalendar = (String) DateFormat.format("MM/dd", clockCal);

        // One-based month so it matches calendar keys built with String.valueOf, for example "3"
        // for March.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

        if (getInstance().tapDateVoices.containsKey(clockCalendar) && flag) {
            List<String> tapDateVoices = getInstance().tapDateVoices.get(clockCalendar);
            String targetId = tapDateVoices.get(rand.nextInt(tapDateVoices.size()));
            entry = getInstance().voices.get(targetId);
        }

        // The 1-in-5 roll is made on every call, even when a date voice was already picked, and it
        // is what the log below reports.
        boolean showRandom = rand.nextInt(5) == 0;
        if ((entry == null || !PurchaseManager.isContentPurchased(entry.contentId)) && showRandom) {
            String monthString = String.valueOf(month);
            if (getInstance().tapCalendarVoices.containsKey(monthString)) {
                List<String> tapCalendarVoices = getInstance().tapCalendarVoices.get(monthString);
                int optionSize = tapCalendarVoices.size();
                if (optionSize > 0) {
                    String targetId = tapCalendarVoices.get(rand.nextInt(optionSize));
                    entry = getInstance().voices.get(targetId);
                }
            }
        }

        if (entry == null || !PurchaseManager.isContentPurchased(entry.contentId)) {
            int optionSize = getInstance().tapClockVoices.size();
            if (optionSize > 0) {
                int retries = 0;
                do {
                    String targetId = getInstance().tapClockVoices.get(rand.nextInt(optionSize));
                    entry = getInstance().voices.get(targetId);
                }
                while (!PurchaseManager.isContentPurchased(entry.contentId) && ++retries < optionSize * 100);

                if (!PurchaseManager.isContentPurchased(entry.contentId)) {
                    String targetId = getInstance().tapClockVoices.get(0);
                    entry = getInstance().voices.get(targetId);
                }
            }
        }

        // Choose Random
        if (entry == null || !PurchaseManager.isContentPurchased(entry.contentId)) {
            int optionSize = getInstance().enabledVoiceIds.size();
            String targetId = getInstance().enabledVoiceIds.get(rand.nextInt(optionSize));
            entry = getInstance().voices.get(targetId);
        }

        Log.d("AppManager", "clockVoiceResourceId: " + showRandom + ", " + clockCalendar + ", " + entry.path);

        String resId = entry.path;
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "raw", packageName);
    }

    public static List<Integer> getTimerMarkup() {
        return getInstance().timerMarkup;
    }

    /**
     * Replaces the whole voice list with the single voice at this enabledVoiceIds position.
     */
    public static void setVoiceForAlarm(Integer index) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().voiceList.clear();
        String targetId = instance.enabledVoiceIds.get(index);
        getCurrentAlarm().voiceList.add(targetId);
    }

    public static Boolean isModified() {
        return getInstance().modified;
    }

    /**
     * All-random alarms get a fixed label, a list of several voices gets a count label, and a
     * single voice shows its text; an empty voiceList would throw at get(0).
     */
    public static String getAlarmVoiceLabel(Context context) {
        if (isAlarmRandomVoice()) {
            String label = context.getResources().getString(R.string.alarm_voice_allrandom);
            return label;
        } else {
            if (getCurrentAlarm().voiceList.size() > 1) {
                String label = context.getResources().getString(R.string.alarm_voice_random);
                return String.format(label, getCurrentAlarm().voiceList.size());
            } else {
                String targetId = getCurrentAlarm().voiceList.get(0);
                return getInstance().voices.get(targetId).text;
            }
        }
    }

    /**
     * The key length follows the hex length: 32, 48 or 64 hex characters give a 16, 24 or 32 byte
     * AES key, and Cipher.init rejects other sizes.
     */
    private static Key buildAesKey(String key) {
        byte[] aesKey = hexToBytes(key);
        SecretKey secretKey = new SecretKeySpec(aesKey, "AES");
        return secretKey;
    }

    /**
     * The alarm always keeps at least one voice: removing its last voice does nothing.
     */
    public static void removeVoiceFromAlarm(Integer index) {

        int voiceIndex = indexOfVoiceInAlarm(index);
        if (!(voiceIndex < 0)) {
            if (getCurrentAlarm().voiceList.size() > 1) {
                AlarmHelper instance = getInstance();
                instance.modified = true;
                getCurrentAlarm().voiceList.remove(voiceIndex);
            }
        }
    }

    /**
     * Converts an enabledVoiceIds position into the position of that id in the current alarm's
     * voiceList, or -1 when it is not listed.
     */
    public static int indexOfVoiceInAlarm(Integer index) {
        String targetId = getInstance().enabledVoiceIds.get(index);
        for (int i = 0; i < getCurrentAlarm().voiceList.size(); i++) {
            if (getCurrentAlarm().voiceList.get(i).equals(targetId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts an illustIds position into the position of that id in the current alarm's
     * illustList, or -1 when it is not listed.
     */
    public static int indexOfIllustInAlarm(Integer index) {
        String illustId = getInstance().illustIds.get(index);
        for (int i = 0; i < getCurrentAlarm().illustList.size(); i++) {
            if (getCurrentAlarm().illustList.get(i).equals(illustId)) {
                return i;
            }
        }
        return -1;
    }

    public static Boolean hasEnabledAlarm() {

        for (AlarmSchedule alarm : getInstance().alarms) {
            if (alarm.enabled) {
                return true;
            }
        }

        return false;
    }

    public static String getSnoozeLabelCurrent(Context context) {
        return getSnoozeLabel(getInstance().snoozeOptionIndex, context);
    }

    /**
     * CBC needs an IV as long as the AES block, 16 bytes, which is 32 hex characters.
     */
    private static AlgorithmParameterSpec buildIv(String iv) {
        byte[] aesIv = hexToBytes(iv);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(aesIv);
        return ivParameterSpec;
    }

    public static AlarmSchedule getCurrentAlarm() {
        return getInstance().alarms.get(getInstance().selectedIndex);
    }

    /**
     * volume is a fraction and the cast truncates, so 0.755 is shown as 75.
     */
    public static String getVolumeLabel(Context context) {
        if (getCurrentAlarm().customizeVolume) {
            return context.getString(R.string.alarm_customize_volume_fmt, (int) (getCurrentAlarm().volume * 100));
        } else {
            return context.getString(R.string.alarm_customize_volume_no);
        }
    }

    public static boolean isIllustFree(Integer index) {
        return getInstance().illusts.get(index).enabled;
    }

    /**
     * All-random alarms show a fixed random image; otherwise the small image of the first
     * illustration in the alarm's list.
     */
    public static Integer getAlarmIllustResourceId(Context context) {
        if (isAlarmRandomIllust()) {
            return R.drawable.random_img;
        } else {
            return getIllustSmallResourceId(getAlarmIllustIds().get(0), context);
        }
    }

    public static String formatCurrentAlarmTime() {
        return (String) DateFormat.format("kk:mm", getCurrentAlarm().time);
    }

    public static void addIllustToAlarm(Integer index) {

        if (indexOfIllustInAlarm(index) < 0) {
            AlarmHelper instance = getInstance();
            instance.modified = true;
            String illustId = instance.illustIds.get(index);
            getCurrentAlarm().illustList.add(illustId);
        }
    }

    /**
     * Picks an illustration id for the ringing alarm, turns it into a position in illustIds, and
     * resolves that illustration's full-size drawable.
     */
    public static int getReceivedAlarmIllustResourceId(Context context) {
        Log.i("AppManager", "receivedAlarm().illust:" + pickIllustId(getRingingAlarm()));

        int targetIllust = getInstance().illustIds.indexOf(pickIllustId(getRingingAlarm()));
        String resId = getInstance().illusts.get(targetIllust).path;
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "drawable", packageName);
    }

    /**
     * Hour and minute come from formatting the stored Date and parsing the text back into a
     * number.
     */
    public static Integer getCurrentAlarmHour() {
        return Integer.parseInt((String) DateFormat.format("kk", getCurrentAlarm().time));
    }

    public static void setIllustForAlarm(Integer index) {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().illustList.clear();
        String illustId = instance.illustIds.get(index);
        getCurrentAlarm().illustList.add(illustId);
    }

    public static Integer getCurrentAlarmMinute() {
        return Integer.parseInt((String) DateFormat.format("mm", getCurrentAlarm().time));
    }

    /**
     * The alarm always keeps at least one illustration: removing its last illustration does
     * nothing.
     */
    public static void removeIllustFromAlarm(Integer index) {

        int illustIndex = indexOfIllustInAlarm(index);
        if (!(illustIndex < 0)) {
            if (getCurrentAlarm().illustList.size() > 1) {
                AlarmHelper instance = getInstance();
                instance.modified = true;
                getCurrentAlarm().illustList.remove(illustIndex);
            }
        }
    }

    /**
     * Labels for the ringing screen. Indexes 0 to 5 are 5 to 30 minutes, and a seventh "default"
     * label exists only when the ringing alarm has a nonzero snoozeDuration. The order matches
     * countUpSnoozeWithSelection.
     */
    public static CharSequence[] getRingSnoozeLabels(Context context) {
        List<Integer> options = getSnoozeOptions();
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i) == 0) {
                continue;
            }

            labels.add(getSnoozeLabel(i, context));
        }

        int snoozeDefault = getRingingAlarm().snoozeDuration;
        if (snoozeDefault != 0) {
            labels.add(String.format(context.getString(R.string.ring_snooze_default_fmt), snoozeDefault));
        }

        return labels.toArray(new CharSequence[labels.size()]);
    }

    /**
     * Picks a voice for the ringing alarm through pickVoiceId and resolves its raw resource by
     * path name.
     */
    public static int getAlarmVoiceRawId(Context context) {
        String targetId = pickVoiceId(getRingingAlarm());
        String resId = getInstance().voices.get(targetId).path;
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "raw", packageName);
    }

    public static Integer getSnoozeOptionIndex() {
        return getInstance().snoozeOptionIndex;
    }

    public static void setRingingAlarmIndex(Integer index) {

        AlarmHelper instance = getInstance();
        instance.ringingAlarmIndex = index;
    }

    public static Integer getAlarmIllustCount() {
        return getCurrentAlarm().illustList.size();
    }

    /**
     * Fills the shared tables from the bundled master JSON. getJSONArray and getJSONObject throw
     * JSONException for a missing key, and the catch below then ends loading at that section,
     * leaving the later tables as they were.
     */
    public static void loadMasterData(Context context) {
        String jsonStr = getInstance().readRawText(R.raw.master, context);

        if (jsonStr == null) {
            Log.d("AppManager", "loadMaster: failed to open master file.");
        }


        try {
            JSONObject masterJson = new JSONObject(jsonStr);

            JSONArray jsonVoices = masterJson.getJSONArray("voices");
            if (jsonVoices != null) {
                // Ids and map are built from the same array, and the enabled list is rebuilt right
                // after, because it depends on the new map.
                getInstance().voiceKeys = VoiceClip.parseIds(jsonVoices);
                getInstance().voices = VoiceClip.mapFromJson(jsonVoices);

                refreshEnabledVoices();
            }

            // Load illusts
            JSONArray jsonIllust = masterJson.getJSONArray("illusts");
            if (jsonIllust != null) {

                getInstance().illustIds = BackgroundConfig.parseIds(jsonIllust);
                getInstance().illusts = BackgroundConfig.parseList(jsonIllust);
            }

            JSONArray jsonMonthIllusts = masterJson.getJSONArray("month_illusts");
            if (jsonMonthIllusts != null) {
                getInstance().monthIllustIds.clear();
                for (int i = 0; i < jsonMonthIllusts.length(); i++) {
                    getInstance().monthIllustIds.add(jsonMonthIllusts.getString(i));
                }
            }

            JSONArray jsonAlarmIllustVolume = masterJson.getJSONArray("alarm_illusts_volume");
            // Only the first element of this array is used.
            getInstance().alarmIllustVolume = jsonAlarmIllustVolume.getInt(0);

            JSONArray jsonClockIllust = masterJson.getJSONArray("clock_illust");
            if (jsonClockIllust != null) {
                getInstance().clockIllustIds.clear();
                for (int i = 0; i < jsonClockIllust.length(); i++) {
                    getInstance().clockIllustIds.add(jsonClockIllust.getString(i));
                }
            }

            JSONObject jsonClockMarkup = masterJson.getJSONObject("clock_markup");
            if (jsonClockMarkup != null) {
                JSONArray jsonClockRect = jsonClockMarkup.getJSONArray("rect");
                if (jsonClockRect != null && jsonClockRect.length() == 4) {
                    List<Integer> markups = new ArrayList<>();

                    for (int i = 0; i < jsonClockRect.length(); i++) {
                        markups.add(jsonClockRect.getInt(i));
                    }

                    getInstance().clockMarkup = markups;
                }
            }

            JSONObject jsonTimerMarkup = masterJson.getJSONObject("timer_markup");
            if (jsonTimerMarkup != null) {
                JSONArray jsonTimerRect = jsonTimerMarkup.getJSONArray("rect");
                if (jsonTimerRect != null && jsonTimerRect.length() == 4) {
                    List<Integer> markups = new ArrayList<>();

                    for (int i = 0; i < jsonTimerRect.length(); i++) {
                        markups.add(jsonTimerRect.getInt(i));
                    }

                    getInstance().timerMarkup = markups;
                }

                JSONArray jsonTimerStartRect = jsonTimerMarkup.getJSONArray("startbtn");
                if (jsonTimerStartRect != null && jsonTimerStartRect.length() == 4) {
                    List<Integer> markups = new ArrayList<>();

                    for (int i = 0; i < jsonTimerRect.length(); i++) {
                        markups.add(jsonTimerStartRect.getInt(i));
                    }

                    getInstance().timerStartButton = markups;
                }

                JSONArray jsonTimerCancelRect = jsonTimerMarkup.getJSONArray("cancelbtn");
                if (jsonTimerCancelRect != null && jsonTimerCancelRect.length() == 4) {
                    List<Integer> markups = new ArrayList<>();

                    for (int i = 0; i < jsonTimerRect.length(); i++) {
                        markups.add(jsonTimerCancelRect.getInt(i));
                    }

                    getInstance().timerCancelButton = markups;
                }
            }

            // Calendar keys are used as given, and lookups use String.valueOf(month) and "MM/dd"
            // dates, so the master must use forms such as "3" and "03/14" for them to match.
            JSONObject jsonTapVoices = masterJson.getJSONObject("tap_voices");
            if (jsonClockMarkup != null) {
                JSONArray jsonClockVoices = jsonTapVoices.getJSONArray("clock");
                getInstance().tapClockVoices.clear();
                for (int i = 0; i < jsonClockVoices.length(); i++) {
                    getInstance().tapClockVoices.add(jsonClockVoices.getString(i));
                }
                JSONObject jsonCalendarVoices = jsonTapVoices.getJSONObject("calendar");
                getInstance().tapCalendarVoices.clear();
                for (Iterator<String> calIterator = jsonCalendarVoices.keys(); calIterator.hasNext(); ) {
                    String key = calIterator.next();
                    JSONArray jsonItems = jsonCalendarVoices.getJSONArray(key);
                    List<String> items = new ArrayList<>();
                    for (int j = 0; j < jsonItems.length(); j++) {
                        items.add(jsonItems.getString(j));
                    }

                    getInstance().tapCalendarVoices.put(key, items);
                }

                JSONObject jsonDateVoices = jsonTapVoices.getJSONObject("date");
                getInstance().tapDateVoices.clear();
                for (Iterator<String> dateIterator = jsonDateVoices.keys(); dateIterator.hasNext(); ) {
                    String key = dateIterator.next();
                    JSONArray jsonItems = jsonDateVoices.getJSONArray(key);
                    List<String> items = new ArrayList<>();
                    for (int j = 0; j < jsonItems.length(); j++) {
                        items.add(jsonItems.getString(j));
                    }

                    getInstance().tapDateVoices.put(key, items);
                }
            }

            // Icon and url for one link are added together, so the two lists stay parallel and
            // index i in each belongs to the same button.
            JSONObject jsonLinkButtons = masterJson.getJSONObject("link_buttons_markup");
            getInstance().linkIcons.clear();
            getInstance().linkUrls.clear();

            JSONArray jsonLinks = jsonLinkButtons.getJSONArray("links");
            for (int i = 0; i < jsonLinks.length(); i++) {
                getInstance().linkIcons.add(jsonLinks.getJSONObject(i).getString("icon"));
                getInstance().linkUrls.add(jsonLinks.getJSONObject(i).getString("url"));
            }

            // Products come last because refreshProductVoices groups clips from voices, which must
            // already be loaded.
            JSONArray jsonProducts = masterJson.getJSONArray("product_list");
            if (jsonProducts != null) {
                getInstance().products = ProductInfo.productMapFromJson(jsonProducts);
                refreshProductVoices();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setSelectedIllust(Integer illustIndex) {

        AlarmHelper instance = getInstance();
        instance.selectedIllust = illustIndex;
    }

    public static void setRandomAllVoice() {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().isAllRandomVoice = true;
    }

    /**
     * Rebuilds alarms from the "UserData" JSON. Stored alarms with a positive scheduleId whose
     * time is more than ten seconds in the past are dropped: an alarm at 07:00:00 read at 07:00:11
     * gives a check time of 07:00:10, which is before now, so it is skipped. When nothing is
     * stored, three 08:00 defaults are created. A parse error keeps the alarms added before it.
     */
    public static void loadAlarms(Context context) {

        getInstance().alarms.clear();

        // null means nothing has been saved yet, which selects the default alarms below.
        String content = PreferenceManager.getDefaultSharedPreferences(context).getString("UserData", null);

        try {
            getInstance().alarms.clear();

            if (content != null) {
                JSONObject dataObject = new JSONObject(content);
                JSONArray alarms = dataObject.getJSONArray("alarms");

                for (int i = 0; i < alarms.length(); i++) {
                    AlarmSchedule alarm = AlarmSchedule.fromJson(alarms.getJSONObject(i));

                    Calendar checkCal = Calendar.getInstance();
                    checkCal.setTimeInMillis(alarm.time.getTime());
                    checkCal.add(Calendar.SECOND, 10);

                    // Drop alarms with an id whose time passed more than 10 seconds ago
                    if (alarm.scheduleId > 0 && checkCal.before(Calendar.getInstance())) {
                        continue;
                    }

                    getInstance().alarms.add(alarm);
                }
            } else {
                // Create the default alarms
                for (int i = 0; i < 3; ++i) {
                    AlarmSchedule addAlarm = new AlarmSchedule();

                    // Default 0 rings Monday to Friday and default 1 on Saturday and Sunday;
                    // default 2 keeps whatever weekSelection its constructor sets.
                    addAlarm.index = i;
                    if (i == 0) {
                        addAlarm.weekSelection = Arrays.asList(new Boolean[]{false, true, true, true, true, true, false});
                    } else if (i == 1) {
                        addAlarm.weekSelection = Arrays.asList(new Boolean[]{true, false, false, false, false, false, true});
                    }
                    addAlarm.voiceList = new ArrayList<>();
                    addAlarm.voiceList.add("1");
                    addAlarm.illustList = new ArrayList<>();
                    addAlarm.illustList.add("1");

                    addAlarm.time = getInstance().timeFormat.parse("08:00");
                    getInstance().alarms.add(addAlarm);
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        Log.d("AppManager", "loadAlarms: " + getInstance().alarms);
    }

    public static void setSelectedVoice(Integer voiceIndex) {

        AlarmHelper instance = getInstance();
        instance.selectedVoice = voiceIndex;
    }

    public static void clearRandomAllVoice() {

        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().isAllRandomVoice = false;
    }

    /**
     * When the current alarm was edited, it is switched on and every snooze counter is cleared.
     * All alarms are then written as {"alarms": [...]} under "UserData" and rescheduled on a
     * background thread.
     */
    public static void saveAlarms(Context context) {

        if (isModified()) {
            // setCurrentAlarmEnabled already lowers modified, but resetAlarmStates still runs
            // because the condition was evaluated first.
            setCurrentAlarmEnabled(true);
            resetAlarmStates();
        }

        String saveContent = null;
        try {
            JSONArray alarmsJson = new JSONArray();
            for (AlarmSchedule alarm : getInstance().alarms) {
                JSONObject alarmJson = alarm.toJson();
                alarmsJson.put(alarmJson);
            }

            JSONObject userJson = new JSONObject();
            userJson.put("alarms", alarmsJson);
            saveContent = userJson.toString();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("UserData", saveContent);
            // apply writes to disk asynchronously, but later reads through SharedPreferences see
            // the new value at once.
            editor.apply();

            // Scheduling runs off the calling thread and reads the alarms list while that thread
            // goes on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlarmHelper.getInstance().registerAlarms(context);
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getInstance().modified = false;
    }

    /**
     * ringingAlarmIndex is the index of the alarm that rang. If that alarm has no weekdays
     * selected, it is turned off after ringing. Snooze state is then cleared on every alarm and
     * everything is saved.
     */
    public static void clearSnoozeAndSave(Context context) {
        for (int i = 0; i < AlarmHelper.getInstance().alarms.size(); ++i) {

            AlarmSchedule alarm = AlarmHelper.getInstance().alarms.get(i);

            if (i == AlarmHelper.getInstance().ringingAlarmIndex && alarm.countSelectedDays() == 0) {
                alarm.enabled = false;
            }

            alarm.repeatCount = 0;
            alarm.repeatInterval = 0;
        }

        saveAlarms(context);
    }

    public static boolean isAlarmRandomVoice() {
        return getCurrentAlarm().isAllRandomVoice;
    }

    public static List<String> getEnabledVoiceIds() {
        return getInstance().enabledVoiceIds;
    }

    /**
     * Only alarms with a nonzero snoozeDuration count snoozes here; the count is raised and the
     * nearest alarm is scheduled again on a background thread.
     */
    public static void incrementSnooze(Context context) {

        if (getRingingAlarm().snoozeDuration == 0) {
            return;
        }
        getRingingAlarm().repeatCount++;

        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmHelper.getInstance().registerAlarms(context);
            }
        }).start();
    }

    public static int getSelectedIllustResourceId(Context context) {
        return getIllustResourceId(getInstance().selectedIllust, context);
    }

    public static Integer getIllustListSize() {
        return getInstance().illusts.size();
    }

    public static String getSelectedVoiceLabel(Context context) {
        String voiceId = getInstance().enabledVoiceIds.get(getSelectedVoice());
        return getInstance().voices.get(voiceId).text;
    }

    /**
     * Maps the current alarm's illustration ids to positions in illusts, giving -1 for an id the
     * master does not contain.
     */
    public static ArrayList<Integer> getAlarmIllustIds() {
        ArrayList<Integer> illustIds = new ArrayList<>();
        for (String id : getCurrentAlarm().illustList) {
            illustIds.add(indexOfIllust(id));
        }
        return illustIds;
    }

    public static Integer getSelectedIllustSmallResourceId(Context context) {
        return getIllustSmallResourceId(getInstance().selectedIllust, context);
    }

    public static void setAlarmRandomIllust() {
        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().isAllRandomIllust = true;
    }

    public static int getSelectedVoiceRawId(Context context) {
        String voiceId = getInstance().enabledVoiceIds.get(getInstance().selectedVoice);
        String resId = getInstance().voices.get(voiceId).path;
        String packageName = context.getPackageName();

        return context.getResources().getIdentifier(resId, "raw", packageName);
    }

    public static void clearAlarmRandomIllust() {
        AlarmHelper instance = getInstance();
        instance.modified = true;
        getCurrentAlarm().isAllRandomIllust = false;
    }

    /**
     * Schedules a one-shot broadcast to TimerReceiver at now plus timerDuration, carrying the
     * selected voice and illustration indexes. It uses request code 0 like registerAlarms, but
     * targets a different receiver, so it does not replace the alarm's pending intent.
     */
    public static void startTimer(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimerReceiver.class);

        intent.putExtra("voice", getInstance().selectedVoice);
        intent.putExtra("illust", getInstance().selectedIllust);

        // FLAG_ONE_SHOT lets this pending intent be sent only once; the field keeps it so
        // cancelTimer can cancel the same object.
        getInstance().timerIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Calendar nowDate = Calendar.getInstance();
        Calendar timerDate = Calendar.getInstance();
        timerDate.setTimeInMillis(nowDate.getTimeInMillis() + getInstance().timerDuration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timerDate.getTimeInMillis(), getInstance().timerIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timerDate.getTimeInMillis(), getInstance().timerIntent);
        }
    }

    public static boolean isAlarmRandomIllust() {
        return getCurrentAlarm().isAllRandomIllust;
    }

    /**
     * ringingAlarmIndex is used as an index into alarms for the alarm currently ringing.
     */
    public static AlarmSchedule getRingingAlarm() {
        // With the initial -1, or an index past the end after alarms were removed, get throws
        // IndexOutOfBoundsException, so setRingingAlarmIndex must be called with a valid position
        // first.
        return getInstance().alarms.get(getInstance().ringingAlarmIndex);
    }

    /**
     * Cancels both the pending intent and the AlarmManager entry that uses it.
     */
    public static void cancelTimer(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        getInstance().timerIntent.cancel();
        alarmManager.cancel(getInstance().timerIntent);
    }
}
