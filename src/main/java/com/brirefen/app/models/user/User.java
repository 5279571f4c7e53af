/*
 * Holds a user's profile data as plain fields that Gson can fill, maps the program id from the API
 * to a local string resource, and reads the level as at least 1.
 */
package com.brirefen.app.models.user;

import com.google.gson.annotations.SerializedName;
import com.brirefen.app.R;
import com.brirefen.app.BrirefenApp;

public class User {
    public String firstname = "";
    public String lastname = "";
    public int age = 0;
    public double weight = 0;
    public int height = 0;
    public String gender = "";
    private int level = 0;
    @SerializedName("profil")
    public UserProfil profil = new UserProfil();

    private String appToken;
    private int id;

    public static class UserProfil {
        @SerializedName("id")
        public int programApiId = 0;

        public UserProfil() {}

        public UserProfil(int programApiId) {
            this.programApiId = programApiId;
        }
    }

    public String getProgramId() {
        // Uses programApiId as an index into the user_programs string array: id 0 gives the first
        // entry, and an id outside the array throws ArrayIndexOutOfBoundsException.
        return BrirefenApp.getAppContext().getResources().getStringArray(R.array.user_programs)[this.profil.programApiId];
    }

    public int getLevel() {
        // A stored level of 0 or below reads as 1.
        return Math.max(level, 1);
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
