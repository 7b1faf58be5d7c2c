/*
 * Stand-in for the key maker's HAFS library (libHAFsApi.so) and the file system on the key's
 * flash: a plain replacement, not the real driver. The key is a host folder of vendor "ydx" (or
 * "guoshi" when gshafs.c compiles this file); the HAFS area is <dev>/hafs/ (pin, left, formatted,
 * total, root/), see stub_common.h for the layout.
 * Contract: /work/shared/gaps/device.md §4 and the "YDX find data" row of §5.
 *
 * Handles (device, file, search) are pointers kept in one registry, so unknown or closed handles
 * are refused instead of dereferenced. Each remembers the plug token of its device; once the key
 * is unplugged or re-plugged the handle is stale (DEV_NOT_READY). One global mutex.
 */
/* Paths are bounded by STUB_PATH and names checked in add_name; snprintf cuts on purpose. */
#pragma GCC diagnostic ignored "-Wformat-truncation"

#include "stub_common.h"

#include <fcntl.h>
#include <fnmatch.h>
#include <pthread.h>
#include <stdint.h>

#ifndef VENDOR /* gshafs.c compiles this file for "guoshi" */
#define VENDOR "ydx"
#endif
#define MAX_RETRY 10
#define DEFAULT_TOTAL (64L << 20)
#define OPEN_CREATE_NEW 0x00800000
#define OPEN_READ_ONLY 1
#define ATTR_DIR (0x40000 | 0x10)

enum {
    OK = 0,
    E_PARAM = 0x0F000001, E_UNKNOWN = 0x0F000002, E_BUFFER_SMALL = 0x0F000004,
    E_NOT_READY = 0x0F000006, E_NOT_SUPPORT = 0x0F00000B,
    E_NOT_VERIFY = 0x0F000101, E_INCORRECT_PIN = 0x0F000102, E_NOT_FOUND = 0x0F000103,
    E_EXISTED = 0x0F000104, E_READ_ONLY = 0x0F000105, E_READ = 0x0F000106, E_WRITE = 0x0F000107,
    E_NO_SPACE = 0x0F000108, E_ROOT = 0x0F000109, E_NOT_EMPTY = 0x0F00010A, E_NO_MORE = 0x0F00010B,
    E_HOST_NOT_FOUND = 0x0F00010C, E_CREATE_HOST_FILE = 0x0F00010E, E_CREATE_HOST_DIR = 0x0F00010F,
    E_READ_HOST = 0x0F000110, E_WRITE_HOST = 0x0F000111, E_NAME_TOO_LONG = 0x0F000112,
    E_HOST_EXISTED = 0x0F000114, E_PIN_LEN = 0x0F000115, E_LOCKED = 0x0F000116,
    E_INVALID_NAME = 0x0F000118, E_NEED_FORMAT = 0x0F000119,
};

/* CUS_HAFS_FIND_DATA, packed: 4 + 256 + 4 bytes. */
typedef struct __attribute__((packed)) {
    uint32_t ulFileAttributes;
    char szFileName[256];
    uint32_t ulFileSize;
} find_data;
_Static_assert(sizeof(find_data) == 264, "CUS_HAFS_FIND_DATA is 264 bytes");

enum { H_DEV = 1, H_FILE, H_FIND };

typedef struct handle {
    struct handle *next;
    int kind;
    char dev[256];
    char *token;          /* plug token of the device when the handle was made */
    int verified;         /* H_DEV: PIN verified on this connection */
    int fd, readonly;     /* H_FILE */
    off_t pos;
    find_data *items;     /* H_FIND: sorted snapshot of the folder */
    int count, cursor;
} handle;

static handle *handles;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static void unlock(pthread_mutex_t **m) { pthread_mutex_unlock(*m); }
/* Holds the global mutex until the enclosing function returns. */
#define LOCK pthread_mutex_t *lock_ __attribute__((cleanup(unlock))) = &mu; pthread_mutex_lock(lock_)

static handle *new_handle(int kind, const char *dev, const char *token) {
    handle *h = calloc(1, sizeof *h);
    h->kind = kind;
    snprintf(h->dev, sizeof h->dev, "%s", dev);
    h->token = strdup(token);
    h->fd = -1;
    h->next = handles;
    handles = h;
    return h;
}

