package com.elreren.club;

public final class BuildConfig {
    public final static String APPLICATION_ID = "com.example.member";
    public final static boolean DEBUG = false;
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "hpsc";
    public final static int VERSION_CODE = 458926;
    public final static String VERSION_NAME = "1.2 (2611151146)";
    public final static String CLUB_NAME = "Harbor Point Sailing Club";
    public final static String CLUB_SHORT_NAME = "HPSC";
    public final static String CLUB_WEBSITE = "https://club.example";
    public final static String CLUB_INK = "0C1C2C";
    public final static String CLUB_PAPER = "F6F1E8";
    public final static String CLUB_PAPER2 = "ECE4D4";
    public final static String CLUB_LINE = "C8BBA1";
    public final static String CLUB_ACCENT = "B8390E";
    public final static String CLUB_ACCENT2 = "1E5573";
}
