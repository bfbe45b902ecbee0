package util

import android.telephony.TelephonyDisplayInfo

/** Tells 5G non-standalone (10) from 4G (5) by the display info's override network type. */
class TelephonyCallback(private val monitor: NetworkMonitor) :
    android.telephony.TelephonyCallback(), android.telephony.TelephonyCallback.DisplayInfoListener {
    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
        val type = info.overrideNetworkType
        val nr = type == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
            type == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
        monitor.updateNetworkType(if (nr) 10 else 5)
    }
}