/* Closes a handle of the given kind; also works on a stale one. */
static int release(void *p, int kind) {
    for (handle **l = &handles; *l; l = &(*l)->next) {
        handle *h = *l;
        if (h == p && h->kind == kind) {
            *l = h->next;
            if (h->fd >= 0) {
                close(h->fd);
            }
            free(h->items);
            free(h->token);
            free(h);
            return OK;
        }
    }
    return E_NOT_READY;
}

/* A live handle of the given kind: registered, and its device still plugged since it was made. */
static int get(void *p, int kind, handle **out) {
    for (handle *h = handles; h; h = h->next) {
        if (h == p && h->kind == kind) {
            char *token = stub_plug_token(VENDOR, h->dev);
            int live = token != NULL && strcmp(token, h->token) == 0;
            free(token);
            *out = h;
            return live ? OK : E_NOT_READY;
        }
    }
    return E_NOT_READY;
}

static void hafs_path(const char *dev, const char *rel, char *out) {
    char r[64];
    snprintf(r, sizeof r, "hafs/%s", rel);
    stub_dev_path(VENDOR, dev, r, out);
}

/* A live connection allowed to touch files: PIN verified and area formatted (root/ ensured). */
static int session(void *p, handle **out) {
    char path[STUB_PATH];
    int rc = get(p, H_DEV, out);
    if (rc != OK) {
        return rc;
    }
    if (!(*out)->verified) {
        return E_NOT_VERIFY;
    }
    hafs_path((*out)->dev, "formatted", path);
    if (!stub_exists(path)) {
        return E_NEED_FORMAT;
    }
    hafs_path((*out)->dev, "root", path);
    return stub_mkdirs(path) == 0 ? OK : E_UNKNOWN;
}

/* Appends one name to a host path; a key-side name is escaped, a host-side one taken as is. */
static int add_name(char *path, const char *name, int key) {
    char host[STUB_PATH];
    if (strcmp(name, ".") == 0 || strcmp(name, "..") == 0 || strchr(name, key ? '\\' : '/')) {
        return E_INVALID_NAME;
    }
    if (key) {
        stub_escape(name, host);
    } else {
        snprintf(host, sizeof host, "%s", name);
    }
    size_t len = strlen(path), n = strlen(host);
    /* 255 is the key's limit on a name and the host's on an (escaped) name */
    if (strlen(name) > 255 || n > 255 || len + n + 2 > STUB_PATH) {
        return E_NAME_TOO_LONG;
    }
    path[len] = '/';
    memcpy(path + len + 1, host, n + 1);
    return OK;
}

/* Host path of a key path: '\' separates, empty components (leading, doubled) are skipped. */
static int key_path(const handle *d, const char *path, char *out, int *root) {
    if (path == NULL) {
        return E_PARAM;
    }
    hafs_path(d->dev, "root", out);
    *root = 1;
    for (const char *p = path; *p;) {
        size_t n = strcspn(p, "\\");
        if (n > 255) {
            return E_NAME_TOO_LONG;
        }
        if (n > 0) {
            char name[256];
            memcpy(name, p, n);
            name[n] = '\0';
            int rc = add_name(out, name, 1);
            if (rc != OK) {
                return rc;
            }
            *root = 0;
        }
        p += n + (p[n] != '\0');
    }
    return OK;
}

static int parent_is_dir(const char *path) {
    char parent[STUB_PATH];
    snprintf(parent, sizeof parent, "%s", path);
    char *slash = strrchr(parent, '/');
    if (slash != NULL) {
        *slash = '\0';
    }
    return stub_is_dir(parent);
}

static int is_file(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

static long long used_bytes(const char *dir) {
    long long sum = 0;
    DIR *dh = opendir(dir);
    struct dirent *e;
    while (dh != NULL && (e = readdir(dh)) != NULL) {
        char child[STUB_PATH];
        struct stat st;
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) {
            continue;
        }
        snprintf(child, sizeof child, "%s/%s", dir, e->d_name);
        if (lstat(child, &st) == 0) {
            sum += S_ISDIR(st.st_mode) ? used_bytes(child) : S_ISREG(st.st_mode) ? st.st_size : 0;
        }
    }
    if (dh != NULL) {
        closedir(dh);
    }
    return sum;
}

