/*
 * Loads a personal certificate and its private key from an external PKCS#11 device and exposes
 * them for client authentication. init reads the PKCS#11 configuration file and takes the native
 * library path from a regular-expression match. It can locate the device slot and append it to the
 * configuration. It then registers a SunPKCS11 provider, opens its keystore, picks an alias, loads
 * the key, certificate and chain, and installs key managers built around this instance. close logs
 * out, removes the provider and, on Windows with slot detection on, finalizes the native library.
 * Most library calls go through small static helpers that link a call site once through the
 * private bootstrap method and cache it in the Linkage cell table.
 */
package es.zensavia.transport.key;

import static java.lang.invoke.MethodHandles.identity;
import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Holds one device session at a time: init fills keyStore, provider, alias, privateKey,
 * certificate, certificateChain and fingerprint, and close clears only provider. No field is
 * guarded by synchronization. The static slotAware flag is read by both init and close, so
 * changing it between the two calls changes whether the slot is searched and whether the token is
 * finalized. Passwords, alias and configuration file are read from the fields as they stand when
 * init runs, so their setters must be called first.
 */
public class b
{
    /** Soporte para loggear información. */
    private static final Logger LOG = LoggerFactory.getLogger(b.class);

    /** Fichero de configuración PKCS11. */
    private File pkcs11Config = new File(c$d.g(""));

    /** Keystore PKCS11 de autenticación con certificado personal desde dispositivo externo. */
    private KeyStore keyStore;
    /** Contraseña de autenticación del KeyStore. */
    private char[] storePassword = (char[]) passwordOf(c$d.g(""));
    /** Contraseña de autenticación de la private key. */
    private char[] keyPassword = storePassword;
    /** Alias del certificado de autenticación. */
    private String alias = null;
    /** Clave privada de autenticación. */
    private PrivateKey privateKey;
    /** Certificado de autenticación. */
    private X509Certificate certificate;
    /** Huella digital del certificado. */
    private String fingerprint;
    /** Cadena de certificados de autenticación. */
    private X509Certificate[] certificateChain;
    /** Proveedor de seguridad del dispositivo PKCS11. */
    private Provider provider;

    /** Indica si se registran los gestores de claves al inicializar. */
    private boolean registerKeyManagers = true;

    /** Ruta de la librería PKCS11 leída del fichero de configuración. */
    private String pkcs11Library;

    /**
     * Si la propiedad está activada (valor true), se busca el slot del dispositivo PKCS11 y se añade
     * a la configuración PKCS11 antes de crear el proveedor.
     */
    public static boolean slotAware = true;

    /**
     * Si la propiedad está activada (valor true), para encontrar el slot del dispositivo PKCS11 se utilizará
     * {@code findSlotId} (PKCS11), de lo contrario se utilizará {@code findSlotIndex} (PKCS11JNI).
     * Solo se utiliza si la propiedad {@code slotAware} está activada.
     */
    private static boolean usePkcs11Wrapper = true;

    public static boolean enableDebug = true;

    /**
     * Si la propiedad está activada (valor true), al extraer las librerías nativas se conserva la ruta de la
     * librería PKCS11 asignada con {@code setLibraryFilePath} en lugar de calcularla.
     */
    public static boolean PATH_PRESET = false;

    /** Correspondencia entre IDs de slot y el valor que se escribe en la configuración PKCS11. */
    private Map slotIds;

    /**
     * Constructor por defecto.
     */
    private b()
    {
    }

    /**
     * Delegates to the private no-argument constructor and never reads its byte argument. The
     * field initializers still run, so each new instance fetches the default configuration file
     * path and the default store password.
     */
    b(final byte ignored)
    {
        this();
    }

    /**
     * Devuelve la instancia de la clase b.
     *
     * @return instancia de la clase b.
     */
    public static b getInstance()
    {
        // Returns whatever the call site linked in cell 2 produces for its no-argument type
        // returning b. Nothing here caches that result, so whether repeated calls share one
        // instance depends on the linked target.
        return instance();
    }

