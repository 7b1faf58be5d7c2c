/*
 * Stand-in for the GUOSHI maker's HAFS library (libGsHAFsApi.so) and the file system on the key's
 * flash: a plain replacement, not the real driver. It is hafs.c compiled for vendor "guoshi" (keys
 * under $UKEY_STUB_HOME/guoshi/<dev>/, same layout and behaviour), with hafs.c's exports made
 * static and renamed ydx_*, behind the C interface that GuoShiHAFSApiLibrary declares and
 * GuoShiJNAHAFSInterfaceImp calls: C long results, lengths and counts; an int device handle;
 * names, filters and PINs as NUL-terminated UTF-16 (native order); HAFS_FIND_DATA with a WCHAR
 * name (4 + 512 + 4 bytes, packed); HAFS_SetFilePos(file, origin, offset) as the binding calls it.
 * Only the functions the SDK calls are exported.
 */
/* as in hafs.c, whose helpers this file includes first */
#pragma GCC diagnostic ignored "-Wformat-truncation"

#include "stub_common.h"

#include <iconv.h>
#include <limits.h>

#undef EXPORT
#define EXPORT static __attribute__((unused))
#define VENDOR "guoshi"
#define HAFS_ListDevs ydx_HAFS_ListDevs
#define HAFS_ConnectDev ydx_HAFS_ConnectDev
#define HAFS_DisconnectDev ydx_HAFS_DisconnectDev
#define HAFS_VerifyPIN ydx_HAFS_VerifyPIN
#define HAFS_Logout ydx_HAFS_Logout
#define HAFS_Format ydx_HAFS_Format
#define HAFS_GetTotalSize ydx_HAFS_GetTotalSize
#define HAFS_GetFreeSize ydx_HAFS_GetFreeSize
#define HAFS_OpenFile ydx_HAFS_OpenFile
#define HAFS_CloseFile ydx_HAFS_CloseFile
#define HAFS_SetFilePos ydx_HAFS_SetFilePos
#define HAFS_Truncate ydx_HAFS_Truncate
#define HAFS_WriteFile ydx_HAFS_WriteFile
#define HAFS_ReadFile ydx_HAFS_ReadFile
#define HAFS_GetFileLength ydx_HAFS_GetFileLength
#define HAFS_DeleteFile ydx_HAFS_DeleteFile
#define HAFS_CreateDir ydx_HAFS_CreateDir
#define HAFS_DeleteDir ydx_HAFS_DeleteDir
#define HAFS_FindFirstFile ydx_HAFS_FindFirstFile
#define HAFS_FindNextFile ydx_HAFS_FindNextFile
#define HAFS_FindClose ydx_HAFS_FindClose
#include "hafs.c"
#undef HAFS_ListDevs
#undef HAFS_ConnectDev
#undef HAFS_DisconnectDev
#undef HAFS_VerifyPIN
#undef HAFS_Logout
#undef HAFS_Format
#undef HAFS_GetTotalSize
#undef HAFS_GetFreeSize
#undef HAFS_OpenFile
#undef HAFS_CloseFile
#undef HAFS_SetFilePos
#undef HAFS_Truncate
#undef HAFS_WriteFile
#undef HAFS_ReadFile
#undef HAFS_GetFileLength
#undef HAFS_DeleteFile
#undef HAFS_CreateDir
#undef HAFS_DeleteDir
#undef HAFS_FindFirstFile
#undef HAFS_FindNextFile
#undef HAFS_FindClose
#undef EXPORT
#define EXPORT __attribute__((visibility("default")))

#define WIDE (__BYTE_ORDER__ == __ORDER_LITTLE_ENDIAN__ ? "UTF-16LE" : "UTF-16BE")
#define MAX_DEVS 4096

/* HAFS_FIND_DATA: packed, 4 + 256 WCHAR + 4 bytes. */
typedef struct __attribute__((packed)) {
    uint32_t ulFileAttributes;
    uint16_t szFullFileName[256];
    uint32_t ulFileSize;
} gs_find_data;
_Static_assert(sizeof(gs_find_data) == 520, "HAFS_FIND_DATA is 520 bytes");

