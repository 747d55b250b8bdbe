// Stand-in for the sign-in service's login rules: a login is letters, digits, '.', '_' and '-', not starting with '.' or '-'.
package jetbrains.jetpass.pojo.api.authority.profile;

import java.util.regex.Pattern;

public class LoginUtils {
  private static final Pattern LOGIN = Pattern.compile("[\\p{L}\\p{N}_][\\p{L}\\p{N}._\\-]*");

  public static boolean isValidLogin(String login) {
    return login != null && LOGIN.matcher(login).matches();
  }
}
