// Stand-in for the token vendor's JNI wrapper, a device driver: it loads no native library and drives no device.
package ru.centerinform.transporter.pki.jni;

public class PKCS11JNI {

    public PKCS11JNI(String library) {
    }

    public PKCS11JNI(String library, long slotId) {
    }
}
