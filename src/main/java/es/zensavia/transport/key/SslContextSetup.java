/*
 * Builds an SSL context from a key store loaded as a class resource and installs it process-wide,
 * routing each library step of init through a lazily linked method handle. init runs the steps in
 * a fixed order: create the context, create and load the store, build a trust manager factory over
 * it, initialize the context with the caller's key managers, pass on its socket factory,
 * optionally install an f instance, and finally set the context as the default. Each private
 * wrapper owns one slot of Linkage.cells and asks bootstrap to resolve its target on first use.
 * The wrapper caches the resulting call site, or the linkage failure, so later calls skip
 * resolution.
 */
package es.zensavia.transport.key;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qjx.cxt.m;

public class SslContextSetup {

    private static final Logger LOG = LoggerFactory.getLogger(SslContextSetup.class);

    private static boolean started = false;

    /**
     * Assigned only after the stream has loaded without error, so a failed init leaves any earlier
     * value in place.
     */
    private static KeyStore keyStore;

    /**
     * Read on each init call; when true, an f instance goes to installFallback before the default
     * context is replaced.
     */
    public static boolean fallback = true;

    public static boolean verbose = false;

    static Logger logger() {
        return LOG;
    }

    /**
     * Opens the named resource through the slot-15 call site and wraps the stream in m; the caller
     * must close the result, as init does with try-with-resources.
     */
    static InputStream open(Class owner, String name) throws IOException {
        return new m(openResource(owner, name));
    }

    /**
     * Nothing guards repeated calls, so each call rebuilds the context and store and reinstalls
     * them; keyManagers are passed unchanged into initContext.
     */
    public static void init(KeyManager[] keyManagers) {
        try {
            LOG.debug(c$d.g(""));
            SSLContext sslContext = getContext(c$d.g(""));
            LOG.debug(c$d.g(""));
            LOG.debug(c$d.g(""));
            KeyStore store = loadKeyStore(getKeyStoreType());
            // The stream is closed when this block exits, before the store is published to
            // keyStore.
            try (InputStream in = open(SslContextSetup.class,
                            c$d.g(""))) {
                // The password call site returns Object, so the char[] cast happens here; a
                // ClassCastException is not among the caught types and escapes init unwrapped.
                loadStore(store, in, (char[]) passwordOf(
                            c$d.g("")));
            }
            keyStore = store;
            LOG.debug(c$d.g(""));
            // The factory is initialized with the loaded store before its trust managers are read;
            // null is passed as the random source to initContext.
            TrustManagerFactory trustManagerFactory = newTrustFactory(trustAlgorithm());
            initFactory(trustManagerFactory, keyStore);
            initContext(sslContext, keyManagers, (TrustManager[]) trustManagersOf(trustManagerFactory), null);
            LOG.debug(c$d.g(""));
            // The socket factory is requested only after initContext has run on the same context.
            SSLSocketFactory socketFactory = getSocketFactory(sslContext);
            useSocketFactory(socketFactory);
            if (fallback) {
                installFallback(new f());
            }
            // Setting the default comes last, so the default is replaced only once every earlier
            // step has succeeded.
            setDefaultContext(sslContext);
            LOG.debug(c$d.g(""));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException
                | CertificateException | IOException e) {
            // Only the listed checked exceptions are logged and wrapped in IllegalStateException;
            // LinkageError and other unchecked exceptions pass through untouched.
            LOG.debug(c$d.g(""));
            throw new IllegalStateException(e);
        }
    }

    // Resolves a call target whose owner, name and descriptor are packed into the
    // encoded last argument; the call name supplies the decoding key.
    private static Object bootstrap(Object lookup, Object name, Object type, Object spec) {
        MethodHandle handle;
        try {
            // The first eight chars of the call name form four 32-bit key words, two chars each,
            // with the odd-index char in the high half; for example, chars 0x41 then 0x42 give
            // key[0] = 0x00420041.
            int[] key = new int[4];
            int h1 = 0;
            int h2 = 0;
            int h3 = 0;
            int h4 = 0;

            char[] keyChars;
            // Either a char[] or a String is accepted: the failed cast throws ClassCastException,
            // which sends control to the String path.
            try {
                keyChars = (char[]) name;
            } catch (Exception notChars) {
                keyChars = ((String) name).toCharArray();
            }
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];

            char[] data;
            try {
                // A char[] spec is decoded in place, so the caller's array is overwritten; a
                // String spec is first copied by toCharArray.
                data = (char[]) spec;
            } catch (Exception notChars) {
                data = ((String) spec).toCharArray();
            }
            int length = data.length;

            for (int i = 0; i < length; i += 1) {
                // The state h1 to h4 is never reset, so each new 8-char block gets 48 more mixing
                // rounds on top of the previous block's state, and the keystream depends on block
                // position, not just on i % 8.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j += 1) {
                        h2 += h1 + (h1 << 6 ^ h1 >> 8) + (key[j % 4] + j);
                        h1 += h2 + (h2 << 6 ^ h2 >> 8) + (key[j % 4] + j);
                        h4 += h3 + (h3 << 6 ^ h3 >> 8) + (key[j % 4] + j);
                        h3 += h4 + (h4 << 6 ^ h4 >> 8) + (key[j % 4] + j);
                    }
                }

