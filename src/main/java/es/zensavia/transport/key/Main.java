/*
 * Runs a fixed sequence of steps on one key object of type b, given a File, and writes the results
 * to System.out. Each step is a private static helper that, on first use, links a call site
 * through bootstrap and then invokes it. bootstrap decodes a spec string into an owner class,
 * member name and method descriptor, and binds the matching static or virtual method. The method
 * that actually runs is chosen by that decoded spec, not by the helper's name. Linkage caches each
 * link result, or the LinkageError it raised, in a 37-slot atomic array, so each site is linked at
 * most once per class load. Exceptions thrown by targets reach main unchanged.
 */
package es.zensavia.transport.key;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * All members are static; the only mutable state is key and the call-site cache held in
 * Linkage.cells.
 */
public class Main
{

  /**
   * Assigned at the loadKey step. It stays null if a step before that throws, and the catch block
   * then passes that null to close.
   */
  private static b key;

  public static void main(String[] args)
  {
    // The result is discarded. This call sits outside the try, so any failure here, whether a
    // rethrown exception or a cached LinkageError, leaves main before the catch block.
    combine(c$d.g(""), c$d.g(""));

    try
    {
      // The StringBuilder and the readText result go to whatever the sites in slots 4 and 5
      // resolve to; toText then turns the returned builder into the printed string.
      Object message = append(new StringBuilder(c$d.g("")), readText(c$d.g("")));
      print(System.out, toText(message));
      File file = new File(c$d.g(""));
      key = loadKey();
      prepare(key, file);
      printLabel(System.out, c$d.g(""));
      // wrap returns Object, so this cast fails with ClassCastException if its target returns
      // anything but a char array. That exception is then handled by the catch below.
      init(key, (char[]) wrap(c$d.g("")));
      finish(key);
      printLine(System.out, describe(appendTo(new StringBuilder(c$d.g("")), entries(key))));

      printLine2(System.out, certificate(key));
      printLabel2(System.out, c$d.g(""));
      printLabel3(System.out, "");
      printLabel4(System.out, "");
      // Raw List. Its size is printed first, and then each element is handled once in the loop.
      List entries = entries2(key);
      printLine3(System.out, sizeText(appendInt(new StringBuilder(c$d.g("")), entries.size())));
      for (Object entry : entries)
      {
        printLine4(System.out, toText2(append2(new StringBuilder(c$d.g("")), entry)));
        // Called once per entry with the same key argument; the entry itself is not passed to
        // certificate2.
        printLine5(System.out, toText3(append3(new StringBuilder(c$d.g("")), certificate2(key))));
      }
      printLine6(System.out, certificate3(key));
      release(key);

    } catch (Exception ex)
    {
      // Only Exception is caught. Errors, including the LinkageErrors that Linkage caches, leave
      // main without reaching reportError or close. Checked exceptions from targets arrive here
      // with their original type, because pass rethrows them unwrapped.
      reportError(ex);
      // If close itself throws, that propagates out of main.
      close(key);
    }
  }

