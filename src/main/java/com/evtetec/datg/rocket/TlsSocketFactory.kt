/*
 * Wraps an SSLSocketFactory so that the TLS sockets it creates have only TLSv1.1 and TLSv1.2
 * enabled. Each createSocket overload forwards its arguments to the delegate and passes the result
 * through patch. The cipher-suite queries forward to the delegate unchanged.
 */
package com.evtetec.datg.rocket

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class TlsSocketFactory(private val delegate: SSLSocketFactory): SSLSocketFactory() {
    companion object {

        /**
         * This array replaces the whole enabled set, so every other protocol is switched off on a
         * patched socket. If the provider does not support one of these protocols,
         * setEnabledProtocols throws IllegalArgumentException.
         */
        private val ENABLED_PROTOCOLS = arrayOf("TLSv1.1", "TLSv1.2")
    }

    override fun createSocket(): Socket {
        return patch(delegate.createSocket())
    }

    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        return patch(delegate.createSocket(socket, host, port, autoClose))
    }

    override fun createSocket(host: String?, port: Int): Socket {
        return patch(delegate.createSocket(host, port))
    }

    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return patch(delegate.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(address: InetAddress?, port: Int): Socket {
        return patch(delegate.createSocket(address, port))
    }

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return patch(delegate.createSocket(address, port, localAddress, localPort))
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    private fun patch(socket: Socket): Socket {
        // A plain Socket from the delegate comes back untouched, because only an SSLSocket carries
        // protocol settings.
        if (socket is SSLSocket) {
            socket.enabledProtocols = ENABLED_PROTOCOLS
        }
        return socket
    }
}