/* int device handle -> hafs.c device handle; 0 is never handed out. */
static void *devs[MAX_DEVS];
static pthread_mutex_t devs_mu = PTHREAD_MUTEX_INITIALIZER;
#define DEVS_LOCK pthread_mutex_t *devs_lock_ __attribute__((cleanup(unlock))) = &devs_mu; \
    pthread_mutex_lock(devs_lock_)

static void *dev(int hDev) {
    DEVS_LOCK;
    return hDev > 0 && hDev < MAX_DEVS ? devs[hDev] : NULL;
}

/* Converts NUL-free text with iconv into out (cap bytes, keeping room for a NUL unit). */
static int convert(const char *to, const char *from, const void *in, size_t inLen, void *out, size_t cap,
                   size_t *outLen) {
    iconv_t cd = iconv_open(to, from);
    char *ip = (char *) in, *op = out;
    size_t inLeft = inLen, outLeft = cap - 2;
    size_t rc = iconv(cd, &ip, &inLeft, &op, &outLeft);
    iconv_close(cd);
    *outLen = op - (char *) out;
    return rc == (size_t) -1 ? E_INVALID_NAME : OK;
}

/* A UTF-16 name, filter or PIN as UTF-8 in out (STUB_PATH bytes). */
static int narrow(const uint16_t *wide, char *out) {
    size_t units = 0, n;
    if (wide == NULL) {
        return E_PARAM;
    }
    while (wide[units] != 0) {
        units++;
    }
    int rc = convert("UTF-8", WIDE, wide, units * 2, out, STUB_PATH, &n);
    out[n] = '\0';
    return rc;
}

/* hafs.c's find data with the name as UTF-16. */
static void widen_find_data(const find_data *in, gs_find_data *out) {
    size_t n;
    memset(out, 0, sizeof *out);
    out->ulFileAttributes = in->ulFileAttributes;
    out->ulFileSize = in->ulFileSize;
    convert(WIDE, "UTF-8", in->szFileName, strlen(in->szFileName), out->szFullFileName,
            sizeof out->szFullFileName, &n);
}

/* hafs.c's 32-bit sizes and counts as C long. */
static void put_long(long *out, int value) {
    if (out != NULL) {
        *out = (long) (uint32_t) value;
    }
}

/* A hafs.c call that fills a 32-bit size (total, free, file length), with the size as C long. */
static long get_size(int (*call)(void *, int *), void *handle, long *size) {
    int value;
    int rc = call(handle, size != NULL ? &value : NULL);
    if (rc == OK) {
        put_long(size, value);
    }
    return rc;
}

static int as_int(long value) {
    return value < 0 || value > INT_MAX ? -1 : (int) value;
}

EXPORT long HAFS_ListDevs(char *names, long *namesLen, long *count) {
    int len, found = 0;
    if (namesLen == NULL) {
        return E_PARAM;
    }
    len = *namesLen > INT_MAX ? INT_MAX : (int) *namesLen;
    int rc = ydx_HAFS_ListDevs(names, &len, &found);
    put_long(namesLen, len);
    put_long(count, found);
    return rc;
}

EXPORT long HAFS_ConnectDev(const char *devName, int *hDev) {
    DEVS_LOCK;
    void *d;
    int slot = 1;
    if (hDev == NULL) {
        return E_PARAM;
    }
    while (slot < MAX_DEVS && devs[slot] != NULL) {
        slot++;
    }
    if (slot == MAX_DEVS) {
        return E_UNKNOWN;
    }
    int rc = ydx_HAFS_ConnectDev(devName, &d);
    if (rc == OK) {
        devs[slot] = d;
        *hDev = slot;
    }
    return rc;
}

EXPORT long HAFS_DisconnectDev(int hDev) {
    DEVS_LOCK;
    if (hDev <= 0 || hDev >= MAX_DEVS) {
        return E_NOT_READY;
    }
    int rc = ydx_HAFS_DisconnectDev(devs[hDev]);
    devs[hDev] = NULL;
    return rc;
}

