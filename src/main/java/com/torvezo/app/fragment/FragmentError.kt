/*
 * Error screen whose retry button hands control back to the host through Interaction.onTry. The
 * host decides what retrying means.
 */
package com.torvezo.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.torvezo.app.R

class FragmentError : Fragment() {

    private lateinit var delegate: Interaction

    companion object {

        /**
         * The delegate is kept only as a field, so create the fragment here; otherwise tapping
         * retry throws on the uninitialized lateinit.
         */
        fun newInstance(     delegate: Interaction): FragmentError {
            val fragment = FragmentError()
            val bundle = Bundle()

            fragment.arguments = bundle
            fragment.delegate = delegate
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_error, container, false)
        val btnTry=view.findViewById<MaterialButton>(R.id.btnTry)
        // Registered anew each time the view is created, so a recreated view still calls the
        // delegate.
        btnTry.setOnClickListener {
            delegate.onTry()
        }
        return view
    }

    interface Interaction {
        fun onTry()
    }
}
