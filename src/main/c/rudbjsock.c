/* Natives of ru.alvetro.java.Sock: a Unix domain stream socket. */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_ru_alvetro_java_Sock_listen(JNIEnv *env, jclass cls, jstring path) {
    struct sockaddr_un addr;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -1;
    memset(&addr, 0, sizeof addr);
    addr.sun_family = AF_UNIX;
    if (strlen(p) >= sizeof addr.sun_path) {
        (*env)->ReleaseStringUTFChars(env, path, p);
        return -1;
    }
    strcpy(addr.sun_path, p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -1;
    unlink(addr.sun_path); /* a socket file left by an earlier run */
    if (bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(fd, 16) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_ru_alvetro_java_Sock_accept(JNIEnv *env, jclass cls, jint listener) {
    int fd;
    do fd = accept4(listener, NULL, NULL, SOCK_CLOEXEC); while (fd < 0 && errno == EINTR);
    return fd;
}

JNIEXPORT jint JNICALL Java_ru_alvetro_java_Sock_peerPid(JNIEnv *env, jclass cls, jint conn) {
    struct ucred cred;
    socklen_t len = sizeof cred;
    if (getsockopt(conn, SOL_SOCKET, SO_PEERCRED, &cred, &len) < 0) return -1;
    return cred.pid;
}

JNIEXPORT jint JNICALL Java_ru_alvetro_java_Sock_read(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint len) {
    char *tmp = malloc(len > 0 ? len : 1);
    ssize_t n;
    if (tmp == NULL) return -1;
    do n = read(fd, tmp, len); while (n < 0 && errno == EINTR);
    if (n > 0) (*env)->SetByteArrayRegion(env, buf, off, (jsize) n, (jbyte *) tmp);
    free(tmp);
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_ru_alvetro_java_Sock_write(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint len) {
    char *tmp = malloc(len > 0 ? len : 1);
    ssize_t n;
    if (tmp == NULL) return -1;
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) tmp);
    /* MSG_NOSIGNAL: a closed peer gives an error, not SIGPIPE */
    do n = send(fd, tmp, len, MSG_NOSIGNAL); while (n < 0 && errno == EINTR);
    free(tmp);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_ru_alvetro_java_Sock_close(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}
