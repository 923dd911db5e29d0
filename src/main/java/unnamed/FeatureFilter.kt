/*
 * Value type for a feature filter: equality compares all four fields, and the hash mixes them with
 * fixed multipliers, so equal filters hash alike.
 */
package unnamed

class FeatureFilter(
    val config: ConfigValue?,
    val minValue: Int,
    val maxValue: Int,
    val enabled: Boolean?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other is FeatureFilter) {
            if (config == other.config && minValue == other.minValue && maxValue == other.maxValue
                && enabled == other.enabled
            ) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // A value of 0 stands for an unset minValue or maxValue.
        val configHash = (config?.hashCode() ?: 0) * 31
        // A nonzero bound goes through CommonUtils.enumHash while 0 adds nothing, and each step
        // multiplies the running sum before the next field is added.
        val minHash = (configHash + (if (minValue != 0) CommonUtils.enumHash(minValue) else 0)) * 887503681
        val maxHash = (minHash + (if (maxValue != 0) CommonUtils.enumHash(maxValue) else 0)) * 961
        return (maxHash + (enabled?.hashCode() ?: 0)) * 923521
    }
}
