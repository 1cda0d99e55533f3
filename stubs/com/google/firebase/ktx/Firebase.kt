// Stand-in for the Firebase Kotlin entry point, which the Remote Config stand-in extends.
package com.google.firebase.ktx

object Firebase
