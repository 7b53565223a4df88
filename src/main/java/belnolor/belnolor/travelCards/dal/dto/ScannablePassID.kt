/*
 * Gives each scannable pass kind a fixed id from 1 to 10 and decides from an id alone whether that
 * kind is monthly.
 */
package belnolor.belnolor.travelCards.dal.dto

enum class ScannablePassID(val value: Int) {
    NAVEGANTE(1),
    VIVER_CASCAIS_DIGITAL(2),
    TREVO_PRE_BOUGHT(3),
    TREVO_PASSE(4),
    PXM_PRE_BOUGHT(5),
    PXM_PASS(6),
    UBEJA_PRE_BOUGHT(7),
    UBEJA_PASS(8),
    MOBIAZORES_PRE_BOUGHT(9),
    MOBIAZORES_PASS(10);

    companion object {
        @JvmStatic
        fun isMonthly(id: Int): Boolean {
            // Only parity counts: 4 and 10 give true, 3 gives false.
            return id % 2 == 0
        }
    }
}
