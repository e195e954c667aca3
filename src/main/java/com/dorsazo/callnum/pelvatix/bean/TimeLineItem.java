/*
 * Holds one timeline entry as a title and a details string, with getters, setters and a toString
 * that prints both values in quotes; either value may be null.
 */
package com.dorsazo.callnum.pelvatix.bean;

public class TimeLineItem {
    private String Title;
    private String Details;

    public String getDetails() {
        return Details;
    }

    public String getTitle() {
        return Title;
    }

    public void setDetails(String details) {
        Details = details;
    }

    public void setTitle(String title) {
        Title = title;
    }

    @Override
    public String toString() {
        return "TimeLineItem{" +
                "Title='" + Title + '\'' +
                ", Details='" + Details + '\'' +
                '}';
    }
}
