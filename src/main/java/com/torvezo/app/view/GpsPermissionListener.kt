/*
 * Dexter listener that runs the supplied Runnable after every permission check, whether or not
 * anything was granted, and continues the request without showing any rationale.
 */
package com.torvezo.app.view

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

internal class GpsPermissionListener(private val runnable: Runnable) : MultiplePermissionsListener {

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        runnable.run()
    }

    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>?,
        token: PermissionToken?
    ) {
        token!!.continuePermissionRequest()
    }
}
