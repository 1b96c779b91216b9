/*
 * libnoryokudo: the native side of ffi/NkFfi.kt.
 * The SRS vault (SQLite), the FSRS scheduler (FSRS-5 default weights) and Japanese verb
 * conjugation. Every function answers {"success":bool,"data":...,"error":string|null}.
 */
#include <jni.h>
#include <sqlite3.h>
#include <cjson/cJSON.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static sqlite3 *db;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ── growing buffer and JSON output ── */

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = (b->cap ? b->cap : 256);
        while (cap < b->n + n + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p; b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }
static void putf(Buf *b, const char *fmt, ...) {
    char tmp[64];
    va_list ap; va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) put(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}
static void put_num(Buf *b, double v) { putf(b, "%.16g", isfinite(v) ? v : 0.0); }
/* A JSON string, or null for NULL. */
static void put_str(Buf *b, const char *s) {
    if (!s) { puts_(b, "null"); return; }
    put(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { put(b, "\\", 1); put(b, s, 1); }
        else if (c == '\n') puts_(b, "\\n");
        else if (c == '\r') puts_(b, "\\r");
        else if (c == '\t') puts_(b, "\\t");
        else if (c < 0x20) putf(b, "\\u%04x", c);
        else put(b, s, 1);
    }
    put(b, "\"", 1);
}

/* ── JNI strings as real UTF-8 (not modified UTF-8), so characters outside the BMP stay intact ── */

