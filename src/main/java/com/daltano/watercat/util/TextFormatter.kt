package com.daltano.watercat.util

object TextFormatter {

    fun formatPercent(value: Int) = FormatUtils.formatPercent(value.toFloat())
}

object UrlValidator {

    fun isValid(url: String) = AppUtils.hasHostDomain(url)
}
