/*
 * Test-side stand-ins for the Android host pieces that Robolectric lacks: the VPN builder's native
 * calls, LocalSocket (over java.nio UNIX-domain channels; the fd itself can't travel on the JVM) and
 * the "AndroidCAStore" key store (the JVM's cacerts under "system:" aliases), and "AndroidKeyStore".
 */
package com.milaria.accel.app

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * A Robolectric shadow of VpnService.Builder. Each add call records one line in calls and returns
 * the real builder, so chained builder calls keep working. establish returns a read-write
 * descriptor on a fresh temp file, so no tun device is needed.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  /**
   * Robolectric injects the builder being shadowed here. Returning it from each add call is what
   * lets chaining go on.
   */
  @RealObject lateinit var real: VpnService.Builder

  @Implementation fun addAddress(address: String, prefix: Int) = real.also { calls += "address $address/$prefix" }
  @Implementation fun addDnsServer(address: String) = real.also { calls += "dns $address" }
  @Implementation fun addRoute(address: String, prefix: Int) = real.also { calls += "route $address/$prefix" }
  @Implementation fun addDisallowedApplication(name: String) = real.also { calls += "disallowed $name" }
  @Implementation fun establish(): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

  companion object {
    // Kept in the companion, so it collects calls from every builder in the JVM, and nothing in
    // this file clears it. CopyOnWriteArrayList lets one thread append while a test reads.
    val calls = CopyOnWriteArrayList<String>()
  }
}

/**
 * Routes LocalSocket through a java.nio UNIX-domain channel that connects to endpoint.name as a
 * filesystem path.
 */
@Implements(LocalSocket::class)
class ShadowLocalSocket {
  /**
   * Stays null until connect. Asking for either stream before connecting throws
   * NullPointerException through the !! below.
   */
  private var channel: SocketChannel? = null

  /** Connects through a short link, since a socket path holds at most 107 bytes. */
  @Implementation fun connect(endpoint: LocalSocketAddress) {
    // Each connect makes a new temp directory holding a link named "s" to the real path. The
    // address given to the channel stays short however long the target path is.
    val link = Files.createTempDirectory("ls").resolve("s")
    Files.createSymbolicLink(link, Path.of(endpoint.name))
    channel = SocketChannel.open(UnixDomainSocketAddress.of(link))
  }
  /**
   * Descriptors queued for sending are dropped, so the peer receives only the stream bytes.
   */
  @Implementation fun setFileDescriptorsForSend(fds: Array<FileDescriptor>?) = Unit
  @Implementation fun getOutputStream(): OutputStream = Channels.newOutputStream(channel!!)
  @Implementation fun getInputStream(): InputStream = Channels.newInputStream(channel!!)
  /**
   * Closing a socket that never connected does nothing.
   */
  @Implementation fun close() { channel?.close() }
}

/**
 * A read-only key store holding the JVM's cacerts, read once when the object is built. Every entry
 * is a certificate entry with no key, chain or date.
 */
class SystemCaStore : KeyStoreSpi() {
  private val certs: Map<String, Certificate> = KeyStore.getInstance(KeyStore.getDefaultType()).run {
    // Loading with a null password skips the key store's integrity check, which reading
    // certificates does not need.
    FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts").use { load(it, null) }
    // An alias "foo" in cacerts becomes "system:foo" here.
    aliases().toList().associate { "system:$it" to getCertificate(it) }
  }

  override fun engineGetCertificate(alias: String) = certs[alias]
  override fun engineAliases() = Collections.enumeration(certs.keys)
  override fun engineContainsAlias(alias: String) = alias in certs
  override fun engineSize() = certs.size
  override fun engineIsCertificateEntry(alias: String) = alias in certs
  override fun engineIsKeyEntry(alias: String) = false
  /**
   * Scans every entry and returns the first alias whose certificate is equal to cert, or null if
   * none matches.
   */
  override fun engineGetCertificateAlias(cert: Certificate) = certs.entries.firstOrNull { it.value == cert }?.key
  /**
   * The stream is ignored, because the certificates were already read in the constructor.
   */
  override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  override fun engineGetKey(alias: String, password: CharArray?): Key? = null
  override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
  override fun engineGetCreationDate(alias: String): Date? = null
  /**
   * All writes throw, which keeps the store read-only.
   */
  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
  override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

/** Installs a provider whose services are made by [spis] (type, algorithm, maker), replacing an older one. */
fun installProvider(name: String, vararg spis: Triple<String, String, () -> Any>) {
  // addProvider does nothing when a provider of that name is already installed. Removing it first
  // lets a second call replace the earlier services.
  Security.removeProvider(name)
  // addProvider appends at the lowest priority. A lookup that names no provider finds an algorithm
  // offered earlier first, such as SunJCE's AES.
  Security.addProvider(object : Provider(name, "1.0", "test stand-in") {
    init {
      for ((type, algorithm, make) in spis) {
        // The class name is never used to build anything, since newInstance is overridden. Each
        // lookup calls make(), so each lookup gets a new SPI object.
        putService(object : Service(this, type, algorithm, Any::class.java.name, null, null) {
          override fun newInstance(constructorParameter: Any?) = make()
        })
      }
    }
  })
}

/** "AndroidKeyStore": keys kept in memory, made by [AndroidKeyGenerator]. */
class AndroidKeyStoreSpi : KeyStoreSpi() {
  override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
  /**
   * Password and chain are ignored, and a new key replaces any key under the same alias.
   */
  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
  override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
  override fun engineAliases() = Collections.enumeration(keys.keys)
  override fun engineContainsAlias(alias: String) = alias in keys
  override fun engineSize() = keys.size
  override fun engineIsKeyEntry(alias: String) = alias in keys
  override fun engineIsCertificateEntry(alias: String) = false
  override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  /**
   * Only key entries exist here, so certificate queries return null.
   */
  override fun engineGetCertificate(alias: String): Certificate? = null
  override fun engineGetCertificateAlias(cert: Certificate): String? = null
  override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
  override fun engineGetCreationDate(alias: String): Date? = null
  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
  override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()

  companion object {
    // Shared by every instance through the companion, so keys outlive a single KeyStore object. A
    // generated key stays visible to later KeyStore.getInstance calls in the same JVM.
    val keys: MutableMap<String, Key> = java.util.concurrent.ConcurrentHashMap()
  }
}

/** AES keys of the size and alias that a KeyGenParameterSpec asks for, stored in [AndroidKeyStoreSpi]. */
class AndroidKeyGenerator : KeyGeneratorSpi() {
  /**
   * Set only by the spec form of engineInit. Generating before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var spec: KeyGenParameterSpec

  /**
   * Any parameter type other than KeyGenParameterSpec fails this cast with ClassCastException.
   */
  override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
  /**
   * Only the KeyGenParameterSpec form is accepted, so both init forms without a spec throw.
   */
  override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
  override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
  /**
   * SunJCE makes a plain AES key of spec.keySize bits, for example 256. Other spec fields such as
   * purposes and block modes are not applied. The key is then stored under spec.keystoreAlias,
   * replacing any earlier key there.
   */
  override fun engineGenerateKey(): SecretKey =
    KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
      .also { AndroidKeyStoreSpi.keys[spec.keystoreAlias] = it }
}
