/*
 * Keeps one lazily created loading dialog per activity and shows or hides it with the support
 * fragment manager. showLoading builds it on first use and shows it once, and hideLoading
 * dismisses it and clears the shown flag; the dialog's cancel callback also calls hideLoading.
 */
package com.torvezo.app.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torvezo.app.fragment.DialogLoading

open class ActivityBase : AppCompatActivity() {
    private var loadingDF: DialogLoading? = null
    private var isShowLoading = false
    lateinit var retry: Runnable
    private var isCanCancelRequest = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private fun createDialogs() {
        // The dialog is built once and reused, so repeated showLoading calls share one dialog.
        if (loadingDF == null)
            loadingDF = DialogLoading.newInstance(object : DialogLoading.Interaction {
                override fun onCancel() {
                    hideLoading()
                }
            })
    }

    fun showLoading() {
        isCanCancelRequest = false
        createDialogs()
        // The flag stops a second show when showLoading runs again before hideLoading.
        if (!loadingDF!!.isAdded && !isShowLoading) {
            loadingDF!!.show(supportFragmentManager, "loading")
            isShowLoading = true
        }
    }

    fun hideLoading() {
        try {
            loadingDF?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The flag is cleared even when dismiss throws, so a later showLoading can show the dialog
        // again.
        isShowLoading = false
    }

    fun changeLoadingText(message: String) {
        if (loadingDF != null)
            if (loadingDF!!.isVisible)
                loadingDF!!.setTextLoading(message)
        isShowLoading = false
    }

    fun showFragment(frg: DialogFragment, tag: String) {
        frg.show(supportFragmentManager, tag)
    }

    fun showFragment(frg: BottomSheetDialogFragment, tag: String) {
        frg.show(supportFragmentManager, tag)
    }
}
