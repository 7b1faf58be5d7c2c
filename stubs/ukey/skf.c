/*
 * Stand-in for the key maker's SKF driver AND the key itself (not the real driver): a plain
 * replacement that keeps each key's state in folders, in the layout described at the top of
 * stub_common.h. Built once per maker with -DSTUB_VENDOR='"ydx"' (libSKFInterface.so) or
 * '"guoshi"' (libGsSKFApi.so); the contract is shared/gaps/device.md (§2, §3, §5, §6, §8).
 * Only SKF_* is exported (-fvisibility=hidden), so both copies can live in one process.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <time.h>

#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/params.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

/* Host paths are cut at STUB_PATH bytes; names are at most 255 bytes, so that never happens. */
#pragma GCC diagnostic ignored "-Wformat-truncation"
#include "stub_common.h"

#ifndef STUB_VENDOR
#error "build with -DSTUB_VENDOR='\"ydx\"' or '\"guoshi\"'"
#endif

typedef uint32_t ULONG;
typedef int32_t BOOL;
typedef uint8_t BYTE;
typedef char *LPSTR;
typedef void *HANDLE;

#define SAR_OK 0
#define SAR_FAIL 0x0A000001
#define SAR_NOTSUPPORTYETERR 0x0A000003
#define SAR_INVALIDHANDLEERR 0x0A000005
#define SAR_INVALIDPARAMERR 0x0A000006
#define SAR_WRITEFILEERR 0x0A000008
#define SAR_NAMELENERR 0x0A000009
#define SAR_NOTINITIALIZEERR 0x0A00000C
#define SAR_INDATALENERR 0x0A000010
#define SAR_GENRANDERR 0x0A000012
#define SAR_HASHNOTEQUALERR 0x0A00001A
#define SAR_KEYNOTFOUNTERR 0x0A00001B
#define SAR_CERTNOTFOUNTERR 0x0A00001C
#define SAR_DECRYPTPADERR 0x0A00001E
#define SAR_BUFFER_TOO_SMALL 0x0A000020
#define SAR_DEVICE_REMOVED 0x0A000023
#define SAR_PIN_INCORRECT 0x0A000024
#define SAR_PIN_LOCKED 0x0A000025
#define SAR_USER_TYPE_INVALID 0x0A00002A
#define SAR_USER_NOT_LOGGED_IN 0x0A00002D
#define SAR_APPLICATION_NOT_EXISTS 0x0A00002E
#define SAR_FILE_ALREADY_EXIST 0x0A00002F
#define SAR_NO_ROOM 0x0A000030
#define SAR_FILE_NOT_EXIST 0x0A000031

#define SGD_SM4_ECB 0x401
#define SGD_SM4_CBC 0x402
#define SGD_SM4_MAC 0x410
#define SGD_SM2_1 0x20100
#define SGD_SM2_3 0x20400
#define SGD_SM3 1
#define SGD_SHA1 2
#define SGD_SHA256 4

#define RIGHT_ANYONE 0xFF
#define RIGHT_USER 0x10
#define RIGHT_ADMIN 0x01

#pragma pack(1)
typedef struct { BYTE major, minor; } VERSION;
typedef struct {
    VERSION Version;
    char Manufacturer[64], Issuer[64], Label[32], SerialNumber[32];
    VERSION HWVersion, FirmwareVersion;
    ULONG AlgSymCap, AlgAsymCap, AlgHashCap, DevAuthAlgId, TotalSpace, FreeSpace, MaxEccBufferSize, MaxBufferSize;
    BYTE Reserved[64];
} DEVINFO;
typedef struct { char FileName[32]; ULONG FileSize, ReadRights, WriteRights; } FILEATTRIBUTE;
typedef struct { ULONG BitLen; BYTE X[64], Y[64]; } ECCPUBLICKEYBLOB;
typedef struct { BYTE X[64], Y[64], HASH[32]; ULONG CipherLen; BYTE Cipher[]; } ECCCIPHERBLOB;
typedef struct { BYTE r[64], s[64]; } ECCSIGNATUREBLOB;
typedef struct { BYTE IV[32]; ULONG IVLen, PaddingType, FeedBitLen; } BLOCKCIPHERPARAM;
#pragma pack()

/* One lock around every call; SKF_WaitForDevEvent releases it while it waits. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

/* Defines the exported NAME PARAMS as the static body that follows, run under the lock. */
#define API(name, params, args)                                   \
    static ULONG name##_ params;                                  \
    EXPORT ULONG name params {                                    \
        pthread_mutex_lock(&mu);                                  \
        ULONG rc_ = name##_ args;                                 \
        pthread_mutex_unlock(&mu);                                \
        return rc_;                                               \
    }                                                             \
    static ULONG name##_ params

/* Returns the status of x unless it is SAR_OK. */
#define TRY(x)                        \
    do {                              \
        ULONG try_ = (x);             \
        if (try_ != SAR_OK) {         \
            return try_;              \
        }                             \
    } while (0)

/* Exported only so that the symbol exists; the arguments are ignored. */
#define UNSUPPORTED(name) \
    EXPORT ULONG name() { return SAR_NOTSUPPORTYETERR; }

/* ---- handles ---- */

enum { HDEV = 1, HAPP = 2, HCON = 4, HKEY = 8, HHASH = 16, HMAC = 32 };

typedef struct H {
    struct H *next;
    unsigned type;
    char dev[256], app[256], con[256], *token; /* where it lives and the plug token it was made under */
    ULONG alg;                                 /* key and MAC handles */
    BYTE key[16], iv[16];
    int op, pad;                               /* op: 0 idle, 1 encrypt (or MAC), 2 decrypt */
    EVP_MD_CTX *md;                            /* hash handles; NULL once finished */
} H;

static H *handles;

static H *h_add(unsigned type, const H *from) {
    H *h = malloc(sizeof *h);
    *h = *from;
    h->type = type;
    h->token = strdup(from->token);
    h->md = NULL;
    h->next = handles;
    handles = h;
    return h;
}

/* A live handle of one of the given types; a handle whose key was unplugged or re-plugged is stale. */
static ULONG h_get(void *p, unsigned types, H **out) {
    for (H *h = handles; h != NULL; h = h->next) {
        if (h == p) {
            if (!(h->type & types)) {
                return SAR_INVALIDHANDLEERR;
            }
            *out = h;
            char *token = stub_plug_token(STUB_VENDOR, h->dev);
            int live = token != NULL && strcmp(token, h->token) == 0;
            free(token);
            return live ? SAR_OK : SAR_DEVICE_REMOVED;
        }
    }
    return SAR_INVALIDHANDLEERR;
}

/* Frees a handle, stale or not. */
static ULONG h_close(void *p, unsigned types) {
    for (H **pp = &handles; *pp != NULL; pp = &(*pp)->next) {
        H *h = *pp;
        if (h == p) {
            if (!(h->type & types)) {
                return SAR_INVALIDHANDLEERR;
            }
            *pp = h->next;
            EVP_MD_CTX_free(h->md);
            free(h->token);
            OPENSSL_cleanse(h, sizeof *h);
            free(h);
            return SAR_OK;
        }
    }
    return SAR_INVALIDHANDLEERR;
}

