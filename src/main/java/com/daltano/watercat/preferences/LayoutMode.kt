/*
 * Layout states: one column showing master or details, or two columns with details empty or
 * filled.
 */
package com.daltano.watercat.preferences

enum class LayoutMode {
    SINGLE_COLUMN_MASTER,
    SINGLE_COLUMN_DETAILS,
    TWO_COLUMNS_EMPTY,
    TWO_COLUMNS_WITH_DETAILS
}
