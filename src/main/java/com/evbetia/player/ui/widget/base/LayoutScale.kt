/*
 * Tracks a layout node's own scale and its compound scale, which is the product of its own scale
 * and the compound scale of each initialized ancestor. Scales are chained down a hierarchy through
 * create. An initialized parent multiplies its compound scale into the child's. An uninitialized
 * parent, such as the shared no-scale instance, is ignored, so the child's compound scale equals
 * its own.
 */
package com.evbetia.player.ui.widget.base

class LayoutScale(
		val rootScaleX: Float,
		val rootScaleY: Float,
		val compoundScaleX: Float,
		val compoundScaleY: Float,
		val isInitialized: Boolean = true
) {
		companion object {
				/**
				 * This instance is marked uninitialized so that create treats a parent holding it
				 * as having no scale to pass down.
				 */
				private val NO_SCALE_LAYOUT = LayoutScale(1.0f, 1.0f, 1.0f, 1.0f, isInitialized = false)

				@Suppress("unused")
				@JvmStatic
				fun noScale(): LayoutScale {
						return NO_SCALE_LAYOUT;
				}

				@JvmStatic
				fun create(rootScaleX: Float, rootScaleY: Float, parentScale: LayoutScale, isInitialized: Boolean) : LayoutScale {
						// For example, a parent with compound scale 2.0 and a child with root
						// scale 0.5 give the child a compound scale of 1.0.
						return if (parentScale.isInitialized) {
								LayoutScale(
										rootScaleX,
										rootScaleY,
										parentScale.compoundScaleX * rootScaleX,
										parentScale.compoundScaleY * rootScaleY,
										isInitialized)
						}
						else {
								LayoutScale(rootScaleX, rootScaleY, rootScaleX, rootScaleY, isInitialized)
						}
				}
		}

		/**
		 * A standalone scale has no parent, so its compound scale equals its own scale, and it
		 * counts as initialized.
		 */
		constructor(rootScaleX: Float, rootScaleY: Float) : this(
				rootScaleX,
				rootScaleY,
				rootScaleX,
				rootScaleY,
				isInitialized = true)

		val isNotInitialized: Boolean
				get() = !isInitialized

		override fun equals(other: Any?): Boolean {
				if (other !is LayoutScale) {
						return false
				}
				// Every field takes part in equality, including the initialized flag, so an
				// uninitialized scale never equals an initialized one with the same factors.
				return rootScaleX == other.rootScaleX && rootScaleY == other.rootScaleY && compoundScaleX == other.compoundScaleX && compoundScaleY == other.compoundScaleY && isInitialized == other.isInitialized
		}

		@Suppress("unused")
		fun notEquals(other: Any?): Boolean {
				return !this.equals(other)
		}

		override fun hashCode(): Int {
				var result = rootScaleX.hashCode()
				result = 31 * result + rootScaleY.hashCode()
				result = 31 * result + compoundScaleX.hashCode()
				result = 31 * result + compoundScaleY.hashCode()
				result = 31 * result + isInitialized.hashCode()
				return result
		}
}