static char *from_j(JNIEnv *env, jstring js) {
    if (!js) return strdup("");
    jsize len = (*env)->GetStringLength(env, js);
    const jchar *u = (*env)->GetStringChars(env, js, NULL);
    char *out = malloc((size_t)len * 3 + 1), *o = out;
    if (!u || !out) { if (u) (*env)->ReleaseStringChars(env, js, u); free(out); return strdup(""); }
    for (jsize i = 0; i < len; i++) {
        unsigned cp = u[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < len && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (cp < 0x80) *o++ = (char)cp;
        else if (cp < 0x800) { *o++ = (char)(0xC0 | cp >> 6); *o++ = (char)(0x80 | (cp & 0x3F)); }
        else if (cp < 0x10000) {
            *o++ = (char)(0xE0 | cp >> 12); *o++ = (char)(0x80 | (cp >> 6 & 0x3F));
            *o++ = (char)(0x80 | (cp & 0x3F));
        } else {
            *o++ = (char)(0xF0 | cp >> 18); *o++ = (char)(0x80 | (cp >> 12 & 0x3F));
            *o++ = (char)(0x80 | (cp >> 6 & 0x3F)); *o++ = (char)(0x80 | (cp & 0x3F));
        }
    }
    *o = 0;
    (*env)->ReleaseStringChars(env, js, u);
    return out;
}

static jstring to_j(JNIEnv *env, const char *s) {
    size_t n = strlen(s), k = 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    if (!u) return NULL;
    for (const unsigned char *p = (const unsigned char *)s; *p;) {
        unsigned cp = *p++;
        int more = cp >= 0xF0 ? 3 : cp >= 0xE0 ? 2 : cp >= 0xC0 ? 1 : 0;
        if (more) cp &= 0x3F >> more;
        while (more-- > 0 && (*p & 0xC0) == 0x80) cp = cp << 6 | (*p++ & 0x3F);
        if (cp >= 0x10000) { cp -= 0x10000; u[k++] = (jchar)(0xD800 + (cp >> 10)); u[k++] = (jchar)(0xDC00 + (cp & 0x3FF)); }
        else u[k++] = (jchar)cp;
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

/* Envelopes. ok() takes the data's JSON text. */
static jstring ok(JNIEnv *env, const char *data) {
    Buf b = {0};
    puts_(&b, "{\"success\":true,\"data\":");
    puts_(&b, data);
    puts_(&b, ",\"error\":null}");
    jstring r = to_j(env, b.p ? b.p : "{\"success\":false,\"data\":null,\"error\":\"out of memory\"}");
    free(b.p);
    return r;
}
static jstring fail(JNIEnv *env, const char *msg) {
    Buf b = {0};
    puts_(&b, "{\"success\":false,\"data\":null,\"error\":");
    put_str(&b, msg);
    puts_(&b, "}");
    jstring r = to_j(env, b.p ? b.p : "{\"success\":false,\"data\":null,\"error\":\"out of memory\"}");
    free(b.p);
    return r;
}
static jstring ok_buf(JNIEnv *env, Buf *b) {
    jstring r = b->p ? ok(env, b->p) : fail(env, "out of memory");
    free(b->p);
    return r;
}
static jstring fail_db(JNIEnv *env) {
    char msg[256];
    snprintf(msg, sizeof msg, "sqlite: %s", sqlite3_errmsg(db));
    return fail(env, msg);
}

#define NOT_OPEN "vault not initialised: call initDb first"

/* ── FSRS-5 ── */

static const double W[19] = {
    0.40255, 1.18385, 3.173, 15.69105, 7.1949, 0.5345, 1.4604, 0.0046, 1.54575, 0.1192,
    1.01925, 1.9395, 0.11, 0.29605, 2.2698, 0.2315, 2.9898, 0.51655, 0.6621,
};
#define DECAY (-0.5)
#define FACTOR (19.0 / 81.0)
#define RETENTION 0.9
#define MAX_IVL 36500

typedef struct { double s, d; int ivl, state; } Fsrs;

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
static double init_d(int g) { return W[4] - exp(W[5] * (g - 1)) + 1; }

/* Next state for rating g (1 Again .. 4 Easy); reps 0 (or no stability) is a new card. */
static Fsrs fsrs_next(double s, double d, int g, int reps, double elapsed) {
    Fsrs r;
    if (reps <= 0 || !(s > 0)) {
        r.s = W[g - 1];
        r.d = clampd(init_d(g), 1, 10);
    } else {
        d = clampd(isfinite(d) ? d : init_d(3), 1, 10);
        double nd = d - W[6] * (g - 3) * (10 - d) / 9;
        r.d = clampd(W[7] * init_d(4) + (1 - W[7]) * nd, 1, 10);
        if (!(elapsed >= 1)) {
            r.s = s * exp(W[17] * (g - 3 + W[18]));           /* same-day review */
        } else {
            double ret = pow(1 + FACTOR * elapsed / s, DECAY);
            if (g == 1) {
                double f = W[11] * pow(d, -W[12]) * (pow(s + 1, W[13]) - 1) * exp(W[14] * (1 - ret));
                r.s = fmin(f, s / exp(W[17] * W[18]));
            } else {
                r.s = s * (1 + exp(W[8]) * (11 - d) * pow(s, -W[9]) * (exp(W[10] * (1 - ret)) - 1)
                           * (g == 2 ? W[15] : 1) * (g == 4 ? W[16] : 1));
            }
        }
        r.s = clampd(r.s, 0.01, 36500);
    }
    r.s = (float)r.s;
    r.d = (float)r.d;
    if (g == 1) {
        r.ivl = 0;                                            /* again: due again today */
        r.state = reps <= 0 ? 1 : 3;
    } else {
        double ivl = r.s / FACTOR * (pow(RETENTION, 1 / DECAY) - 1);
        r.ivl = (int)clampd(round(ivl), 1, MAX_IVL);
        r.state = 2;
    }
    return r;
}

static void put_fsrs(Buf *b, Fsrs f) {
    puts_(b, "{\"stability\":"); put_num(b, f.s);
    puts_(b, ",\"difficulty\":"); put_num(b, f.d);
    putf(b, ",\"interval_days\":%d,\"fsrs_state\":%d}", f.ivl, f.state);
}

/* ── SQLite helpers ── */

static const char *COLS =
    "item_type,item_key,term_display,reading,han_viet,meaning_vi,level,stability,difficulty,"
    "reps,lapses,fsrs_state,due_unix,last_review_unix";

static sqlite3_stmt *prep(const char *sql) {
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) return NULL;
    return st;
}
/* Binds "" as NULL. */
static void bind_opt(sqlite3_stmt *st, int i, const char *s) {
    if (*s) sqlite3_bind_text(st, i, s, -1, SQLITE_TRANSIENT); else sqlite3_bind_null(st, i);
}
static void bind_s(sqlite3_stmt *st, int i, const char *s) { sqlite3_bind_text(st, i, s, -1, SQLITE_TRANSIENT); }

/* One row (selected with COLS) as a VaultItemState object. */
static void put_row(Buf *b, sqlite3_stmt *st) {
    static const char *names[] = {"item_type", "item_key", "term_display", "reading", "han_viet",
        "meaning_vi", "level", "stability", "difficulty", "reps", "lapses", "fsrs_state",
        "due_unix", "last_review_unix"};
    put(b, "{", 1);
    for (int i = 0; i < 14; i++) {
        if (i) put(b, ",", 1);
        put_str(b, names[i]);
        put(b, ":", 1);
        if (sqlite3_column_type(st, i) == SQLITE_NULL) puts_(b, i == 6 ? "\"\"" : "null");
        else if (i < 7) put_str(b, (const char *)sqlite3_column_text(st, i));
        else if (i >= 9 && i <= 11) putf(b, "%lld", (long long)sqlite3_column_int64(st, i));
        else put_num(b, sqlite3_column_double(st, i));
    }
    put(b, "}", 1);
}

/* ── vault functions ── */

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_initDb(JNIEnv *env, jobject thiz, jstring jpath) {
    (void)thiz;
    char *path = from_j(env, jpath);
    pthread_mutex_lock(&lock);
    if (db) { sqlite3_close_v2(db); db = NULL; }
    jstring r;
    sqlite3 *h = NULL;
    if (!*path) r = fail(env, "initDb: empty path");
    else if (sqlite3_open_v2(path, &h, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
        char msg[512];
        snprintf(msg, sizeof msg, "initDb: cannot open %s: %s", path, h ? sqlite3_errmsg(h) : "out of memory");
        sqlite3_close_v2(h);
        r = fail(env, msg);
    } else {
        char *err = NULL;
        sqlite3_busy_timeout(h, 3000);
        if (sqlite3_exec(h,
                "CREATE TABLE IF NOT EXISTS vault ("
                " item_type TEXT NOT NULL, item_key TEXT NOT NULL, term_display TEXT NOT NULL,"
                " reading TEXT, han_viet TEXT, meaning_vi TEXT, level TEXT NOT NULL DEFAULT '',"
                " stability REAL NOT NULL DEFAULT 0, difficulty REAL NOT NULL DEFAULT 0,"
                " reps INTEGER NOT NULL DEFAULT 0, lapses INTEGER NOT NULL DEFAULT 0,"
                " fsrs_state INTEGER NOT NULL DEFAULT 0, due_unix REAL NOT NULL, last_review_unix REAL,"
                " PRIMARY KEY (item_type, item_key));"
                "CREATE INDEX IF NOT EXISTS vault_due ON vault (due_unix);",
                NULL, NULL, &err) != SQLITE_OK) {
            char msg[512];
            snprintf(msg, sizeof msg, "initDb: %s", err ? err : "cannot create table");
            sqlite3_free(err);
            sqlite3_close_v2(h);
            r = fail(env, msg);
        } else {
            db = h;
            Buf b = {0};
            put_str(&b, path);
            r = ok_buf(env, &b);
        }
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_vaultUpsert(JNIEnv *env, jobject thiz, jstring jt, jstring jk,
        jstring jterm, jstring jr, jstring jh, jstring jm, jstring jl) {
    (void)thiz;
    char *a[7] = {from_j(env, jt), from_j(env, jk), from_j(env, jterm), from_j(env, jr),
                  from_j(env, jh), from_j(env, jm), from_j(env, jl)};
    jstring r;
    pthread_mutex_lock(&lock);
    if (!db) r = fail(env, NOT_OPEN);
    else if (!*a[0] || !*a[1]) r = fail(env, "vaultUpsert: item type and key are required");
    else {
        sqlite3_stmt *st = prep(
            "INSERT INTO vault (item_type,item_key,term_display,reading,han_viet,meaning_vi,level,due_unix)"
            " VALUES (?1,?2,?3,?4,?5,?6,COALESCE(?7,''),?8)"
            " ON CONFLICT (item_type,item_key) DO UPDATE SET term_display=excluded.term_display,"
            " reading=COALESCE(excluded.reading,reading), han_viet=COALESCE(excluded.han_viet,han_viet),"
            " meaning_vi=COALESCE(excluded.meaning_vi,meaning_vi), level=COALESCE(?7,level)");
        if (!st) r = fail_db(env);
        else {
            for (int i = 0; i < 3; i++) bind_s(st, i + 1, a[i]);
            for (int i = 3; i < 7; i++) bind_opt(st, i + 1, a[i]);
            sqlite3_bind_double(st, 8, (double)time(NULL));
            r = sqlite3_step(st) == SQLITE_DONE ? ok(env, "true") : fail_db(env);
            sqlite3_finalize(st);
        }
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 7; i++) free(a[i]);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_vaultReview(JNIEnv *env, jobject thiz, jstring jt, jstring jk,
        jstring jterm, jstring jl, jint rating, jdouble now) {
    (void)thiz;
    char *t = from_j(env, jt), *k = from_j(env, jk), *term = from_j(env, jterm), *lv = from_j(env, jl);
    jstring r = NULL;
    pthread_mutex_lock(&lock);
    if (!db) r = fail(env, NOT_OPEN);
    else if (!*t || !*k) r = fail(env, "vaultReview: item type and key are required");
    else if (rating < 1 || rating > 4) r = fail(env, "vaultReview: rating must be 1..4");
    else if (!isfinite(now)) r = fail(env, "vaultReview: bad time");
    else {
        double s = 0, d = 0, last = NAN;
        int reps = 0, lapses = 0, state = 0, found = 0;
        sqlite3_stmt *st = prep("SELECT stability,difficulty,reps,lapses,fsrs_state,last_review_unix"
                                " FROM vault WHERE item_type=?1 AND item_key=?2");
        if (!st) r = fail_db(env);
        else {
            bind_s(st, 1, t); bind_s(st, 2, k);
            if (sqlite3_step(st) == SQLITE_ROW) {
                found = 1;
                s = sqlite3_column_double(st, 0); d = sqlite3_column_double(st, 1);
                reps = sqlite3_column_int(st, 2); lapses = sqlite3_column_int(st, 3);
                state = sqlite3_column_int(st, 4);
                if (sqlite3_column_type(st, 5) != SQLITE_NULL) last = sqlite3_column_double(st, 5);
            }
            sqlite3_finalize(st);
            double elapsed = isnan(last) ? 0 : fmax(0, (now - last) / 86400.0);
            Fsrs f = fsrs_next(s, d, rating, reps, elapsed);
            if (rating == 1) {
                if (state == 2) lapses++;
                f.state = (state == 2 || state == 3) ? 3 : 1;
            }
            st = prep(found
                ? "UPDATE vault SET stability=?3,difficulty=?4,reps=?5,lapses=?6,fsrs_state=?7,"
                  "due_unix=?8,last_review_unix=?9 WHERE item_type=?1 AND item_key=?2"
                : "INSERT INTO vault (item_type,item_key,stability,difficulty,reps,lapses,fsrs_state,"
                  "due_unix,last_review_unix,term_display,level) VALUES (?1,?2,?3,?4,?5,?6,?7,?8,?9,?10,?11)");
            if (!st) r = fail_db(env);
            else {
                bind_s(st, 1, t); bind_s(st, 2, k);
                sqlite3_bind_double(st, 3, f.s); sqlite3_bind_double(st, 4, f.d);
                sqlite3_bind_int(st, 5, reps + 1); sqlite3_bind_int(st, 6, lapses);
                sqlite3_bind_int(st, 7, f.state);
                sqlite3_bind_double(st, 8, now + f.ivl * 86400.0);
                sqlite3_bind_double(st, 9, now);
                if (!found) { bind_s(st, 10, *term ? term : k); bind_s(st, 11, lv); }
                if (sqlite3_step(st) == SQLITE_DONE) {
                    Buf b = {0};
                    put_fsrs(&b, f);
                    r = ok_buf(env, &b);
                } else r = fail_db(env);
                sqlite3_finalize(st);
            }
        }
    }
    pthread_mutex_unlock(&lock);
    free(t); free(k); free(term); free(lv);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_calculateFsrs(JNIEnv *env, jobject thiz, jfloat s, jfloat d,
        jint rating, jint reps, jfloat elapsed) {
    (void)thiz;
    if (rating < 1 || rating > 4) return fail(env, "calculateFsrs: rating must be 1..4");
    Buf b = {0};
    put_fsrs(&b, fsrs_next(s, d, rating, reps, isfinite(elapsed) ? fmax(0, elapsed) : 0));
    return ok_buf(env, &b);
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_vaultDue(JNIEnv *env, jobject thiz, jstring jl, jstring jt,
        jint limit, jdouble now) {
    (void)thiz;
    char *lv = from_j(env, jl), *t = from_j(env, jt);
    jstring r;
    char sql[512];
    snprintf(sql, sizeof sql, "SELECT %s FROM vault WHERE due_unix <= ?1 AND (?2 = '' OR level = ?2)"
             " AND (?3 = '' OR item_type = ?3) ORDER BY due_unix, rowid LIMIT ?4", COLS);
    pthread_mutex_lock(&lock);
    sqlite3_stmt *st;
    if (!db) r = fail(env, NOT_OPEN);
    else if (!(st = prep(sql))) r = fail_db(env);
    else {
        sqlite3_bind_double(st, 1, now);
        bind_s(st, 2, lv); bind_s(st, 3, t);
        sqlite3_bind_int(st, 4, limit > 0 ? limit : -1);
        Buf b = {0};
        put(&b, "[", 1);
        int rc, n = 0;
        while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
            if (n++) put(&b, ",", 1);
            put_row(&b, st);
        }
        put(&b, "]", 1);
        if (rc == SQLITE_DONE) r = ok_buf(env, &b);
        else { free(b.p); r = fail_db(env); }
        sqlite3_finalize(st);
    }
    pthread_mutex_unlock(&lock);
    free(lv); free(t);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_vaultState(JNIEnv *env, jobject thiz, jstring jt, jstring jk) {
    (void)thiz;
    char *t = from_j(env, jt), *k = from_j(env, jk);
    jstring r;
    char sql[512];
    snprintf(sql, sizeof sql, "SELECT %s FROM vault WHERE item_type=?1 AND item_key=?2", COLS);
    pthread_mutex_lock(&lock);
    sqlite3_stmt *st;
    if (!db) r = fail(env, NOT_OPEN);
    else if (!(st = prep(sql))) r = fail_db(env);
    else {
        bind_s(st, 1, t); bind_s(st, 2, k);
        int rc = sqlite3_step(st);
        if (rc == SQLITE_ROW) { Buf b = {0}; put_row(&b, st); r = ok_buf(env, &b); }
        else r = rc == SQLITE_DONE ? ok(env, "null") : fail_db(env);
        sqlite3_finalize(st);
    }
    pthread_mutex_unlock(&lock);
    free(t); free(k);
    return r;
}

/* ISO 8601 ("2025-03-01", "2025-03-01T08:30:00.123Z", "...+07:00") to unix seconds; 0 on failure. */
static int iso_to_unix(const char *s, double *out) {
    int y, mo, d, h = 0, mi = 0, n = 0;
    double sec = 0;
    if (!s || sscanf(s, "%4d-%2d-%2d%n", &y, &mo, &d, &n) != 3 || mo < 1 || mo > 12 || d < 1 || d > 31) return 0;
    s += n;
    if (*s == 'T' || *s == ' ') {
        if (sscanf(s + 1, "%2d:%2d%n", &h, &mi, &n) != 2) return 0;
        s += 1 + n;
        if (*s == ':') {
            char *e;
            sec = strtod(s + 1, &e);
            if (e == s + 1) return 0;
            s = e;
        }
    }
    int off = 0;
    if (*s == '+' || *s == '-') {
        int oh = 0, om = 0, sign = *s == '-' ? -1 : 1;
        if (sscanf(s + 1, "%2d:%2d", &oh, &om) < 1 && sscanf(s + 1, "%2d%2d", &oh, &om) < 1) return 0;
        off = sign * (oh * 3600 + om * 60);
    } else if (*s && *s != 'Z' && *s != 'z') return 0;
    /* days from civil (proleptic Gregorian) */
    int yy = y - (mo <= 2);
    int era = (yy >= 0 ? yy : yy - 399) / 400;
    int yoe = yy - era * 400;
    int doy = (153 * (mo + (mo > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    double days = (double)era * 146097 + doe - 719468;
    *out = days * 86400 + h * 3600 + mi * 60 + sec - off;
    return 1;
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_vaultApply(JNIEnv *env, jobject thiz, jstring jt, jstring jk, jstring jjson) {
    (void)thiz;
    char *t = from_j(env, jt), *k = from_j(env, jk), *js = from_j(env, jjson);
    jstring r = NULL;
    cJSON *o = cJSON_Parse(js);
    cJSON *s = cJSON_GetObjectItemCaseSensitive(o, "stability");
    cJSON *d = cJSON_GetObjectItemCaseSensitive(o, "difficulty");
    cJSON *fs = cJSON_GetObjectItemCaseSensitive(o, "fsrs_state");
    cJSON *reps = cJSON_GetObjectItemCaseSensitive(o, "reps");
    cJSON *lapses = cJSON_GetObjectItemCaseSensitive(o, "lapses");
    cJSON *due = cJSON_GetObjectItemCaseSensitive(o, "due_date");
    cJSON *last = cJSON_GetObjectItemCaseSensitive(o, "last_review");
    double due_u = 0, last_u = 0;
    int has_last = cJSON_IsString(last);
    pthread_mutex_lock(&lock);
    if (!db) r = fail(env, NOT_OPEN);
    else if (!*t || !*k) r = fail(env, "vaultApply: item type and key are required");
    else if (!cJSON_IsObject(o)) r = fail(env, "vaultApply: state is not a JSON object");
    else if (!cJSON_IsNumber(s) || !cJSON_IsNumber(d) || !cJSON_IsNumber(fs) || !cJSON_IsNumber(reps)
             || !cJSON_IsNumber(lapses) || !cJSON_IsString(due))
        r = fail(env, "vaultApply: state lacks stability, difficulty, fsrs_state, reps, lapses or due_date");
    else if (!iso_to_unix(due->valuestring, &due_u) || (has_last && !iso_to_unix(last->valuestring, &last_u)))
        r = fail(env, "vaultApply: bad ISO date");
    else {
        sqlite3_stmt *st = prep(
            "INSERT INTO vault (item_type,item_key,term_display,stability,difficulty,fsrs_state,reps,lapses,"
            "due_unix,last_review_unix) VALUES (?1,?2,?2,?3,?4,?5,?6,?7,?8,?9)"
            " ON CONFLICT (item_type,item_key) DO UPDATE SET stability=?3,difficulty=?4,fsrs_state=?5,"
            "reps=?6,lapses=?7,due_unix=?8,last_review_unix=?9");
        if (!st) r = fail_db(env);
        else {
            bind_s(st, 1, t); bind_s(st, 2, k);
            sqlite3_bind_double(st, 3, s->valuedouble); sqlite3_bind_double(st, 4, d->valuedouble);
            sqlite3_bind_int(st, 5, fs->valueint); sqlite3_bind_int(st, 6, reps->valueint);
            sqlite3_bind_int(st, 7, lapses->valueint); sqlite3_bind_double(st, 8, due_u);
            if (has_last) sqlite3_bind_double(st, 9, last_u); else sqlite3_bind_null(st, 9);
            r = sqlite3_step(st) == SQLITE_DONE ? ok(env, "true") : fail_db(env);
            sqlite3_finalize(st);
        }
    }
    pthread_mutex_unlock(&lock);
    cJSON_Delete(o);
    free(t); free(k); free(js);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_vaultDelete(JNIEnv *env, jobject thiz, jstring jt, jstring jk) {
    (void)thiz;
    char *t = from_j(env, jt), *k = from_j(env, jk);
    jstring r;
    pthread_mutex_lock(&lock);
    sqlite3_stmt *st;
    if (!db) r = fail(env, NOT_OPEN);
    else if (!(st = prep("DELETE FROM vault WHERE item_type=?1 AND item_key=?2"))) r = fail_db(env);
    else {
        bind_s(st, 1, t); bind_s(st, 2, k);
        r = sqlite3_step(st) == SQLITE_DONE ? ok(env, sqlite3_changes(db) > 0 ? "true" : "false") : fail_db(env);
        sqlite3_finalize(st);
    }
    pthread_mutex_unlock(&lock);
    free(t); free(k);
    return r;
}

/* ── conjugation ── */

static const char *FORMS[15] = {"dictionary", "masu", "masen", "nai", "ta", "nakatta", "te", "potential",
    "passive", "causative", "causative_passive", "volitional", "imperative", "ba", "tara"};

enum { GODAN, ICHIDAN, SURU, KURU, NONE };
static const char *GROUPS[] = {"godan", "ichidan", "suru", "kuru"};

/* Endings after the stem, per form. */
static const char *ICHIDAN_SUF[15] = {"る", "ます", "ません", "ない", "た", "なかった", "て", "られる",
    "られる", "させる", "させられる", "よう", "ろ", "れば", "たら"};
static const char *SURU_SUF[15] = {"する", "します", "しません", "しない", "した", "しなかった", "して",
    "できる", "される", "させる", "させられる", "しよう", "しろ", "すれば", "したら"};
/* 来る: the kana of 来 per form, then ICHIDAN-like endings. */
static const char *KURU_STEM[15] = {"く", "き", "き", "こ", "き", "こ", "き", "こ", "こ", "こ", "こ", "こ", "こ", "く", "き"};
static const char *KURU_SUF[15] = {"る", "ます", "ません", "ない", "た", "なかった", "て", "られる",
    "られる", "させる", "させられる", "よう", "い", "れば", "たら"};

/* Godan endings: u, a, i, e, o, te, ta. */
static const char *GODAN_ROWS[9][7] = {
    {"う", "わ", "い", "え", "お", "って", "った"}, {"く", "か", "き", "け", "こ", "いて", "いた"},
    {"ぐ", "が", "ぎ", "げ", "ご", "いで", "いだ"}, {"す", "さ", "し", "せ", "そ", "して", "した"},
    {"つ", "た", "ち", "て", "と", "って", "った"}, {"ぬ", "な", "に", "ね", "の", "んで", "んだ"},
    {"ぶ", "ば", "び", "べ", "ぼ", "んで", "んだ"}, {"む", "ま", "み", "め", "も", "んで", "んだ"},
    {"る", "ら", "り", "れ", "ろ", "って", "った"},
};
/* Per form: the row column (0 u, 1 a, 2 i, 3 e, 4 o, 5 te, 6 ta) and what follows it. */
static const int GODAN_COL[15] = {0, 2, 2, 1, 6, 1, 5, 3, 1, 1, 1, 4, 3, 3, 6};
static const char *GODAN_SUF[15] = {"", "ます", "ません", "ない", "", "なかった", "", "る", "れる", "せる",
    "される", "う", "", "ば", "ら"};

static int ends_with(const char *s, const char *suf) {
    size_t a = strlen(s), b = strlen(suf);
    return a >= b && strcmp(s + a - b, suf) == 0;
}
/* The last UTF-8 character of s starts at the returned offset. */
static size_t last_char(const char *s) {
    size_t n = strlen(s);
    while (n > 0 && ((unsigned char)s[--n] & 0xC0) == 0x80) {}
    return n;
}
static int godan_row(const char *w) {
    size_t i = last_char(w);
    for (int r = 0; r < 9; r++) if (strcmp(w + i, GODAN_ROWS[r][0]) == 0) return r;
    return -1;
}
static int in_list(const char *s, const char *const *list) {
    for (; *list; list++) if (strcmp(s, *list) == 0) return 1;
    return 0;
}

/* Godan verbs that end in -iru/-eru, which the ending alone would take for ichidan. */
static const char *const GODAN_RU[] = {"帰る", "走る", "入る", "要る", "知る", "切る", "減る", "限る", "喋る",
    "滑る", "握る", "参る", "蹴る", "照る", "散る", "混じる", "焦る", "練る", "茂る", "湿る", "遮る", "覆る",
    "陥る", "罵る", "嘲る", "捻る", "耽る", "侮る", "しゃべる", "はしる", "はいる", "かぎる", "すべる",
    "にぎる", "まいる", "あせる", NULL};
static const char *const ARU_I[] = {"いらっしゃる", "おっしゃる", "くださる", "なさる", "ござる", NULL};

static int ichidan_ending(const char *reading) {
    static const char *const IE[] = {"い", "き", "ぎ", "し", "じ", "ち", "ぢ", "に", "ひ", "び", "ぴ", "み",
        "り", "え", "け", "げ", "せ", "ぜ", "て", "で", "ね", "へ", "べ", "ぺ", "め", "れ", NULL};
    if (!ends_with(reading, "る")) return 0;
    size_t n = strlen(reading) - strlen("る");
    if (n == 0) return 0;
    char head[512];
    if (n >= sizeof head) return 0;
    memcpy(head, reading, n); head[n] = 0;
    return in_list(head + last_char(head), IE);
}

static int has(const char *tag, const char *s) { return strstr(tag, s) != NULL; }

/* The group from the POS tags, or from the ending when they only say "verb". */
static int verb_group(cJSON *pos, const char *expr, const char *reading) {
    int verb = 0, group = NONE;
    cJSON *it;
    cJSON_ArrayForEach(it, pos) {
        if (!cJSON_IsString(it)) continue;
        char tag[128];
        size_t i = 0;
        for (const char *p = it->valuestring; *p && i + 1 < sizeof tag; p++)
            tag[i++] = (*p >= 'A' && *p <= 'Z') ? (char)(*p + 32) : *p;
        tag[i] = 0;
        if (!strncmp(tag, "v5", 2) || has(tag, "godan") || has(tag, "五段") || has(tag, "nhóm 1")) group = GODAN;
        else if (!strncmp(tag, "v1", 2) || has(tag, "ichidan") || has(tag, "一段") || has(tag, "nhóm 2")) group = ICHIDAN;
        else if (!strncmp(tag, "vs", 2) || has(tag, "suru") || has(tag, "サ変")) group = SURU;
        else if (!strncmp(tag, "vk", 2) || has(tag, "kuru") || has(tag, "カ変")) group = KURU;
        else if ((has(tag, "verb") && !has(tag, "adverb")) || has(tag, "動詞") || has(tag, "ộng từ")) verb = 1;
        if (group != NONE) break;
    }
    if (group != NONE || !verb) return group;
    if ((ends_with(expr, "来る") && (ends_with(reading, "くる") || !strcmp(reading, expr))) || !strcmp(reading, "くる")
        || ends_with(reading, "てくる") || ends_with(reading, "でくる")) return KURU;
    if (ends_with(reading, "する")) return SURU;
    if (ichidan_ending(reading) && !in_list(expr, GODAN_RU) && !in_list(reading, GODAN_RU)) return ICHIDAN;
    return godan_row(reading) >= 0 ? GODAN : NONE;
}

/* Conjugates one spelling (the expression or the reading) of form f into out; 0 when it cannot. */
static int conj_word(const char *w, int group, int f, int iku, int aru_i, Buf *out) {
    size_t n = strlen(w);
    switch (group) {
    case ICHIDAN:
        if (!ends_with(w, "る")) return 0;
        put(out, w, n - strlen("る")); puts_(out, ICHIDAN_SUF[f]);
        return 1;
    case SURU:
        put(out, w, ends_with(w, "する") ? n - strlen("する") : n); puts_(out, SURU_SUF[f]);
        return 1;
    case KURU:
        if (ends_with(w, "来る")) { put(out, w, n - strlen("来る")); puts_(out, "来"); }
        else if (ends_with(w, "くる")) { put(out, w, n - strlen("くる")); puts_(out, KURU_STEM[f]); }
        else return 0;
        puts_(out, KURU_SUF[f]);
        return 1;
    case GODAN: {
        int row = godan_row(w);
        if (row < 0) return 0;
        if ((f == 3 || f == 5) && (!strcmp(w, "ある") || !strcmp(w, "有る") || !strcmp(w, "在る"))) {
            puts_(out, f == 3 ? "ない" : "なかった");
            return 1;
        }
        put(out, w, last_char(w));
        int col = GODAN_COL[f];
        if (iku && col >= 5) puts_(out, col == 5 ? "って" : "った");
        else if (aru_i && (f == 1 || f == 2 || f == 12)) puts_(out, "い");
        else puts_(out, GODAN_ROWS[row][col]);
        /* す-verbs take the long causative passive (話させられる). */
        puts_(out, f == 10 && row == 3 ? "せられる" : GODAN_SUF[f]);
        return 1;
    }
    }
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_evtaria_noryokudo_ffi_NkFfi_conjugate(JNIEnv *env, jobject thiz, jstring je, jstring jr, jstring jpos) {
    (void)thiz;
    char *expr = from_j(env, je), *reading = from_j(env, jr), *pj = from_j(env, jpos);
    cJSON *pos = cJSON_Parse(pj);
    jstring r;
    if (!*expr) r = fail(env, "conjugate: empty expression");
    else if (!cJSON_IsArray(pos)) r = fail(env, "conjugate: pos is not a JSON array");
    else {
        const char *rd = *reading ? reading : expr;
        int group = verb_group(pos, expr, rd);
        int iku = ends_with(expr, "行く") || ends_with(expr, "逝く") || (!strcmp(expr, rd) && (ends_with(rd, "いく") || ends_with(rd, "ゆく")));
        cJSON *it;
        cJSON_ArrayForEach(it, pos) if (cJSON_IsString(it) && !strcmp(it->valuestring, "v5k-s")) iku = 1;
        int aru_i = in_list(rd, ARU_I);
        cJSON_ArrayForEach(it, pos) if (cJSON_IsString(it) && !strcmp(it->valuestring, "v5aru")) aru_i = 1;
        Buf b = {0};
        int okk = group != NONE;
        if (okk) {
            puts_(&b, "{\"group\":");
            put_str(&b, GROUPS[group]);
            puts_(&b, ",\"forms\":[");
            for (int f = 0; f < 15 && okk; f++) {
                Buf e = {0}, g = {0};
                okk = conj_word(expr, group, f, iku, aru_i, &e) && conj_word(rd, group, f, iku, aru_i, &g) && e.p && g.p;
                if (okk) {
                    if (f) put(&b, ",", 1);
                    puts_(&b, "{\"name\":"); put_str(&b, FORMS[f]);
                    puts_(&b, ",\"expression\":"); put_str(&b, e.p);
                    puts_(&b, ",\"reading\":"); put_str(&b, g.p);
                    put(&b, "}", 1);
                }
                free(e.p); free(g.p);
            }
            puts_(&b, "]}");
        }
        if (okk) r = ok_buf(env, &b);
        else { free(b.p); r = ok(env, "null"); }
    }
    cJSON_Delete(pos);
    free(expr); free(reading); free(pj);
    return r;
}