static long long total_bytes(const char *dev) {
    char path[STUB_PATH];
    hafs_path(dev, "total", path);
    return stub_read_long(path, DEFAULT_TOTAL);
}

static long long free_bytes(const char *dev) {
    char path[STUB_PATH];
    hafs_path(dev, "root", path);
    long long left = total_bytes(dev) - used_bytes(path);
    return left > 0 ? left : 0;
}

/* Sizes are ULONG on the Java side: clamp into 32 unsigned bits. */
static int as_ulong(long long v) {
    return (int) (uint32_t) (v < 0 ? 0 : v > 0xFFFFFFFFLL ? 0xFFFFFFFFLL : v);
}

static int by_name(const struct dirent **a, const struct dirent **b) {
    return strcmp((*a)->d_name, (*b)->d_name);
}

static int by_find_name(const void *a, const void *b) {
    return strcmp(((const find_data *) a)->szFileName, ((const find_data *) b)->szFileName);
}

EXPORT int HAFS_ListDevs(char *names, int *namesLen, int *count) {
    LOCK;
    char dir[STUB_PATH];
    struct dirent **list;
    if (namesLen == NULL) {
        return E_PARAM;
    }
    stub_vendor_dir(VENDOR, dir);
    int n = scandir(dir, &list, NULL, by_name), found = 0, need = 1;
    char *buf = calloc(1, 1);
    for (int i = 0; i < n; i++) {
        const char *name = list[i]->d_name;
        char *token = name[0] != '.' ? stub_plug_token(VENDOR, name) : NULL;
        if (token != NULL) {
            size_t len = strlen(name) + 1;
            buf = realloc(buf, need + len);
            memcpy(buf + need - 1, name, len);
            need += len;
            buf[need - 1] = '\0';
            found++;
        }
        free(token);
        free(list[i]);
    }
    if (n >= 0) {
        free(list);
    }
    int rc = OK;
    if (names != NULL && *namesLen < need) {
        rc = E_BUFFER_SMALL;
    } else if (names != NULL) {
        memcpy(names, buf, need);
    }
    free(buf);
    *namesLen = need;
    if (count != NULL) {
        *count = found;
    }
    return rc;
}

EXPORT int HAFS_ConnectDev(const char *devName, void **devHandle) {
    LOCK;
    if (devName == NULL || devHandle == NULL) {
        return E_PARAM;
    }
    if (devName[0] == '\0' || devName[0] == '.' || strchr(devName, '/') || strlen(devName) > 255) {
        return E_NOT_READY;
    }
    char *token = stub_plug_token(VENDOR, devName);
    if (token == NULL) {
        return E_NOT_READY;
    }
    *devHandle = new_handle(H_DEV, devName, token);
    free(token);
    return OK;
}

EXPORT int HAFS_DisconnectDev(void *dev) {
    LOCK;
    return release(dev, H_DEV);
}

/* Checks a PIN against hafs/pin with the retry counter in hafs/left; sets the connection state. */
static int check_pin(handle *d, const char *pin, uint8_t *retryCount) {
    char path[STUB_PATH];
    hafs_path(d->dev, "formatted", path);
    if (!stub_exists(path)) {
        return E_NEED_FORMAT;
    }
    hafs_path(d->dev, "pin", path);
    char *stored = (char *) stub_read(path, NULL);
    if (stored != NULL) {
        stored[strcspn(stored, "\r\n")] = '\0';
    }
    int match = stored != NULL && strcmp(stored, pin) == 0;
    free(stored);
    hafs_path(d->dev, "left", path);
    long left = stub_read_long(path, MAX_RETRY);
    int rc = OK;
    if (left <= 0) {
        left = 0;
        rc = E_LOCKED;
    } else if (!match) {
        stub_write_long(path, --left);
        rc = E_INCORRECT_PIN;
    } else if (left != MAX_RETRY) {
        stub_write_long(path, left = MAX_RETRY);
    }
    if (retryCount != NULL) {
        *retryCount = (uint8_t) left;
    }
    d->verified = rc == OK;
    return rc;
}

