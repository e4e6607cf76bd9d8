/*
 * Copies resources found beside this class into folders under a caller-supplied base directory,
 * registers one selected folder through addToLibraryPath, and may write a small configuration text
 * that names a library file inside that folder. Callers use setBaseDir, optionally
 * setLibraryFilePath, and then extract, which fails fast when no base directory has been set. Many
 * calls inside extract, findResource and addToLibraryPath go through private static helpers; on
 * first use each one links a constant call site through the bootstrap method and stores it in its
 * own slot of the Linkage table, and later calls invoke the stored target directly. The static
 * fields and the Linkage table are shared by every instance, while the paths, marker and entry
 * list belong to one loader.
 */
package es.zensavia.transport.key;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qjx.cxt.Handler;

/**
 * Holds the paths that the last extract call computed; getLibDir and extract both resolve their
 * folders from the same baseDir.
 */
public class NativeLoader {
    private static final Logger LOG = LoggerFactory.getLogger(NativeLoader.class);
    /**
     * Set by extract to the pathOf result for the selected folder, and that same string is what
     * addToLibraryPath receives.
     */
    private String libPath;
    /**
     * Stays null until setBaseDir is called; extract checks it first and throws
     * IllegalStateException while it is null, whereas getLibDir does not check it.
     */
    private File baseDir = null;
    /**
     * Either given through setLibraryFilePath or computed by extract; when b.PATH_PRESET is true,
     * extract keeps the given value and only changes its separators and, on Java 1.8 or later,
     * wraps it.
     */
    private String libraryFilePath;
    /**
     * Evaluated once per instance during field initialization, which runs before the constructor
     * body, through the two-argument readMarker call site; extract compares it with three values
     * to choose whether to write the configuration file.
     */
    private final String marker = readMarker(a$d.a(""), a$d.a(""));
    /**
     * Four names, each naming one subfolder under the extraction folder; extract creates and fills
     * the subfolders in this array order.
     */
    private String[] libNames = new String[]{a$d.a(""), a$d.a(""), a$d.a(""), a$d.a("")};
    /**
     * Result of readOsName at construction; it may be null, which extract treats like a matching
     * name when choosing the folder.
     */
    private final String osName;
    /**
     * Copied from SystemUtils.IS_OS_LINUX, so it agrees with the direct SystemUtils checks that
     * extract also makes.
     */
    private final boolean isLinux;
    /**
     * Resource names looked up once for each libName, so one extract pass copies at most
     * libNames.length times entries.size() files.
     */
    private final List<String> entries = new ArrayList<>();
    /**
     * Static, so one value is shared by all loaders; a constructor run while b.enableDebug is set
     * replaces it for every instance. extract uses it only when PATH_PRESET is false, and on Linux
     * the path built from it is replaced right away.
     */
    private static String libFile = c$d.g("");
    /**
     * Passed boxed as the second argument when the configuration text is formatted.
     */
    private static boolean checked = true;
    /**
     * Gates only the addToLibraryPath step; extract still computes and logs libPath when it is
     * false.
     */
    private static boolean loadEnabled = true;

    /**
     * Reads the OS name through its call site and logs it beside the commons-lang SystemUtils
     * values, so a mismatch between the two sources shows up in debug output.
     */
    public NativeLoader() {
        // May return null; nothing here checks that, and extract later handles a null osName
        // explicitly.
        this.osName = readOsName(a$d.a(""));
        LOG.debug(a$d.a(""), this.osName);
        LOG.debug(a$d.a(""), SystemUtils.OS_NAME);
        // box and box2 turn the SystemUtils flags into Boolean objects for the logger's varargs
        // form; each flag goes through its own call site slot.
        LOG.debug(a$d.a(""), box(SystemUtils.IS_OS_WINDOWS));
        LOG.debug(a$d.a(""), box2(SystemUtils.IS_OS_LINUX));
        this.isLinux = SystemUtils.IS_OS_LINUX;
        // Changing libFile here is static: it affects loaders that were built before this one as
        // well.
        if (b.enableDebug) {
            libFile = a$d.a("");
        }

    }

