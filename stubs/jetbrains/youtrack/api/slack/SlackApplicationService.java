// Stand-in for the host's Slack API: where the Slack application lives.
package jetbrains.youtrack.api.slack;

public interface SlackApplicationService {
  String getUrl();
}
