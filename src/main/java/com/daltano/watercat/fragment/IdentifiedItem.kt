package com.daltano.watercat.fragment

/**
 * Declares no members of its own.
 */
interface IdentifiedItem : ItemActions {

}
