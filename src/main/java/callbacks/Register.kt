package callbacks

import plugin.Prefs
import push.ResultStore
import pushdata.Registration

/** Saves each registration it is given into the store's database. */
class Register(
    kind: Int,
    private val store: ResultStore,
    prefs: Prefs
) : Function1<Registration, Any?> {

    override fun invoke(registration: Registration): Any? = store.distributors.saveRegistration(registration)
}