    /**
     * Inicializa el almacén PKCS11 con el certificado digital personal que se encuentra en un dispositivo
     * externo y carga la clave privada, el certificado y su cadena.
     */
    public final void init()
    {
        LOG.debug(c$d.g(""));
        // The slot map is rebuilt on every init, so entries never build up across repeated calls.
        slotIds = new HashMap();
        // Each key and value constant goes through its own linked helper of type (long)Long, so
        // both sides of the map are Long objects. The lookup during the slot search boxes the
        // found id the same way, so HashMap equality compares Long with Long.
        slotIds.put(slotKey(131071L), slotValue(0L));
        slotIds.put(slotKey2(196607L), slotValue2(1L));
        slotIds.put(slotKey3(262143L), slotValue3(2L));
        try
        {
            // Lee el fichero de configuración PKCS11.
            String pkcs11ConfigPath = pathOf(pkcs11Config);
            LOG.debug(c$d.g(""), pkcs11ConfigPath);
            // The whole file is read into memory with this FileUtils overload, which takes no
            // charset and uses the platform default. A missing or unreadable file throws
            // IOException, which the catch at the end turns into IllegalStateException.
            String pkcs11ConfigContent = FileUtils.readFileToString(pkcs11Config);
            LOG.trace(pkcs11ConfigContent);
            // Obtiene la ruta de la librería PKCS11.
            Pattern pattern = patternOf(c$d.g(""));
            // The regular expression text comes from c$d.g and is linked through cell 12. Group 1
            // of its match is what init keeps as the native library path.
            Matcher matcher = matcherOf(pattern, pkcs11ConfigContent);
            // With no match, pkcs11Library keeps its previous value, which is null on a fresh
            // instance, and only a warning is logged. With slotAware on, the slot search below
            // then throws IllegalStateException, because it needs that path.
            if (matchFound(matcher))
            {
                // The path is kept in a field because findSlotId, findSlotIndex and finalizeToken
                // all load the native library from it, including later from close.
                pkcs11Library = groupOf(matcher, 1);
                LOG.debug(c$d.g(""), pkcs11Library);
            }
            else
            {
                LOG.warn(c$d.g(""));
            }
            // Añade el slot correcto al contenido de la configuración PKCS11.
            if (slotAware)
            {

                // Both branches yield a long, because the conditional expression widens the int
                // from findSlotIndex. Either search throws IllegalStateException on failure. That
                // type is not in the catch list below, so it leaves init unwrapped.
                long slotId = usePkcs11Wrapper ? findSlotId() : findSlotIndex();
                // Boxes the id through cell 14 so the HashMap lookup matches the Long keys stored
                // above. An id with no entry gives null.
                Long slotIdApp= (Long)slotIds.get(boxSlot(slotId));
                long slotIdUserPin = slotId;
                // Three cases, for example. If findSlotId returns -1 because no matching device
                // was seen, the slot becomes 0 and the map is not consulted. An id that is a key
                // in slotIds is replaced by its mapped value. Any other id, such as 5 with no
                // entry, is written unchanged.
                if (slotIdUserPin < 0)
                {
                    slotIdUserPin = 0;
                }
                else if (slotIdApp != null)
                {
                    LOG.debug(c$d.g(""), boxSlot2(slotIdUserPin), slotIdApp);
                    // unboxSlot turns the mapped Long back into a primitive long through cell 16.
                    slotIdUserPin = unboxSlot(slotIdApp);
                }
                // Builds the new configuration text: the original content, then a text from c$d.g,
                // then the chosen slot number added by appendSlot, turned back into a String by
                // toText. Only this in-memory copy changes; the file on disk is not written.
                pkcs11ConfigContent = toText(appendSlot(append(new StringBuilder(pkcs11ConfigContent),
                        c$d.g("")), slotIdUserPin));

            }
            LOG.debug(c$d.g(""), pkcs11ConfigContent);
            // Crea un InputStream basado en el contenido del fichero PKCS11 procesado anteriormente.
            ByteArrayInputStream pkcs11ConfigStream = new ByteArrayInputStream((byte[]) bytesOf(pkcs11ConfigContent));
            // Crea el proveedor SunPKCS11 y lo registra.
            Provider sunPkcs11Provider = new SunPKCS11().configure("--" + pkcs11ConfigContent);
            // SunPKCS11.configure reads an argument that starts with "--" as inline configuration
            // text rather than a file name, so the edited text is used directly. The provider is
            // registered before the keystore is requested and is kept in provider so close can log
            // out of it and remove it.
            addProvider(sunPkcs11Provider);
            provider = sunPkcs11Provider;

            // Crea el almacén PKCS11 y lo carga con la contraseña del almacén.
            keyStore = keyStoreOf(c$d.g(""));
            // The stream argument is null and only storePassword is supplied. Any
            // GeneralSecurityException or IOException thrown by the linked target is rethrown
            // unchanged by Linkage.pass, so it reaches the catch below even though loadStore does
            // not declare it.
            loadStore(keyStore, null, storePassword);

            // Obtiene los alias del keystore.
            List aliases = listAliases();
            // Si no se ha indicado un alias para acceder directamente al certificado en el keystore
            // pero existen certificados, se selecciona automáticamente cual es el correcto.
            if (alias == null && aliases.size() > 0)
            {
                // Automatic selection runs only when no alias was preset with setAlias and the
                // store lists at least one alias. With an empty store and no preset, alias stays
                // null for the lookups below.
                alias = selectAlias(aliases);
            }
            LOG.debug(c$d.g(""), alias);
            // Obtiene la clave privada del almacén de claves.
            privateKey = (PrivateKey)keyOf(keyStore, alias, keyPassword);
            // Obtiene el certificado del almacén de claves.
            
            boolean addToLog = certificate == null;
            // The entry is cast to X509Certificate. A null result stops init with
            // IllegalArgumentException, which the catch below does not wrap.
            certificate = (X509Certificate)certificateOf(keyStore, alias);
            if (certificate == null)
            {
                throw new IllegalArgumentException(c$d.g(""));
            }
            // Logs the serial number in base 16: serialOf yields a BigInteger, and hexOf receives
            // it together with the radix 16.
            LOG.info(c$d.g(""), hexOf(serialOf(certificate), 16));
            // addToLog was taken before the certificate field was overwritten. So the full
            // certificate is logged at info only on the first successful load of an instance, and
            // later inits log it at debug.
            if (addToLog)
            {
                LOG.info(c$d.g(""), certificate);
            }
            else
            {
                LOG.debug(c$d.g(""), certificate);
            }
            // The cast needs the runtime array type to be X509Certificate[] or a subtype. It is
            // not applied element by element.
            certificateChain = (X509Certificate[])chainOf(keyStore, alias);
            // Registra los gestores de claves.
            KeyManager[] keyManagers = {new a(this)};
            // The key manager array is always built, but it is installed through cell 29 only
            // while registerKeyManagers is true. The field starts true and nothing in this class
            // assigns it.
            if (registerKeyManagers)
            {
                installKeyManagers(keyManagers);
            }
            // Calcula la huella digital del certificado.
            fingerprint = getFingerprint();
            LOG.debug(c$d.g(""));
        }
        catch (GeneralSecurityException  | IOException e)
        {
            // Only GeneralSecurityException and IOException are wrapped; runtime exceptions
            // propagate as they are. Fields assigned before the failure, such as provider, keep
            // their values, so close can still remove a provider that was registered.
            LOG.debug(c$d.g(""));
            throw new IllegalStateException(e);
        }
    }

    public final X509Certificate getCertificate() {
        return this.certificate;
    }

    public final X509Certificate[] getCertificateChain() {
        return this.certificateChain;
    }

    /**
     * Devuelve la huella digital del certificado.
     *
     * @return huella digital del certificado.
     */
    public final String getFingerprint() {
        // The fingerprint is computed once, from the current certificate with an algorithm name
        // from a$d.a, and then cached. A call before init passes a null certificate to the helper.
        if (fingerprint == null) {
            String algorithm = a$d.a("");
            fingerprint = es.zensavia.transport.util.b.a(certificate, algorithm);
        }
        return fingerprint;
    }

    /**
     * Devuelve la private Key.
     *
     * @return clave privada.
     */
    public final PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Asigna la contraseña de forma programática para el almacén de claves.
     *
     * @param password Contraseña de acceso al almacén de claves.
     */
    public final void setStorePassword(final char[] password)
    {
        // Stores the caller's array itself, without copying. keyPassword starts out as the same
        // array, so after this call the two fields refer to different arrays. The private key
        // keeps using the old array unless setKeyPassword is also called.
        storePassword = password;
    }

    /**
     * Asigna la contraseña de forma programática para la clave privada.
     *
     * @param password Contraseña de acceso a la clave privada.
     */
    public final void setKeyPassword(final char[] password)
    {
        // Stores the reference itself, so later changes the caller makes to the array are seen by
        // the next init.
        keyPassword = password;
    }

