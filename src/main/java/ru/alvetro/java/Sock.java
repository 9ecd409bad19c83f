/*
 * Native socket calls through JNI, loaded from the rudbjsock library when the class initializes;
 * connections are passed around as int descriptors.
 */
package ru.alvetro.java;

/** JNI-обёртка сокета. */
final class Sock {

    static {
        System.loadLibrary("rudbjsock");
    }

    private Sock() {
    }

    static native int listen(String path);

    static native int accept(int listener);

    /** pid процесса на другом конце соединения. */
    static native int peerPid(int conn);

    static native int read(int fd, byte[] buf, int off, int len);

    static native int write(int fd, byte[] buf, int off, int len);

    static native void close(int fd);
}
