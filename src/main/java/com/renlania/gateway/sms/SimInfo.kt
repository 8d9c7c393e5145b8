package com.renlania.gateway.sms

/** An active SIM the user can pick as the sending line. */
data class SimInfo(val subscriptionId: Int, val slotIndex: Int, val label: String)