EXPORT int HAFS_VerifyPIN(void *dev, const char *pin, uint8_t *retryCount) {
    LOCK;
    handle *d;
    int rc = get(dev, H_DEV, &d);
    if (rc != OK) {
        return rc;
    }
    return pin == NULL ? E_PARAM : check_pin(d, pin, retryCount);
}

EXPORT int HAFS_ChangePIN(void *dev, const char *oldPin, const char *newPin, uint8_t *retryCount) {
    LOCK;
    handle *d;
    char path[STUB_PATH];
    int rc = get(dev, H_DEV, &d);
    if (rc != OK) {
        return rc;
    }
    if (oldPin == NULL || newPin == NULL) {
        return E_PARAM;
    }
    if (newPin[0] == '\0' || strlen(newPin) > 64) {
        return E_PIN_LEN;
    }
    rc = check_pin(d, oldPin, retryCount);
    hafs_path(d->dev, "pin", path);
    if (rc == OK && stub_write(path, newPin, strlen(newPin)) != 0) {
        rc = E_UNKNOWN;
    }
    return rc;
}

EXPORT int HAFS_Logout(void *dev) {
    LOCK;
    handle *d;
    int rc = get(dev, H_DEV, &d);
    if (rc == OK) {
        d->verified = 0;
    }
    return rc;
}

/* Needs no PIN (the SDK formats right after NEED_FORMAT); keeps the PIN and its counter. */
EXPORT int HAFS_Format(void *dev, int mode) {
    LOCK;
    handle *d;
    char path[STUB_PATH];
    int rc = get(dev, H_DEV, &d);
    (void) mode; /* 0 normal, 1 fast: the same here */
    if (rc != OK) {
        return rc;
    }
    hafs_path(d->dev, "root", path);
    if (stub_exists(path)) {
        stub_remove_all(path);
    }
    if (stub_mkdirs(path) != 0) {
        return E_UNKNOWN;
    }
    hafs_path(d->dev, "formatted", path);
    return stub_write(path, "", 0) == 0 ? OK : E_UNKNOWN;
}

EXPORT int HAFS_GetTotalSize(void *dev, int *totalSize) {
    LOCK;
    handle *d;
    int rc = get(dev, H_DEV, &d);
    if (rc == OK && totalSize == NULL) {
        rc = E_PARAM;
    }
    if (rc == OK) {
        *totalSize = as_ulong(total_bytes(d->dev));
    }
    return rc;
}

EXPORT int HAFS_GetFreeSize(void *dev, int *freeSize) {
    LOCK;
    handle *d;
    int rc = get(dev, H_DEV, &d);
    if (rc == OK && freeSize == NULL) {
        rc = E_PARAM;
    }
    if (rc == OK) {
        *freeSize = as_ulong(free_bytes(d->dev));
    }
    return rc;
}

EXPORT int HAFS_GetBlockSize(void *dev, int64_t *blockSize) {
    LOCK;
    handle *d;
    int rc = get(dev, H_DEV, &d);
    if (rc == OK && blockSize == NULL) {
        rc = E_PARAM;
    }
    if (rc == OK) {
        *blockSize = 4096;
    }
    return rc;
}

/* The bytes of the serial file (as in the SKF DEVINFO.SerialNumber), NUL-padded to len. */
EXPORT int HAFS_GetDevSN(void *dev, uint8_t *sn, int len) {
    LOCK;
    handle *d;
    char path[STUB_PATH];
    size_t n = 0;
    int rc = get(dev, H_DEV, &d);
    if (rc != OK) {
        return rc;
    }
    if (sn == NULL || len < 0) {
        return E_PARAM;
    }
    stub_dev_path(VENDOR, d->dev, "serial", path);
    unsigned char *serial = stub_read(path, &n);
    if (n > (size_t) len) {
        rc = E_BUFFER_SMALL;
    } else {
        memset(sn, 0, len);
        memcpy(sn, serial ? serial : (unsigned char *) "", n);
    }
    free(serial);
    return rc;
}

