/*
 * Lets a screen expose its BaseActivityNavigator to callers that only know this interface.
 */
package com.daltano.watercat.activity.navigator

interface NavigatorProvider {

    val navigator: BaseActivityNavigator
}
