package locks

/** Holds a PowerManager.WakeLock or a WifiManager.WifiLock. */
class WakeLocks(@Volatile var lock: Any?)
