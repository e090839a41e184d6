// Stand-in for Firebase's InstallationTokenResult: the token that FirebaseInstallations hands out.
package com.google.firebase.installations

class InstallationTokenResult(val token: String)
