package com.lorlalio.ijvdisplay.ui

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object Credenziali {
    private const val PREF = "ijvdisplay"
    private const val VOCE = "accesso_password"
    private const val CHIAVE = "ijvdisplay_accesso"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val CIFRA = "AES/GCM/NoPadding"

    private fun chiave(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(CHIAVE, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(KeyGenParameterSpec.Builder(
            CHIAVE, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build())
        return gen.generateKey()
    }

    fun salva(ctx: Context, password: String) {
        try {
            val c = Cipher.getInstance(CIFRA)
            c.init(Cipher.ENCRYPT_MODE, chiave())
            val iv = Base64.encodeToString(c.iv, Base64.NO_WRAP)
            val cifrato = c.doFinal(password.toByteArray(Charsets.UTF_8))
            val v = iv + ":" +
                    Base64.encodeToString(cifrato, Base64.NO_WRAP)
            ctx.getSharedPreferences(PREF, 0).edit().putString(VOCE, v).apply()
        } catch (e: Exception) {
            togli(ctx) // se il keystore non c'è, meglio non salvare che salvare in chiaro
        }
    }

    fun leggi(ctx: Context): String? {
        val v = ctx.getSharedPreferences(PREF, 0).getString(VOCE, null) ?: return null
        return try {
            val p = v.split(":", limit = 2).map { Base64.decode(it, Base64.NO_WRAP) }
            val c = Cipher.getInstance(CIFRA)
            c.init(Cipher.DECRYPT_MODE, chiave(), GCMParameterSpec(128, p[0]))
            String(c.doFinal(p[1]), Charsets.UTF_8)
        } catch (e: Exception) { null } // chiave cambiata o dato rotto
    }

    fun togli(ctx: Context) {
        ctx.getSharedPreferences(PREF, 0).edit().remove(VOCE).apply()
    }
}