    /**
     * Devuelve un listado de todos los alias de los certificados que contiene
     * el almacén de claves.
     *
     * @return Listado de los alias de todos los certificados.
     */
    public final List listAliases()
    {
        // Reads the keyStore field, which init sets only after the provider is registered. Before
        // that the field is null, and null is what aliasesOf receives.
        Enumeration aliasesEnumeration = aliasesOf(keyStore);
        List aliasesList = new ArrayList();
        while (aliasesEnumeration.hasMoreElements())
        {
            // Each element is cast to String, so the list holds alias names in the order the
            // enumeration yields them. That order is what selectAlias receives.
            aliasesList.add((String)aliasesEnumeration.nextElement());
        }
        return aliasesList;
    }

    /**
     * Devuelve el alias del certificado de autenticación.
     *
     * @return alias del certificado de autenticación.
     */
    public final String getAlias()
    {
        return alias;
    }

    /**
     * Selecciona automáticamente el alias del certificado a utilizar de una lista de alias.
     *
     * @param aliases Listado de los alias de los certificados contenidos en el almacén de claves.
     * @return El alias del certificado seleccionado.
     * @throws java.lang.IllegalStateException Si la lista de alias está vacía o no se ha podido seleccionar un alias.
     */
    private String selectAlias(final List aliases)
    {
        // init calls this only with a non-empty list, so this check guards any other caller.
        if (aliases.isEmpty()) {
            throw new IllegalStateException(c$d.g(""));
        }
        // Two parallel arrays: index i holds an alias and the certificate read for it, so both are
        // filled in the same loop.
        X509Certificate[] certificates = new X509Certificate[aliases.size()];
        String[] aliasesArray = new String[aliases.size()];
        for (int i = 0; i < aliases.size(); i++)
        {
            final String alias = (String)aliases.get(i);
            aliasesArray[i] = alias;
            // Uses cell 31, a call site separate from the ones used in init and in the second pass
            // below, although all three share the (Object, Object)Certificate type.
            certificates[i] = (X509Certificate) certificateOf2(keyStore, alias);
        }
        // Ordena los alias a partir de sus certificados.
       aliasesArray = es.zensavia.transport.util.b.b(aliasesArray, certificates);
        
        // The call above returns only an alias array, so the certificates are read again here in
        // the new order. Without this step certsOrdered[i] would not belong to aliasesArray[i].
        // For example, aliases [x, y] reordered to [y, x] give certificates [cert(y), cert(x)].
        X509Certificate[] certsOrdered = new X509Certificate[aliasesArray.length];
        for (int i = 0; i < aliasesArray.length; i++)
        {
            certsOrdered[i] = (X509Certificate) certificateOf3(keyStore, aliasesArray[i]);
        }
        // Selecciona el alias entre los certificados ordenados.
        String selectedAlias = es.zensavia.transport.util.b.a(aliasesArray, certsOrdered);
        // A null selection becomes IllegalStateException, which init does not wrap, so init stops
        // before any key is read.
        if (selectedAlias == null)
        {
            throw new IllegalStateException(c$d.g(""));
        }
        return selectedAlias;
    }

    /**
     * Asigna el alias del certificado de autenticación.
     *
     * @param sAlias Alias del certificado de autenticación.
     */
    public final void setAlias(final String sAlias)
    {
        // A non-null alias set before init skips automatic selection. Setting it back to null lets
        // the next init select again.
        alias = sAlias;
    }

    /**
     * Asigna programáticamente el fichero de configuración PKCS11.
     *
     * @param file Fichero de configuración PKCS11.
     */
    public final void setPkcs11Config(final File file)
    {
        // Takes effect only on the next init, which reads this file afresh.
        pkcs11Config = file;
    }

    /**
     * Cierra la sesión del proveedor y lo elimina.
     */
    public final void close()
    {
        // The inner try stops a failed logout from blocking provider removal. The outer finally
        // runs native finalization even if logout or removal throws an unchecked exception.
        try {
            try {
                if (provider != null) {
                    // The cast requires an AuthProvider, which the SunPKCS11 instance set by init
                    // is. A close without a prior successful registration skips logout because
                    // provider is null.
                    logout((AuthProvider)provider);
                }
            } catch (LoginException e) {
                // A LoginException is logged at info and swallowed, so close goes on to remove the
                // provider.
                LOG.info(a$d.a(""), e);
            }
            // Removal is by a provider name from a$d.a, not by the stored object. It runs even
            // when provider is null, for example when init failed before registering.
            removeProvider(a$d.a(""));
            // Clearing the field makes a second close skip the logout.
            provider = null;
        } finally {
            // Native finalization happens only on Windows while slotAware is true. It runs even if
            // removal threw.
            if (slotAware && SystemUtils.IS_OS_WINDOWS) {
                finalizeToken();
            }
        }
    }

    /**
     * Devuelve el ID del slot del dispositivo PKCS11.<p/>
     * <p/>
     * Se obtiene una lista de todos los slots que contienen dispositivos asociados, como es posible que esta
     * lista contenga dispositivos virtuales, hay que comprobar si existe uno con un modelo conocido
     * y se devuelve el ID de ese slot.
     *
     * @return ID del slot del dispositivo PKCS11 encontrado en la máquina o -1 si no se ha encontrado.
     */
    private long findSlotId()
    {
        LOG.debug(a$d.a(""));
        // Si no se ha definido la librería PKCS11 no es posible seguir.
        if (pkcs11Library == null) {
            // Without the library path from the configuration file no native module can be loaded,
            // so the search fails at once instead of returning -1.
            throw new IllegalStateException(a$d.a(""));
        }
        try {
            // A connection text from a$d.a is passed along with the library path. The remaining
            // arguments are null and false, unlike finalizeToken, which passes true through a
            // separate cell.
            String pkcs11Connection = a$d.a("");
            PKCS11 pkcs11 = pkcs11Of(pkcs11Library, pkcs11Connection, null, false);
            // Obtiene los id de slots de todos los dispositivos activos y comprueba
            // si alguno contiene un modelo de dispositivo conocido.
            long[] slotIds = (long[])slotListOf(pkcs11, true);
            // Scans slot ids in the order the list returns them and stops at the first one whose
            // model is non-empty and matches. For example, with slots [0, 3], an empty model in
            // slot 0 and a matching one in slot 3, the result is 3. With no match the loop ends
            // and -1 is returned.
            for (int i = 0, count = slotIds.length; i < count; i++) {
                final long slotId = slotIds[i];
                // The token info's model field is a char array. textOf turns it into a String
                // through cell 37 before it is logged and compared.
                String model = textOf(tokenInfoOf(pkcs11, slotId).model);
                LOG.info(a$d.a(""),boxSlot3(slotId), model);
                // Empty models are skipped without calling modelMatches, so a slot with no model
                // text is never chosen.
                if (!StringUtils.isEmpty(model)) {
                    // Si el modelo es conocido, se ha encontrado el slot para acceder al dispositivo.
                    if (modelMatches(model, a$d.a(""))) {
                        return slotId;
                    }
                }
            }
            // Se ha ejecutado el bucle sin haber encontrado el slot del dispositivo,
            // se devuelve -1.
            return -1;
        }
        catch (Exception e) {
            // Any failure, including a library that cannot be loaded, is wrapped with a message
            // from a$d.a. init does not catch IllegalStateException, so the failure stops init.
            throw new IllegalStateException(a$d.a(""), e);
        }
    }

