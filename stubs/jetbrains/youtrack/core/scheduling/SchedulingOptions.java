// Stand-in for the host's scheduling options: the least interval between cron job runs, in seconds (setting
// host.scheduling.minCronInterval).
package jetbrains.youtrack.core.scheduling;

public class SchedulingOptions {
  public static int getMinIntervalBetweenCronJobsForHostedYouTrack() {
    return Integer.getInteger("host.scheduling.minCronInterval", 300);
  }
}
