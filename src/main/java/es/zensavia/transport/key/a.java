/*
 * Answers every key-manager request from one store, b, whatever key type, issuer list, socket or
 * alias is passed. Both the client and the server side therefore present the same alias,
 * certificate chain and private key. Each method calls the store again, so the store has to be
 * ready before any handshake consults this manager.
 */
package es.zensavia.transport.key;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Gestor de claves que ofrece el certificado de autenticación del dispositivo PKCS11: su alias,
 * su cadena de certificados y su clave privada.
 */
public class a implements X509KeyManager
{
    /** Almacén PKCS11 inicializado del que se obtienen el alias, la cadena y la clave privada. */
    private final b key;

    /**
     * Constructor.
     *
     * @param key Almacén PKCS11 inicializado.
     */
    a(final b key)
    {
        this.key = key;
    }

    /**
     * The key type and issuers are ignored, so the alias is offered even when the peer asked for
     * another key type or issuer. If getAlias gives null, the result is a one-element array
     * holding null.
     */
    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers)
    {
        return new String[] {key.getAlias()};
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket)
    {
        return key.getAlias();
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers)
    {
        return new String[] {key.getAlias()};
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket)
    {
        return key.getAlias();
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias)
    {
        // The alias argument is ignored: any alias, even one never offered, gets the store's
        // single chain.
        return key.getCertificateChain();
    }

    @Override
    public PrivateKey getPrivateKey(final String alias)
    {
        return key.getPrivateKey();
    }
}
