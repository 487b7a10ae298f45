/*
 * Plain holder pairing a date string with a reserved flag; the constructor sets both and setters
 * can change them.
 */
package com.quadazo.ccranch.model;

public class DateModel {
    private String Date;
    private boolean isReserved;

    public DateModel(String date, boolean isReserved) {
        Date = date;
        this.isReserved = isReserved;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public boolean isReserved() {
        return isReserved;
    }

    public void setReserved(boolean reserved) {
        isReserved = reserved;
    }
}