/* The host path of apps/... (or any relative path) of the handle's key. */
static void hpath(const H *h, char *out, const char *fmt, ...) {
    char rel[STUB_PATH];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(rel, sizeof rel, fmt, ap);
    va_end(ap);
    stub_dev_path(STUB_VENDOR, h->dev, rel, out);
}

/* A name that cannot be a single folder entry. */
static int bad_name(const char *s) {
    return s == NULL || s[0] == '\0' || strchr(s, '/') != NULL || strcmp(s, ".") == 0 || strcmp(s, "..") == 0
           || strlen(s) > 255;
}

/* ---- output conventions ---- */

/* NULL out = length query; otherwise *plen is the capacity in and the length out. */
static ULONG give(const void *data, ULONG len, void *out, ULONG *plen) {
    if (plen == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    ULONG cap = *plen;
    *plen = len;
    if (out == NULL) {
        return SAR_OK;
    }
    if (cap < len) {
        return SAR_BUFFER_TOO_SMALL;
    }
    if (len > 0) {
        memcpy(out, data, len);
    }
    return SAR_OK;
}

/* Sorted entry names of dir (only those having the child need, if given) as a name list: each
 * name NUL-terminated, then one more NUL. */
static char *dir_names(const char *dir, const char *need, ULONG *len) {
    struct dirent **ents;
    int n = scandir(dir, &ents, NULL, alphasort);
    char *list = malloc(1);
    size_t used = 0;
    for (int i = 0; i < n; i++) {
        const char *name = ents[i]->d_name;
        char child[STUB_PATH];
        snprintf(child, sizeof child, "%s/%s/%s", dir, name, need != NULL ? need : "");
        if (strcmp(name, ".") != 0 && strcmp(name, "..") != 0 && (need == NULL || stub_exists(child))) {
            size_t l = strlen(name) + 1;
            list = realloc(list, used + l + 1);
            memcpy(list + used, name, l);
            used += l;
        }
        free(ents[i]);
    }
    if (n >= 0) {
        free(ents);
    }
    list[used++] = '\0';
    *len = used;
    return list;
}

static ULONG give_names(const char *dir, const char *need, char *out, ULONG *plen) {
    ULONG n;
    char *list = dir_names(dir, need, &n);
    ULONG rc = give(list, n, out, plen);
    free(list);
    return rc;
}

/* ---- security state: verified PIN levels per (device, plug token, application) ---- */

typedef struct Sec {
    struct Sec *next;
    char dev[256], app[256], *token;
    unsigned level; /* RIGHT_USER and/or RIGHT_ADMIN */
} Sec;

static Sec *secs;

static unsigned *sec_level(const H *h) {
    Sec *s = secs;
    while (s != NULL && (strcmp(s->dev, h->dev) != 0 || strcmp(s->app, h->app) != 0)) {
        s = s->next;
    }
    if (s == NULL) {
        s = calloc(1, sizeof *s);
        strcpy(s->dev, h->dev);
        strcpy(s->app, h->app);
        s->next = secs;
        secs = s;
    }
    if (s->token == NULL || strcmp(s->token, h->token) != 0) { /* re-plugged: nothing verified */
        free(s->token);
        s->token = strdup(h->token);
        s->level = 0;
    }
    return &s->level;
}

static int allowed(const H *h, ULONG rights) {
    return rights == RIGHT_ANYONE || (rights & *sec_level(h)) != 0;
}

/* ---- PINs ---- */

static const char *pin_who(ULONG type) {
    return type ? "user" : "admin";
}

/* Verifies a PIN with try counting; success resets the counter and marks the level verified. */
static ULONG check_pin(const H *a, ULONG type, const char *pin, ULONG *retry) {
    if (type > 1) {
        return SAR_USER_TYPE_INVALID;
    }
    char path[STUB_PATH], left_path[STUB_PATH];
    hpath(a, path, "apps/%s/%s_max", a->app, pin_who(type));
    long max = stub_read_long(path, 10);
    hpath(a, left_path, "apps/%s/%s_left", a->app, pin_who(type));
    long left = stub_read_long(left_path, max);
    if (left <= 0) {
        if (retry != NULL) {
            *retry = 0;
        }
        return SAR_PIN_LOCKED;
    }
    hpath(a, path, "apps/%s/%s_pin", a->app, pin_who(type));
    char *want = (char *) stub_read(path, NULL);
    int ok = want != NULL && pin != NULL && strcmp(want, pin) == 0;
    free(want);
    left = ok ? max : left - 1;
    stub_write_long(left_path, left);
    if (retry != NULL) {
        *retry = left;
    }
    if (!ok) {
        return SAR_PIN_INCORRECT;
    }
    *sec_level(a) |= type ? RIGHT_USER : RIGHT_ADMIN;
    return SAR_OK;
}

/* Sets a PIN and gives it its full tries. */
static ULONG set_pin(const H *a, ULONG type, const char *pin) {
    char path[STUB_PATH];
    hpath(a, path, "apps/%s/%s_max", a->app, pin_who(type));
    long max = stub_read_long(path, 10);
    hpath(a, path, "apps/%s/%s_pin", a->app, pin_who(type));
    int bad = stub_write(path, pin, strlen(pin));
    hpath(a, path, "apps/%s/%s_left", a->app, pin_who(type));
    bad |= stub_write_long(path, max);
    return bad ? SAR_WRITEFILEERR : SAR_OK;
}

/* ---- DER (SM2 signatures and ciphertexts) ---- */

static BYTE *der_put(BYTE *p, int tag, const BYTE *v, size_t n) {
    int k = n < 0x80 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x1000000 ? 3 : 4;
    *p++ = tag;
    *p++ = k ? (BYTE) (0x80 | k) : (BYTE) n;
    for (int i = k; i-- > 0;) {
        *p++ = n >> (8 * i);
    }
    memcpy(p, v, n);
    return p + n;
}

/* INTEGER from a 64-byte field holding a 32-byte big-endian value right-aligned. */
static BYTE *der_put_int(BYTE *p, const BYTE *field) {
    const BYTE *v = field + 32;
    BYTE buf[33] = {0};
    int i = 0;
    while (i < 31 && v[i] == 0) {
        i++;
    }
    memcpy(buf + 1, v + i, 32 - i);
    return (v[i] & 0x80) ? der_put(p, 0x02, buf, 33 - i) : der_put(p, 0x02, buf + 1, 32 - i);
}

/* Wraps body into a SEQUENCE (malloc'd). */
static BYTE *der_seq(const BYTE *body, size_t n, size_t *len) {
    BYTE *der = malloc(n + 8);
    *len = der_put(der, 0x30, body, n) - der;
    return der;
}

/* Reads one element with the given tag; returns its value and moves *pp past it, or NULL. */
static const BYTE *der_get(const BYTE **pp, const BYTE *end, int tag, size_t *n) {
    const BYTE *p = *pp;
    if (end - p < 2 || *p++ != tag) {
        return NULL;
    }
    size_t len = *p++;
    if (len & 0x80) {
        int k = len & 0x7F;
        if (k < 1 || k > 4 || end - p < k) {
            return NULL;
        }
        for (len = 0; k-- > 0;) {
            len = len << 8 | *p++;
        }
    }
    if ((size_t) (end - p) < len) {
        return NULL;
    }
    *n = len;
    *pp = p + len;
    return p;
}

/* Opens the SEQUENCE that makes up der: *body is its first element; returns its end, or NULL. */
static const BYTE *der_open(const BYTE *der, size_t len, const BYTE **body) {
    size_t n;
    *body = der_get(&der, der + len, 0x30, &n);
    return *body != NULL ? *body + n : NULL;
}

/* INTEGER into a 64-byte field, right-aligned. */
static int der_get_int(const BYTE **pp, const BYTE *end, BYTE *field) {
    size_t n;
    const BYTE *v = der_get(pp, end, 0x02, &n);
    if (v == NULL) {
        return 0;
    }
    for (; n > 0 && *v == 0; n--) {
        v++;
    }
    if (n > 32) {
        return 0;
    }
    memset(field, 0, 64);
    memcpy(field + 64 - n, v, n);
    return 1;
}

/* ---- SM2 keys ---- */

static EVP_PKEY *sm2_from(OSSL_PARAM *params, int selection) {
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    if (c == NULL || EVP_PKEY_fromdata_init(c) <= 0 || EVP_PKEY_fromdata(c, &key, selection, params) <= 0) {
        key = NULL;
    }
    EVP_PKEY_CTX_free(c);
    return key;
}

static EVP_PKEY *blob_key(const ECCPUBLICKEYBLOB *b) {
    BYTE point[65] = {4};
    memcpy(point + 1, b->X + 32, 32);
    memcpy(point + 33, b->Y + 32, 32);
    OSSL_PARAM params[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, (char *) "SM2", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, point, sizeof point),
        OSSL_PARAM_END,
    };
    return sm2_from(params, EVP_PKEY_PUBLIC_KEY);
}

