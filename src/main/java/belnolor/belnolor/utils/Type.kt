/*
 * Eight constants: four base kinds, each with a matching _HIGH variant.
 */
package belnolor.belnolor.utils

enum class Type {
    SUCCESS,
    DANGER,
    WARNING,
    INFORMATIVE_PRIMARY,
    SUCCESS_HIGH,
    DANGER_HIGH,
    WARNING_HIGH,
    INFORMATIVE_PRIMARY_HIGH
}
