/*
 * Supplies a TLS context whose trust manager accepts server certificates trusted by either a
 * bundled JKS trust store or the platform's default CAs. All three properties are lazy: reading
 * sslContext builds trustManager, which loads the trust store, so a missing resource fails only on
 * first use. Client certificate checks use only the default trust manager.
 */
package services.client

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * SSL settings with a trust manager which trusts both the default CA certificates and the certificates from the
 * bundled staging trust store.
 */
object StagingSslSettings {
    /**
     * Loaded once as a JKS store from the classpath; if the resource is absent, access throws
     * IllegalStateException naming the path.
     */
    private val trustStore: KeyStore by lazy {
        val trustStoreResourcePath = "acme-staging-truststore.jks"
        val classloader = StagingSslSettings::class.java.classLoader!!

        classloader.getResourceAsStream(trustStoreResourcePath)?.let { trustStoreStream ->
            trustStoreStream.use { input -> KeyStore.getInstance("JKS").also { it.load(input, "".toCharArray()) } }
        } ?: throw IllegalStateException("Unable to load $trustStoreResourcePath")
    }

    /**
     * Null key managers and random source leave those to the provider defaults; the combined trust
     * manager is the only one installed.
     */
    val sslContext: SSLContext by lazy { SSLContext.getInstance("TLS").also { it.init(null, arrayOf(trustManager), null) } }

    val trustManager: X509TrustManager by lazy {
        val trustManagerFactoryDefaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm()

        // Get the default trust manager to trust the common certificate authorities by default.
        val defaultTrustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryDefaultAlgorithm)
        // Initializing with a null KeyStore makes the factory use the platform's default CA
        // certificates.
        defaultTrustManagerFactory.init(null as KeyStore?) // Default
        val defaultTrustManager =
            defaultTrustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()

        val customTrustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryDefaultAlgorithm)
        customTrustManagerFactory.init(trustStore)
        val customTrustManager = customTrustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()

        // Computed once, when the trust manager is built, with the bundled store's issuers listed
        // first.
        val combinedAcceptedIssuers: Array<X509Certificate> =
            customTrustManager.acceptedIssuers + defaultTrustManager.acceptedIssuers

        @Suppress("DuplicatedCode")
        object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                defaultTrustManager.checkClientTrusted(chain, authType)
            }

            /**
             * The bundled store is tried first; if it rejects the chain, the default CAs are
             * tried, and an exception is thrown only when both reject it.
             */
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                try {
                    customTrustManager.checkServerTrusted(chain, authType)
                } catch (customEx: CertificateException) {
                    try {
                        defaultTrustManager.checkServerTrusted(chain, authType)
                    } catch (e: CertificateException) {
                        // The bundled store's rejection is attached to the default manager's
                        // exception, so both reasons show in the stack trace.
                        e.addSuppressed(customEx)
                        throw e
                    }
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = combinedAcceptedIssuers
        }
    }
}