EXPORT int HAFS_Transmit(void *dev, uint8_t *cmd, int cmdLen, uint8_t *rsp, int *rspLen, int *status) {
    return E_NOT_SUPPORT;
}

EXPORT int HAFS_OpenFile(void *dev, const char *fileName, int mode, void **fileHandle) {
    LOCK;
    handle *d;
    char path[STUB_PATH];
    int root, rc = session(dev, &d);
    if (rc == OK) {
        rc = fileHandle == NULL ? E_PARAM : key_path(d, fileName, path, &root);
    }
    if (rc != OK) {
        return rc;
    }
    int create = (mode & OPEN_CREATE_NEW) != 0, readonly = !create && (mode & OPEN_READ_ONLY);
    if (!parent_is_dir(path)) {
        return E_NOT_FOUND;
    }
    if (create && stub_exists(path)) {
        return E_EXISTED;
    }
    if (!create && !is_file(path)) {
        return E_NOT_FOUND;
    }
    int fd = open(path, create ? O_RDWR | O_CREAT | O_EXCL : readonly ? O_RDONLY : O_RDWR, 0600);
    if (fd < 0) {
        return E_UNKNOWN;
    }
    handle *f = new_handle(H_FILE, d->dev, d->token);
    f->fd = fd;
    f->readonly = readonly;
    *fileHandle = f;
    return OK;
}

EXPORT int HAFS_CloseFile(void *f) {
    LOCK;
    return release(f, H_FILE);
}

/* Declared order (offset, origin); origin 1 = begin, 2 = current, 3 = end. */
EXPORT int HAFS_SetFilePos(void *f, int offset, int origin) {
    LOCK;
    handle *h;
    struct stat st;
    int rc = get(f, H_FILE, &h);
    if (rc != OK) {
        return rc;
    }
    off_t base;
    if (origin == 1) {
        base = 0;
    } else if (origin == 2) {
        base = h->pos;
    } else if (origin == 3 && fstat(h->fd, &st) == 0) {
        base = st.st_size;
    } else {
        return E_PARAM;
    }
    if (base + offset < 0) {
        return E_PARAM;
    }
    h->pos = base + offset;
    return OK;
}

/* The file may grow only by the free space of the key. */
static int fits(const handle *h, long long newEnd) {
    struct stat st;
    return fstat(h->fd, &st) == 0 && (newEnd <= st.st_size || newEnd - st.st_size <= free_bytes(h->dev));
}

EXPORT int HAFS_Truncate(void *f, int length) {
    LOCK;
    handle *h;
    int rc = get(f, H_FILE, &h);
    if (rc != OK) {
        return rc;
    }
    if (length < 0) {
        return E_PARAM;
    }
    if (h->readonly) {
        return E_READ_ONLY;
    }
    if (!fits(h, length)) {
        return E_NO_SPACE;
    }
    return ftruncate(h->fd, length) == 0 ? OK : E_WRITE;
}

EXPORT int HAFS_WriteFile(void *f, const void *buf, int len, int *written) {
    LOCK;
    handle *h;
    int rc = get(f, H_FILE, &h);
    if (written != NULL) {
        *written = 0;
    }
    if (rc != OK) {
        return rc;
    }
    if (len < 0 || (buf == NULL && len > 0)) {
        return E_PARAM;
    }
    if (h->readonly) {
        return E_READ_ONLY;
    }
    if (!fits(h, (long long) h->pos + len)) {
        return E_NO_SPACE;
    }
    ssize_t n = len ? pwrite(h->fd, buf, len, h->pos) : 0;
    if (n != len) {
        return E_WRITE;
    }
    h->pos += n;
    if (written != NULL) {
        *written = (int) n;
    }
    return OK;
}

