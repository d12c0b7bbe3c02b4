package com.daltano.watercat.fragment

/**
 * Declares no members of its own; it only fixes ItemActions' id type.
 */
interface IdentifiedItem<IdType> : ItemActions<IdType> {

}
