/*
 * Stand-in for a USB security key and its maker's native driver (not the real driver).
 * Shared by the stand-in libraries skf.c (libSKFInterface.so, libGsSKFApi.so) and hafs.c
 * (libHAFsApi.so; libGsHAFsApi.so through gshafs.c): where a key's state lives and how it is read
 * and written.
 *
 * Each key is a folder $UKEY_STUB_HOME/<vendor>/<device name>/ (UKEY_STUB_HOME defaults to
 * $TMPDIR/ukey-stub, else /tmp/ukey-stub; vendor is "ydx" or "guoshi"). The key is plugged while
 * its file "present" exists; that file holds a plug token that changes on every plug. Layout:
 *   present                      plug token
 *   serial, label, manufacturer  text (serial at most 32 bytes, label 32, manufacturer 64)
 *   apps/<app>/user_pin, user_max, user_left, admin_pin, admin_max, admin_left, create_rights
 *   apps/<app>/files/<name>      SKF file content; apps/<app>/rights/<name> holds "read write"
 *   apps/<app>/containers/<c>/sign_key.der, sign_cert.der, enc_key.der, enc_cert.der
 *                                (keys PKCS#8 DER on the SM2 curve, certificates DER)
 *   hafs/pin, hafs/formatted (present when formatted), hafs/total (bytes; default 64 MiB)
 *   hafs/root/...                the HAFS tree; in a host name '%' is "%25" and '/' is "%2F"
 * Numbers are decimal text. Every call reads the state anew; writes replace whole files.
 */
#ifndef UKEY_STUB_COMMON_H
#define UKEY_STUB_COMMON_H

#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))
#define STUB_PATH 4096

/* $UKEY_STUB_HOME/<vendor> */
static inline void stub_vendor_dir(const char *vendor, char *out) {
    const char *home = getenv("UKEY_STUB_HOME");
    if (home != NULL && home[0] != '\0') {
        snprintf(out, STUB_PATH, "%s/%s", home, vendor);
    } else {
        const char *tmp = getenv("TMPDIR");
        snprintf(out, STUB_PATH, "%s/ukey-stub/%s", (tmp != NULL && tmp[0] != '\0') ? tmp : "/tmp", vendor);
    }
}

/* <vendor dir>/<dev>/<rel>; rel may be "" */
static inline void stub_dev_path(const char *vendor, const char *dev, const char *rel, char *out) {
    char base[STUB_PATH];
    stub_vendor_dir(vendor, base);
    snprintf(out, STUB_PATH, "%s/%s%s%s", base, dev, rel[0] ? "/" : "", rel);
}

/* Reads a whole file into a malloc'd buffer (NUL-terminated as well); NULL when absent. */
static inline unsigned char *stub_read(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = malloc(size + 1);
    size_t n = fread(buf, 1, size, f);
    fclose(f);
    buf[n] = '\0';
    if (len != NULL) {
        *len = n;
    }
    return buf;
}

/* Replaces a whole file (through a temporary file and rename); 0 on success. */
static inline int stub_write(const char *path, const void *data, size_t len) {
    char tmp[STUB_PATH + 16];
    snprintf(tmp, sizeof tmp, "%s.tmp%d", path, (int) getpid());
    FILE *f = fopen(tmp, "wb");
    if (f == NULL) {
        return -1;
    }
    size_t n = len ? fwrite(data, 1, len, f) : 0;
    fclose(f);
    if (n != len || rename(tmp, path) != 0) {
        unlink(tmp);
        return -1;
    }
    return 0;
}

static inline long stub_read_long(const char *path, long fallback) {
    unsigned char *text = stub_read(path, NULL);
    if (text == NULL) {
        return fallback;
    }
    long value = strtol((char *) text, NULL, 10);
    free(text);
    return value;
}

static inline int stub_write_long(const char *path, long value) {
    char text[32];
    int n = snprintf(text, sizeof text, "%ld", value);
    return stub_write(path, text, n);
}

static inline int stub_exists(const char *path) {
    struct stat st;
    return stat(path, &st) == 0;
}

static inline int stub_is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static inline int stub_mkdirs(const char *path) {
    char buf[STUB_PATH];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(buf, 0700) != 0 && errno != EEXIST) {
                return -1;
            }
            *p = '/';
        }
    }
    return (mkdir(buf, 0700) != 0 && errno != EEXIST) ? -1 : 0;
}

/* Removes a file or a whole folder. */
static inline int stub_remove_all(const char *path) {
    if (!stub_is_dir(path)) {
        return unlink(path);
    }
    DIR *dir = opendir(path);
    if (dir != NULL) {
        struct dirent *e;
        while ((e = readdir(dir)) != NULL) {
            if (strcmp(e->d_name, ".") != 0 && strcmp(e->d_name, "..") != 0) {
                char child[STUB_PATH];
                snprintf(child, sizeof child, "%s/%s", path, e->d_name);
                stub_remove_all(child);
            }
        }
        closedir(dir);
    }
    return rmdir(path);
}

/* The plug token of a plugged key (malloc'd), or NULL when it is unplugged or unknown. */
static inline char *stub_plug_token(const char *vendor, const char *dev) {
    char path[STUB_PATH];
    stub_dev_path(vendor, dev, "present", path);
    return (char *) stub_read(path, NULL);
}

/* A key name as a host name: '%' -> "%25", '/' -> "%2F". out holds STUB_PATH bytes. */
static inline void stub_escape(const char *name, char *out) {
    size_t j = 0;
    for (const char *p = name; *p && j + 4 < STUB_PATH; p++) {
        if (*p == '%') {
            memcpy(out + j, "%25", 3);
            j += 3;
        } else if (*p == '/') {
            memcpy(out + j, "%2F", 3);
            j += 3;
        } else {
            out[j++] = *p;
        }
    }
    out[j] = '\0';
}

/* The inverse of stub_escape. */
static inline void stub_unescape(const char *name, char *out) {
    size_t j = 0;
    for (const char *p = name; *p && j + 1 < STUB_PATH; p++) {
        if (p[0] == '%' && strncmp(p, "%25", 3) == 0) {
            out[j++] = '%';
            p += 2;
        } else if (p[0] == '%' && strncasecmp(p, "%2F", 3) == 0) {
            out[j++] = '/';
            p += 2;
        } else {
            out[j++] = *p;
        }
    }
    out[j] = '\0';
}

#endif
