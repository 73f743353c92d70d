package com.quatelin.antivirus.engine;

/**
 * String constants used as category, action and label names for analytics events.
 */
public class Analytics {

  public static class Category {
    public final static String Database = "database";
    public final static String Scans    = "scans";
    public final static String Threats  = "threats";
    public final static String Config   = "config";
    public final static String Stats    = "stats";
    public final static String PreCheck = "preCheck";
  }

  public static class Action {
    public final static String Started        = "started";
    public final static String Cancelled      = "cancelled";
    public final static String Available      = "available";
    public final static String Scanned        = "scanned";
    public final static String Detected       = "detected";
    public final static String Removed        = "removed";
    public final static String Updated        = "updated";
    public final static String Avoided        = "avoided";
    public final static String Enabled        = "enabled";
    public final static String Disabled       = "disabled";
    public final static String Installs       = "installs";
    public final static String Errors         = "errors";
    public final static String InvalidLicense = "invalidLicense";
  }

  public static class Label {
    public final static String Manual    = "manual";
    public final static String Scheduled = "scheduled";

    public static class Files {
      /**
       * These labels match those built by Threat.getAnalyticsLabel for file threats.
       */
      public final static String ManualScan    = "files-manualScan";
      public final static String ScheduledScan = "files-scheduledScan";
      public final static String RealTimeScan  = "files-realTimeScan";
    }

    public static class Apps {
      public final static String ManualScan    = "apps-manualScan";
      public final static String ScheduledScan = "apps-scheduledScan";
      public final static String RealTimeScan  = "apps-realTimeScan";
      /**
       * Threat.getAnalyticsLabel builds "apps-preCheck" for pre-check threats, so this constant
       * does not match that label.
       */
      public final static String PreCheckScan  = "apps-preCheckScan";
    }

    public static class Websites {
      public final static String RealTimeScan = "websites-realTimeScan";
    }
  }
}
