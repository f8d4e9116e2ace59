/*
 * Holds one alarm's settings, converts them to and from a JSON object with snake_case keys, and
 * works out when the alarm should next fire. fromJson starts from the constructor defaults and
 * overwrites them key by key, and toJson writes the same keys back, so both must change together
 * when a field is added. nextTriggerTime uses only the clock part of time, the seven weekSelection
 * slots and the repeat settings. An all-false week is treated as a one-shot alarm.
 */
package com.evsaren.alarm.enterprise.alarmstore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSchedule {
    public Boolean enabled;
    public Integer index;
    public Date time;
    public List<Boolean> weekSelection;
    public ArrayList<String> voiceList;
    public boolean isAllRandomVoice;
    public Integer snoozeDuration;
    public Integer repeatCount;
    public Integer repeatInterval;
    public Boolean vibration;
    public Boolean customizeVolume;
    public Float volume;
    public ArrayList<String> illustList;
    public boolean isAllRandomIllust;
    public Long scheduleId;

    /**
     * time is left null here, and both toJson and nextTriggerTime read it without a check.
     */
    public AlarmSchedule() {
        this.enabled = false;
        this.index = 0;
        this.scheduleId = 0l;
        // Slot 0 is Sunday through slot 6 Saturday, as nextTriggerTime maps them; Arrays.asList
        // allows set but not add or remove, so the size stays seven.
        this.weekSelection = Arrays.asList(false, false, false, false, false, false, false);
        this.voiceList = new ArrayList<String>();
        this.isAllRandomVoice = false;
        this.snoozeDuration = 0;
        this.repeatCount = 0;
        this.repeatInterval = 0;
        this.vibration = false;
        this.customizeVolume = false;
        this.volume = 1.0f;
        this.illustList = new ArrayList<String>();
        this.isAllRandomIllust = false;
    }

    public static AlarmSchedule fromJson(JSONObject json)
    {
        AlarmSchedule schedule = new AlarmSchedule();
        // Any missing or mistyped key ends the try block, so fields read after it keep their
        // defaults; the partly filled schedule is still returned.
        try {
            schedule.enabled = json.getBoolean("enable");
            schedule.index = json.getInt("index");
            // kk is the 1–24 hour, so midnight is written as "24:00" and parsed back to hour 0;
            // the parsed Date's date part is never used.
            DateFormat formatter = new SimpleDateFormat("kk:mm");
            String timeString = json.getString("time");
            schedule.time = formatter.parse(timeString);
            JSONArray weeks = json.getJSONArray("week_selection");
            // Writes into the fixed seven slots; an array longer than seven makes set throw an
            // IndexOutOfBoundsException, which is not caught here.
            for (int i = 0; i < weeks.length(); ++i)
                schedule.weekSelection.set(i, weeks.getBoolean(i));
            JSONArray voiceList = json.getJSONArray("voice_list");
            for (int i = 0; i < voiceList.length(); ++i)
                schedule.voiceList.add(voiceList.getString(i));
            schedule.isAllRandomVoice = json.getBoolean("is_allrandom_voice");
            schedule.snoozeDuration = json.getInt("snooze_duration");
            schedule.vibration = json.getBoolean("vibration");
            schedule.customizeVolume = json.getBoolean("customize_volume");
            schedule.volume = (float)json.getDouble("volume");
            JSONArray illustList = json.getJSONArray("illust_list");
            for(int i = 0; i < illustList.length(); ++i)
                schedule.illustList.add(illustList.getString(i));
            schedule.isAllRandomIllust = json.getBoolean("is_allrandom_illust");
            schedule.scheduleId = json.getLong("schedule_id");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return schedule;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("enable", this.enabled);
            json.put("index", this.index);
            DateFormat formatter = new SimpleDateFormat("kk:mm");
            // Throws if time is still null, and that exception is not caught.
            String timeString = formatter.format(this.time);
            json.put("time", timeString);
            JSONArray weeks = new JSONArray();
            for (Boolean select : this.weekSelection)
                weeks.put(select);
            json.put("week_selection", weeks);
            JSONArray voices = new JSONArray();
            for (String voice : this.voiceList)
                voices.put(voice);
            json.put("voice_list", voices);
            json.put("is_allrandom_voice", this.isAllRandomVoice);
            json.put("snooze_duration", this.snoozeDuration);
            json.put("vibration", this.vibration);
            json.put("customize_volume", this.customizeVolume);
            json.put("volume", this.volume);
            JSONArray illustList = new JSONArray();
            for (String illust : this.illustList)
                illustList.put(illust);
            json.put("illust_list", illustList);
            json.put("is_allrandom_illust", this.isAllRandomIllust);
            json.put("schedule_id", this.scheduleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A result of zero is what switches nextTriggerTime into its once mode.
     */
    public int countSelectedDays() {
        int count = 0;
        for (Boolean selected : this.weekSelection) {
            if (selected)
                count++;
        }
        return count;
    }

    public Calendar nextTriggerTime() {
        Calendar now = Calendar.getInstance();
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTime(this.time);
        int hours = alarmTime.get(Calendar.HOUR_OF_DAY);
        int minutes = alarmTime.get(Calendar.MINUTE);

        if (countSelectedDays() == 0)
        {
            // ONCE MODE
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, hours);
            next.set(Calendar.MINUTE, minutes);
            next.set(Calendar.SECOND, 0);

            // The offset moves the target to the repeatCount-th repeat, using repeatInterval when
            // set and otherwise snoozeDuration; e.g. 07:00 with repeatCount 2 and repeatInterval 5
            // gives 07:10.
            if (repeatCount > 0) {
                if (repeatInterval > 0)
                    next.add(Calendar.MINUTE, repeatInterval * repeatCount);
                else if (snoozeDuration > 0)
                    next.add(Calendar.MINUTE, snoozeDuration * repeatCount);
            }

            // compareTo returns 1 only when now is strictly later, so a target equal to now stays
            // today; e.g. target 07:10 seen at 07:30 becomes 07:10 tomorrow.
            if (now.compareTo(next) == 1) {
                // Next day
                next.add(Calendar.DAY_OF_MONTH, 1);
            }

            return next;
        }
        else
        {
            // WEEK MODE
            Calendar next = Calendar.getInstance();
            // Starts eight days ahead as the bound for the minimum search below; any earlier
            // candidate replaces it.
            next.add(Calendar.DAY_OF_MONTH, 8);
            for (int i = 0; i < this.weekSelection.size(); ++i)
            {
                if (this.weekSelection.get(i) == true)
                {
                    Calendar calTemp = Calendar.getInstance();
                    calTemp.set(Calendar.HOUR_OF_DAY, hours);
                    calTemp.set(Calendar.MINUTE, minutes);
                    calTemp.set(Calendar.SECOND, 0);

                    // i + 1 maps slot 0 to Calendar.SUNDAY; setting DAY_OF_WEEK moves the date
                    // within the current calendar week, so it can land before today.
                    calTemp.set(Calendar.DAY_OF_WEEK, i + 1);

                    if (repeatCount > 0) {
                        if (repeatInterval > 0)
                            calTemp.add(Calendar.MINUTE, repeatInterval * repeatCount);
                        else if (snoozeDuration > 0)
                            calTemp.add(Calendar.MINUTE, snoozeDuration * repeatCount);
                    }

                    // If time is already passed, skip to next week
                    if (now.compareTo(calTemp) == 1) {
                        // e.g. Monday 07:00 checked on Monday at 08:00 becomes next Monday 07:00.
                        calTemp.add(Calendar.DAY_OF_MONTH, 7);
                    }

                    // Keeps the earliest candidate; on a tie the day found first wins.
                    if (calTemp.compareTo(next) == -1) {
                        next = calTemp;
                    }
                }
            }
            return next;
        }
    }
}
