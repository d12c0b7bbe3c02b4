package com.daltano.watercat.fragment

/** The master list that shows the native ad row. */
typealias HomeMenuFragment = Refreshable2