    /**
     * Used instead of findSlotId when usePkcs11Wrapper is false. It binds a PKCS11JNI to the
     * library path and returns the int that slotIndexOf gives for a configuration text from c$d.g.
     * A negative result gets the same slot 0 treatment in init as -1 from findSlotId.
     */
    private int findSlotIndex()
    {
        LOG.debug(c$d.g(""));
        // Si no se ha definido la librería PKCS11 no es posible seguir.
        if (pkcs11Library == null) {
            throw new IllegalStateException(c$d.g(""));
        }
        try {
            PKCS11JNI pkcs11JNI = new PKCS11JNI(pkcs11Library);
            return slotIndexOf(pkcs11JNI, c$d.g(""));
        }
        catch (Exception e) {
            throw new IllegalStateException(c$d.g(""), e);
        }
    }

    /**
     * Finaliza el token del dispositivo PKCS11 mediante PKCS11 o PKCS11JNI según {@code usePkcs11Wrapper}.<p/>
     * Solo se invoca desde {@code close} en sistemas Microsoft Windows.
     */
    private void finalizeToken()
    {
        LOG.info(c$d.g(""));
        // Si no se ha definido la librería PKCS11 no es posible seguir.
        if (pkcs11Library == null)
        {
            // A missing library path is only logged as an error and the method returns, so close
            // still completes.
            LOG.error(c$d.g(""));
        }
        else
        {
            // Everything in this block is inside one try, so any exception is only logged and
            // never reaches close.
            try
            {
                // Mirrors the branch in init: the PKCS11 binding when usePkcs11Wrapper is true,
                // PKCS11JNI otherwise. So the library is finalized through the same kind of
                // binding that searched for the slot.
                if (usePkcs11Wrapper)
                {
                    LOG.info(c$d.g(""));
                    // Uses cell 43, separate from findSlotId's cell 36, with the boolean true and
                    // no connection text. The result is finalized with a null second argument.
                    PKCS11 pkcs11 = pkcs11Of2(pkcs11Library, null, null, true);
                    finalizeLibrary(pkcs11, null);
                }
                else
                {
                    LOG.info(c$d.g(""));
                    // This PKCS11JNI constructor takes an extra long argument, here 0L, unlike the
                    // one in findSlotIndex.
                    PKCS11JNI pkcs11JNI = new PKCS11JNI(pkcs11Library, 0L);
                    finalizeLibrary2(pkcs11JNI);
                }
                LOG.info(c$d.g(""));
            }
            catch (Exception e)
            {
                // No se ha podido finalizar el token.
                LOG.error(c$d.g(""), e);
            }
        }
    }

