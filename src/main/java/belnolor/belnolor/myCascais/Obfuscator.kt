package belnolor.belnolor.myCascais

/**
 * Concatenation of the three parts provides the key.
 *
 * See the [xorKey] property for more info.
 *
 */
object Obfuscator {

    /**
     * Encrypts a string and returns the encrypted bytes.
     *
     * @param input string to be encrypted
     * @return encrypted bytes
     */
    @JvmStatic
    fun obfuscate(input: String): ByteArray {
        // Key bytes repeat cyclically: byte i uses key byte i mod 18, so input of any length
        // works. For example, byte 20 uses key byte 2. Empty input gives an empty array.
        val bytes = input.toByteArray(Charsets.UTF_8)
        return bytes.mapIndexed { index, byte ->
            (xorKey[index % xorKey.size].toInt() xor byte.toInt()).toByte()
        }.toByteArray()
    }

    /**
     * Decrypts the data provided and returns a decrypted string.
     *
     * @param obfuscatedBytes encrypted bytes
     * @return decrypted string
     */
    @JvmStatic
    fun deobfuscate(obfuscatedBytes: ByteArray): String {
        return obfuscatedBytes.mapIndexed { index, byte ->
            (xorKey[index % xorKey.size].toInt() xor byte.toInt()).toByte()
        }.toByteArray().toString(Charsets.UTF_8)
    }

    private val part1 = byteArrayOf(0x00, 0x00, 0x00)
    private val part2 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    private val part3 = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

    /**
     * The key is only generated once, on first use.
     */
    private val xorKey: ByteArray by lazy {
        // 3 + 6 + 9 = 18 bytes, in part order.
        part1 + part2 + part3
    }
}
