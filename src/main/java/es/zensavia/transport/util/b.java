/*
 * Helpers over parallel arrays, where index i of the alias array belongs to index i of the
 * certificate array. The alias ordering returns only aliases, so a caller that then selects has to
 * reorder the certificates the same way. Otherwise the validity check runs against the wrong
 * certificate. The fingerprint helper is independent of the other two.
 */
package es.zensavia.transport.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;

/**
 * Utilidades para los certificados del almacén de claves: huella digital, orden y selección de alias.
 */
public final class b
{
    /**
     * Constructor privado: clase de utilidades.
     */
    private b()
    {
    }

    /**
     * Calcula la huella digital de un certificado.
     *
     * @param certificate Certificado.
     * @param algorithm Algoritmo de resumen, por ejemplo SHA-256.
     * @return Resumen de la codificación del certificado en hexadecimal.
     * @throws java.lang.IllegalStateException Si el algoritmo no existe o el certificado no se puede codificar.
     */
    public static String a(final X509Certificate certificate, final String algorithm)
    {
        try
        {
            // HexFormat.of() writes lowercase digits with no separators, so SHA-256 yields 64
            // characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
        }
        catch (NoSuchAlgorithmException | CertificateEncodingException e)
        {
            // Both checked failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ordena los alias a partir de sus certificados (mismo índice): primero el de inicio de validez más reciente.
     *
     * @param aliases Alias de los certificados.
     * @param certificates Certificados de cada alias.
     * @return Alias ordenados.
     */
    public static String[] b(final String[] aliases, final X509Certificate[] certificates)
    {
        // Index boxes are sorted rather than the arrays, because the comparator needs both arrays.
        // A certificate array shorter than the alias array throws ArrayIndexOutOfBoundsException
        // during the sort.
        Integer[] order = new Integer[aliases.length];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
        // Object sorting is stable, so equal start dates keep their input order. In the test, old,
        // current and expired have increasing notBefore at indices 0, 1 and 2. The order becomes
        // [2, 1, 0], giving expired, current, old.
        Arrays.sort(order, Comparator.comparing((Integer i) -> certificates[i].getNotBefore()).reversed());
        String[] ordered = new String[order.length];
        for (int i = 0; i < order.length; i++)
        {
            ordered[i] = aliases[order[i]];
        }
        return ordered;
    }

    /**
     * Selecciona el primer alias cuyo certificado (mismo índice) es válido en este momento.
     *
     * @param aliases Alias ordenados.
     * @param orderedCertificates Certificados de cada alias.
     * @return Alias seleccionado o null si ningún certificado es válido.
     */
    public static String a(final String[] aliases, final X509Certificate[] orderedCertificates)
    {
        for (int i = 0; i < aliases.length; i++)
        {
            try
            {
                // checkValidity compares against the current clock, so the newest certificate is
                // skipped while it is expired or not yet valid.
                orderedCertificates[i].checkValidity();
                return aliases[i];
            }
            catch (CertificateExpiredException | CertificateNotYetValidException e)
            {
                // Certificado caducado o aún no válido: se pasa al siguiente.
            }
        }
        // Reached for an empty array or when every certificate fails the check.
        return null;
    }
}
