// Stand-in for the host's user avatars: the URL of the avatar shown for users without one of their own.
package jetbrains.charisma.persistence.user;

public class DefaultAvatarUrlHolder {
  private final String url;

  public DefaultAvatarUrlHolder(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
