/*
 * Holds one stored software token as returned from native code; toString shows only the ID, user
 * and creation date.
 */
package com.obdavia.smartauthentication;

import androidx.annotation.Keep;

import java.util.Date;

public class SoftwareToken {
    public String id;
    public String userID;
    public String suite;
    public String seed;
    public Date creationDate;
    public int counter;

    @Keep
    public SoftwareToken(String id, String userId, String seed, String suite, int counter, long creationDate) {
        this.id = id;
        this.userID = userId;
        // creationDate arrives as epoch milliseconds and is wrapped in a Date.
        this.creationDate = new Date(creationDate);
        this.seed = seed;
        this.counter = counter;
        this.suite = suite;
    }

    @Override
    public String toString() {
        return "ID: " + this.id + ", associated user: " + this.userID + ", creation date: " + this.creationDate.toString();
    }
}