    /**
     * Runs the whole setup in one pass: creates the folder tree, copies and links resources, picks
     * and registers the platform folder, then may write the configuration file. Failures from
     * copying, URL building or registration are logged and rethrown as IllegalStateException;
     * every other throwable, including the missing-base check, reaches the caller unchanged
     * through sneakyThrow.
     */
    public final void extract() {
        try {
            // The IllegalStateException thrown here is not an IOException or
            // ReflectiveOperationException, so the inner catch skips it, and the outer catch
            // passes it on without logging.
            if (this.baseDir == null) {
                throw new IllegalStateException(a$d.a(""));
            }
            try {
                // Every later folder, including the one registered for native lookup and the
                // configuration file, is resolved from nativeDir, so all output stays under
                // baseDir.
                File nativeDir = new File(this.baseDir, a$d.a(""));
                makeDirs(nativeDir);
                // Folders are handled one libName at a time; a copy failure for one name stops the
                // loop, and later names are not processed.
                for (String libName : this.libNames) {
                    File libDir = new File(nativeDir, libName);
                    // Creation runs only when exists returns false, so a second extract run keeps
                    // folders left by the first.
                    if (!exists(libDir)) {
                        makeDirs2(libDir);
                    }

                    if (this.isLinux) {
                        LOG.info(a$d.a(""));
                    }
                    // Each entry is looked up separately for every libName; a missing resource is
                    // logged and skipped, not treated as an error.
                    for (String entry : this.entries) {
                        // The resource name is built by chaining appends: the fixed prefix, then
                        // libName, then a separator, then entry, and toText turns the builder into
                        // the String passed to findResource.
                        String resource = toText(append3(append2(append(new StringBuilder(a$d.a("")), libName), a$d.a("")), entry));
                        URL url;
                        // findResource returns null when the class cannot find the resource, and
                        // otherwise a URL built over that resource's address with its own handler.
                        if ((url = findResource(NativeLoader.class, resource)) == null) {
                            LOG.debug(a$d.a(""), resource);
                            continue;
                        }
                        // The copy keeps the resource's entry name inside its libName folder.
                        File target = new File(libDir, entry);
                        LOG.debug(a$d.a(""), entry, libDir);
                        // commons-io copyURLToFile creates missing parent folders and overwrites
                        // an existing file, so repeated runs replace earlier copies.
                        FileUtils.copyURLToFile(url, target);
                        // Because && short-circuits, checkTarget and entryMatches run only on
                        // Linux, and entryMatches runs only after checkTarget succeeded for the
                        // copied file.
                        if (this.isLinux && checkTarget(target) && entryMatches(entry, a$d.a(""))) {
                            Path targetPath = toPath(target);
                            // substringBefore keeps the part of entry before the first occurrence
                            // of the separator, or the whole entry if the separator does not
                            // occur; a fixed suffix is then appended to form the link's name in
                            // the same folder.
                            String linkName = toText2(append5(append4(new StringBuilder(), StringUtils.substringBefore(entry, a$d.a(""))), a$d.a("")));
                            Path linkPath = toPath2(new File(libDir, linkName));
                            LOG.debug(toText3(append6(new StringBuilder(a$d.a("")), linkPath)));
                            // Runs before createLink so that a path left at linkPath by an earlier
                            // run is cleared before the new link is made there.
                            deleteLink(linkPath);
                            // The link path is the first argument and the copied file the second;
                            // an empty attribute array is passed as the array argument that the
                            // call site type declares.
                            createLink(linkPath, targetPath, new FileAttribute[0]);
                        }
                    }
                }

                LOG.debug(a$d.a(""), this.osName);
                String dirName;
                // A null osName skips osNameMatches and takes the else branch, so only a non-null
                // name that fails the match selects the first folder name.
                if (this.osName != null && !osNameMatches(this.osName, a$d.a(""))) {
                    dirName = a$d.a("");
                } else {
                    dirName = a$d.a("");
                }

                // On Linux a fixed suffix is added to either folder name, so Linux and other
                // systems use different folders.
                if (SystemUtils.IS_OS_LINUX) {
                    dirName = toText4(append8(append7(new StringBuilder(), dirName), a$d.a("")));
                }

                File archDir = new File(nativeDir, dirName);
                // libPath is set before the loadEnabled check, so it is available even when
                // registration is turned off.
                this.libPath = pathOf(archDir);
                LOG.debug(a$d.a(""), this.libPath);
                // addToLibraryPath may throw ReflectiveOperationException, which the inner catch
                // logs and wraps.
                if (loadEnabled) {
                    addToLibraryPath(this.libPath);
                }

                // The configuration file sits directly in nativeDir, beside the libName folders,
                // not inside the selected folder.
                File configFile = new File(nativeDir, a$d.a(""));
                LOG.debug(toText5(append9(new StringBuilder(a$d.a("")), this.marker)));
                // The file is written when markerMatches is true, or when checkConfigFile is false
                // and markerMatches2 is true. For example, markerMatches false with
                // checkConfigFile true skips writing; markerMatches false, checkConfigFile false
                // and markerMatches2 true writes it.
                if (!markerMatches(a$d.a(""), this.marker)
                        && (checkConfigFile(configFile) || !markerMatches2(a$d.a(""), this.marker))) {
                    // In the skip branch, markerMatches3 only chooses whether a debug line is
                    // logged; nothing is written.
                    if (markerMatches3(a$d.a(""), this.marker)) {
                        LOG.debug(a$d.a(""));
                    }
                } else {
                    String format = a$d.a("");
                    // When PATH_PRESET is false, libFile inside the selected folder gives the
                    // path; when it is true, the value from setLibraryFilePath stays, and it may
                    // still be null.
                    if (!b.PATH_PRESET) {
                        this.libraryFilePath = pathOf2(new File(archDir, libFile));
                    }

                    // On Linux this replaces the libFile path with a fixed name in the same
                    // folder, so libFile only matters elsewhere.
                    if (SystemUtils.IS_OS_LINUX && !b.PATH_PRESET) {
                        this.libraryFilePath = pathOf3(new File(archDir, a$d.a("")));
                    }

                    // Turns every backslash into a slash, for example C:\a\b becomes C:/a/b;
                    // commons-lang replaceChars returns null for a null input.
                    this.libraryFilePath = StringUtils.replaceChars(this.libraryFilePath, '\\', '/');
                    // commons-lang JAVA_VERSION_INT reports Java 1.8.0 as 180, so the path is
                    // wrapped in fixed text only from 1.8 onward.
                    if (SystemUtils.JAVA_VERSION_INT >= 180) {
                        this.libraryFilePath = toText6(append11(append10(new StringBuilder(a$d.a("")), this.libraryFilePath), a$d.a("")));
                    }

                    // The path comes first and the boxed checked flag second, so the format text
                    // must consume its arguments in that order.
                    String content = formatConfig(format, new Object[]{this.libraryFilePath, box3(checked)});
                    LOG.debug(a$d.a(""), pathOf4(archDir));
                    // new FileWriter on an existing file truncates it, so each write replaces the
                    // whole configuration.
                    FileWriter writer = new FileWriter(configFile);
                    Throwable primary = null;

                    // Closes the writer like try-with-resources, keeping a close failure as suppressed.
                    try {
                        try {
                            // commons-io IOUtils.write decodes the byte array with the named
                            // encoding and writes the characters; FileWriter then encodes them
                            // again with the platform default charset.
                            IOUtils.write((byte[]) bytesOf(content, a$d.a("")), writer, a$d.a(""));
                        } catch (Throwable thrown) {
                            // primary is recorded before rethrowing so the outer handler can tell
                            // a failed write from the normal path.
                            primary = thrown;
                            throw thrown;
                        }
                    } catch (Throwable thrown) {
                        // After a failed write, a close failure is attached to the write failure,
                        // and the write failure is what the caller sees.
                        if (primary != null) {
                            try {
                                closeWriter(writer);
                            } catch (Throwable closeError) {
                                addSuppressed(primary, closeError);
                            }
                        } else {
                            // This branch runs only when the outer handler caught something that
                            // did not come through the inner catch.
                            closeWriter2(writer);
                        }
                        // Both branches rethrow the original throwable; an IOException here is
                        // then logged and wrapped by the catch below.
                        throw thrown;
                    }
                    // On success the writer is closed once here, and a close failure propagates
                    // unchanged.
                    closeWriter3(writer);
                }

                // The method's only normal exit; every other path leaves by throwing.
                return;
            } catch (IOException | ReflectiveOperationException failure) {
                LOG.error(a$d.a(""), failure);
                // The wrapping exception is itself a Throwable, so the outer catch passes it on
                // unchanged.
                throw new IllegalStateException(failure);
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws itself; the throw keyword here only tells the compiler the block
            // cannot complete normally.
            throw sneakyThrow(thrown);
        }

    }

    // Appends the directory to the class loader's native search paths unless it is already listed.
    private static void addToLibraryPath(String path) throws ReflectiveOperationException {
        // A null receiver is passed when the field value is read and written below, so the field
        // found here is used as a static field of ClassLoader.
        Field field = declaredField(ClassLoader.class, a$d.a(""));
        setAccessible(field, true);
        // The value read through fieldValue is cast to String[]; a field of any other type fails
        // with ClassCastException here.
        String[] paths = (String[]) fieldValue(field, null);
        // Duplicate check: a path that samePath finds among the listed entries leaves the array
        // untouched, so repeated extract runs do not keep growing it.
        for (String listed : paths) {
            if (samePath(listed, path)) {
                return;
            }
        }

        // The copy is one slot longer and its last slot is filled next; for example three listed
        // paths give a four-slot array whose slot 3 holds the new path.
        String[] extended = (String[]) copyOf(paths, paths.length + 1);
        extended[extended.length - 1] = path;
        // The array is replaced as a whole, not changed in place, so any reader still holding the
        // old array keeps seeing the old list.
        setFieldValue(field, null, extended);
    }

    /**
     * Must run before extract, and it should run before getLibDir too, since both resolve their
     * folders from this value.
     */
    public final void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Used only when b.PATH_PRESET is true; otherwise extract overwrites it.
     */
    public final void setLibraryFilePath(String libraryFilePath) {
        this.libraryFilePath = libraryFilePath;
    }

    /**
     * Unlike extract, this does not check baseDir: with a null base, java.io.File treats the first
     * child as a relative path on its own.
     */
    public final File getLibDir() {
        File nativeDir = new File(this.baseDir, a$d.a(""));
        return new File(nativeDir, a$d.a(""));
    }

    /**
     * Package-private and static, so callers outside extract can use it; it changes a system
     * property through fixSystemProperty before each lookup.
     */
    static URL findResource(Class owner, String name) {
        try {
            // Runs before every lookup, including lookups that then find nothing.
            fixSystemProperty();
            URL url = resourceOf(owner, name);
            // A resource that cannot be found gives null instead of an exception; extract relies
            // on this to skip missing entries.
            if (url == null) {
                return null;
            }
            // The new address is a fixed prefix plus the found URL's text; a null context and the
            // explicit Handler mean this handler serves the URL instead of the one the JDK would
            // pick for its protocol.
            return new URL(null, toText7(append13(append12(new StringBuilder(), a$d.a("")), urlText(url))), new Handler());
        } catch (Throwable thrown) {
            // A MalformedURLException leaves here unchanged; because it is an IOException,
            // extract's inner catch logs it and wraps it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * An unset property gets a fixed value; a set one that fails propertyMatches is rebuilt from a
     * value read through readProperty3 followed by two more pieces, so what was already there
     * stays at the front.
     */
    private static void fixSystemProperty() {
        if (readProperty(c$d.g("")) == null) {
            setProperty(c$d.g(""), c$d.g(""));
        } else if (!propertyMatches(readProperty2(c$d.g("")), c$d.g(""))) {
            setProperty2(c$d.g(""), toText8(append16(append15(append14(new StringBuilder(), readProperty3(c$d.g(""))), c$d.g("")), c$d.g(""))));
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type variable is inferred as RuntimeException at each call site, and erasure removes
        // the cast, so checked exceptions pass through without a throws clause.
        throw (T) thrown;
    }

    // Bootstrap for the call sites below: the key is stretched into four state words that
    // unmask the owner class, member name and descriptor of the target method.
    private static Object bootstrap(Object lookup, Object keySource, Object type, Object dataSource)
    {
        try
        {
            // The four state words start at zero on every call and are never reset between blocks,
            // so each block's masks depend on all the mixing rounds before it.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] key = new int[4];
            // Fewer than eight key characters cause an ArrayIndexOutOfBoundsException, which the
            // catch below turns into a BootstrapMethodError with no cause.
            char[] keyChars = keySource instanceof char[] ? (char[]) keySource : ((String) keySource).toCharArray();
            // Two 16-bit chars form one int, the odd-indexed char in the high half; for example
            // chars 0x0061 then 0x0062 give 0x00620061.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            // A String argument is copied by toCharArray, but a char[] argument is unmasked in
            // place and the caller's array changes.
            char[] data = dataSource instanceof char[] ? (char[]) dataSource : ((String) dataSource).toCharArray();
            int length = data.length;
            for (int index = 0; index < length; index++)
            {
                // A new set of 48 rounds runs at the start of each eight-character block, so a
                // 20-character input runs them at positions 0, 8 and 16.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++)
                    {
                        // round % 4 cycles through the key words, so each one is used 12 times in
                        // 48 rounds; int additions wrap modulo 2^32.
                        stateB += stateA + (stateA << 6 ^ stateA >> 8) + (key[round % 4] + round);
                        stateA += stateB + (stateB << 6 ^ stateB >> 8) + (key[round % 4] + round);
                        stateD += stateC + (stateC << 6 ^ stateC >> 8) + (key[round % 4] + round);
                        stateC += stateD + (stateD << 6 ^ stateD >> 8) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 of a block take the high half of stateA, 1 and 5 the low half
                // of stateB, 2 and 6 the high half of stateC, and 3 and 7 the low half of stateD;
                // the char cast keeps only the low 16 bits, which drops the sign bits shifted in
                // by >>.
                switch (index % 8)
                {
                    case 0:
                        data[index] = (char) (stateA >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (stateB ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (stateC >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (stateD ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (stateA >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (stateB ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (stateC >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (stateD ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // After unmasking, data[1] holds the owner name's length n, and the name fills
            // positions 2 to n+1; Class.forName uses the caller's loader and initializes the
            // class.
            Class owner = Class.forName(new String(data, 2, data[1]));
            // The member name's length m sits right after the owner name at data[n+2], and the
            // name fills the next m positions.
            String name = new String(data, data[1] + 3, data[data[1] + 2]);
            // The descriptor is everything after the name; with n = 5 and m = 3 it starts at 5 + 3
            // + 3 = 11.
            int descriptorStart = data[1] + data[data[1] + 2] + 3;
            // The descriptor is parsed with this class's loader, so every type it names must be
            // visible there.
            MethodType methodType = MethodType.fromMethodDescriptorString(new String(data, descriptorStart, data.length - descriptorStart), NativeLoader.class.getClassLoader());
            MethodHandle handle;
            // data[0] chooses the lookup kind: findStatic for the invokestatic code, findVirtual
            // for every other value.
            switch (data[0])
            {
                // 0xb8 is the invokestatic opcode
                case '\u00b8':
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
                    break;
            }
            // asType adapts the found handle to the call site's erased type, inserting casts from
            // Object to the real receiver and argument types; the ConstantCallSite target never
            // changes afterwards.
            return new ConstantCallSite(handle.asType((MethodType) type));
        }
        catch (Exception ignored)
        {
        }
        // Reached only after an Exception was swallowed; Errors thrown above, such as a failed
        // class initializer, skip the catch and propagate as they are.
        throw new BootstrapMethodError();
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every helper, so the lookup of bootstrap runs at
     * most once per successful link.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try
            {
                // The method is found by the literal name bootstrap and the all-Object signature
                // from bootstrapType, so renaming bootstrap or changing its parameters makes this
                // lookup fail.
                MethodHandle handle = MethodHandles.lookup().findStatic(NativeLoader.class, "bootstrap", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException error)
            {
                // The reflective failure is converted into the matching LinkageError and cached,
                // so every later helper link rethrows that same error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a cached error on each call instead of retrying the lookup.
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: four Object parameters and an Object result, matching bootstrap's own
     * declaration.
     */
    private static MethodType bootstrapType()
    {
        Class[] parameters = new Class[4];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        parameters[2] = Object.class;
        parameters[3] = Object.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape (Object, Object) returning String, shared by readMarker, setProperty and setProperty2.
     */
    private static MethodType methodType1()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(String.class, parameters);
    }

    // Each helper below links its call site once through the bootstrap and caches it in its own cell.
    private static String readMarker(Object first, Object second)
    {
        // Cell 0 belongs to readMarker alone; each helper owns a different fixed cell, and sharing
        // a cell would hand one helper another's call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try
            {
                // site invokes the bootstrap with lookup, name, type and data, so bootstrap
                // receives the name slot as its key and the last argument as its masked data.
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), "");
                linked = Linkage.keep(0, site, null);
            }
            catch (LinkageError error)
            {
                // A linking failure is stored like a success, so later calls rethrow it without
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact needs the arguments' static types and the String cast to match
            // methodType1 exactly; changing either makes every call throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            // pass rethrows the target's exception unchanged, checked ones included; the throw
            // keyword only satisfies the compiler's return check.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object) returning String, used by the one-argument helpers whose results are cast to
     * String.
     */
    private static MethodType methodType2()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Called from the constructor, so linking for cell 2 happens the first time any loader is
     * constructed.
     */
    private static String readOsName(Object value)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(2, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The parameter is a primitive boolean and the result a Boolean, so box, box2 and box3 pass
     * their flag without boxing it first.
     */
    private static MethodType methodType3()
    {
        Class[] parameters = new Class[1];
        parameters[0] = boolean.class;
        return MethodType.methodType(Boolean.class, parameters);
    }

    /**
     * Cell 3; box2 has the same shape but links separately in cell 4, so the two can resolve to
     * different targets.
     */
    private static Boolean box(boolean flag)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), "");
                linked = Linkage.keep(3, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(flag);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static Boolean box2(boolean flag)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), "");
                linked = Linkage.keep(4, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(flag);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object) returning primitive boolean, shared by every single-argument check and folder
     * helper in this class.
     */
    private static MethodType methodType4()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * The boolean result is ignored in extract, so a false return does not stop the run.
     */
    private static boolean makeDirs(Object value)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), "");
                linked = Linkage.keep(5, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            // The (boolean) cast is part of the exact call shape; a Boolean cast would not match
            // methodType4.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean exists(Object value)
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), "");
                linked = Linkage.keep(6, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean makeDirs2(Object value)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), "");
                linked = Linkage.keep(7, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(7, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One of several (Object) to String helpers; each links in its own cell even though they share
     * methodType2.
     */
    private static String toText(Object value)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(8, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(8, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, Object) returning StringBuilder; every append helper feeds the builder it
     * returns into the next call, as the chains in extract show.
     */
    private static MethodType methodType5()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Used as the outermost append in the resource-name chain, so it receives the builder returned
     * by append2.
     */
    private static StringBuilder append3(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(9, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(9, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append2(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(10, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(10, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(11, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(11, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Its result decides whether the Linux link step runs for a copied file.
     */
    private static boolean checkTarget(Object value)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), "");
                linked = Linkage.keep(12, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(12, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, Object) returning primitive boolean, used by the matching helpers and by
     * samePath.
     */
    private static MethodType methodType6()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Called only on Linux and only after checkTarget returned true for the same copy.
     */
    private static boolean entryMatches(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), "");
                linked = Linkage.keep(13, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(13, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object) returning Path, used by toPath and toPath2 for the link target and the link
     * location.
     */
    private static MethodType methodType7()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(Path.class, parameters);
    }

    private static Path toPath(Object value)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType7(), "");
                linked = Linkage.keep(14, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(14, null, error);
            }
        }
        try
        {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText2(Object value)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(15, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(15, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append5(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(16, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(16, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append4(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(17, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(17, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static Path toPath2(Object value)
    {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType7(), "");
                linked = Linkage.keep(18, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(18, null, error);
            }
        }
        try
        {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText3(Object value)
    {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(19, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(19, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append6(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(20, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(20, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Its boolean result is ignored, so a missing old link does not stop link creation.
     */
    private static boolean deleteLink(Object value)
    {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), "");
                linked = Linkage.keep(21, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(21, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The third parameter is declared as FileAttribute[], so callers pass an array value and
     * invokeExact does no varargs collection.
     */
    private static MethodType methodType8()
    {
        Class[] parameters = new Class[3];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        parameters[2] = FileAttribute[].class;
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * extract passes the link location first and the copied file second; swapping them changes
     * which path becomes the link.
     */
    private static Path createLink(Object first, Object second, FileAttribute[] attributes)
    {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType8(), "");
                linked = Linkage.keep(22, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(22, null, error);
            }
        }
        try
        {
            // The attribute array is passed as one argument because the call site type names the
            // array type itself.
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, second, attributes);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Only reached when osName is non-null, because the caller's && checks null first.
     */
    private static boolean osNameMatches(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), "");
                linked = Linkage.keep(23, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(23, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText4(Object value)
    {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(24, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(24, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append8(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(25, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(25, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append7(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(26, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(26, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Produces the libPath string that is logged and registered.
     */
    private static String pathOf(Object value)
    {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(27, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(27, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText5(Object value)
    {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(28, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(28, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append9(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(29, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(29, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * First of the three marker checks; a true result alone makes extract write the configuration
     * file.
     */
    private static boolean markerMatches(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), "");
                linked = Linkage.keep(30, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(30, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Receives the configuration file before writing; a true result blocks the markerMatches2
     * route to writing.
     */
    private static boolean checkConfigFile(Object value)
    {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType4(), "");
                linked = Linkage.keep(31, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(31, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean markerMatches2(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), "");
                linked = Linkage.keep(32, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(32, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Used only to choose a debug message when writing is skipped.
     */
    private static boolean markerMatches3(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), "");
                linked = Linkage.keep(33, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(33, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The pathOf helpers are linked separately even though they share a shape, so each call site
     * resolves its own target.
     */
    private static String pathOf2(Object value)
    {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(34, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(34, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String pathOf3(Object value)
    {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(35, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(35, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText6(Object value)
    {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(36, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(36, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append11(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(37, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(37, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append10(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(38, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(38, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The second parameter is Object[], so formatConfig takes its format arguments as one prebuilt
     * array.
     */
    private static MethodType methodType9()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object[].class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * extract builds the argument array itself; its order (path, then flag) is the order the
     * format text sees.
     */
    private static String formatConfig(Object first, Object[] rest)
    {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType9(), "");
                linked = Linkage.keep(39, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(39, null, error);
            }
        }
        try
        {
            // The array is passed as a single argument; invokeExact does not spread it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, rest);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static Boolean box3(boolean flag)
    {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType3(), "");
                linked = Linkage.keep(40, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(40, null, error);
            }
        }
        try
        {
            return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(flag);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String pathOf4(Object value)
    {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(41, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(41, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns Object with no cast, matching methodType10; extract casts the result to byte[] only
     * after the call.
     */
    private static Object bytesOf(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), "");
                linked = Linkage.keep(42, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(42, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, Object) returning Object, shared by bytesOf and fieldValue; callers must cast
     * the result themselves.
     */
    private static MethodType methodType10()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Used only after a failed write, and its own failure is attached as suppressed rather than
     * thrown.
     */
    private static void closeWriter(Object value)
    {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), "");
                linked = Linkage.keep(43, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(43, null, error);
            }
        }
        // Called as a statement, so invokeExact expects a void return, which matches methodType11;
        // adding a cast or assignment would change the shape.
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object) returning void, shared by the three close helpers.
     */
    private static MethodType methodType11()
    {
        Class[] parameters = new Class[1];
        parameters[0] = Object.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Receives the primary failure first and the close failure second.
     */
    private static void addSuppressed(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType12(), "");
                linked = Linkage.keep(44, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(44, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, Object) returning void, used for attaching a suppressed failure.
     */
    private static MethodType methodType12()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(void.class, parameters);
    }

    private static void closeWriter2(Object value)
    {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), "");
                linked = Linkage.keep(45, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(45, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The success-path close; whatever it throws reaches extract's catches unchanged.
     */
    private static void closeWriter3(Object value)
    {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType11(), "");
                linked = Linkage.keep(46, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(46, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, primitive boolean) returning void; addToLibraryPath passes true.
     */
    private static MethodType methodType13()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = boolean.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Runs before the field is read, so an access failure shows up here rather than at the read.
     */
    private static void setAccessible(Object first, boolean flag)
    {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType13(), "");
                linked = Linkage.keep(47, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(47, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(first, flag);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, Object) returning Field, used once to look up the field by name on
     * ClassLoader.
     */
    private static MethodType methodType14()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(Field.class, parameters);
    }

    private static Field declaredField(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType14(), "");
                linked = Linkage.keep(48, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(48, null, error);
            }
        }
        try
        {
            return (Field) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * addToLibraryPath passes a null second argument here, as the receiver for the static field
     * read.
     */
    private static Object fieldValue(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType10(), "");
                linked = Linkage.keep(49, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(49, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Its result alone decides whether a path counts as already listed.
     */
    private static boolean samePath(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), "");
                linked = Linkage.keep(50, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(50, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The length is a primitive int; passing an Integer instead would not match the exact shape.
     */
    private static MethodType methodType15()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object[].class;
        parameters[1] = int.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Returns Object; addToLibraryPath casts it to String[] before filling the last slot.
     */
    private static Object copyOf(Object[] array, int length)
    {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType15(), "");
                linked = Linkage.keep(51, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(51, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(array, length);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, Object, Object) returning void: field, receiver and new value, in that order.
     */
    private static MethodType methodType16()
    {
        Class[] parameters = new Class[3];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        parameters[2] = Object.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * addToLibraryPath passes null as the second argument, the receiver for the static field
     * write.
     */
    private static void setFieldValue(Object first, Object second, Object third)
    {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType16(), "");
                linked = Linkage.keep(52, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(52, null, error);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second, third);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shape (Object, Object) returning URL: the owning class first, then the resource name.
     */
    private static MethodType methodType17()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Object.class;
        parameters[1] = Object.class;
        return MethodType.methodType(URL.class, parameters);
    }

    /**
     * A null result is passed straight back by findResource.
     */
    private static URL resourceOf(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType17(), "");
                linked = Linkage.keep(53, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(53, null, error);
            }
        }
        try
        {
            return (URL) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Produces the address text that findResource hands to the URL constructor.
     */
    private static String toText7(Object value)
    {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(54, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(54, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append13(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(55, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(55, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append12(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(56, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(56, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Supplies the found URL's text, which follows the fixed prefix in the new address.
     */
    private static String urlText(Object value)
    {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(57, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(57, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * First property lookup in fixSystemProperty; a null result chooses the branch that sets a
     * fixed value.
     */
    private static String readProperty(Object value)
    {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(58, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(58, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Result ignored by fixSystemProperty; only the property change matters there.
     */
    private static String setProperty(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), "");
                linked = Linkage.keep(59, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(59, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Receives the second lookup's value first, which may be null.
     */
    private static boolean propertyMatches(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType6(), "");
                linked = Linkage.keep(60, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(60, null, error);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String readProperty2(Object value)
    {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(61, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(61, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Writes the rebuilt value in fixSystemProperty's else branch.
     */
    private static String setProperty2(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType1(), "");
                linked = Linkage.keep(62, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(62, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String toText8(Object value)
    {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(63, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(63, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append16(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(64, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(64, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static StringBuilder append15(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(65, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(65, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Innermost append in fixSystemProperty's chain, so it receives the value from readProperty3
     * first.
     */
    private static StringBuilder append14(Object first, Object second)
    {
        Linkage linked = Linkage.cells.get(66);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType5(), "");
                linked = Linkage.keep(66, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(66, null, error);
            }
        }
        try
        {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Last helper, using cell 67, the final index of the 68-cell table.
     */
    private static String readProperty3(Object value)
    {
        Linkage linked = Linkage.cells.get(67);
        if (linked == null) {
            try
            {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", methodType2(), "");
                linked = Linkage.keep(67, site, null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(67, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    // Caches a linked call site, or the linkage error raised while linking it, per cell.
    private static final class Linkage
    {
        /**
         * One slot per helper, indices 0 to 67 with cell 1 for the bootstrap handle; a new helper
         * needs an unused index, and the array must grow past 67.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(68);
        /**
         * Holds either a CallSite or, for cell 1, the bootstrap MethodHandle; null when error is
         * set.
         */
        final Object value;
        /**
         * When non-null it is thrown by get on every use, so a failed link is never retried.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and get(cell) then returns whatever won,
         * so threads linking at once all use the first stored result.
         */
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A cached error is rethrown as the same instance each time, so its stack trace shows
            // the original failure.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // Passes lookup, name, type and data through invokeWithArguments, which is how
                // bootstrap receives them as its four Object parameters.
                Object made = bootstrap.invokeWithArguments(arguments);
                // A ClassCastException is not an Error, so the catch below wraps it in
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType; bootstrap's asType step makes the types
                // equal when linking succeeds.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error)
            {
                // Errors, including BootstrapMethodError from bootstrap, pass unchanged, so
                // helpers catch and cache them as LinkageError.
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A LinkageError cause is reused as it is; otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself; for example a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError caused by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T
        {
            // The same unchecked rethrow as sneakyThrow, kept inside Linkage for the helpers'
            // catch blocks.
            throw (T) thrown;
        }
    }
}
