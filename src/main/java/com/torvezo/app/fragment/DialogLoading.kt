/*
 * Loading dialog that shows a text view and forwards user cancellation to a callback. newInstance
 * attaches the Interaction as a field and gives an empty arguments bundle; onCreateView binds the
 * text view, and onViewCreated sizes, centres and styles the dialog window.
 */
package com.torvezo.app.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torvezo.app.R

class DialogLoading() : DialogFragment() {

    private lateinit var delegate: Interaction
    lateinit var tvLoadingTxt: TextView

    companion object {

        /**
         * Use this instead of the constructor; otherwise delegate stays uninitialized and onCancel
         * throws.
         */
        fun newInstance(delegate: Interaction): DialogLoading {
            val fragment = DialogLoading()
            val bundle = Bundle()
            fragment.delegate = delegate
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.dialog_loading, container, false)
        // Assigned only here, so setTextLoading works only after onCreateView has run.
        tvLoadingTxt = view.findViewById<TextView>(R.id.tvLoadingTxt)
        return view
    }

    fun setTextLoading(txt: String) {
        // An empty string falls back to a fixed default message.
        if (txt.isNotEmpty()) {
            tvLoadingTxt.text = txt

        } else {
            tvLoadingTxt.text = "کمی صبر کنید..."

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        this.dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        // Together with the line below, this lets the back button cancel the dialog while taps
        // outside it are ignored.
        this.dialog!!.setCancelable(true)
        this.dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A transparent background leaves only the layout's own drawing visible around the
        // wrap-content window.
        this.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        this.dialog!!.window!!.setGravity(Gravity.CENTER)
        // This replaces the VISIBLE mode set earlier, so the hidden state is the one requested.
        this.dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.dialog!!.setCanceledOnTouchOutside(false)

    }

    /**
     * Called for user cancellation, not for dismiss(), so the delegate only hears of cancels.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        delegate.onCancel()
    }

    interface Interaction {
        fun onCancel()
    }

}