                // Positions 0 to 3 and 4 to 7 of a block use the same four words: h1 and h3 supply
                // their upper halves through >> 16, h2 and h4 supply their lower halves, and the
                // char cast keeps the low 16 bits of each XOR.
                switch (i % 8) {
                    case 0:
                        data[i] = (char) ((h1 >> 16) ^ data[i]);
                        break;
                    case 1:
                        data[i] = (char) ((h2) ^ data[i]);
                        break;
                    case 2:
                        data[i] = (char) ((h3 >> 16) ^ data[i]);
                        break;
                    case 3:
                        data[i] = (char) ((h4) ^ data[i]);
                        break;
                    case 4:
                        data[i] = (char) ((h1 >> 16) ^ data[i]);
                        break;
                    case 5:
                        data[i] = (char) ((h2) ^ data[i]);
                        break;
                    case 6:
                        data[i] = (char) ((h3 >> 16) ^ data[i]);
                        break;
                    case 7:
                        data[i] = (char) ((h4) ^ data[i]);
                        break;
                    default:
                        break;
                }
            }
            // Decoded layout: data[0] is the call kind, data[1] the owner name length L, then the
            // owner name, then the member name length N at L+2, the name, and the descriptor up to
            // the end; for example, L=16 and N=11 put the name at 19 to 29 and the descriptor from
            // 30 on.
            int ownerLength = data[1];
            Class<?> targetDeclaringClass = Class.forName(new String(data, 2, ownerLength));
            String targetMemberName = new String(data, ownerLength + 3, data[ownerLength + 2]);
            // The descriptor is resolved through this class's loader, so every type it names must
            // be visible to that loader.
            MethodType targetMemberType = MethodType.fromMethodDescriptorString(new String(data, ownerLength + data[ownerLength + 2] + 3, data.length - (ownerLength + data[ownerLength + 2] + 3)), SslContextSetup.class.getClassLoader());
            MethodHandle found;

            // '\u00b8' is the invokestatic opcode; anything else is a virtual call
            switch (data[0]) {
                case '\u00b8':
                    found = ((MethodHandles.Lookup) lookup).findStatic(targetDeclaringClass, targetMemberName, targetMemberType);
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup).findVirtual(targetDeclaringClass, targetMemberName, targetMemberType);
                    break;
            }
            // asType adapts the found handle to the call-site type, inserting casts for the
            // Object-typed wrapper parameters; an adaptation that is not possible throws and ends
            // in the catch below.
            handle = found.asType((MethodType) type);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
        // The target never changes after linking, and Linkage stores this site so bootstrap runs
        // at most once per slot.
        return new ConstantCallSite(handle);
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class Linkage {

        /**
         * There are sixteen slots, one per wrapper, at indices 0 to 15; a slot stays null until
         * its first use and is never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets racing first callers all link, but only the first stored Linkage
         * survives; each caller returns the slot's content rather than its own object, so all
         * threads share one site or one error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown as the same instance on every later call, and no relinking
         * is attempted.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, expected type and spec, in that order; arguments[2] must
         * be the exact MethodType the wrapper will invokeExact with, or WrongMethodTypeException
         * is wrapped into BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters; its result passes
         * through identity of the class in arguments[2], which casts the value to that class.
         */
        static Object constant(MethodHandle constantBootstrap, Object... arguments) {
            try {
                if (constantBootstrap.type().parameterCount() < 2
                        || constantBootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(constantBootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The cause is reused if it is already a LinkageError; otherwise the error kind is chosen
         * by exception class, for example NoSuchMethodException becoming NoSuchMethodError, and
         * any other reflective exception becoming IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The root cause is preferred as the attached cause, with the reflective exception
            // itself used when it has none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast is erased, so checked exceptions from call targets are rethrown
         * unchanged; it never returns, and the RuntimeException return type lets callers write
         * throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Reads slot 0, links on a miss and caches success or LinkageError, then calls the target;
     * later wrappers repeat this pattern on their own slots.
     */
    private static SSLContext getContext(Object algorithm) throws NoSuchAlgorithmException {
        int index = 0;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            // invokeExact needs the symbolic type to equal contextType, (Object)SSLContext, which
            // the Object parameter and this result cast provide.
            return (SSLContext) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap itself; every other wrapper fetches it here while
     * linking, so a lookup failure is cached once and rethrown to all of them.
     */
    private static MethodHandle bootstrapHandle() {
        int index = 1;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                // bootstrapType must match bootstrap's four-Object signature, or findStatic throws
                // NoSuchMethodException, which failure turns into NoSuchMethodError.
                linkage = Linkage.keep(index, MethodHandles.lookup().findStatic(SslContextSetup.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(index, null, Linkage.failure(e));
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType contextType() {
        return MethodType.methodType(SSLContext.class, new Class[]{Object.class});
    }

    private static KeyStore loadKeyStore(Object algorithm) throws KeyStoreException {
        int index = 2;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                // Slot 2, with the call-site type (Object)KeyStore.
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return (KeyStore) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType keyStoreType() {
        return MethodType.methodType(KeyStore.class, new Class[]{Object.class});
    }

    /**
     * Slot 3, a no-argument target returning String, whose result init passes to loadKeyStore.
     */
    private static String getKeyStoreType() {
        int index = 3;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringNoArgsType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType stringNoArgsType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Slot 4; the password keeps its char[] type in the call-site type, while store and stream are
     * Object.
     */
    private static void loadStore(Object store, Object stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        int index = 4;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loadStoreType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        // The call is a bare statement, so its symbolic return type is void, matching
        // loadStoreType; using a result would change the type and make invokeExact fail.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(store, stream, password);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType loadStoreType() {
        return MethodType.methodType(void.class, new Class[]{Object.class, Object.class, char[].class});
    }

    /**
     * Slot 5 returns Object; init casts the result to char[].
     */
    private static Object passwordOf(Object source) {
        int index = 5;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(source);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectType() {
        return MethodType.methodType(Object.class, new Class[]{Object.class});
    }

    /**
     * Slot 6, with the void two-Object type; called after newTrustFactory and before
     * trustManagersOf.
     */
    private static void initFactory(Object factory, Object store) throws KeyStoreException {
        int index = 6;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initFactoryType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(factory, store);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType initFactoryType() {
        return MethodType.methodType(void.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 7; the algorithm comes from trustAlgorithm.
     */
    private static TrustManagerFactory newTrustFactory(Object algorithm) throws NoSuchAlgorithmException {
        int index = 7;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", trustFactoryType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return (TrustManagerFactory) ((CallSite) linkage.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType trustFactoryType() {
        return MethodType.methodType(TrustManagerFactory.class, new Class[]{Object.class});
    }

    /**
     * This wrapper shares stringNoArgsType with getKeyStoreType but has its own slot 8, so the two
     * calls can resolve to different targets.
     */
    private static String trustAlgorithm() {
        int index = 8;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringNoArgsType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 9; the key and trust manager arrays keep their array types in initContextType, so
     * callers must pass exactly those static types for invokeExact to match.
     */
    private static void initContext(Object sslContext, KeyManager[] keyManagers, TrustManager[] trustManagers, Object random) throws KeyManagementException {
        int index = 9;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initContextType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(sslContext, keyManagers, trustManagers, random);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType initContextType() {
        return MethodType.methodType(void.class, new Class[]{Object.class, KeyManager[].class, TrustManager[].class, Object.class});
    }

    /**
     * Slot 10 returns Object; init casts it to TrustManager[].
     */
    private static Object trustManagersOf(Object factory) {
        int index = 10;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(factory);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 11; this wrapper, installFallback and setDefaultContext share voidObjectType but link
     * separately in slots 11, 13 and 14.
     */
    private static void useSocketFactory(Object socketFactory) {
        int index = 11;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(socketFactory);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType voidObjectType() {
        return MethodType.methodType(void.class, new Class[]{Object.class});
    }

    /**
     * Slot 12, with the call-site type (Object)SSLSocketFactory.
     */
    private static SSLSocketFactory getSocketFactory(Object sslContext) {
        int index = 12;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return (SSLSocketFactory) ((CallSite) linkage.get()).getTarget().invokeExact(sslContext);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType socketFactoryType() {
        return MethodType.methodType(SSLSocketFactory.class, new Class[]{Object.class});
    }

    /**
     * Slot 13; init calls it only when fallback is true.
     */
    private static void installFallback(Object verifier) {
        int index = 13;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(verifier);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 14; init calls it last.
     */
    private static void setDefaultContext(Object sslContext) {
        int index = 14;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(sslContext);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 15; used only through open, which wraps the returned stream.
     */
    private static InputStream openResource(Object owner, Object name) {
        int index = 15;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", openResourceType(), ""), null);
            } catch (LinkageError le) {
                linkage = Linkage.keep(index, null, le);
            }
        }
        try {
            return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(owner, name);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType openResourceType() {
        return MethodType.methodType(InputStream.class, new Class[]{Object.class, Object.class});
    }
}