  // Bootstrap: decodes the owner class, member name and descriptor from the data and links a constant call site.
  private static Object bootstrap(Object lookup, Object seed, Object type, Object spec)
  {
      int position = 0;
      // state is set to 2 before any work. The continue in the outer catch therefore re-tests the
      // loop, finds it nonzero, and falls through to the throw at the end: any exception produces
      // one cause-less BootstrapMethodError and never a retry.
      int state = 0;
      while (state == 0) {
          MethodHandle handle;
          try {
              state = 2;
              int first = 0;
              int second = 0;
              int third = 0;
              int fourth = 0;
              int[] keys = new int[4];
              int seedState = 0;
              char[] seedChars = null;
              // Accepts the seed as either a char array or a String. The first pass tries the
              // cast; seedState is set to 2 before the cast, so a ClassCastException sends the
              // next pass to toCharArray. A null seed passes the cast and then fails below with a
              // NullPointerException, which becomes the BootstrapMethodError.
              while (true) {
                  if (seedState != 0) {
                      seedChars = ((String) seed).toCharArray();
                      break;
                  } else {
                      try {
                          seedState = 2;
                          seedChars = (char[]) seed;
                      } catch (Exception caught) {
                          continue;
                      }
                      break;
                  }
              }
              // The seed needs at least 8 chars. Each key packs two chars, with the odd-index char
              // in the high half. Example: chars 0x0001 then 0x0002 give keys[0] = 0x00020001.
              keys[0] = seedChars[1] << 16 | seedChars[0];
              keys[1] = seedChars[3] << 16 | seedChars[2];
              keys[2] = seedChars[5] << 16 | seedChars[4];
              keys[3] = seedChars[7] << 16 | seedChars[6];
              // Same char-array-or-String handling for spec. A char-array spec is decoded in
              // place, modifying the caller's array, while toCharArray gives a String spec its own
              // copy.
              int specState = 0;
              char[] specChars = null;
              while (true) {
                  if (specState != 0) {
                      specChars = ((String) spec).toCharArray();
                      break;
                  } else {
                      try {
                          specState += 2;
                          specChars = (char[]) spec;
                      } catch (Exception caught) {
                          continue;
                      }
                      break;
                  }
              }
              int length = specChars.length;
              for (position = 0; position < length; position++) {
                  // At positions 0, 8, 16 and so on, 48 mixing rounds run over four int
                  // accumulators using wrapping int arithmetic. The accumulators are never reset,
                  // so each block's mask depends on every earlier round, and decoding must start
                  // at position 0.
                  if (position % 8 == 0) {
                      for (int round = 0; round <= 47; round++) {
                          second += first + (first << 6 ^ first >> 8) + (keys[round % 4] + round);
                          first += second + (second << 6 ^ second >> 8) + (keys[round % 4] + round);
                          fourth += third + (third << 6 ^ third >> 8) + (keys[round % 4] + round);
                          third += fourth + (fourth << 6 ^ fourth >> 8) + (keys[round % 4] + round);
                      }
                  }
                  // Each position XORs in 16 bits. Positions 0 and 4 take the high half of first,
                  // since >>16 followed by the char cast keeps bits 16 to 31. Positions 1 and 5
                  // take the low half of second, 2 and 6 the high half of third, and 3 and 7 the
                  // low half of fourth. Positions 0 and 4 of a block therefore get the same mask.
                  switch (position % 8) {
                      case 0:
                          specChars[position] = (char) ((first >> 16) ^ specChars[position]);
                          break;
                      case 1:
                          specChars[position] = (char) (second ^ specChars[position]);
                          break;
                      case 2:
                          specChars[position] = (char) ((third >> 16) ^ specChars[position]);
                          break;
                      case 3:
                          specChars[position] = (char) (fourth ^ specChars[position]);
                          break;
                      case 4:
                          specChars[position] = (char) ((first >> 16) ^ specChars[position]);
                          break;
                      case 5:
                          specChars[position] = (char) (second ^ specChars[position]);
                          break;
                      case 6:
                          specChars[position] = (char) ((third >> 16) ^ specChars[position]);
                          break;
                      case 7:
                          specChars[position] = (char) (fourth ^ specChars[position]);
                          break;
                  }
              }
              // Decoded layout starts with [0] as the selector and [1] as n, the owner class name
              // length. The owner name occupies [2, 2+n). Class.forName resolves it with Main's
              // defining loader and initializes the class.
              Class owner = Class.forName(new String(specChars, 2, (int) specChars[1]));
              MethodHandle found = null;
              // [n+2] holds m, the member name length, and the name occupies [n+3, n+3+m). The
              // descriptor runs from n+m+3 to the end. Example: n=3, m=4 and length 15 give owner
              // 2..4, name 6..9 and descriptor 10..14. A selector of 184 picks findStatic and any
              // other value picks findVirtual, whose receiver becomes the handle's first
              // parameter.
              switch (specChars[0]) {
                  case 184:
                      found = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(specChars, specChars[1] + 3, (int) specChars[(specChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(specChars, specChars[1] + specChars[(specChars[1] + 2)] + 3, (int) specChars.length - (specChars[1] + specChars[(specChars[1] + 2)] + 3)), Main.class.getClassLoader()));
                      break;
                  default:
                      found = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(specChars, specChars[1] + 3, (int) specChars[(specChars[1] + 2)]), MethodType.fromMethodDescriptorString(new String(specChars, specChars[1] + specChars[(specChars[1] + 2)] + 3, (int) specChars.length - (specChars[1] + specChars[(specChars[1] + 2)] + 3)), Main.class.getClassLoader()));
                      break;
              }
              // asType adapts the found handle to the helper's call-site type, for example
              // (Object,Object)String, casting the Object arguments at each call. An impossible
              // adaptation throws here, and that becomes the BootstrapMethodError.
              handle = found.asType((MethodType) type);
          } catch (Exception caught) {
              continue;
          }
          // A ConstantCallSite's target never changes, so the first successful link is final.
          return new ConstantCallSite(handle);
      }
      // Reached only when some step of decoding, lookup or adaptation threw.
      throw new BootstrapMethodError();
  }

