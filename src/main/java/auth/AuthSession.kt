package auth

import io.flutter.plugins.localauth.AuthenticationHelper

/** One authentication; it keeps the helper that runs it. */
class AuthSession {
    @Volatile
    var helper: AuthenticationHelper? = null
}
