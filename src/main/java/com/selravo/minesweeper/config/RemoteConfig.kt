package com.selravo.minesweeper.config

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfig {

    /**
     * Fetched values become readable through FirebaseRemoteConfig.getString once activated.
     */
    @JvmStatic
    fun initialize() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }
}