static int key_blob(EVP_PKEY *key, ECCPUBLICKEYBLOB *b) {
    BYTE point[65];
    size_t n = 0;
    memset(b, 0, sizeof *b);
    b->BitLen = 256;
    if (!EVP_PKEY_get_octet_string_param(key, OSSL_PKEY_PARAM_PUB_KEY, point, sizeof point, &n) || n != 65) {
        return 0;
    }
    memcpy(b->X + 32, point + 1, 32);
    memcpy(b->Y + 32, point + 33, 32);
    return 1;
}

/* The container's signing or encryption key pair (PKCS#8 DER), as an SM2 key; NULL when absent. */
static EVP_PKEY *con_key(const H *c, int sign) {
    char path[STUB_PATH];
    size_t n;
    hpath(c, path, "apps/%s/containers/%s/%s", c->app, c->con, sign ? "sign_key.der" : "enc_key.der");
    BYTE *der = stub_read(path, &n);
    const BYTE *p = der;
    EVP_PKEY *key = der != NULL ? d2i_AutoPrivateKey(NULL, &p, n) : NULL;
    free(der);
    if (key != NULL && !EVP_PKEY_is_a(key, "SM2")) { /* an EC key on the SM2 curve */
        OSSL_PARAM *params = NULL;
        EVP_PKEY *sm2 = EVP_PKEY_todata(key, EVP_PKEY_KEYPAIR, &params) ? sm2_from(params, EVP_PKEY_KEYPAIR) : NULL;
        OSSL_PARAM_free(params);
        EVP_PKEY_free(key);
        key = sm2;
    }
    return key;
}

static int has_key(const ECCPUBLICKEYBLOB *b) {
    static const BYTE zero[64];
    return b != NULL && (b->BitLen != 0 || memcmp(b->X, zero, 64) != 0 || memcmp(b->Y, zero, 64) != 0);
}

/* a, b, xG, yG of the SM2 curve */
static const char SM2_ABG[] =
    "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
    "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
    "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
    "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
static void sm2_z(const ECCPUBLICKEYBLOB *pub, const BYTE *id, ULONG id_len, BYTE z[32]) {
    BYTE entl[2] = {(BYTE) (id_len * 8 >> 8), (BYTE) (id_len * 8)};
    long n;
    BYTE *abg = OPENSSL_hexstr2buf(SM2_ABG, &n);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_DigestInit_ex(c, EVP_sm3(), NULL);
    EVP_DigestUpdate(c, entl, 2);
    EVP_DigestUpdate(c, id, id_len);
    EVP_DigestUpdate(c, abg, n);
    EVP_DigestUpdate(c, pub->X + 32, 32);
    EVP_DigestUpdate(c, pub->Y + 32, 32);
    EVP_DigestFinal_ex(c, z, NULL);
    EVP_MD_CTX_free(c);
    OPENSSL_free(abg);
}

/* SM2 encryption for pub, written as ECCCIPHERBLOB (164 + n bytes). */
static ULONG sm2_encrypt(const ECCPUBLICKEYBLOB *pub, const BYTE *in, ULONG n, ECCCIPHERBLOB *out) {
    EVP_PKEY *key = blob_key(pub);
    EVP_PKEY_CTX *c = key != NULL ? EVP_PKEY_CTX_new_from_pkey(NULL, key, NULL) : NULL;
    BYTE *der = NULL;
    size_t len = 0;
    ULONG rc = SAR_FAIL;
    if (c != NULL && EVP_PKEY_encrypt_init(c) > 0 && EVP_PKEY_encrypt(c, NULL, &len, in, n) > 0
        && (der = malloc(len)) != NULL && EVP_PKEY_encrypt(c, der, &len, in, n) > 0) {
        const BYTE *seq, *end = der_open(der, len, &seq), *c3 = NULL, *c2 = NULL;
        size_t l3 = 0, l2 = 0;
        if (end != NULL && der_get_int(&seq, end, out->X) && der_get_int(&seq, end, out->Y)
            && (c3 = der_get(&seq, end, 0x04, &l3)) != NULL && l3 == 32
            && (c2 = der_get(&seq, end, 0x04, &l2)) != NULL && l2 == n) {
            memcpy(out->HASH, c3, 32);
            out->CipherLen = n;
            memcpy(out->Cipher, c2, n);
            rc = SAR_OK;
        }
    }
    free(der);
    EVP_PKEY_CTX_free(c);
    EVP_PKEY_free(key);
    return rc;
}

/* SM2 decryption of an ECCCIPHERBLOB of len bytes with key (malloc'd plaintext). */
static ULONG sm2_decrypt(EVP_PKEY *key, const ECCCIPHERBLOB *b, ULONG len, BYTE **out, size_t *out_len) {
    if (len < sizeof *b || b->CipherLen > len - sizeof *b) {
        return SAR_INDATALENERR;
    }
    BYTE *body = malloc(b->CipherLen + 128), *p = body;
    p = der_put_int(p, b->X);
    p = der_put_int(p, b->Y);
    p = der_put(p, 0x04, b->HASH, 32);
    p = der_put(p, 0x04, b->Cipher, b->CipherLen);
    size_t der_len;
    BYTE *der = der_seq(body, p - body, &der_len);
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_pkey(NULL, key, NULL);
    ULONG rc = SAR_FAIL;
    *out = NULL;
    if (c != NULL && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, NULL, out_len, der, der_len) > 0
        && (*out = malloc(*out_len + 1)) != NULL && EVP_PKEY_decrypt(c, *out, out_len, der, der_len) > 0) {
        rc = SAR_OK;
    }
    if (rc != SAR_OK) {
        free(*out);
    }
    EVP_PKEY_CTX_free(c);
    free(der);
    free(body);
    return rc;
}

/* ---- SM4 ---- */