  /**
   * Pattern shared by every helper below: read the slot; on first use link through bootstrapHandle
   * with a lookup, a seed, the type and a spec; then invoke. The String cast and two Object
   * arguments must match combineType exactly, or invokeExact throws WrongMethodTypeException.
   */
  private static String combine(Object p0, Object p1) {
    // Two threads may both see null and both link. keep stores only the first result, so both end
    // up invoking the same call site.
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", combineType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(0, null, error); }
    }
    try {
      // get rethrows a cached LinkageError here, so a failed link fails identically on every later
      // call.
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      // pass rethrows t unchanged, including checked exceptions. The throw keyword is there only
      // to satisfy the compiler.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 1 holds the handle to bootstrap itself. Renaming bootstrap or changing its signature
   * caches a NoSuchMethodError here, and every helper then fails on first use.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(Main.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // failure turns the reflective exception into the matching LinkageError so that it can be
        // cached.
        site = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) { site = Linkage.keep(1, null, error); }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Must match bootstrap's declared signature exactly: four Object parameters and an Object
   * result.
   */
  private static MethodType bootstrapType() {
    Class<?>[] p = new Class<?>[4];
    p[0] = Object.class;
    p[1] = Object.class;
    p[2] = Object.class;
    p[3] = Object.class;
    return MethodType.methodType(Object.class, p);
  }

  /**
   * site rejects any call site whose target type differs from this one, so it must stay in step
   * with combine's cast and arguments.
   */
  private static MethodType combineType() {
    Class<?>[] p = new Class<?>[2];
    p[0] = Object.class;
    p[1] = Object.class;
    return MethodType.methodType(String.class, p);
  }

  /**
   * Slot 2. voidType gives two Object arguments and no result.
   */
  private static void print(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(2, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Shared by print, prepare and every printLabel and printLine helper. Each of those still has
   * its own slot, so each may bind a different method.
   */
  private static MethodType voidType() {
    Class<?>[] p = new Class<?>[2];
    p[0] = Object.class;
    p[1] = Object.class;
    return MethodType.methodType(void.class, p);
  }

  /**
   * Slot 3, with one Object argument and a String result.
   */
  private static String toText(Object p0) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(3, null, error); }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Shared by toText, readText, describe, sizeText, toText2 and toText3.
   */
  private static MethodType toTextType() {
    Class<?>[] p = new Class<?>[1];
    p[0] = Object.class;
    return MethodType.methodType(String.class, p);
  }

  /**
   * Slot 4. appendType is also used by appendTo, append2 and append3.
   */
  private static StringBuilder append(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(4, null, error); }
    }
    try {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType appendType() {
    Class<?>[] p = new Class<?>[2];
    p[0] = Object.class;
    p[1] = Object.class;
    return MethodType.methodType(StringBuilder.class, p);
  }

  /**
   * Same type as toText but a separate slot, so it may bind a different method.
   */
  private static String readText(Object p0) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(5, null, error); }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 6. Receives the key and the File built in main.
   */
  private static void prepare(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(6, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 7, with no arguments. The (b) cast fixes the return type that invokeExact must match
   * against loadKeyType.
   */
  private static b loadKey() {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loadKeyType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(7, null, error); }
    }
    try {
      return (b) ((CallSite) site.get()).getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Its return type is b, so the decoded target's result must be adaptable to b.
   */
  private static MethodType loadKeyType() {
    Class<?>[] p = new Class<?>[0];
    return MethodType.methodType(b.class, p);
  }

  /**
   * Slot 8.
   */
  private static void printLabel(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(8);
    if (site == null) {
      try {
        site = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(8, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 9. The second parameter is char[], not Object, and initType keeps char[] so that
   * invokeExact still matches.
   */
  private static void init(Object p0, char[] p1) {
    Linkage site = Linkage.cells.get(9);
    if (site == null) {
      try {
        site = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(9, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType initType() {
    Class<?>[] p = new Class<?>[2];
    p[0] = Object.class;
    p[1] = char[].class;
    return MethodType.methodType(void.class, p);
  }

  /**
   * Slot 10. There is no cast because wrapType's return type is Object.
   */
  private static Object wrap(Object p0) {
    Linkage site = Linkage.cells.get(10);
    if (site == null) {
      try {
        site = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(10, null, error); }
    }
    try {
      return ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType wrapType() {
    Class<?>[] p = new Class<?>[1];
    p[0] = Object.class;
    return MethodType.methodType(Object.class, p);
  }

  /**
   * Slot 11. releaseType is a void type with one Object argument, shared with release, reportError
   * and close.
   */
  private static void finish(Object p0) {
    Linkage site = Linkage.cells.get(11);
    if (site == null) {
      try {
        site = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", releaseType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(11, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType releaseType() {
    Class<?>[] p = new Class<?>[1];
    p[0] = Object.class;
    return MethodType.methodType(void.class, p);
  }

  /**
   * Slot 12.
   */
  private static void printLine(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(12);
    if (site == null) {
      try {
        site = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(12, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 13. Applied to the builder returned by appendTo.
   */
  private static String describe(Object p0) {
    Linkage site = Linkage.cells.get(13);
    if (site == null) {
      try {
        site = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(13, null, error); }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 14. Receives the List from entries as its second argument.
   */
  private static StringBuilder appendTo(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(14);
    if (site == null) {
      try {
        site = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(14, null, error); }
    }
    try {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 15. entriesType, with a List result, is shared with entries2.
   */
  private static List entries(Object p0) {
    Linkage site = Linkage.cells.get(15);
    if (site == null) {
      try {
        site = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", entriesType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(15, null, error); }
    }
    try {
      return (List) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType entriesType() {
    Class<?>[] p = new Class<?>[1];
    p[0] = Object.class;
    return MethodType.methodType(List.class, p);
  }

  /**
   * Slot 16. Receives the certificate read through slot 17.
   */
  private static void printLine2(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(16);
    if (site == null) {
      try {
        site = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(16, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 17. certificateType is shared with certificate2 and certificate3.
   */
  private static X509Certificate certificate(Object p0) {
    Linkage site = Linkage.cells.get(17);
    if (site == null) {
      try {
        site = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(17, null, error); }
    }
    try {
      return (X509Certificate) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType certificateType() {
    Class<?>[] p = new Class<?>[1];
    p[0] = Object.class;
    return MethodType.methodType(X509Certificate.class, p);
  }

  /**
   * Slot 18.
   */
  private static void printLabel2(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(18);
    if (site == null) {
      try {
        site = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(18, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 19.
   */
  private static void printLabel3(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(19);
    if (site == null) {
      try {
        site = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(19, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 20.
   */
  private static void printLabel4(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(20);
    if (site == null) {
      try {
        site = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(20, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 21. Its List drives the count line and the loop in main.
   */
  private static List entries2(Object p0) {
    Linkage site = Linkage.cells.get(21);
    if (site == null) {
      try {
        site = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", entriesType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(21, null, error); }
    }
    try {
      return (List) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 22.
   */
  private static void printLine3(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(22);
    if (site == null) {
      try {
        site = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(22, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 23.
   */
  private static String sizeText(Object p0) {
    Linkage site = Linkage.cells.get(23);
    if (site == null) {
      try {
        site = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(23, null, error); }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 24. The int is passed unboxed, which is why appendIntType uses int.class rather than
   * Object.
   */
  private static StringBuilder appendInt(Object p0, int p1) {
    Linkage site = Linkage.cells.get(24);
    if (site == null) {
      try {
        site = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendIntType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(24, null, error); }
    }
    try {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType appendIntType() {
    Class<?>[] p = new Class<?>[2];
    p[0] = Object.class;
    p[1] = int.class;
    return MethodType.methodType(StringBuilder.class, p);
  }

  /**
   * Slot 25.
   */
  private static void printLine4(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(25);
    if (site == null) {
      try {
        site = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(25, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 26.
   */
  private static String toText2(Object p0) {
    Linkage site = Linkage.cells.get(26);
    if (site == null) {
      try {
        site = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(26, null, error); }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 27. Receives one list entry per loop pass.
   */
  private static StringBuilder append2(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(27);
    if (site == null) {
      try {
        site = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(27, null, error); }
    }
    try {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 28.
   */
  private static void printLine5(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(28);
    if (site == null) {
      try {
        site = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(28, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 29.
   */
  private static String toText3(Object p0) {
    Linkage site = Linkage.cells.get(29);
    if (site == null) {
      try {
        site = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toTextType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(29, null, error); }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 30.
   */
  private static StringBuilder append3(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(30);
    if (site == null) {
      try {
        site = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(30, null, error); }
    }
    try {
      return (StringBuilder) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 31.
   */
  private static X509Certificate certificate2(Object p0) {
    Linkage site = Linkage.cells.get(31);
    if (site == null) {
      try {
        site = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(31, null, error); }
    }
    try {
      return (X509Certificate) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 32.
   */
  private static void printLine6(Object p0, Object p1) {
    Linkage site = Linkage.cells.get(32);
    if (site == null) {
      try {
        site = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(32, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 33.
   */
  private static X509Certificate certificate3(Object p0) {
    Linkage site = Linkage.cells.get(33);
    if (site == null) {
      try {
        site = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(33, null, error); }
    }
    try {
      return (X509Certificate) ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 34. Last step on the normal path.
   */
  private static void release(Object p0) {
    Linkage site = Linkage.cells.get(34);
    if (site == null) {
      try {
        site = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", releaseType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(34, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 35. Receives the caught exception as an Object.
   */
  private static void reportError(Object p0) {
    Linkage site = Linkage.cells.get(35);
    if (site == null) {
      try {
        site = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", releaseType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(35, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 36, the highest index. Adding a helper needs a larger cells array, or
   * AtomicReferenceArray.get throws IndexOutOfBoundsException.
   */
  private static void close(Object p0) {
    Linkage site = Linkage.cells.get(36);
    if (site == null) {
      try {
        site = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", releaseType(), ""), null);
      } catch (LinkageError error) { site = Linkage.keep(36, null, error); }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(p0);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Holds either a linked value (a call site or the bootstrap handle) or the LinkageError from the
   * attempt to produce it.
   */
  private static final class Linkage {
    /**
     * One slot per helper plus slot 1 for the bootstrap handle; a null slot means not yet linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Only a null slot is filled, so the first result, success or error, wins for the rest of the
     * class's life.
     */
    static Linkage keep(int id, Object value, LinkageError error) {
      cells.compareAndSet(id, null, new Linkage(value, error));
      return cells.get(id);
    }
    /**
     * Callers must go through this method so that cached failures are rethrown rather than
     * yielding a null value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * args must be ordered as lookup, seed, type and spec, because bootstrap reads them in that
     * order and args[2] is checked below.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Requires exact type equality with the helper's type, so invokeExact on the returned site
        // cannot fail on a type mismatch.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }
    /**
     * Reuses an existing LinkageError cause when there is one. Otherwise it picks the error
     * matching the exception kind: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
     * IncompatibleClassChangeError as the default.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The new error was built with only a message, so initCause can still set the cause,
      // preferring the deepest available cause.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }
    /**
     * T is inferred as RuntimeException at each call, and the cast is erased, so any Throwable is
     * thrown unchanged without being declared. The method never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause;
    }
  }
}
