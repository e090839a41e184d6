/*
 * Plain fragment that inflates the dialog_loading_frg layout. newInstance attaches the Interaction
 * callback as a field and an empty arguments bundle; onCreateView inflates the view and calls
 * setAutoHide.
 */
package com.torvezo.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torvezo.app.R

class DialogLoadingFrg() : Fragment() {

    private lateinit var delegate: Interaction


    companion object {

        /**
         * The delegate is set on the instance, not in the bundle, so the fragment must be built
         * here to have one.
         */
        fun newInstance(delegate: Interaction): DialogLoadingFrg {
            val fragment = DialogLoadingFrg()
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
        val view = inflater.inflate(R.layout.dialog_loading_frg, container, false)
        setAutoHide()

        return view
    }


    interface Interaction {
        fun onCancel()
    }

    fun setAutoHide() {


    }
}
