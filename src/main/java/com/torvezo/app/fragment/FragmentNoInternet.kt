/*
 * Offline screen that calls the host's Interaction.onTry either when its retry button is tapped or
 * when connectivity returns. Each onResume starts a chain of delayed checks spaced 3000 ms apart.
 * The chain stops once a check finds a connection, which calls onTry, or once the fragment is no
 * longer visible.
 */
package com.torvezo.app.fragment

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.torvezo.app.R

class FragmentNoInternet : Fragment() {

    private lateinit var delegate: Interaction

    companion object {

        fun newInstance(delegate: Interaction): FragmentNoInternet {
            val fragment = FragmentNoInternet()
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
        val view = inflater.inflate(R.layout.fragment_no_internet, container, false)
        val btnTry=view.findViewById<MaterialButton>(R.id.btnTry)
        // The manual retry does not check connectivity first; the host decides what to do.
        btnTry.setOnClickListener {
            delegate.onTry()
        }
        return view
    }

    // Starts polling once the screen is visible.
    override fun onResume() {
        super.onResume()
        pollInternet()
    }

    // Polls connectivity every 3 seconds while the fragment is visible
    private fun pollInternet() {
        if(isVisible){
            // The no-argument Handler uses the current thread's looper, which is the main thread
            // here, so the check runs on the UI thread.
            Handler().postDelayed(
                {
                    // Visibility is checked first because checkInternet calls requireActivity,
                    // which throws once the fragment is detached.
                    if(isVisible && checkInternet()){
                        // On success no further check is posted, so onTry fires once per chain.
                        delegate.onTry()

                    }else{
                        // If the fragment is hidden or removed, the chain ends and restarts on the
                        // next onResume.
                        if(isVisible){
                            pollInternet()

                        }
                    }

                },3000)
        }
    }
    private fun checkInternet(): Boolean {
        val cm =
            requireActivity().applicationContext.getSystemService(AppCompatActivity.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A null active network counts as offline.
        return activeNetwork?.isConnected == true
    }
    interface Interaction {
        fun onTry()
    }
}