/* One-shot SM4 ECB or CBC; pad = PKCS#7, else the input must be whole blocks. */
static ULONG sm4(const BYTE key[16], int cbc, const BYTE iv[16], int enc, int pad, const BYTE *in, ULONG n,
                 BYTE **out, int *out_len) {
    if ((!pad || !enc) && n % 16 != 0) {
        return SAR_INDATALENERR;
    }
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    BYTE *o = malloc(n + 16);
    int a = 0, b = 0;
    int ok = EVP_CipherInit_ex2(c, cbc ? EVP_sm4_cbc() : EVP_sm4_ecb(), key, cbc ? iv : NULL, enc, NULL)
             && EVP_CIPHER_CTX_set_padding(c, pad) && EVP_CipherUpdate(c, o, &a, in, n)
             && EVP_CipherFinal_ex(c, o + a, &b);
    EVP_CIPHER_CTX_free(c);
    if (!ok) {
        free(o);
        return enc ? SAR_FAIL : SAR_DECRYPTPADERR;
    }
    *out = o;
    *out_len = a + b;
    return SAR_OK;
}

static ULONG set_param(H *h, const BLOCKCIPHERPARAM *p, int op) {
    if (p == NULL || p->IVLen > 32) {
        return SAR_INVALIDPARAMERR;
    }
    memset(h->iv, 0, 16);
    memcpy(h->iv, p->IV, p->IVLen < 16 ? p->IVLen : 16);
    h->pad = p->PaddingType != 0;
    h->op = op;
    return SAR_OK;
}

static ULONG cipher(void *hKey, int enc, const BYTE *in, ULONG n, BYTE *out, ULONG *out_len) {
    H *k;
    BYTE *res;
    int res_len;
    TRY(h_get(hKey, HKEY, &k));
    if (k->op != (enc ? 1 : 2)) {
        return SAR_NOTINITIALIZEERR;
    }
    if (in == NULL && n > 0) {
        return SAR_INVALIDPARAMERR;
    }
    TRY(sm4(k->key, k->alg == SGD_SM4_CBC, k->iv, enc, k->pad, in, n, &res, &res_len));
    ULONG rc = give(res, res_len, out, out_len);
    if (rc == SAR_OK && out != NULL) { /* one-shot: the operation is finished */
        k->op = 0;
    }
    OPENSSL_clear_free(res, n + 16);
    return rc;
}

static ULONG new_key(const H *from, const BYTE *key, ULONG alg, HANDLE *phKey) {
    if (alg != SGD_SM4_ECB && alg != SGD_SM4_CBC) {
        return SAR_NOTSUPPORTYETERR;
    }
    H *k = h_add(HKEY, from);
    memcpy(k->key, key, 16);
    k->alg = alg;
    k->op = 0;
    *phKey = k;
    return SAR_OK;
}

/* ---- events ---- */

typedef struct { char *name, *token; } Plugged;

static Plugged *seen;
static int n_seen, seen_ready;
static unsigned cancel_gen;
static struct { ULONG type; char name[256]; } *events;
static int n_events;

static Plugged *plugged_now(int *count) {
    char dir[STUB_PATH];
    ULONG len;
    stub_vendor_dir(STUB_VENDOR, dir);
    char *list = dir_names(dir, "present", &len);
    Plugged *set = NULL;
    *count = 0;
    for (char *name = list; *name != '\0'; name += strlen(name) + 1) {
        char *token = stub_plug_token(STUB_VENDOR, name);
        if (token != NULL && strlen(name) < 256) {
            set = realloc(set, (*count + 1) * sizeof *set);
            set[*count].name = strdup(name);
            set[(*count)++].token = token;
        } else {
            free(token);
        }
    }
    free(list);
    return set;
}

static const char *token_of(const Plugged *set, int count, const char *name) {
    for (int i = 0; i < count; i++) {
        if (strcmp(set[i].name, name) == 0) {
            return set[i].token;
        }
    }
    return NULL;
}

static void queue_event(ULONG type, const char *name) {
    events = realloc(events, (n_events + 1) * sizeof *events);
    events[n_events].type = type;
    snprintf(events[n_events++].name, sizeof events->name, "%s", name);
}

/* Compares the plugged keys with the last seen set: removal 2, insertion 1, new token 2 then 1. */
static void poll_devices(void) {
    int n;
    Plugged *now = plugged_now(&n);
    for (int i = 0; i < n_seen; i++) {
        const char *t = token_of(now, n, seen[i].name);
        if (t == NULL || strcmp(t, seen[i].token) != 0) {
            queue_event(2, seen[i].name);
        }
    }
    for (int i = 0; i < n; i++) {
        const char *t = token_of(seen, n_seen, now[i].name);
        if (t == NULL || strcmp(t, now[i].token) != 0) {
            queue_event(1, now[i].name);
        }
    }
    for (int i = 0; i < n_seen; i++) {
        free(seen[i].name);
        free(seen[i].token);
    }
    free(seen);
    seen = now;
    n_seen = n;
}

