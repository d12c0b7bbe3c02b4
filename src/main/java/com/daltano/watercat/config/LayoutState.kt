package com.daltano.watercat.config

import com.daltano.watercat.preferences.LayoutMode

typealias LayoutState = LayoutMode
