package com.dalberel.molin.entity

import androidx.annotation.Keep

/** One entry of the server's versions list. */
@Keep
class Version {
    var app: String = ""
    var appID: String = ""
    var version: String = "0"
    var newURL: String = ""
    var isForeUpdate = false
    var isExitRecommand = false
    var recommandTo: String = ""
    var relatedApp: String = ""
}
