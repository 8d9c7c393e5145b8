/*
 * Device capability flags; SMS permission is assumed missing until read.
 */
package com.renlania.gateway.ui.dashboard

data class DeviceStatus(
    val supportsSms: Boolean = true,
    val hasSmsPermission: Boolean = false,
    val multiSim: Boolean = false,
)