/* Up to len bytes from the position; at the end OK with 0. */
EXPORT int HAFS_ReadFile(void *f, void *buf, int len, int *read) {
    LOCK;
    handle *h;
    int rc = get(f, H_FILE, &h);
    if (read != NULL) {
        *read = 0;
    }
    if (rc != OK) {
        return rc;
    }
    if (len < 0 || (buf == NULL && len > 0)) {
        return E_PARAM;
    }
    ssize_t n = len ? pread(h->fd, buf, len, h->pos) : 0;
    if (n < 0) {
        return E_READ;
    }
    h->pos += n;
    if (read != NULL) {
        *read = (int) n;
    }
    return OK;
}

EXPORT int HAFS_GetFileLength(void *f, int *length) {
    LOCK;
    handle *h;
    struct stat st;
    int rc = get(f, H_FILE, &h);
    if (rc != OK) {
        return rc;
    }
    if (length == NULL || fstat(h->fd, &st) != 0) {
        return E_PARAM;
    }
    *length = (int) st.st_size;
    return OK;
}

/* Renames or moves a file or folder. */
EXPORT int HAFS_RenameFile(void *dev, const char *oldName, const char *newName) {
    LOCK;
    handle *d;
    char from[STUB_PATH], to[STUB_PATH];
    int fromRoot, toRoot, rc = session(dev, &d);
    if (rc == OK) {
        rc = key_path(d, oldName, from, &fromRoot);
    }
    if (rc == OK) {
        rc = key_path(d, newName, to, &toRoot);
    }
    if (rc != OK) {
        return rc;
    }
    if (fromRoot) {
        return E_PARAM;
    }
    if (!stub_exists(from) || !parent_is_dir(to)) {
        return E_NOT_FOUND;
    }
    if (stub_exists(to)) {
        return E_EXISTED;
    }
    return rename(from, to) == 0 ? OK : E_PARAM;
}

EXPORT int HAFS_DeleteFile(void *dev, const char *fileName) {
    LOCK;
    handle *d;
    char path[STUB_PATH];
    int root, rc = session(dev, &d);
    if (rc == OK) {
        rc = key_path(d, fileName, path, &root);
    }
    if (rc != OK) {
        return rc;
    }
    if (!is_file(path)) {
        return E_NOT_FOUND;
    }
    return unlink(path) == 0 ? OK : E_UNKNOWN;
}

/* withParents: HAFS_CreateDirEx. Either way an existing target is FILE_EXISTED. */
static int create_dir(void *dev, const char *dirName, int withParents) {
    handle *d;
    char path[STUB_PATH];
    int root, rc = session(dev, &d);
    if (rc == OK) {
        rc = key_path(d, dirName, path, &root);
    }
    if (rc != OK) {
        return rc;
    }
    if (stub_exists(path)) {
        return E_EXISTED;
    }
    if (!withParents) {
        return !parent_is_dir(path) ? E_NOT_FOUND : mkdir(path, 0700) == 0 ? OK : E_UNKNOWN;
    }
    /* fails only where a file stands in the way */
    return stub_mkdirs(path) == 0 && stub_is_dir(path) ? OK : E_EXISTED;
}

EXPORT int HAFS_CreateDir(void *dev, const char *dirName) {
    LOCK;
    return create_dir(dev, dirName, 0);
}

EXPORT int HAFS_CreateDirEx(void *dev, const char *dirName) {
    LOCK;
    return create_dir(dev, dirName, 1);
}

/* flags 2 = with all contents, otherwise only if empty. */
EXPORT int HAFS_DeleteDir(void *dev, const char *dirName, int flags) {
    LOCK;
    handle *d;
    char path[STUB_PATH];
    int root, rc = session(dev, &d);
    if (rc == OK) {
        rc = key_path(d, dirName, path, &root);
    }
    if (rc != OK) {
        return rc;
    }
    if (root) {
        return E_ROOT;
    }
    if (!stub_is_dir(path)) {
        return E_NOT_FOUND;
    }
    if (flags == 2) {
        return stub_remove_all(path) == 0 ? OK : E_UNKNOWN;
    }
    return rmdir(path) == 0 ? OK : (errno == ENOTEMPTY || errno == EEXIST) ? E_NOT_EMPTY : E_UNKNOWN;
}