    /**
     * Resuelve el destino de un punto de enlace descifrando su descriptor con la clave recibida
     * en el nombre y lo devuelve como call site constante.
     */
    private static Object bootstrap(
            final Object lookup,
            final Object name,
            final Object methodType,
            final Object description) {
        // All four parameters are typed Object so the method matches bootstrapType. Linkage.site
        // passes, in order, a Lookup, the name used as key, the MethodType the helper expects, and
        // the encoded description.
        MethodHandle target;
        try {
            char[] key;
            try {
                // name may arrive as a char array or a String. A failed cast to char[] throws
                // ClassCastException, which selects the String path. Any other type fails both
                // ways and ends in BootstrapMethodError.
                key = (char[])name;
            } catch (Exception exception) {
                key = ((String)name).toCharArray();
            }
            // Four 32-bit seed words are packed from the first eight key characters, two per word,
            // with the odd-index character in the high half. For example, key[0] = 0x0041 and
            // key[1] = 0x0042 give seed[0] = 0x00420041. A key shorter than eight characters
            // throws an index error, reported as BootstrapMethodError.
            int[] seed = new int[4];
            seed[0] = key[1] << 16 | key[0];
            seed[1] = key[3] << 16 | key[2];
            seed[2] = key[5] << 16 | key[4];
            seed[3] = key[7] << 16 | key[6];
            char[] data;
            try {
                // Takes a char[] or a String, like the name. A char[] description is transformed
                // in place, so the caller's array is overwritten with the decoded text.
                data = (char[])description;
            } catch (Exception exception) {
                data = ((String)description).toCharArray();
            }
            // The four accumulators start at zero on every call and are never reset between
            // blocks, so each eight-character block depends on all earlier ones.
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            for (int i = 0; i < data.length; i++) {
                // Renueva el estado del flujo de clave cada ocho caracteres.
                if (i % 8 == 0) {
                    // Each refresh runs 48 rounds. Round r adds seed[r % 4] + r, so each seed word
                    // is used twelve times per refresh.
                    for (int round = 0; round <= 47; round++) {
                        // This is plain int arithmetic: sums wrap on overflow, and >> keeps the
                        // sign bit. Both effects are part of the stream and must be kept unchanged
                        // for decoding to give the same output.
                        second += first + (first << 6 ^ first >> 8) + (seed[round % 4] + round);
                        first += second + (second << 6 ^ second >> 8) + (seed[round % 4] + round);
                        fourth += third + (third << 6 ^ third >> 8) + (seed[round % 4] + round);
                        third += fourth + (fourth << 6 ^ fourth >> 8) + (seed[round % 4] + round);
                    }
                }
                // Each position in a block is XORed with 16 bits of one accumulator. Positions 0
                // and 4 take bits 16 to 31 of first, and 1 and 5 the low 16 bits of second, with
                // the char cast dropping the rest. Positions 2 and 6 take the high bits of third,
                // and 3 and 7 the low bits of fourth. For i = 13, i % 8 is 5, so second is used.
                // XOR is its own inverse, so applying the same stream twice restores the input.
                switch (i % 8) {
                    case 0:
                    case 4:
                        data[i] = (char)(first >> 16 ^ data[i]);
                        break;
                    case 1:
                    case 5:
                        data[i] = (char)(second ^ data[i]);
                        break;
                    case 2:
                    case 6:
                        data[i] = (char)(third >> 16 ^ data[i]);
                        break;
                    case 3:
                    case 7:
                        data[i] = (char)(fourth ^ data[i]);
                        break;
                    default:
                        break;
                }
            }
            // Descriptor descifrado: tipo de invocación, clase, nombre del método y descriptor del método.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            switch (data[0]) {
                case '\u00b8':
                    target = ((Lookup)lookup)
                    .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), b.class.getClassLoader()));
                    break;
                default:
                    target = ((Lookup)lookup)
                    .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), b.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the helper's type, for example by inserting casts
            // for Object parameters. An impossible adaptation throws and, like every failure in
            // this method, becomes a BootstrapMethodError without a cause.
            target = target.asType((MethodType)methodType);
        } catch (Exception throwable) {
            throw new BootstrapMethodError();
        }
        // A constant call site never changes its target after linking, so a helper keeps calling
        // the method resolved on its first use.
        return new ConstantCallSite(target);
    }


    // Linkage ---------------------------------------------------------------------------------

    /** Access-once linkage points derived from the bootstrap method, its handle, and the linkage method types. */
    private static final class Linkage
    {
        /** One cell per linkage point; the first stored result wins. */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(45);
        /** Bootstrap result or {@code null} when {@code error} holds the linking failure. */
        final Object value;
        /** Linkage failure or {@code null} if linkage was successful. */
        final LinkageError error;

        /**
         * Every keep call passes either a result with a null error, or a null value with an error,
         * so exactly one of the two fields is set.
         */
        Linkage(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /** Stores the result in the cell if it is still empty and returns the cell's content. */
        static Linkage keep(final int index, final Object bootstrap, final LinkageError error)
        {
            // compareAndSet succeeds only while the cell is empty. If two threads link at once,
            // both may run the bootstrap, but the first stored Linkage wins and both get it back
            // from the read below. Errors are stored too, so a failed linkage is never retried.
            cells.compareAndSet(index, null, new Linkage(bootstrap, error));
            return cells.get(index);
        }

        /** Returns the linked value or throws the stored linkage failure. */
        Object get()
        {
            // Throwing the stored error means every later call sees the same LinkageError object,
            // with its original stack trace.
            if (error != null) throw error;
            return value;
        }

        /** Invokes the bootstrap method and checks that it returned a call site of the expected type. */
        static Object site(final MethodHandle bootstrap, final Object... args)
        {
            // args[2] must be the MethodType the caller will pass to invokeExact. Comparing the
            // target's type with it here turns a mismatch into WrongMethodTypeException, wrapped
            // as BootstrapMethodError, at link time rather than at the first call.
            try {
                // invokeWithArguments spreads the array over the bootstrap's parameters. The
                // handle from bootstrapHandle has four Object parameters, so callers pass exactly
                // four arguments.
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (final Error error) {
                // Errors, including the BootstrapMethodError thrown inside bootstrap, pass through
                // unchanged. Only other throwables are wrapped, and the caller's LinkageError
                // catch then caches either kind.
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /** Invokes a bootstrap method that yields a constant of the requested type. */
        static Object constant(final MethodHandle bootstrap, final Object... args)
        {
            try {
                // Accepts only bootstraps that take at least two parameters with Lookup first. The
                // result is passed through identity for the class in args[2], so it must convert
                // to that type; a primitive type unboxes it and boxes it again.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class)
                    throw new BootstrapMethodError();
                return identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /** Mapping of verification errors. */
        static LinkageError failure(final ReflectiveOperationException exception)
        {
            // A LinkageError already held as the cause is returned as it is.
            if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
            // The default is IncompatibleClassChangeError. The checks below replace it with the
            // matching error for access, method and field failures, so NoSuchMethodException, for
            // example, becomes NoSuchMethodError with the same message.
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)  error = new NoSuchFieldError(exception.getMessage());
            // The cause becomes the exception's own cause when it has one, and otherwise the
            // exception itself. initCause succeeds here because each error was built with a
            // message only, leaving its cause unset.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /** Rethrows any throwable without wrapping it. */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T
        {
            // The cast to T is erased, so any throwable, checked or not, leaves here unchanged.
            // The declared RuntimeException return lets callers write throw Linkage.pass(t),
            // although the method never returns.
            throw (T)exception;
        }
    }

    /**
     * Cell 1 holds the handle to the private bootstrap method; lookup() is this class's own
     * lookup, which is what allows access to a private method. A ReflectiveOperationException is
     * mapped through failure, and both kinds of failure are cached, so every later helper link
     * fails with the same error.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage site = Linkage.cells.get(1);
        if (site == null) try {
            site = Linkage.keep(1, lookup().findStatic(b.class, "bootstrap", bootstrapType()), null);
        } catch (final ReflectiveOperationException exception) {
            site = Linkage.keep(1, null, Linkage.failure(exception));
        } catch (final LinkageError error) {
            site = Linkage.keep(1, null, error);
        }
        return (MethodHandle)site.get();
    }

    /**
     * The four Object parameters and the Object return must stay in step with bootstrap's
     * declaration, or findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType()
    {
        final Class<?>[] arguments = {Object.class, Object.class, Object.class, Object.class};
        return methodType(Object.class, arguments);
    }

    /**
     * Every helper below follows the same pattern. It reads its cell and, on first use, links
     * through Linkage.site with this class's lookup and its own MethodType, caching the site or
     * the error. It then calls the target with invokeExact. The argument types and the result cast
     * must equal linkType7, (Object)Pattern, exactly, because invokeExact performs no conversion
     * and throws WrongMethodTypeException on any difference.
     */
    private static Pattern patternOf(final Object source)
    {
        Linkage site = Linkage.cells.get(12);
        if (site == null) try {
            site = Linkage.keep(12, Linkage.site(bootstrapHandle(), lookup(), "", linkType7(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(12, null, error);
        }
        try {
            return (Pattern)((CallSite)site.get()).getTarget().invokeExact(source);
        } catch (final Throwable throwable) {
            // Linkage.pass rethrows whatever the target threw, so a checked exception from the
            // target reaches callers of this helper even though it is not declared.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType7()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(Pattern.class, arguments);
    }

    /**
     * Cell 11. Both parameters are Object to match linkType6, (Object, Object)Matcher, so init
     * passes the Pattern and the configuration text without casts.
     */
    private static Matcher matcherOf(final Object pattern, final Object source)
    {
        Linkage site = Linkage.cells.get(11);
        if (site == null) try {
            site = Linkage.keep(11, Linkage.site(bootstrapHandle(), lookup(), "", linkType6(), ""), null);
        } catch (LinkageError error) {
            site = Linkage.keep(11, null, error);
        }
        try {
            return (Matcher)((CallSite) site.get()).getTarget().invokeExact(pattern, source);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType6()
    {
        final Class<?>[] arguments = {Object.class, Object.class};
        return methodType(Matcher.class, arguments);
    }

    /**
     * Cell 9. linkType4 is shared with toText, but each helper keeps its own cell and so its own
     * call site.
     */
    private static String pathOf(final Object file)
    {
        Linkage site = Linkage.cells.get(9);
        if (site == null) try {
            site = Linkage.keep(9, Linkage.site(bootstrapHandle(), lookup(), "", linkType4(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(9, null, error);
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(file);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType4()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(String.class, arguments);
    }

    /**
     * (Object)boolean, used only by matchFound.
     */
    private static MethodType linkType5()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(boolean.class, arguments);
    }

    /**
     * Cell 20. The result is Object because linkType1 returns Object, so init casts it to byte[]
     * itself.
     */
    private static Object bytesOf(final Object target)
    {
        Linkage site = Linkage.cells.get(20);
        if (site == null) try {
            site = Linkage.keep(20, Linkage.site(bootstrapHandle(), lookup(), "", linkType1(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(20, null, error);
        }
        try {
            return ((CallSite)site.get()).getTarget().invokeExact(target);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType1()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(Object.class, arguments);
    }

    /**
     * Cell 2. linkType2 takes no arguments, so invokeExact is called with none and the result is
     * cast to b.
     */
    private static b instance()
    {
        Linkage site = Linkage.cells.get(2);
        if (site == null) try {
            site = Linkage.keep(2, Linkage.site(bootstrapHandle(), lookup(), "", linkType2(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(2, null, error);
        }
        try {
            return (b)((CallSite) site.get()).getTarget().invokeExact();
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType2()
    {
        final Class<?>[] arguments = {};
        return methodType(b.class, arguments);
    }

    /**
     * Cell 42. The type returns void, so the invokeExact call must stay a bare statement;
     * assigning or casting its result would change the call's type and make it fail.
     */
    private static void finalizeLibrary(final Object device, final Object session)
    {
        Linkage site = Linkage.cells.get(42);
        if (site == null) try {
            site = Linkage.keep(42, Linkage.site(bootstrapHandle(), lookup(), "", linkType28(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(42, null, error);
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(device, session);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType28()
    {
        final Class<?>[] arguments = {Object.class, Object.class};
        return methodType(void.class, arguments);
    }

    /**
     * Cell 44. It uses the one-argument void type linkType21, which removeProvider and logout also
     * use.
     */
    private static void finalizeLibrary2(final Object device)
    {
        Linkage site = Linkage.cells.get(44);
        if (site == null) try {
            site = Linkage.keep(44, Linkage.site(bootstrapHandle(), lookup(), "", linkType21(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(44, null, error);
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(device);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 16. The (long) cast on the call fixes the return type to the primitive long that
     * linkType9 declares.
     */
    private static long unboxSlot(final Object number)
    {
        Linkage site = Linkage.cells.get(16);
        if (site == null) try {
            site = Linkage.keep(16, Linkage.site(bootstrapHandle(), lookup(), "", linkType9(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(16, null, error);
        }
        try {
            return (long)((CallSite)site.get()).getTarget().invokeExact(number);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType9()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(long.class, arguments);
    }

    /**
     * Cell 34. close passes a provider name here, which the Object parameter allows.
     */
    private static void removeProvider(final Object provider)
    {
        Linkage site = Linkage.cells.get(34);
        if (site == null) try {
            site = Linkage.keep(34, Linkage.site(bootstrapHandle(), lookup(), "", linkType21(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(34, null, error);
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(provider);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * (Object)void, shared by finalizeLibrary2, removeProvider and logout, each still linking
     * through its own cell.
     */
    private static MethodType linkType21()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(void.class, arguments);
    }

    /**
     * Cell 21. init ignores the int result.
     */
    private static int addProvider(final Object provider)
    {
        Linkage site = Linkage.cells.get(21);
        if (site == null) try {
            site = Linkage.keep(21, Linkage.site(bootstrapHandle(), lookup(), "", linkType12(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(21, null, error);
        }
        try {
            return (int)((CallSite)site.get()).getTarget().invokeExact(provider);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType12()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(int.class, arguments);
    }

    /**
     * Cell 18. linkType10 keeps the second parameter a primitive long, so the slot number is
     * passed without boxing.
     */
    private static StringBuilder appendSlot(final Object buffer, final long value)
    {
        Linkage site = Linkage.cells.get(18);
        if (site == null) try {
            site = Linkage.keep(18, Linkage.site(bootstrapHandle(), lookup(), "", linkType10(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(18, null, error);
        }
        try {
            return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(buffer, value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType10()
    {
        final Class<?>[] arguments = {Object.class, long.class};
        return methodType(StringBuilder.class, arguments);
    }

    /**
     * Cell 19. The result is typed StringBuilder so init can pass it straight to appendSlot.
     */
    private static StringBuilder append(final Object buffer, final Object source)
    {
        Linkage site = Linkage.cells.get(19);
        if (site == null) try {
            site = Linkage.keep(19, Linkage.site(bootstrapHandle(), lookup(), "", linkType11(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(19, null, error);
        }
        try {
            return (StringBuilder)((CallSite)site.get()).getTarget().invokeExact(buffer, source);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType11()
    {
        final Class<?>[] arguments = {Object.class, Object.class};
        return methodType(StringBuilder.class, arguments);
    }

    /**
     * Cell 41. Its int result is what findSlotIndex returns.
     */
    private static int slotIndexOf(final Object library, final Object configuration)
    {
        Linkage site = Linkage.cells.get(41);
        if (site == null) try {
            site = Linkage.keep(41, Linkage.site(bootstrapHandle(), lookup(), "", linkType27(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(41, null, error);
        }
        try {
            return (int)((CallSite)site.get()).getTarget().invokeExact(library, configuration);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType27()
    {
        final Class<?>[] arguments = {Object.class, Object.class};
        return methodType(int.class, arguments);
    }

    /**
     * Cell 22. The throws clause lets init's catch name GeneralSecurityException; the exception
     * itself leaves through Linkage.pass.
     */
    private static KeyStore keyStoreOf(final Object type) throws GeneralSecurityException
    {
        Linkage site = Linkage.cells.get(22);
        if (site == null) try {
            site = Linkage.keep(22, Linkage.site(bootstrapHandle(), lookup(), "", linkType13(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(22, null, error);
        }
        try {
            return (KeyStore)((CallSite)site.get()).getTarget().invokeExact(type);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType13()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(KeyStore.class, arguments);
    }

    /**
     * Cell 23. The password stays typed char[] in linkType14, so the array is handed over as it
     * is.
     */
    private static void loadStore(final Object store, final Object in, final char[] password)
    {
        Linkage site = Linkage.cells.get(23);
        if (site == null) try {
            site = Linkage.keep(23, Linkage.site(bootstrapHandle(), lookup(), "", linkType14(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(23, null, error);
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(store, in, password);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType14()
    {
        final Class<?>[] arguments = {Object.class, Object.class, char[].class};
        return methodType(void.class, arguments);
    }

    /**
     * Cell 24. It returns the general Key type, which init narrows to PrivateKey with a cast that
     * throws ClassCastException for any other kind of key.
     */
    private static Key keyOf(final Object keystore, final Object alias, final char[] password)
    {
        Linkage site = Linkage.cells.get(24);
        if (site == null) try {
            site = Linkage.keep(24, Linkage.site(bootstrapHandle(), lookup(), "", linkType15(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(24, null, error);
        }
        try {
            return (Key)((CallSite)site.get()).getTarget().invokeExact(keystore, alias, password);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType15()
    {
        final Class<?>[] arguments = {Object.class, Object.class, char[].class};
        return methodType(Key.class, arguments);
    }

    /**
     * Cell 25. This is one of three certificate helpers with the same type but separate cells:
     * this one serves init, certificateOf2 the first pass of selectAlias, and certificateOf3 its
     * second pass.
     */
    private static Certificate certificateOf(final Object keystore, final Object alias)
    {
        Linkage site = Linkage.cells.get(25);
        if (site == null) try {
            site = Linkage.keep(25, Linkage.site(bootstrapHandle(), lookup(), "", linkType16(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(25, null, error);
        }
        try {
            return (Certificate)((CallSite)site.get()).getTarget().invokeExact(keystore, alias);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType16()
    {
        final Class<?>[] arguments = {Object.class, Object.class};
        return methodType(Certificate.class, arguments);
    }

    /**
     * Cell 33. It declares LoginException so that close can catch it; Java rejects a catch of a
     * checked exception that the try block cannot throw.
     */
    private static void logout(final Object provider) throws LoginException
    {
        Linkage site = Linkage.cells.get(33);
        if (site == null) try {
            site = Linkage.keep(33, Linkage.site(bootstrapHandle(), lookup(), "", linkType21(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(33, null, error);
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(provider);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 15. It produces the boxed id that init logs next to the mapped slot value.
     */
    private static Long boxSlot2(final long number)
    {
        Linkage site = Linkage.cells.get(15);
        if (site == null) try {
            site = Linkage.keep(15, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(15, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(number);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * (long)Long, shared by all nine boxing helpers: boxSlot, boxSlot2, boxSlot3 and the six slot
     * map key and value helpers.
     */
    private static MethodType linkType3()
    {
        final Class<?>[] arguments = {long.class};
        return methodType(Long.class, arguments);
    }

    /**
     * Cell 38. The slot id stays a primitive long, matching linkType25.
     */
    private static CK_TOKEN_INFO tokenInfoOf(final Object device, final long slotId)
    {
        Linkage site = Linkage.cells.get(38);
        if (site == null) try {
            site = Linkage.keep(38, Linkage.site(bootstrapHandle(), lookup(), "", linkType25(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(38, null, error);
        }
        try {
            return (CK_TOKEN_INFO)((CallSite)site.get()).getTarget().invokeExact(device, slotId);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType25()
    {
        final Class<?>[] arguments = {Object.class, long.class};
        return methodType(CK_TOKEN_INFO.class, arguments);
    }

    /**
     * Cell 35. It returns Object, which findSlotId casts to long[].
     */
    private static Object slotListOf(final Object device, final boolean flag)
    {
        Linkage site = Linkage.cells.get(35);
        if (site == null) try {
            site = Linkage.keep(35, Linkage.site(bootstrapHandle(), lookup(), "", linkType22(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(35, null, error);
        }
        try {
            return ((CallSite)site.get()).getTarget().invokeExact(device, flag);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType22()
    {
        final Class<?>[] arguments = {Object.class, boolean.class};
        return methodType(Object.class, arguments);
    }

    /**
     * Cell 43, used only by finalizeToken. pkcs11Of has the same type but uses cell 36.
     */
    private static PKCS11 pkcs11Of2(final Object library, final Object configurator, final Object password, final boolean flag)
    {
        Linkage site = Linkage.cells.get(43);
        if (site == null) try {
            site = Linkage.keep(43, Linkage.site(bootstrapHandle(), lookup(), "", linkType23(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(43, null, error);
        }
        try {
            return (PKCS11)((CallSite)site.get()).getTarget().invokeExact(library, configurator, password, flag);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType23()
    {
        final Class<?>[] arguments = {Object.class, Object.class, Object.class, boolean.class};
        return methodType(PKCS11.class, arguments);
    }

    /**
     * Cell 39. It boxes each scanned slot id for findSlotId's info log.
     */
    private static Long boxSlot3(final long number)
    {
        Linkage site = Linkage.cells.get(39);
        if (site == null) try {
            site = Linkage.keep(39, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(39, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(number);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 26. It shares linkType8, (Object, int)String, with groupOf.
     */
    private static String hexOf(final Object value, final int radix)
    {
        Linkage site = Linkage.cells.get(26);
        if (site == null) try {
            site = Linkage.keep(26, Linkage.site(bootstrapHandle(), lookup(), "", linkType8(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(26, null, error);
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(value, radix);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static BigInteger serialOf(final Object value)
    {
        Linkage site = Linkage.cells.get(27);
        if (site == null) try {
            site = Linkage.keep(27, Linkage.site(bootstrapHandle(), lookup(), "", linkType17(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(27, null, error);
        }
        try {
            return (BigInteger)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType17()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(BigInteger.class, arguments);
    }

    private static MethodType linkType8()
    {
        final Class<?>[] arguments = {Object.class, int.class};
        return methodType(String.class, arguments);
    }

    /**
     * Cell 30. listAliases walks the returned Enumeration to its end.
     */
    private static Enumeration aliasesOf(final Object store)
    {
        Linkage site = Linkage.cells.get(30);
        if (site == null) try {
            site = Linkage.keep(30, Linkage.site(bootstrapHandle(), lookup(), "", linkType20(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(30, null, error);
        }
        try {
            return (Enumeration)((CallSite)site.get()).getTarget().invokeExact(store);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType20()
    {
        final Class<?>[] arguments = {Object.class};
        return methodType(Enumeration.class, arguments);
    }

    private static Certificate certificateOf2(final Object store, final Object object)
    {
        Linkage site = Linkage.cells.get(31);
        if (site == null) try {
            site = Linkage.keep(31, Linkage.site(bootstrapHandle(), lookup(), "", linkType16(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(31, null, error);
        }
        try {
            return (Certificate)((CallSite)site.get()).getTarget().invokeExact(store, object);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 10. Its boolean result decides in init whether group 1 is read.
     */
    private static boolean matchFound(final Object matcher)
    {
        Linkage site = Linkage.cells.get(10);
        if (site == null) try {
            site = Linkage.keep(10, Linkage.site(bootstrapHandle(), lookup(), "", linkType5(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(10, null, error);
        }
        try {
            return (boolean)((CallSite)site.get()).getTarget().invokeExact(matcher);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 40. findSlotId calls it only with non-empty model text.
     */
    private static boolean modelMatches(final Object model, final Object id)
    {
        Linkage site = Linkage.cells.get(40);
        if (site == null) try {
            site = Linkage.keep(40, Linkage.site(bootstrapHandle(), lookup(), "", linkType26(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(40, null, error);
        }
        try {
            return (boolean)((CallSite)site.get()).getTarget().invokeExact(model, id);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType26()
    {
        final Class<?>[] arguments = {Object.class, Object.class};
        return methodType(boolean.class, arguments);
    }
    
    /**
     * Cell 37. The parameter is typed char[] to match linkType24, which takes the model array
     * directly.
     */
    private static String textOf(final char[] information)
    {
        Linkage site = Linkage.cells.get(37);
        if (site == null) try {
            site = Linkage.keep(37, Linkage.site(bootstrapHandle(), lookup(), "", linkType24(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(37, null, error);
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(information);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType24()
    {
        final Class<?>[] arguments = {char[].class};
        return methodType(String.class, arguments);
    }

    /**
     * Cell 13. The group index is passed as a primitive int.
     */
    private static String groupOf(final Object matcher, final int group)
    {
        Linkage site = Linkage.cells.get(13);
        if (site == null) try {
            site = Linkage.keep(13, Linkage.site(bootstrapHandle(), lookup(), "", linkType8(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(13, null, error);
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(matcher, group);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 14. It boxes the found slot id for the map lookup in init.
     */
    private static Long boxSlot(final long value)
    {
        Linkage site = Linkage.cells.get(14);
        if (site == null) try {
            site = Linkage.keep(14, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(14, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 0. It runs from a field initializer, so the first construction of any instance performs
     * this linkage, and a linkage failure makes construction throw.
     */
    private static Object passwordOf(final Object source)
    {
        Linkage site = Linkage.cells.get(0);
        if (site == null) try {
            site = Linkage.keep(0, Linkage.site(bootstrapHandle(), lookup(), "", linkType1(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(0, null, error);
        }
        try {
            return ((CallSite)site.get()).getTarget().invokeExact(source);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cells 3 to 8 are used in pairs by slotKey and slotValue, slotKey2 and slotValue2, and
     * slotKey3 and slotValue3, giving each map constant its own call site.
     */
    private static Long slotKey(final long value)
    {
        Linkage site = Linkage.cells.get(3);
        if (site == null) try {
            site = Linkage.keep(3, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(3, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Long slotValue(final long value)
    {
        Linkage site = Linkage.cells.get(4);
        if (site == null) try {
            site = Linkage.keep(4, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(4, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Long slotKey2(final long value)
    {
        Linkage site = Linkage.cells.get(5);
        if (site == null) try {
            site = Linkage.keep(5, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(5, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Long slotValue2(final long value)
    {
        Linkage site = Linkage.cells.get(6);
        if (site == null) try {
            site = Linkage.keep(6, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(6, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Long slotKey3(final long value)
    {
        Linkage site = Linkage.cells.get(7);
        if (site == null) try {
            site = Linkage.keep(7, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(7, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static Long slotValue3(final long value)
    {
        Linkage site = Linkage.cells.get(8);
        if (site == null) try {
            site = Linkage.keep(8, Linkage.site(bootstrapHandle(), lookup(), "", linkType3(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(8, null, error);
        }
        try {
            return (Long)((CallSite)site.get()).getTarget().invokeExact(value);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 17. It turns the builder back into text after the slot has been appended.
     */
    private static String toText(final Object buffer)
    {
        Linkage site = Linkage.cells.get(17);
        if (site == null) try {
            site = Linkage.keep(17, Linkage.site(bootstrapHandle(), lookup(), "", linkType4(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(17, null, error);
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(buffer);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 28. It returns Object, which init narrows to X509Certificate[].
     */
    private static Object chainOf(final Object keystore, final Object alias)
    {
        Linkage site = Linkage.cells.get(28);
        if (site == null) try {
            site = Linkage.keep(28, Linkage.site(bootstrapHandle(), lookup(), "", linkType18(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(28, null, error);
        }
        try {
            return ((CallSite)site.get()).getTarget().invokeExact(keystore, alias);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType18()
    {
        final Class<?>[] arguments = {Object.class, Object.class};
        return methodType(Object.class, arguments);
    }

    /**
     * Cell 29. It is the only helper whose parameter is typed KeyManager[], matching linkType19.
     */
    private static void installKeyManagers(final KeyManager[] managers)
    {
        Linkage site = Linkage.cells.get(29);
        if (site == null) try {
            site = Linkage.keep(29, Linkage.site(bootstrapHandle(), lookup(), "", linkType19(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(29, null, error);
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(managers);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType linkType19()
    {
        final Class<?>[] arguments = {KeyManager[].class};
        return methodType(void.class, arguments);
    }

    /**
     * Cell 32. selectAlias uses it for the second-pass certificate lookup, after the aliases are
     * reordered.
     */
    private static Certificate certificateOf3(final Object store, final Object object)
    {
        Linkage site = Linkage.cells.get(32);
        if (site == null) try {
            site = Linkage.keep(32, Linkage.site(bootstrapHandle(), lookup(), "", linkType16(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(32, null, error);
        }
        try {
            return (Certificate)((CallSite)site.get()).getTarget().invokeExact(store, object);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 36. findSlotId passes the library path, a connection text, null and false here.
     */
    private static PKCS11 pkcs11Of(final Object library, final Object configurator, final Object password, final boolean flag)
    {
        Linkage site = Linkage.cells.get(36);
        if (site == null) try {
            site = Linkage.keep(36, Linkage.site(bootstrapHandle(), lookup(), "", linkType23(), ""), null);
        } catch (final LinkageError error) {
            site = Linkage.keep(36, null, error);
        }
        try {
            return (PKCS11)((CallSite)site.get()).getTarget().invokeExact(library, configurator, password, flag);
        } catch (final Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
}
