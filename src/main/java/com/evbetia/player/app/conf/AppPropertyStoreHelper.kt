package com.evbetia.player.app.conf

import com.evbetia.player.app.store.IPropertyStore

/**
 * Typed properties persisted as strings in a store of the app context (such as the runtime store).
 */
class AppPropertyStoreHelper {

    /**
     * A property of type String, Boolean, Integer or Long; name describes it in messages.
     */
    open class AppProperty<T>(
        private val storeGetter: (IAndroidAppContext) -> IPropertyStore,
        val key: String,
        private val type: Class<T>,
        private val defaultValue: T,
        val name: String
    ) {
        fun get(appContext: IAndroidAppContext): T {
            val value = storeGetter(appContext).getString(key) ?: return defaultValue
            return type.cast(
                when (type) {
                    String::class.java -> value
                    Boolean::class.javaObjectType -> value.toBoolean()
                    Int::class.javaObjectType -> value.toInt()
                    Long::class.javaObjectType -> value.toLong()
                    else -> throw IllegalArgumentException("$name: unsupported type $type")
                }
            )
        }

        fun set(appContext: IAndroidAppContext, value: T) {
            storeGetter(appContext).putString(key, value.toString())
        }

        override fun toString() = name
    }

    class AppBoolProperty(storeGetter: (IAndroidAppContext) -> IPropertyStore, key: String, name: String) :
        AppProperty<Boolean>(storeGetter, key, Boolean::class.javaObjectType, false, name) {

        /**
         * Sets the property to false and returns its previous value.
         */
        fun clear(appContext: IAndroidAppContext): Boolean {
            val previous = get(appContext)
            if (previous) {
                set(appContext, false)
            }
            return previous
        }
    }
}
