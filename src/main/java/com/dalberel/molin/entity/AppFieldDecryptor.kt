package com.dalberel.molin.entity

import util.security.aes.AESEncodeAndDecode

object AppFieldDecryptor {
    // Values of length 11 are already plain and are returned unchanged
    @JvmStatic
    fun decrypt(encryptedString: String?): String {
        // A null input yields the four-letter text "null", not a null reference.
        if (encryptedString == null) {
            return "null"
        }
        return if (encryptedString.length == 11) {
            encryptedString
        } else
            AESEncodeAndDecode.decryptWithKey(encryptedString, "AES_KEY_PLACEHOLDER")
    }

}
