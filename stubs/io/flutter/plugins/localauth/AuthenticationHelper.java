// Stand-in for local_auth's AuthenticationHelper (a Flutter plugin, not served): the static
// hands the helper to the authentication session it is given.
package io.flutter.plugins.localauth;

import auth.AuthSession;

public class AuthenticationHelper {
  public static void a(AuthSession session, AuthenticationHelper helper) {
    session.setHelper(helper);
  }
}