/* Pattern "<dir>\<mask>": mask "*" (or "*.*") lists all, otherwise fnmatch. Sorted bare names. */
EXPORT int HAFS_FindFirstFile(void *dev, const char *pattern, void **findHandle, find_data *fd) {
    LOCK;
    handle *d;
    char dirPart[STUB_PATH], dir[STUB_PATH];
    struct dirent **list;
    if (findHandle != NULL) {
        *findHandle = NULL;
    }
    int root, rc = session(dev, &d);
    if (rc == OK && (pattern == NULL || findHandle == NULL || fd == NULL)) {
        rc = E_PARAM;
    }
    if (rc != OK) {
        return rc;
    }
    const char *sep = strrchr(pattern, '\\');
    const char *mask = sep ? sep + 1 : pattern;
    snprintf(dirPart, sizeof dirPart, "%.*s", sep ? (int) (sep - pattern) : 0, pattern);
    if ((rc = key_path(d, dirPart, dir, &root)) != OK) {
        return rc;
    }
    if (!stub_is_dir(dir)) {
        return E_NOT_FOUND;
    }
    int all = mask[0] == '\0' || strcmp(mask, "*") == 0 || strcmp(mask, "*.*") == 0;
    int n = scandir(dir, &list, NULL, NULL), count = 0;
    find_data *items = calloc(n > 0 ? n : 1, sizeof *items);
    for (int i = 0; i < n; i++) {
        char name[STUB_PATH], child[STUB_PATH];
        struct stat st;
        stub_unescape(list[i]->d_name, name);
        snprintf(child, sizeof child, "%s/%s", dir, list[i]->d_name);
        if (strcmp(name, ".") != 0 && strcmp(name, "..") != 0 && (all || fnmatch(mask, name, 0) == 0)
                && stat(child, &st) == 0) {
            find_data *it = &items[count++];
            it->ulFileAttributes = S_ISDIR(st.st_mode) ? ATTR_DIR : 0;
            snprintf(it->szFileName, sizeof it->szFileName, "%s", name);
            it->ulFileSize = S_ISDIR(st.st_mode) ? 0 : (uint32_t) st.st_size;
        }
        free(list[i]);
    }
    if (n >= 0) {
        free(list);
    }
    if (count == 0) {
        free(items);
        return E_NO_MORE;
    }
    qsort(items, count, sizeof *items, by_find_name);
    handle *h = new_handle(H_FIND, d->dev, d->token);
    h->items = items;
    h->count = count;
    h->cursor = 1;
    *fd = items[0];
    *findHandle = h;
    return OK;
}

EXPORT int HAFS_FindNextFile(void *findHandle, find_data *fd) {
    LOCK;
    handle *h;
    int rc = get(findHandle, H_FIND, &h);
    if (rc != OK) {
        return rc;
    }
    if (fd == NULL) {
        return E_PARAM;
    }
    if (h->cursor >= h->count) {
        return E_NO_MORE;
    }
    *fd = h->items[h->cursor++];
    return OK;
}

EXPORT int HAFS_FindClose(void *findHandle) {
    LOCK;
    return findHandle == NULL ? OK : release(findHandle, H_FIND);
}

/* Copies one file; on the key (dstKey) the growth must fit in the free space. Overwrites. */
static int copy_file(const char *src, int srcKey, const char *dst, int dstKey, const char *dev) {
    struct stat st;
    size_t n;
    unsigned char *data = stub_read(src, &n);
    if (data == NULL) {
        return srcKey ? E_READ : E_READ_HOST;
    }
    long long old = dstKey && stat(dst, &st) == 0 ? st.st_size : 0;
    int rc = OK;
    if (dstKey && (long long) n - old > free_bytes(dev)) {
        rc = E_NO_SPACE;
    } else {
        /* written in place: a temporary name beside a 255-byte name would be too long */
        int fd = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0600);
        if (fd < 0 || write(fd, data, n) != (ssize_t) n) {
            rc = dstKey ? E_WRITE : E_WRITE_HOST;
        }
        if (fd >= 0) {
            close(fd);
        }
    }
    free(data);
    return rc;
}

