/*
 * Tests ActivityBase's loading dialog and showFragment on a fresh activity for each test. The
 * loading dialog is found by the fragment tag "loading". Each test idles after a show or hide,
 * because fragment transactions run on the main looper.
 */
package com.torvezo.app.view

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torvezo.app.R
import com.torvezo.app.fragment.DialogLoading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ActivityBaseTest {
    private val activity = Robolectric.buildActivity(ActivityBase::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Null when no DialogLoading has been added under the tag "loading".
     */
    private fun loading() = activity.supportFragmentManager.findFragmentByTag("loading") as DialogLoading?

    @Test
    fun loadingDialogShowsOnceComesBackAfterABackPressAndTakesText() {
        activity.showLoading()
        // A second call while the first is still pending must not add a second dialog, as the
        // count of 1 below checks.
        activity.showLoading()
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // A back press dismisses the dialog without hideLoading, and the next showLoading must
        // still bring it back.
        loading()!!.dialog!!.onBackPressed()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        activity.showLoading()
        idle()
        val dialog = loading()!!.dialog!!
        assertTrue(dialog.isShowing)
        activity.changeLoadingText("در حال ارسال")
        assertEquals("در حال ارسال", dialog.findViewById<TextView>(R.id.tvLoadingTxt).text.toString())
        // An empty text puts back the default R.string.loading.
        activity.changeLoadingText("")
        assertEquals(activity.getString(R.string.loading), dialog.findViewById<TextView>(R.id.tvLoadingTxt).text.toString())

        activity.hideLoading()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showFragmentShowsADialogOrABottomSheet() {
        activity.showFragment(DialogFragment(), "dialog")
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // A bottom sheet opened over a plain dialog must not replace it: both must still be
        // showing.
        activity.showFragment(BottomSheetDialogFragment(), "sheet")
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)
        assertEquals(2, ShadowDialog.getShownDialogs().count { it.isShowing })
    }
}
