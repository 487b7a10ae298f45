/*
 * A Gson-mapped place with its location, reservations, membership, events and opening days, plus
 * static helpers that test schedules against the device clock. Per-day open and close times live
 * in closeTimeHashMap, keyed by day names such as "Monday". getOpenCloseTime, getWeekDaysString
 * and GetCloseDaysList read that map, while isPAforToday reads the comma-separated weekdays
 * string. Time strings go through CommonUtils parsing before they are compared or formatted. Fully
 * reserved dates arrive as yyyy-MM-dd strings and are turned into a new set of epoch milliseconds
 * on each getter call.
 */
package com.quadazo.ccranch.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quadazo.ccranch.utils.CommonUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OPA implements Serializable {

    @SerializedName("id")
    public Integer id;
    @SerializedName("name")
    public String name;
    @SerializedName("sub_text")
    public String subText;
    @SerializedName("latitude")
    public Double latitude;
    @SerializedName("longitude")
    public Double longitude;
    @SerializedName("updated_at")
    public String updatedAt;
    /**
     * A primitive, so it stays false when the JSON omits is_reservable.
     */
    @SerializedName("is_reservable")
    public boolean is_reservable;
    /**
     * Kept as the raw string, and getAltitude converts it to a number when read.
     */
    @SerializedName("altitude")
    public String Altitude;
    @SerializedName("is_open_now")
    public Boolean isOpenNow;
    @SerializedName("weekdays")
    public String weekdays;
    @SerializedName("open_time")
    public String openTime;
    @SerializedName("email")
    public String email;
    @SerializedName("close_time")
    public String closeTime;
    @SerializedName("address")
    public String address;
    @SerializedName("resources")
    public ArrayList<Resource> resources = new ArrayList<>();
    @SerializedName("reservation")
    public Reservation reservation;
    @SerializedName("relationship")
    private Relationship relationship;
    @SerializedName("type")
    public String type;
    /**
     * Uses the top-level Reservation model, not the nested OPA.Reservation type of the reservation
     * field above.
     */
    @SerializedName("reservations")
    public ArrayList<com.quadazo.ccranch.model.Reservation> reservations = new ArrayList<>();
    @SerializedName("reservation_options")
    public ArrayList<Options> reservation_optionslist;
    @SerializedName("created_at")
    public String createdAt;
    /**
     * Primitive, so it defaults to false when the key is absent.
     */
    @SerializedName("membership_required")
    public boolean membershipRequired;
    @Expose
    @SerializedName("membership")
    public Membership membership;
    public boolean isMembershipRequired() {
        return membershipRequired;
    }
    public void setMembershipRequired(boolean membershipRequired) {
        this.membershipRequired = membershipRequired;
    }
    public Membership getMembership() {
        return membership;
    }
    public void setMembership(Membership membership) {
        this.membership = membership;
    }

    public boolean isIs_reservable() {
        return is_reservable;
    }

    public void setIs_reservable(boolean is_reservable) {
        this.is_reservable = is_reservable;
    }



    /**
     * An inner (non-static) class holding one reservation's status and date as raw strings; it is
     * a separate type from the top-level Reservation model.
     */
    public class Reservation implements Serializable {
        @SerializedName("status")
        public String status;
        @SerializedName("date")
        public String date;
    }


    public List<PAService> getServices() {
        return services;
    }

    public void setServices(List<PAService> services) {
        this.services = services;
    }

    public List<String> getUi_features() {
        return ui_features;
    }

    public void setUi_features(List<String> ui_features) {
        this.ui_features = ui_features;
    }

    /**
     * One day's open and close time strings, stored as the values of closeTimeHashMap and
     * formatted by convert12HoursFormat.
     */
    public class OpenCloseTime implements Serializable {

        @SerializedName("open")
        public String open;
        @SerializedName("close")
        public String close;

    }

    @SerializedName("reservation_price")
    public String reservation_price;

    @SerializedName("events")
    public ArrayList<Event> events = new ArrayList<>();


    @SerializedName("ui_features")
    public List<String> ui_features = new ArrayList<>();

    @SerializedName("services")
    public List<PAService> services = new ArrayList<>();

    public ArrayList<com.quadazo.ccranch.model.Reservation> getReservations() {
        return reservations;
    }

    public void setReservations(ArrayList<com.quadazo.ccranch.model.Reservation> reservations) {
        this.reservations = reservations;
    }


    public Boolean getOpenNow() {
        return isOpenNow;
    }

    public void setOpenNow(Boolean openNow) {
        isOpenNow = openNow;
    }

    public ArrayList<Options> getReservation_optionslist() {
        return reservation_optionslist;
    }

    public void setReservation_optionslist(ArrayList<Options> reservation_optionslist) {
        this.reservation_optionslist = reservation_optionslist;
    }

    /**
     * Returns 0 for a null or empty string, otherwise Double.valueOf parses it, so "12.5" gives
     * 12.5 and non-numeric text throws NumberFormatException.
     */
    public Double getAltitude() {
        return (Altitude != null && !TextUtils.isEmpty(Altitude)) ? Double.valueOf(Altitude) : 0;
    }

    /**
     * Returns "" instead of null when no price is set, so callers can show it directly.
     */
    public String getReservation_price() {
        return (reservation_price != null && !TextUtils.isEmpty(reservation_price)) ? reservation_price : "";
    }

    public void setReservation_price(String reservation_price) {
        this.reservation_price = reservation_price;
    }

    public void setAltitude(String altitude) {
        Altitude = altitude;
    }


    public class Membership implements Serializable{
        @Expose
        @SerializedName("status")
        String status;
        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
    public String isFromWhich = "";



    /**
     * Must hold capitalized English day names as keys ("Sunday" to "Saturday") to match the
     * lookups in getOpenCloseTime and GetCloseDaysList.
     */
    public HashMap<String, OpenCloseTime> closeTimeHashMap = new HashMap<>();

    /**
     * Splits opa.weekdays on commas and returns true as soon as a token names today's day in the
     * device calendar. weekdays must be non-null. Tokens are not trimmed, so "Monday,Wednesday"
     * matches on a Wednesday but "Monday, Wednesday" yields " Wednesday", which does not. Sunday
     * and Monday match ignoring case, while the other days need exact capitalization.
     */
    public static boolean isPAforToday(OPA opa) {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        for (String wDay : opa.weekdays.split(",")) {
            if (wDay.equalsIgnoreCase("Sunday") && dayOfWeek == Calendar.SUNDAY)
                return true;
            else if (wDay.equalsIgnoreCase("Monday") && dayOfWeek == Calendar.MONDAY)
                return true;
            else if (wDay.equals("Tuesday") && dayOfWeek == Calendar.TUESDAY) return true;
            else if (wDay.equals("Wednesday") && dayOfWeek == Calendar.WEDNESDAY) return true;
            else if (wDay.equals("Thursday") && dayOfWeek == Calendar.THURSDAY)
                return true;
            else if (wDay.equals("Friday") && dayOfWeek == Calendar.FRIDAY) return true;
            else if (wDay.equals("Saturday") && dayOfWeek == Calendar.SATURDAY)
                return true;
        }
        return false;
    }

    /**
     * Maps today's DAY_OF_WEEK to its English key and returns that day's entry, or null when the
     * map has no entry for today.
     */
    public static OpenCloseTime getOpenCloseTime(OPA opa) {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        HashMap<String, OpenCloseTime> timeMap = opa.closeTimeHashMap;

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return timeMap.get("Sunday");
            case Calendar.MONDAY:
                return timeMap.get("Monday");
            case Calendar.TUESDAY:
                return timeMap.get("Tuesday");
            case Calendar.WEDNESDAY:
                return timeMap.get("Wednesday");
            case Calendar.THURSDAY:
                return timeMap.get("Thursday");
            case Calendar.FRIDAY:
                return timeMap.get("Friday");
            case Calendar.SATURDAY:
                return timeMap.get("Saturday");
        }
        return null;
    }

    /**
     * Compares only the hour and minute of the parsed time with the current clock, ignoring the
     * date. It returns true only when now is strictly later: a time of 09:30 gives true at 09:31
     * and false at 09:30. A null or empty string gives false.
     */
    public static boolean isEalierThanNow(String paTime) {
        if (paTime != null && !paTime.isEmpty()) {
            Calendar paDateTime = Calendar.getInstance();
            paDateTime.setTime(CommonUtils.parseTimeStringToDate(paTime));

            Calendar nowCal = Calendar.getInstance();
            nowCal.setTime(new Date());

            int paHour = paDateTime.get(Calendar.HOUR_OF_DAY);
            int paMin = paDateTime.get(Calendar.MINUTE);

            int nowHour = nowCal.get(Calendar.HOUR_OF_DAY);
            int nowMin = nowCal.get(Calendar.MINUTE);

            if (nowHour > paHour) {
                return true;
            } else if (nowHour == paHour) {
                if (nowMin > paMin) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike isEalierThanNow, this compares whole Date instants, so the result depends on the date
     * part that CommonUtils.parseTimeStringToDate attaches. Both bounds are exclusive, and an
     * empty or null argument gives false.
     */
    public static boolean isBetweenTime(String fromTimeStr, String toTimeStr) {
        if(!TextUtils.isEmpty(fromTimeStr) && !TextUtils.isEmpty(toTimeStr)){
            Date fromDate = CommonUtils.parseTimeStringToDate(fromTimeStr);
            Date toDate = CommonUtils.parseTimeStringToDate(toTimeStr);

            Calendar dateFrom = Calendar.getInstance();
            dateFrom.setTime(fromDate);

            Calendar dateTo = Calendar.getInstance();
            dateTo.setTime(toDate);

            Calendar dateCurrent = Calendar.getInstance();
            return dateCurrent.getTime().after(dateFrom.getTime())
                    && dateCurrent.getTime().before(dateTo.getTime());
        }
        return false;
    }

    /**
     * Sorts the map's day keys Monday-first with WeekDayComparator and writes one line per day,
     * joined by newlines, such as "Monday 9:00 AM - 5:00 PM" in an English locale. A null or empty
     * map returns an empty builder. Each entry's open and close must be parseable by
     * convert12HoursFormat.
     */
    public static StringBuilder getWeekDaysString(OPA opa) {
        StringBuilder sb = new StringBuilder();
        HashMap<String, OpenCloseTime> dayTimeMap = opa.closeTimeHashMap;

        if (dayTimeMap != null && !dayTimeMap.isEmpty()) {
            List<String> dayList = new ArrayList<>(dayTimeMap.keySet());
            Collections.sort(dayList, new WeekDayComparator());

            for (String day : dayList) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                OpenCloseTime time = dayTimeMap.get(day);
                String fromTimeStr = convert12HoursFormat(time.open);
                String toTimeStr = convert12HoursFormat(time.close);
                sb.append(day).append(" ").append(String.format(Locale.getDefault(), "%s - %s", fromTimeStr, toTimeStr));
            }
        }
        return sb;
    }

    /**
     * Formats the parsed time with "h:mm a" in the default locale, so hours run 1 to 12 without a
     * leading zero and an afternoon time such as 14:05 prints as "2:05 PM".
     */
    public static String convert12HoursFormat(String timeStr) {
        Date date = CommonUtils.parseTimeToDate(timeStr);
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
    }

    /**
     * Ranks day names case-insensitively from Monday (0) to Sunday (6). Any unrecognised name gets
     * rank 7 and sorts after every real day. For example, compare("Sunday", "monday") returns 6 -
     * 0 = 6, placing Sunday later.
     */
    private static class WeekDayComparator implements Comparator<String> {
        private String[] items = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

        @Override
        public int compare(String o1, String o2) {
            int d1 = items.length;
            int d2 = items.length;
            for (int i = 0; i < items.length; i++) {
                if (items[i].equalsIgnoreCase(o1)) {
                    d1 = i;
                }
                if (items[i].equalsIgnoreCase(o2)) {
                    d2 = i;
                }
            }
            return d1 - d2;
        }
    }


    @SerializedName("fully_reserved_dates")
    public ArrayList<String> fully_reserved_dates = new ArrayList<>();

    /**
     * Converts the stored strings on every call, so each call returns a new set, and duplicate
     * dates collapse to one entry.
     */
    public Set<Long> getFully_reserved_dates() {
        return setBookedDate(fully_reserved_dates);
    }

    public void setFully_reserved_dates(ArrayList<String> fully_reserved_dates) {
        this.fully_reserved_dates = fully_reserved_dates;
    }

    /**
     * Builds and returns a set without changing any field. Each entry is parsed as yyyy-MM-dd in
     * the default time zone, giving the epoch milliseconds of that day's midnight. An entry that
     * fails to parse is skipped after its stack trace is printed.
     */
    public Set<Long> setBookedDate(ArrayList<String> booked_dates) {
        Set<Long> dates = new HashSet<>();

        for (int i = 0; i < booked_dates.size(); i++) {
            String myDate = booked_dates.get(i).toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(myDate);
                long millis = date.getTime();
                dates.add(millis);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return dates;
    }

    public String getIsFromWhich() {
        return isFromWhich;
    }

    public void setIsFromWhich(String isFromWhich) {
        this.isFromWhich = isFromWhich;
    }

    /**
     * Joins the map's keys into one comma-separated string, then returns each weekday name from
     * Monday to Sunday that is not a substring of it, in Monday-first order. The match is
     * case-sensitive, so a key "monday" still leaves Monday listed as closed. An empty map returns
     * all seven days. For example, keys Monday and Friday give Tuesday, Wednesday, Thursday,
     * Saturday and Sunday.
     */
    public ArrayList<String> GetCloseDaysList() {

        ArrayList<String> CloseDays = new ArrayList<>();
        ArrayList<String> AllDays = new ArrayList<>();
        AllDays.add("Monday");
        AllDays.add("Tuesday");
        AllDays.add("Wednesday");
        AllDays.add("Thursday");
        AllDays.add("Friday");
        AllDays.add("Saturday");
        AllDays.add("Sunday");
        String Open_Days = "";
        Set<String> Open_Days_Keys =  closeTimeHashMap.keySet();
        for (String dayName : Open_Days_Keys) {
            Open_Days = Open_Days + dayName + ",";
        }

        for(int i=0;i<AllDays.size();i++)
        {
            if(!Open_Days.contains(AllDays.get(i)))
            {
                CloseDays.add(AllDays.get(i));
            }
        }

        return CloseDays;
    }





}