/* retryTimes: one byte, as the binding hands it. */
EXPORT long HAFS_VerifyPIN(int hDev, const uint16_t *pin, uint8_t *retryTimes) {
    char p[STUB_PATH];
    int rc = narrow(pin, p);
    return rc != OK ? rc : ydx_HAFS_VerifyPIN(dev(hDev), p, retryTimes);
}

EXPORT long HAFS_Logout(int hDev) {
    return ydx_HAFS_Logout(dev(hDev));
}

EXPORT long HAFS_Format(int hDev, long flag) {
    return ydx_HAFS_Format(dev(hDev), (int) flag);
}

EXPORT long HAFS_GetTotalSize(int hDev, long *totalSize) {
    return get_size(ydx_HAFS_GetTotalSize, dev(hDev), totalSize);
}

EXPORT long HAFS_GetFreeSize(int hDev, long *freeSize) {
    return get_size(ydx_HAFS_GetFreeSize, dev(hDev), freeSize);
}

EXPORT long HAFS_OpenFile(int hDev, const uint16_t *fileName, long mode, void **fileHandle) {
    char name[STUB_PATH];
    int rc = narrow(fileName, name);
    return rc != OK ? rc : ydx_HAFS_OpenFile(dev(hDev), name, (int) mode, fileHandle);
}

EXPORT long HAFS_CloseFile(void *fileHandle) {
    return ydx_HAFS_CloseFile(fileHandle);
}

/* As GuoShiJNAHAFSInterfaceImp calls it: the origin (1 begin, 3 end) first, then the offset. */
EXPORT long HAFS_SetFilePos(void *fileHandle, long origin, int offset) {
    return ydx_HAFS_SetFilePos(fileHandle, offset, (int) origin);
}

EXPORT long HAFS_Truncate(void *fileHandle, long length) {
    return ydx_HAFS_Truncate(fileHandle, as_int(length));
}

EXPORT long HAFS_WriteFile(void *fileHandle, const void *data, long len, long *written) {
    int n = 0;
    int rc = ydx_HAFS_WriteFile(fileHandle, data, as_int(len), &n);
    put_long(written, n);
    return rc;
}

EXPORT long HAFS_ReadFile(void *fileHandle, void *data, long len, long *read) {
    int n = 0;
    int rc = ydx_HAFS_ReadFile(fileHandle, data, as_int(len), &n);
    put_long(read, n);
    return rc;
}

EXPORT long HAFS_GetFileLength(void *fileHandle, long *length) {
    return get_size(ydx_HAFS_GetFileLength, fileHandle, length);
}

EXPORT long HAFS_DeleteFile(int hDev, const uint16_t *fileName) {
    char name[STUB_PATH];
    int rc = narrow(fileName, name);
    return rc != OK ? rc : ydx_HAFS_DeleteFile(dev(hDev), name);
}

EXPORT long HAFS_CreateDir(int hDev, const uint16_t *dirName) {
    char name[STUB_PATH];
    int rc = narrow(dirName, name);
    return rc != OK ? rc : ydx_HAFS_CreateDir(dev(hDev), name);
}

EXPORT long HAFS_DeleteDir(int hDev, const uint16_t *dirName, long flag) {
    char name[STUB_PATH];
    int rc = narrow(dirName, name);
    return rc != OK ? rc : ydx_HAFS_DeleteDir(dev(hDev), name, (int) flag);
}

EXPORT long HAFS_FindFirstFile(int hDev, const uint16_t *filter, void **findHandle, gs_find_data *findData) {
    char pattern[STUB_PATH];
    find_data item;
    int rc = narrow(filter, pattern);
    if (rc == OK) {
        rc = ydx_HAFS_FindFirstFile(dev(hDev), pattern, findHandle, findData != NULL ? &item : NULL);
    }
    if (rc == OK) {
        widen_find_data(&item, findData);
    }
    return rc;
}

EXPORT long HAFS_FindNextFile(void *findHandle, gs_find_data *findData) {
    find_data item;
    int rc = ydx_HAFS_FindNextFile(findHandle, findData != NULL ? &item : NULL);
    if (rc == OK) {
        widen_find_data(&item, findData);
    }
    return rc;
}

EXPORT long HAFS_FindClose(void *findHandle) {
    return ydx_HAFS_FindClose(findHandle);
}