/* Copies the contents of folder src into folder dst (created with its parents), merging. */
static int copy_dir(const char *src, int srcKey, const char *dst, int dstKey, const char *dev) {
    struct dirent **list;
    if (stub_mkdirs(dst) != 0 || !stub_is_dir(dst)) {
        return dstKey ? E_EXISTED : E_CREATE_HOST_DIR;
    }
    int n = scandir(src, &list, NULL, by_name), rc = n < 0 ? (srcKey ? E_READ : E_READ_HOST) : OK;
    for (int i = 0; i < n; i++) {
        const char *e = list[i]->d_name;
        char name[STUB_PATH], from[STUB_PATH], to[STUB_PATH];
        if (rc == OK && strcmp(e, ".") != 0 && strcmp(e, "..") != 0) {
            if (srcKey) {
                stub_unescape(e, name);
            } else {
                snprintf(name, sizeof name, "%s", e);
            }
            snprintf(from, sizeof from, "%s/%s", src, e);
            snprintf(to, sizeof to, "%s", dst);
            rc = add_name(to, name, dstKey);
            if (rc == OK) {
                rc = stub_is_dir(from) ? copy_dir(from, srcKey, to, dstKey, dev)
                        : copy_file(from, srcKey, to, dstKey, dev);
            }
        }
        free(list[i]);
    }
    if (n >= 0) {
        free(list);
    }
    return rc;
}

/* The six HAFS_Copy* calls: src/dst are key paths (xKey) or host paths; dirs picks folders. */
static int copy_op(void *dev, const char *src, int srcKey, const char *dst, int dstKey, int dirs) {
    handle *d;
    char from[STUB_PATH], to[STUB_PATH];
    int root, rc = session(dev, &d);
    if (rc == OK && (src == NULL || dst == NULL)) {
        rc = E_PARAM;
    }
    if (rc != OK) {
        return rc;
    }
    if (srcKey) {
        rc = key_path(d, src, from, &root);
    } else {
        snprintf(from, sizeof from, "%s", src);
    }
    if (rc == OK && dstKey) {
        rc = key_path(d, dst, to, &root);
    } else if (rc == OK) {
        snprintf(to, sizeof to, "%s", dst);
    }
    if (rc != OK) {
        return rc;
    }
    if (dirs ? !stub_is_dir(from) : !is_file(from)) {
        return srcKey ? E_NOT_FOUND : E_HOST_NOT_FOUND;
    }
    if (dirs) {
        size_t len = strlen(from);
        /* a folder copied into itself would never end */
        if (srcKey && dstKey && strncmp(to, from, len) == 0 && (to[len] == '/' || to[len] == '\0')) {
            return E_PARAM;
        }
        return copy_dir(from, srcKey, to, dstKey, d->dev);
    }
    if (!parent_is_dir(to)) {
        return dstKey ? E_NOT_FOUND : E_CREATE_HOST_FILE;
    }
    if (stub_is_dir(to)) {
        return dstKey ? E_EXISTED : E_HOST_EXISTED;
    }
    return copy_file(from, srcKey, to, dstKey, d->dev);
}

EXPORT int HAFS_CopyHostFileToHA(void *dev, const char *src, const char *dst) {
    LOCK;
    return copy_op(dev, src, 0, dst, 1, 0);
}

EXPORT int HAFS_CopyHAFileToHost(void *dev, const char *src, const char *dst) {
    LOCK;
    return copy_op(dev, src, 1, dst, 0, 0);
}

EXPORT int HAFS_CopyHAFileToHA(void *dev, const char *src, const char *dst) {
    LOCK;
    return copy_op(dev, src, 1, dst, 1, 0);
}

EXPORT int HAFS_CopyHostDirToHA(void *dev, const char *src, const char *dst) {
    LOCK;
    return copy_op(dev, src, 0, dst, 1, 1);
}

EXPORT int HAFS_CopyHADirToHost(void *dev, const char *src, const char *dst) {
    LOCK;
    return copy_op(dev, src, 1, dst, 0, 1);
}

EXPORT int HAFS_CopyHADirToHA(void *dev, const char *src, const char *dst) {
    LOCK;
    return copy_op(dev, src, 1, dst, 1, 1);
}