API(SKF_WaitForDevEvent, (LPSTR szDevName, ULONG *pulDevNameLen, ULONG *pulEvent),
    (szDevName, pulDevNameLen, pulEvent)) {
    if (pulDevNameLen == NULL || pulEvent == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    unsigned gen = cancel_gen;
    if (!seen_ready) {
        seen = plugged_now(&n_seen);
        seen_ready = 1;
    }
    for (;;) {
        if (gen != cancel_gen) {
            *pulEvent = 0;
            return give("", 1, szDevName, pulDevNameLen);
        }
        if (n_events == 0) {
            poll_devices();
        }
        if (n_events > 0) {
            *pulEvent = events[0].type;
            ULONG rc = give(events[0].name, strlen(events[0].name) + 1, szDevName, pulDevNameLen);
            if (rc == SAR_OK && szDevName != NULL) {
                memmove(events, events + 1, --n_events * sizeof *events);
            }
            return rc;
        }
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_nsec += 150 * 1000000L;
        if (ts.tv_nsec >= 1000000000L) {
            ts.tv_sec++;
            ts.tv_nsec -= 1000000000L;
        }
        pthread_cond_timedwait(&cv, &mu, &ts);
    }
}

API(SKF_CancelWaitForDevEvent, (void), ()) {
    cancel_gen++;
    pthread_cond_broadcast(&cv);
    return SAR_OK;
}

/* ---- devices ---- */

API(SKF_EnumDev, (BOOL bPresent, LPSTR szNameList, ULONG *pulSize), (bPresent, szNameList, pulSize)) {
    char dir[STUB_PATH];
    stub_vendor_dir(STUB_VENDOR, dir);
    return give_names(dir, "present", szNameList, pulSize); /* absent keys are unknown either way */
}

API(SKF_ConnectDev, (LPSTR szName, HANDLE *phDev), (szName, phDev)) {
    if (bad_name(szName) || phDev == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    H d = {0};
    d.token = stub_plug_token(STUB_VENDOR, szName);
    if (d.token == NULL) {
        return SAR_DEVICE_REMOVED;
    }
    strcpy(d.dev, szName);
    *phDev = h_add(HDEV, &d);
    free(d.token);
    return SAR_OK;
}

API(SKF_DisConnectDev, (HANDLE hDev), (hDev)) {
    return h_close(hDev, HDEV);
}

API(SKF_GetDevState, (LPSTR szDevName, ULONG *pulDevState), (szDevName, pulDevState)) {
    if (pulDevState == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    char *token = bad_name(szDevName) ? NULL : stub_plug_token(STUB_VENDOR, szDevName);
    *pulDevState = token != NULL;
    free(token);
    return SAR_OK;
}

API(SKF_SetLabel, (HANDLE hDev, LPSTR szLabel), (hDev, szLabel)) {
    H *d;
    char path[STUB_PATH];
    TRY(h_get(hDev, HDEV, &d));
    if (szLabel == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    if (strlen(szLabel) > 32) {
        return SAR_NAMELENERR;
    }
    hpath(d, path, "label");
    return stub_write(path, szLabel, strlen(szLabel)) ? SAR_WRITEFILEERR : SAR_OK;
}

/* Copies a text file of the key into a fixed field (zero-padded, cut at the field size). */
static void dev_text(const H *d, const char *file, char *field, size_t size) {
    char path[STUB_PATH];
    size_t n;
    hpath(d, path, "%s", file);
    BYTE *text = stub_read(path, &n);
    if (text != NULL) {
        memcpy(field, text, n < size ? n : size);
        free(text);
    }
}

API(SKF_GetDevInfo, (HANDLE hDev, DEVINFO *pDevInfo), (hDev, pDevInfo)) {
    H *d;
    TRY(h_get(hDev, HDEV, &d));
    if (pDevInfo == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    memset(pDevInfo, 0, sizeof *pDevInfo);
    pDevInfo->Version.major = pDevInfo->HWVersion.major = pDevInfo->FirmwareVersion.major = 1;
    dev_text(d, "manufacturer", pDevInfo->Manufacturer, 64);
    dev_text(d, "manufacturer", pDevInfo->Issuer, 64);
    dev_text(d, "label", pDevInfo->Label, 32);
    dev_text(d, "serial", pDevInfo->SerialNumber, 32);
    pDevInfo->AlgSymCap = SGD_SM4_ECB | SGD_SM4_CBC | SGD_SM4_MAC;
    pDevInfo->AlgAsymCap = SGD_SM2_1 | SGD_SM2_3;
    pDevInfo->AlgHashCap = SGD_SM3 | SGD_SHA1 | SGD_SHA256;
    pDevInfo->DevAuthAlgId = SGD_SM4_ECB;
    pDevInfo->TotalSpace = 64 * 1024;
    pDevInfo->FreeSpace = 32 * 1024;
    pDevInfo->MaxEccBufferSize = 1024;
    pDevInfo->MaxBufferSize = 4096;
    return SAR_OK;
}

API(SKF_GenRandom, (HANDLE hDev, BYTE *pbRandom, ULONG ulRandomLen), (hDev, pbRandom, ulRandomLen)) {
    H *d;
    TRY(h_get(hDev, HDEV, &d));
    if (pbRandom == NULL && ulRandomLen > 0) {
        return SAR_INVALIDPARAMERR;
    }
    return ulRandomLen == 0 || RAND_bytes(pbRandom, ulRandomLen) == 1 ? SAR_OK : SAR_GENRANDERR;
}

/* ---- applications and PINs ---- */

API(SKF_EnumApplication, (HANDLE hDev, LPSTR szAppName, ULONG *pulSize), (hDev, szAppName, pulSize)) {
    H *d;
    char path[STUB_PATH];
    TRY(h_get(hDev, HDEV, &d));
    hpath(d, path, "apps");
    return give_names(path, NULL, szAppName, pulSize);
}

API(SKF_OpenApplication, (HANDLE hDev, LPSTR szAppName, HANDLE *phApplication), (hDev, szAppName, phApplication)) {
    H *d;
    char path[STUB_PATH];
    TRY(h_get(hDev, HDEV, &d));
    if (phApplication == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    if (bad_name(szAppName)) {
        return SAR_APPLICATION_NOT_EXISTS;
    }
    hpath(d, path, "apps/%s", szAppName);
    if (!stub_is_dir(path)) {
        return SAR_APPLICATION_NOT_EXISTS;
    }
    H *a = h_add(HAPP, d);
    strcpy(a->app, szAppName);
    *phApplication = a;
    return SAR_OK;
}

API(SKF_CloseApplication, (HANDLE hApplication), (hApplication)) {
    return h_close(hApplication, HAPP);
}

API(SKF_VerifyPIN, (HANDLE hApp, ULONG ulPINType, LPSTR szPIN, ULONG *pulRetryCount),
    (hApp, ulPINType, szPIN, pulRetryCount)) {
    H *a;
    TRY(h_get(hApp, HAPP, &a));
    return check_pin(a, ulPINType, szPIN, pulRetryCount);
}

API(SKF_ChangePIN, (HANDLE hApp, ULONG ulPINType, LPSTR szOldPin, LPSTR szNewPin, ULONG *pulRetryCount),
    (hApp, ulPINType, szOldPin, szNewPin, pulRetryCount)) {
    H *a;
    TRY(h_get(hApp, HAPP, &a));
    if (szNewPin == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    TRY(check_pin(a, ulPINType, szOldPin, pulRetryCount));
    return set_pin(a, ulPINType, szNewPin);
}

API(SKF_UnblockPIN, (HANDLE hApp, LPSTR szAdminPIN, LPSTR szNewUserPIN, ULONG *pulRetryCount),
    (hApp, szAdminPIN, szNewUserPIN, pulRetryCount)) {
    H *a;
    TRY(h_get(hApp, HAPP, &a));
    if (szNewUserPIN == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    TRY(check_pin(a, 0, szAdminPIN, pulRetryCount));
    return set_pin(a, 1, szNewUserPIN);
}

API(SKF_ClearSecureState, (HANDLE hApp), (hApp)) {
    H *a;
    TRY(h_get(hApp, HAPP, &a));
    *sec_level(a) = 0;
    return SAR_OK;
}

/* ---- files ---- */

/* An application handle and one of its files: host path and [read, write] rights (0xFF when not
 * recorded); SAR_FILE_NOT_EXIST when the file is missing. */
static ULONG app_file(void *hApp, const char *name, H **a, char *path, ULONG rights[2]) {
    char rights_path[STUB_PATH];
    TRY(h_get(hApp, HAPP, a));
    if (bad_name(name)) {
        return SAR_INVALIDPARAMERR;
    }
    if (strlen(name) > 32) {
        return SAR_NAMELENERR;
    }
    hpath(*a, path, "apps/%s/files/%s", (*a)->app, name);
    hpath(*a, rights_path, "apps/%s/rights/%s", (*a)->app, name);
    rights[0] = rights[1] = RIGHT_ANYONE;
    char *text = (char *) stub_read(rights_path, NULL);
    if (text != NULL) {
        sscanf(text, "%u %u", &rights[0], &rights[1]);
        free(text);
    }
    return stub_exists(path) ? SAR_OK : SAR_FILE_NOT_EXIST;
}

API(SKF_CreateFile, (HANDLE hApp, LPSTR szFileName, ULONG ulFileSize, ULONG ulReadRights, ULONG ulWriteRights),
    (hApp, szFileName, ulFileSize, ulReadRights, ulWriteRights)) {
    H *a;
    ULONG rights[2];
    char path[STUB_PATH], other[STUB_PATH], text[32];
    ULONG rc = app_file(hApp, szFileName, &a, path, rights);
    if (rc != SAR_FILE_NOT_EXIST) {
        return rc == SAR_OK ? SAR_FILE_ALREADY_EXIST : rc;
    }
    hpath(a, other, "apps/%s/create_rights", a->app);
    if (!allowed(a, stub_read_long(other, RIGHT_ANYONE))) {
        return SAR_USER_NOT_LOGGED_IN;
    }
    if (ulFileSize > 1024 * 1024) {
        return SAR_NO_ROOM;
    }
    hpath(a, other, "apps/%s/files", a->app);
    int bad = stub_mkdirs(other);
    hpath(a, other, "apps/%s/rights", a->app);
    bad |= stub_mkdirs(other);
    hpath(a, other, "apps/%s/rights/%s", a->app, szFileName);
    snprintf(text, sizeof text, "%u %u", ulReadRights, ulWriteRights);
    bad |= stub_write(other, text, strlen(text));
    BYTE *zeros = calloc(1, ulFileSize + 1);
    bad |= stub_write(path, zeros, ulFileSize);
    free(zeros);
    return bad ? SAR_WRITEFILEERR : SAR_OK;
}

API(SKF_DeleteFile, (HANDLE hApp, LPSTR szFileName), (hApp, szFileName)) {
    H *a;
    ULONG rights[2];
    char path[STUB_PATH];
    TRY(app_file(hApp, szFileName, &a, path, rights));
    if (!allowed(a, rights[1])) {
        return SAR_USER_NOT_LOGGED_IN;
    }
    unlink(path);
    hpath(a, path, "apps/%s/rights/%s", a->app, szFileName);
    unlink(path);
    return SAR_OK;
}

API(SKF_EnumFiles, (HANDLE hApp, LPSTR szFileList, ULONG *pulSize), (hApp, szFileList, pulSize)) {
    H *a;
    char path[STUB_PATH];
    TRY(h_get(hApp, HAPP, &a));
    hpath(a, path, "apps/%s/files", a->app);
    return give_names(path, NULL, szFileList, pulSize);
}

API(SKF_GetFileInfo, (HANDLE hApp, LPSTR szFileName, FILEATTRIBUTE *pFileInfo), (hApp, szFileName, pFileInfo)) {
    H *a;
    ULONG rights[2];
    char path[STUB_PATH];
    struct stat st;
    TRY(app_file(hApp, szFileName, &a, path, rights));
    if (pFileInfo == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    if (stat(path, &st) != 0) {
        return SAR_FILE_NOT_EXIST;
    }
    memset(pFileInfo, 0, sizeof *pFileInfo);
    memcpy(pFileInfo->FileName, szFileName, strlen(szFileName));
    pFileInfo->FileSize = st.st_size;
    pFileInfo->ReadRights = rights[0];
    pFileInfo->WriteRights = rights[1];
    return SAR_OK;
}

API(SKF_ReadFile, (HANDLE hApp, LPSTR szFileName, ULONG ulOffset, ULONG ulSize, BYTE *pbOutData, ULONG *pulOutLen),
    (hApp, szFileName, ulOffset, ulSize, pbOutData, pulOutLen)) {
    H *a;
    ULONG rights[2];
    char path[STUB_PATH];
    size_t n;
    TRY(app_file(hApp, szFileName, &a, path, rights));
    if (!allowed(a, rights[0])) {
        return SAR_USER_NOT_LOGGED_IN;
    }
    BYTE *data = stub_read(path, &n);
    if (data == NULL) {
        return SAR_FILE_NOT_EXIST;
    }
    ULONG rc = ulOffset > n ? SAR_INDATALENERR
                            : give(data + ulOffset, ulSize < n - ulOffset ? ulSize : n - ulOffset, pbOutData, pulOutLen);
    free(data);
    return rc;
}

API(SKF_WriteFile, (HANDLE hApp, LPSTR szFileName, ULONG ulOffset, BYTE *pbData, ULONG ulSize),
    (hApp, szFileName, ulOffset, pbData, ulSize)) {
    H *a;
    ULONG rights[2];
    char path[STUB_PATH];
    size_t n;
    TRY(app_file(hApp, szFileName, &a, path, rights));
    if (!allowed(a, rights[1])) {
        return SAR_USER_NOT_LOGGED_IN;
    }
    if (pbData == NULL && ulSize > 0) {
        return SAR_INVALIDPARAMERR;
    }
    BYTE *data = stub_read(path, &n);
    if (data == NULL) {
        return SAR_FILE_NOT_EXIST;
    }
    ULONG rc = SAR_INDATALENERR; /* the size was fixed at creation */
    if ((uint64_t) ulOffset + ulSize <= n) {
        if (ulSize > 0) {
            memcpy(data + ulOffset, pbData, ulSize);
        }
        rc = stub_write(path, data, n) ? SAR_WRITEFILEERR : SAR_OK;
    }
    free(data);
    return rc;
}

/* ---- containers ---- */

API(SKF_EnumContainer, (HANDLE hApp, LPSTR szNameList, ULONG *pulSize), (hApp, szNameList, pulSize)) {
    H *a;
    char path[STUB_PATH];
    TRY(h_get(hApp, HAPP, &a));
    hpath(a, path, "apps/%s/containers", a->app);
    return give_names(path, NULL, szNameList, pulSize);
}

API(SKF_OpenContainer, (HANDLE hApp, LPSTR szContainerName, HANDLE *phContainer), (hApp, szContainerName, phContainer)) {
    H *a;
    char path[STUB_PATH];
    TRY(h_get(hApp, HAPP, &a));
    if (phContainer == NULL || bad_name(szContainerName)) {
        return SAR_INVALIDPARAMERR;
    }
    hpath(a, path, "apps/%s/containers/%s", a->app, szContainerName);
    if (!stub_is_dir(path)) {
        return SAR_INVALIDPARAMERR;
    }
    H *c = h_add(HCON, a);
    strcpy(c->con, szContainerName);
    *phContainer = c;
    return SAR_OK;
}

API(SKF_CloseContainer, (HANDLE hContainer), (hContainer)) {
    return h_close(hContainer, HCON);
}

API(SKF_GetContainerType, (HANDLE hContainer, ULONG *pulContainerType), (hContainer, pulContainerType)) {
    H *c;
    char sign[STUB_PATH], enc[STUB_PATH];
    TRY(h_get(hContainer, HCON, &c));
    if (pulContainerType == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    hpath(c, sign, "apps/%s/containers/%s/sign_key.der", c->app, c->con);
    hpath(c, enc, "apps/%s/containers/%s/enc_key.der", c->app, c->con);
    *pulContainerType = stub_exists(sign) || stub_exists(enc) ? 2 : 0; /* 2 = ECC */
    return SAR_OK;
}

API(SKF_ExportCertificate, (HANDLE hContainer, BOOL bSignFlag, BYTE *pbCert, ULONG *pulCertLen),
    (hContainer, bSignFlag, pbCert, pulCertLen)) {
    H *c;
    char path[STUB_PATH];
    size_t n;
    TRY(h_get(hContainer, HCON, &c));
    hpath(c, path, "apps/%s/containers/%s/%s", c->app, c->con, bSignFlag != 0 ? "sign_cert.der" : "enc_cert.der");
    BYTE *cert = stub_read(path, &n);
    if (cert == NULL) {
        return SAR_CERTNOTFOUNTERR;
    }
    ULONG rc = give(cert, n, pbCert, pulCertLen);
    free(cert);
    return rc;
}

API(SKF_ExportPublicKey, (HANDLE hContainer, BOOL bSignFlag, BYTE *pbBlob, ULONG *pulBlobLen),
    (hContainer, bSignFlag, pbBlob, pulBlobLen)) {
    H *c;
    ECCPUBLICKEYBLOB blob;
    TRY(h_get(hContainer, HCON, &c));
    EVP_PKEY *key = con_key(c, bSignFlag != 0);
    if (key == NULL) {
        return SAR_KEYNOTFOUNTERR;
    }
    int ok = key_blob(key, &blob);
    EVP_PKEY_free(key);
    return ok ? give(&blob, sizeof blob, pbBlob, pulBlobLen) : SAR_FAIL;
}

/* ---- signatures and SM2 encryption ---- */

API(SKF_ECCSignData, (HANDLE hContainer, BYTE *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature),
    (hContainer, pbData, ulDataLen, pSignature)) {
    H *c;
    BYTE der[128];
    size_t len = sizeof der;
    TRY(h_get(hContainer, HCON, &c));
    if (pbData == NULL || pSignature == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    if (ulDataLen != 32) {
        return SAR_INDATALENERR;
    }
    if (!(*sec_level(c) & RIGHT_USER)) {
        return SAR_USER_NOT_LOGGED_IN;
    }
    EVP_PKEY *key = con_key(c, 1);
    if (key == NULL) {
        return SAR_KEYNOTFOUNTERR;
    }
    /* EVP_PKEY_sign on an SM2 key signs e as given (no Z) */
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_pkey(NULL, key, NULL);
    const BYTE *seq, *end;
    ULONG rc = SAR_FAIL;
    if (ctx != NULL && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, der, &len, pbData, 32) > 0
        && (end = der_open(der, len, &seq)) != NULL
        && der_get_int(&seq, end, pSignature->r) && der_get_int(&seq, end, pSignature->s)) {
        rc = SAR_OK;
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    return rc;
}

API(SKF_ECCVerify, (HANDLE hDev, ECCPUBLICKEYBLOB *pECCPubKeyBlob, BYTE *pbData, ULONG ulDataLen,
                    ECCSIGNATUREBLOB *pSignature),
    (hDev, pECCPubKeyBlob, pbData, ulDataLen, pSignature)) {
    H *d;
    BYTE body[80], *p;
    size_t len;
    TRY(h_get(hDev, HDEV, &d));
    if (pECCPubKeyBlob == NULL || pbData == NULL || pSignature == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    EVP_PKEY *key = blob_key(pECCPubKeyBlob);
    if (key == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    p = der_put_int(der_put_int(body, pSignature->r), pSignature->s);
    BYTE *der = der_seq(body, p - body, &len);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_pkey(NULL, key, NULL);
    int ok = ctx != NULL && EVP_PKEY_verify_init(ctx) > 0 && EVP_PKEY_verify(ctx, der, len, pbData, ulDataLen) == 1;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    free(der);
    return ok ? SAR_OK : SAR_HASHNOTEQUALERR;
}

API(SKF_ExtECCEncrypt, (HANDLE hDev, ECCPUBLICKEYBLOB *pECCPubKeyBlob, BYTE *pbPlainText, ULONG ulPlainTextLen,
                        ECCCIPHERBLOB *pCipherText),
    (hDev, pECCPubKeyBlob, pbPlainText, ulPlainTextLen, pCipherText)) {
    H *d;
    TRY(h_get(hDev, HDEV, &d));
    if (pECCPubKeyBlob == NULL || pbPlainText == NULL || pCipherText == NULL || ulPlainTextLen == 0) {
        return SAR_INVALIDPARAMERR;
    }
    return sm2_encrypt(pECCPubKeyBlob, pbPlainText, ulPlainTextLen, pCipherText);
}

/* ---- session keys ---- */

API(SKF_ECCExportSessionKey, (HANDLE hContainer, ULONG ulAlgId, ECCPUBLICKEYBLOB *pPubKey, ECCCIPHERBLOB *pData,
                              HANDLE *phSessionKey),
    (hContainer, ulAlgId, pPubKey, pData, phSessionKey)) {
    H *c;
    BYTE key[16];
    TRY(h_get(hContainer, HCON, &c));
    if (pPubKey == NULL || pData == NULL || phSessionKey == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    if (ulAlgId != SGD_SM4_ECB && ulAlgId != SGD_SM4_CBC) {
        return SAR_NOTSUPPORTYETERR;
    }
    if (RAND_bytes(key, sizeof key) != 1) {
        return SAR_GENRANDERR;
    }
    ULONG rc = sm2_encrypt(pPubKey, key, sizeof key, pData);
    if (rc == SAR_OK) {
        rc = new_key(c, key, ulAlgId, phSessionKey);
    }
    OPENSSL_cleanse(key, sizeof key);
    return rc;
}

API(SKF_ImportSessionKey, (HANDLE hContainer, ULONG ulAlgId, BYTE *pbWrapedData, ULONG ulWrapedLen, HANDLE *phKey),
    (hContainer, ulAlgId, pbWrapedData, ulWrapedLen, phKey)) {
    H *c;
    BYTE *key;
    size_t n;
    TRY(h_get(hContainer, HCON, &c));
    if (pbWrapedData == NULL || phKey == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    if (ulAlgId != SGD_SM4_ECB && ulAlgId != SGD_SM4_CBC) {
        return SAR_NOTSUPPORTYETERR;
    }
    if (!(*sec_level(c) & RIGHT_USER)) {
        return SAR_USER_NOT_LOGGED_IN;
    }
    EVP_PKEY *enc = con_key(c, 0);
    if (enc == NULL) {
        return SAR_KEYNOTFOUNTERR;
    }
    ULONG rc = sm2_decrypt(enc, (const ECCCIPHERBLOB *) pbWrapedData, ulWrapedLen, &key, &n);
    EVP_PKEY_free(enc);
    TRY(rc);
    rc = n == 16 ? new_key(c, key, ulAlgId, phKey) : SAR_FAIL;
    OPENSSL_clear_free(key, n);
    return rc;
}

API(SKF_SetSymmKey, (HANDLE hDev, BYTE *pbKey, ULONG ulAlgID, HANDLE *phKey), (hDev, pbKey, ulAlgID, phKey)) {
    H *d;
    TRY(h_get(hDev, HDEV, &d));
    return pbKey == NULL || phKey == NULL ? SAR_INVALIDPARAMERR : new_key(d, pbKey, ulAlgID, phKey);
}

/* ---- block ciphers, digests, MACs ---- */

API(SKF_EncryptInit, (HANDLE hKey, BLOCKCIPHERPARAM EncryptParam), (hKey, EncryptParam)) {
    H *k;
    TRY(h_get(hKey, HKEY, &k));
    return set_param(k, &EncryptParam, 1);
}

API(SKF_Encrypt, (HANDLE hKey, BYTE *pbData, ULONG ulDataLen, BYTE *pbEncryptedData, ULONG *pulEncryptedLen),
    (hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen)) {
    return cipher(hKey, 1, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
}

API(SKF_DecryptInit, (HANDLE hKey, BLOCKCIPHERPARAM DecryptParam), (hKey, DecryptParam)) {
    H *k;
    TRY(h_get(hKey, HKEY, &k));
    return set_param(k, &DecryptParam, 2);
}

API(SKF_Decrypt, (HANDLE hKey, BYTE *pbEncryptedData, ULONG ulEncryptedLen, BYTE *pbData, ULONG *pulDataLen),
    (hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen)) {
    return cipher(hKey, 0, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
}

API(SKF_DigestInit, (HANDLE hDev, ULONG ulAlgID, ECCPUBLICKEYBLOB *pPubKey, BYTE *pbID, ULONG ulIDLen, HANDLE *phHash),
    (hDev, ulAlgID, pPubKey, pbID, ulIDLen, phHash)) {
    H *d;
    TRY(h_get(hDev, HDEV, &d));
    const EVP_MD *md = ulAlgID == SGD_SM3 ? EVP_sm3() : ulAlgID == SGD_SHA1 ? EVP_sha1()
                     : ulAlgID == SGD_SHA256 ? EVP_sha256() : NULL;
    if (md == NULL) {
        return SAR_NOTSUPPORTYETERR;
    }
    if (phHash == NULL || (pbID == NULL && ulIDLen > 0) || ulIDLen > 8191) {
        return SAR_INVALIDPARAMERR;
    }
    H *h = h_add(HHASH, d);
    h->md = EVP_MD_CTX_new();
    EVP_DigestInit_ex(h->md, md, NULL);
    if (ulAlgID == SGD_SM3 && has_key(pPubKey)) { /* SM3(Z || M) */
        BYTE z[32];
        sm2_z(pPubKey, pbID, ulIDLen, z);
        EVP_DigestUpdate(h->md, z, 32);
    }
    *phHash = h;
    return SAR_OK;
}

API(SKF_Digest, (HANDLE hHash, BYTE *pbData, ULONG ulDataLen, BYTE *pbHashData, ULONG *pulHashLen),
    (hHash, pbData, ulDataLen, pbHashData, pulHashLen)) {
    H *h;
    BYTE out[EVP_MAX_MD_SIZE];
    unsigned n = 0;
    TRY(h_get(hHash, HHASH, &h));
    if (h->md == NULL) {
        return SAR_NOTINITIALIZEERR;
    }
    if (pbData == NULL && ulDataLen > 0) {
        return SAR_INVALIDPARAMERR;
    }
    EVP_MD_CTX *c = EVP_MD_CTX_new(); /* on a copy, so that a length query leaves it unfinished */
    EVP_MD_CTX_copy_ex(c, h->md);
    EVP_DigestUpdate(c, pbData, ulDataLen);
    EVP_DigestFinal_ex(c, out, &n);
    EVP_MD_CTX_free(c);
    ULONG rc = give(out, n, pbHashData, pulHashLen);
    if (rc == SAR_OK && pbHashData != NULL) {
        EVP_MD_CTX_free(h->md);
        h->md = NULL;
    }
    return rc;
}

API(SKF_MacInit, (HANDLE hKey, BLOCKCIPHERPARAM *pMacParam, HANDLE *phMac), (hKey, pMacParam, phMac)) {
    H *k, m;
    TRY(h_get(hKey, HKEY, &k));
    if (phMac == NULL) {
        return SAR_INVALIDPARAMERR;
    }
    m = *k;
    TRY(set_param(&m, pMacParam, 1));
    *phMac = h_add(HMAC, &m);
    return SAR_OK;
}

/* SM4 CBC-MAC: the last block of SM4-CBC(key, IV, data); unaligned data is zero-padded unless
 * PaddingType asks for PKCS#7. */
API(SKF_Mac, (HANDLE hMac, BYTE *pbData, ULONG ulDataLen, BYTE *pbMacData, ULONG *pulMacLen),
    (hMac, pbData, ulDataLen, pbMacData, pulMacLen)) {
    H *m;
    BYTE *res;
    int res_len;
    TRY(h_get(hMac, HMAC, &m));
    if (!m->op) {
        return SAR_NOTINITIALIZEERR;
    }
    if (pbData == NULL && ulDataLen > 0) {
        return SAR_INVALIDPARAMERR;
    }
    if (!m->pad && ulDataLen == 0) {
        return SAR_INDATALENERR;
    }
    ULONG n = m->pad ? ulDataLen : (ulDataLen + 15) / 16 * 16;
    BYTE *in = calloc(1, n + 1);
    if (ulDataLen > 0) {
        memcpy(in, pbData, ulDataLen);
    }
    ULONG rc = sm4(m->key, 1, m->iv, 1, m->pad, in, n, &res, &res_len);
    free(in);
    TRY(rc);
    rc = give(res + res_len - 16, 16, pbMacData, pulMacLen);
    if (rc == SAR_OK && pbMacData != NULL) {
        m->op = 0;
    }
    free(res);
    return rc;
}

API(SKF_CloseHandle, (HANDLE hHandle), (hHandle)) {
    return h_close(hHandle, HKEY | HHASH | HMAC);
}

/* Provisioning, RSA, key agreement, device authentication and the multi-part calls: not needed by
 * the SDK (device.md §2, "O"). */
UNSUPPORTED(SKF_LockDev)
UNSUPPORTED(SKF_UnlockDev)
UNSUPPORTED(SKF_Transmit)
UNSUPPORTED(SKF_ChangeDevAuthKey)
UNSUPPORTED(SKF_DevAuth)
UNSUPPORTED(SKF_GetPINInfo)
UNSUPPORTED(SKF_CreateApplication)
UNSUPPORTED(SKF_DeleteApplication)
UNSUPPORTED(SKF_CreateContainer)
UNSUPPORTED(SKF_DeleteContainer)
UNSUPPORTED(SKF_ImportCertificate)
UNSUPPORTED(SKF_GenExtRSAKey)
UNSUPPORTED(SKF_GenRSAKeyPair)
UNSUPPORTED(SKF_ImportRSAKeyPair)
UNSUPPORTED(SKF_RSASignData)
UNSUPPORTED(SKF_RSAVerify)
UNSUPPORTED(SKF_RSAExportSessionKey)
UNSUPPORTED(SKF_ExtRSAPubKeyOperation)
UNSUPPORTED(SKF_ExtRSAPriKeyOperation)
UNSUPPORTED(SKF_GenECCKeyPair)
UNSUPPORTED(SKF_ImportECCKeyPair)
UNSUPPORTED(SKF_ExtECCDecrypt)
UNSUPPORTED(SKF_ExtECCSign)
UNSUPPORTED(SKF_ExtECCVerify)
UNSUPPORTED(SKF_GenerateAgreementDataWithECC)
UNSUPPORTED(SKF_GenerateAgreementDataAndKeyWithECC)
UNSUPPORTED(SKF_GenerateKeyWithECC)
UNSUPPORTED(SKF_EncryptUpdate)
UNSUPPORTED(SKF_EncryptFinal)
UNSUPPORTED(SKF_DecryptUpdate)
UNSUPPORTED(SKF_DecryptFinal)
UNSUPPORTED(SKF_DigestUpdate)
UNSUPPORTED(SKF_DigestFinal)
UNSUPPORTED(SKF_MacUpdate)
UNSUPPORTED(SKF_MacFinal)
