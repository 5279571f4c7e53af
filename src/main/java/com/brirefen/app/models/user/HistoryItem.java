package com.brirefen.app.models.user;

import com.google.gson.annotations.SerializedName;
import com.brirefen.app.commands.api.BrirefenApi;

import java.text.ParseException;
import java.util.Date;

/**
 * Run history entry; Gson fills these fields from JSON.
 */
public class HistoryItem {
    public int type = 0;
    public int distance = 0;
    public int duration = 0;
    public int calorie = 0;
    public int level = 0;
    public double weight = 0;
    /**
     * Gson maps the JSON "created_at" key onto this field.
     */
    @SerializedName("created_at")
    public Date date;


    public HistoryItem() {}

    public HistoryItem(int type, int distance, int duration, int calorie, int level, double weight, Date date) {
        this.type = type;
        this.distance = distance;
        this.duration = duration;
        this.calorie = calorie;
        this.level = level;
        this.weight = weight;
        this.date = date;
    }

    /**
     * Parses with the shared BrirefenApi.DATE_FORMAT; on a parse failure the stack trace is
     * printed and date keeps its previous value.
     */
    public void parseDate(String date) {
        try {
            // the format is shared across threads (API replies, the history service, screens)
            synchronized (BrirefenApi.DATE_FORMAT) {
                this.date = BrirefenApi.DATE_FORMAT.parse(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
